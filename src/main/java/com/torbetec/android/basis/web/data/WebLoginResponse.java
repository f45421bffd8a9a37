/*
 * Holds the access token and refresh token read from a login response.
 */
package com.torbetec.android.basis.web.data;

public class WebLoginResponse {

    public String access_token;
    public String refresh_token;

}
