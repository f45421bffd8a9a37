/*
 * Holds the id of an upload, nested under the upload field.
 */
package com.torbetec.android.basis.web.data;

public class WebUploadData {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "WebUploadData";

	public Upload upload;

	public static class Upload {
		public String id;
	}

}
