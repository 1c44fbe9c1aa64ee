// Stand-in for the old Facebook SDK's Util: parses a graph response.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	/** A "false" answer means the request failed. */
	public static JSONObject parseJson(String response) throws JSONException {
		if (response.equals("false"))
			throw new FacebookError("request failed");
		return new JSONObject(response);
	}
}
