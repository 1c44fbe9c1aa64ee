/*
 * Shows the help/about layout full screen with no title bar, turning with the sensor, and fills
 * one text view with the installed version name.
 */
package com.brireRia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Help / About screen: the app's name and its version from the package manager.
 */
public class HelpAboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, so the window setup comes
		// before the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.help_about);

		// If the package lookup or the view lookup fails, the error is printed and the version
		// field keeps the layout's text.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView tv_Version = (TextView) findViewById(R.id.textView3);
			tv_Version.setText("Version " + versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
