// Stand-in for the old Facebook SDK's Facebook class. The served SDK
// (com.facebook.android:facebook-android-sdk) is an AAR whose calls go to fixed hosts that are
// not reachable here, so this is a stand-in: sign-in completes at once with an access token made
// locally, and the graph calls work on the folder <external storage>/FacebookStandIn/, one
// sub-folder per album. "wall" is the wall album; it exists once a photo is posted to me/photos.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = Long.toHexString(System.currentTimeMillis());
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** Nothing to finish: authorize starts no activity. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String logout(Context context) throws IOException {
		accessToken = null;
		return "true";
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Answers "me", "me/albums" and, with POST, "me/photos" or "<albumId>/photos" (the photo
	 * bytes in "source" or "picture", and "message" and "caption" kept beside them). Anything
	 * else, an unknown album or a post without a photo answers "false".
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		File root = new File(Environment.getExternalStorageDirectory(), "FacebookStandIn");
		try {
			if (graphPath.equals("me"))
				return new JSONObject().put("id", "me").put("name", "Local user").toString();
			if (graphPath.equals("me/albums")) {
				JSONArray data = new JSONArray();
				File[] albums = root.listFiles();
				if (albums != null)
					for (File album : albums)
						if (album.isDirectory())
							data.put(new JSONObject().put("id", album.getName()).put("name", album.getName())
									.put("type", album.getName().equals("wall") ? "wall" : "normal"));
				return new JSONObject().put("data", data).toString();
			}
			if (!"POST".equals(httpMethod) || !graphPath.endsWith("/photos"))
				return "false";
			String albumId = graphPath.substring(0, graphPath.length() - "/photos".length());
			File album = new File(root, albumId.equals("me") ? "wall" : albumId);
			byte[] photo = params.getByteArray("source");
			if (photo == null)
				photo = params.getByteArray("picture");
			if (photo == null || !albumId.equals("me") && !album.isDirectory())
				return "false";
			album.mkdirs();
			int n = 1;
			while (new File(album, n + ".jpg").exists())
				n++;
			write(new File(album, n + ".jpg"), photo);
			String text = params.getString("caption", "") + "\n" + params.getString("message", "");
			write(new File(album, n + ".txt"), text.getBytes("UTF-8"));
			return new JSONObject().put("id", album.getName() + "_" + n).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
