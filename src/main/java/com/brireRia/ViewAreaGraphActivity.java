/*
 * Shows area graphs full screen for an AreaData object passed in the intent extras under
 * "AreaData". The object goes to a ViewAreaGraphs view, which becomes the whole content view.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ViewAreaGraphActivity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features and flags must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent i = this.getIntent();
		if(i!=null){
			AreaData areaData = null;
			Bundle extras = i.getExtras();
			if(extras!=null){
				try{
					areaData = (AreaData)extras.getParcelable("AreaData");
				} catch(Exception e){}
			}
			
			// With no AreaData, no content view is set and the screen stays blank.
			if(areaData!=null){
				ViewAreaGraphs viewAreaGraphs = new ViewAreaGraphs(this);
				viewAreaGraphs.setAreaData(areaData);
				setContentView(viewAreaGraphs);
			}
		}
	}
}
