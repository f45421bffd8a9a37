package com.torbetec.android.basis.util;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.SettingsStore;
import com.torbetec.android.basis.web.data.WebUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the analytics client (BasisApp.analytics) and builds the user's analytics properties.
 */
public class MixPanelUtil {

    /**
     * Stored in place of a token while the default token is in use (SplashActivity swaps it back
     * for an empty token and initialises again).
     */
    private static final String USING_DEFAULT_TOKEN = "using_default_token";

    private static final String DEFAULT_TOKEN = "basis_default_token";

    /**
     * Creates BasisApp.analytics with the stored token, or with the default token when none is
     * stored.
     */
    public static void initMixpanel() {
        SettingsStore session = BasisApp.INSTANCE.session;
        String token = session.getMixpanelToken();
        if (token == null || token.length() == 0) {
            session.setMixpanelToken(USING_DEFAULT_TOKEN);
            token = DEFAULT_TOKEN;
        } else if (token.equals(USING_DEFAULT_TOKEN)) {
            token = DEFAULT_TOKEN;
        }
        BasisApp.INSTANCE.analytics = MixpanelAPI.getInstance(BasisApp.INSTANCE.getContext(), token);
    }

    /**
     * The user's properties for analytics: level, units, gender code and age; parts the user info
     * lacks are left out.
     */
    public static JSONObject buildMixpanelProperties(WebUserInfo userInfo) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Level", userInfo.level);
            if (userInfo.settings != null && userInfo.settings.units != null) {
                properties.put("Units", userInfo.settings.units);
            }
            if (userInfo.anatomy != null) {
                if (userInfo.anatomy.gender != null) {
                    properties.put("Gender", SessionUtil.genderCode(userInfo.anatomy.gender));
                }
                if (userInfo.anatomy.dob != 0) {
                    properties.put("Age", DateUtils.getYearsSince(userInfo.anatomy.dob));
                }
            }
        } catch (JSONException e) {
            Logger.error("MixPanelUtil", "Could not build the user properties " + e);
        }
        return properties;
    }
}
