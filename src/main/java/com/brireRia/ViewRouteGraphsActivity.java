/*
 * Shows route graphs full screen for a RouteData object taken from the intent extras. The object
 * goes to a ViewRouteGraphs view, with the speed graph on unless "ShowSpeed" says otherwise. The
 * back key closes the screen.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class ViewRouteGraphsActivity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent i = this.getIntent();
		if(i!=null){
			RouteData routeData = null;
			// Defaults to true, and getBoolean also falls back to true when the "ShowSpeed" key is
			// missing.
			boolean showSpeed = true;
			Bundle extras = i.getExtras();
			if(extras!=null){
				try{
					routeData = (RouteData)extras.getParcelable("RouteData");
				} catch(Exception e){}
				// A separate try block, so a failure reading the flag does not discard the route
				// data already read.
				try{
					showSpeed = extras.getBoolean("ShowSpeed",true);
				} catch(Exception e){}
			}
			
			// With no RouteData, no view is set and the screen stays blank.
			if(routeData!=null){
				ViewRouteGraphs viewRouteGraphs = new ViewRouteGraphs(this);
				viewRouteGraphs.setRouteData(routeData);
				viewRouteGraphs.showSpeedGraph = showSpeed;
				setContentView(viewRouteGraphs);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		switch (keyCode) {
		// Back finishes the activity and returns true to consume the event; other keys get the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, msg);

	}
}
