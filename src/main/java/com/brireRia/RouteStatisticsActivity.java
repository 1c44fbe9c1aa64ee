/*
 * Shows statistics for a single route that arrives as the "RouteData" Parcelable extra of the
 * start intent. onCreate unpacks the route, and setScreen then formats each figure into its own
 * text view. Distances and altitudes under 1000 are shown as whole metres, and larger values are
 * shown in kilometres. Speeds are multiplied by 3.6, so they are treated as metres per second and
 * shown in km/h. If no route arrives, no layout is ever set.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class RouteStatisticsActivity extends Activity
{

	@Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);                           
        // This call has to come before setContentView, which runs later in setScreen.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);          
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  	
        
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);      	
        
    	Intent startActivityIntent=getIntent();// get start intent parameters                
        if(startActivityIntent!=null)
        {            
    	  	      RouteData routeData=null;
    		      Bundle extras = startActivityIntent.getExtras();
    		      if (extras != null) 
    		      {
    		    	  try
    		    	  {
    		    		  // Any failure here is swallowed and routeData stays null.
    		    		  routeData =  extras.getParcelable("RouteData");
    		    	  }
    		    	  catch(Exception ex)
    		    	  {
    		    		  
    		    	  }
    		      } 		    	
    		      // Without a route, setContentView is never called, so the activity opens with no
    		      // layout.
    		      if(routeData!=null)
    		      {
    		    	  setScreen(routeData);
    		      }
        }    
	 }

	
	private void setScreen(RouteData routeData)
	{
		setContentView(R.layout.route_statistics);		
		TextView textViewRouteName=(TextView)findViewById(R.id.TextViewRN);
		// A name of 28 or more characters is cut to its first 27 characters plus "..". For
		// example, a 30-character name is shown as 27 characters followed by "..".
		if(routeData.routeName.length()<28)
		{
			textViewRouteName.setText(routeData.routeName);
		}
		else
		{
			String sub=routeData.routeName.substring(0, 27);
			textViewRouteName.setText(sub+"..");
		}	
		
		TextView textViewRecorded=(TextView)findViewById(R.id.TextViewRecorded);
		// Treated as milliseconds since the epoch; 0 or a negative value shows "--".
		if(routeData.date_time_added>0)
		{
			java.util.Date date1 = new java.util.Date(routeData.date_time_added);		
			textViewRecorded.setText(date1.toGMTString());
		}
		else
		{
			textViewRecorded.setText("--");
		}			
		TextView textViewRouteLen=(TextView)findViewById(R.id.textViewRouteLength);		
		// A length of 850.7 shows as "850 m", because the int cast truncates. A length of 12345
		// becomes 12.345 before Utility.roundTwoDecimals and is shown with " km".
		if(routeData.routeLength<1000)
		{
			textViewRouteLen.setText(((int)routeData.routeLength)+" m");			
		}
		else
		{
			double length=Utility.roundTwoDecimals(((double)routeData.routeLength)/1000.0);
			textViewRouteLen.setText(length+ " km");
		}		
		
		// The elapsed time is cast to int before Utility formats it.
		String routeTime= Utility.getTimeStringFromIntValue((int)routeData.time_elapsed);

		TextView textViewTotalTime=(TextView)findViewById(R.id.TextViewTotalTime);
		textViewTotalTime.setText(routeTime);
		
		TextView textViewAvSpeed=(TextView)findViewById(R.id.TextViewAverageSpeed);	
		// The average is length divided by elapsed time, times 3.6. For example, 1800 over 600
		// gives 3, which becomes 10.8 km/h. The > 0 check avoids dividing by zero.
		if(routeData.time_elapsed>0)
		{
			double s=Utility.roundTwoDecimals(((double)routeData.routeLength)/((double)routeData.time_elapsed)*3.6);
			textViewAvSpeed.setText(""+ s +" km/h");
		}
		else
			textViewAvSpeed.setText("--");
		
		
			// A negative moving time leaves whatever text the layout gives this view.
			if(routeData.moving_time>=0)
			{
				TextView textViewMovinTime=(TextView)findViewById(R.id.TextViewMovingTime);
				String movingTime= Utility.getTimeStringFromIntValue((int)routeData.moving_time); 					
				textViewMovinTime.setText(movingTime);
			}
			
			
			// NaN also fails the >= 0 test, so both NaN and infinity leave the view unchanged.
			if(routeData.average_moving_speed>=0&& !Float.isInfinite(routeData.average_moving_speed))
			{
				TextView textViewAvMovinSpeed=(TextView)findViewById(R.id.TextViewAverageMovingSpeed);					
				double s=Utility.roundTwoDecimals(((double)routeData.average_moving_speed)*3.6);	 					
				textViewAvMovinSpeed.setText(""+s+" km/h");
			}
			
			/* Max speed */			
			if(routeData.max_speed>=0)
			{
				// Shown in km/h using the same 3.6 factor.
				TextView textViewMaxSpeed=(TextView)findViewById(R.id.TextViewMaxSpeed);					
				double s=Utility.roundTwoDecimals(((double)routeData.max_speed)*3.6);					
				textViewMaxSpeed.setText(""+s+" km/h");
			}
			
			/* Distance start-end point  */
			LocationData ldStart=routeData.routeLocations.get(0);
			// Everything from here on needs at least one point in routeLocations, because the
			// first and last points are read directly.
			LocationData ldEnd=routeData.routeLocations.get(routeData.routeLocations.size()-1);
			// Straight-line distance from the first point to the last, with both heights passed to
			// Utility; it does not follow the path.
			double distStartEnd=Utility.GetDistanceBetweenPoints(ldStart.latitude, ldStart.longitude, ldStart.height, ldEnd.latitude, ldEnd.longitude, ldEnd.height);
			String distStr=null;
			if(distStartEnd<1000)
			{
				distStr=((int)distStartEnd+" m");			
			}
			else
			{
				double length=Utility.roundTwoDecimals(((double)distStartEnd)/1000.0);
				distStr=length+ " km";
			}		
			
			TextView textViewStartEndDistance=(TextView)findViewById(R.id.TextViewAirDistance);				
			textViewStartEndDistance.setText(distStr+"");
			
			
			/* altitude average, min, max altitude, starting, ending altitude */
			
			int lpSize=routeData.routeLocations.size();
			double altitudeSum=0;
			// Min and max start from the first point, so a route with a single point gives that
			// point's height for both.
			double maxAltitude=routeData.routeLocations.get(0).height;
			double minAltitude=routeData.routeLocations.get(0).height;
			for(int i=0;i<lpSize;i++)
			{
				ldEnd=routeData.routeLocations.get(i);	
				altitudeSum=altitudeSum+ldEnd.height;
				
				if(ldEnd.height>maxAltitude)
					maxAltitude=ldEnd.height;
				
				if(ldEnd.height<minAltitude)
					minAltitude=ldEnd.height;				
			}				 
			
			double averageAltitude=0;
			if(lpSize>0)
				averageAltitude=altitudeSum/lpSize;				
		
			TextView textViewAverageAltitude = (TextView) findViewById(R.id.TextViewAverageAltitude);			
			
			String strAverageAltitude=null;
			// The same 1000 threshold and units are used here as for distances. A negative average
			// such as -12.7 truncates toward zero and shows "-12 m".
			if(averageAltitude<1000)
			{
				strAverageAltitude=((int)averageAltitude+" m");			
			}
			else
			{
				double length = Utility.roundTwoDecimals(((double)averageAltitude)/1000.0);
				strAverageAltitude=length +" km";
			}
						
			textViewAverageAltitude.setText(strAverageAltitude+"");
			
			TextView textViewMinAltitude = (TextView) findViewById(R.id.TextViewMinAltitude);
			String strMinAltitude=null;
			if(minAltitude<1000)
			{
				strMinAltitude=((int)minAltitude+" m");			
			}
			else
			{
				double length=Utility.roundTwoDecimals(((double)minAltitude)/1000.0);
				strMinAltitude=length + " km";
			}
			textViewMinAltitude.setText(strMinAltitude);
			
			
			TextView textViewMaxAltitude = (TextView) findViewById(R.id.TextViewMaxAltitude);	
			String strMaxAltitude=null;
			if(maxAltitude<1000)
			{
				strMaxAltitude=((int)maxAltitude+" m");			
			}
			else
			{
				double length = Utility.roundTwoDecimals(((double)maxAltitude)/1000.0);
				strMaxAltitude=length + " km";
			}
			textViewMaxAltitude.setText(strMaxAltitude);
			
			
			TextView textViewStartAltitude = (TextView) findViewById(R.id.TextViewStartAltitude);
			// The start altitude is the first point's height, and the end altitude below is the
			// last point's height.
			double startAltitude=routeData.routeLocations.get(0).height;
			String strStartAltitude=null;
			if(startAltitude<1000)
			{
				strStartAltitude=((int)startAltitude+" m");			
			}
			else
			{
				double length=Utility.roundTwoDecimals(((double)startAltitude)/1000.0);
				strStartAltitude=length + " km";
			}
			textViewStartAltitude.setText(strStartAltitude);
			
			
			TextView textViewEndAltitude = (TextView) findViewById(R.id.TextViewEndAltitude);
			double endAltitude= routeData.routeLocations.get(routeData.routeLocations.size()-1).height;
			String strEndAltitude=null;
			if(endAltitude<1000)
			{
				strEndAltitude=((int)endAltitude+" m");			
			}
			else
			{
				double length=Utility.roundTwoDecimals(((double)endAltitude)/1000.0);
				strEndAltitude=length + " km";
			}
			textViewEndAltitude.setText(strEndAltitude);
			
			// This button only closes the screen; no result is set.
			Button buttonCancel=(Button)findViewById(R.id.Button02);
			buttonCancel.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					RouteStatisticsActivity.this.finish();					
				}
				
			});			
			
		}

}
