/*
 * Binds each LocationPointData in a list to a location_row view, showing the name, the coordinates
 * in degrees-minutes-seconds form, an info line with the time and description, an optional image
 * slot and a selection checkbox. getView reuses a recycled row view when one is given and inflates
 * a new one otherwise, then fills whichever child views the layout provides. Ticking the checkbox
 * writes the selected flag back into the row's data object and into the matching entry of the
 * shared items list.
 */
package com.brireRia;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class LocationPointAdapter extends ArrayAdapter<LocationPointData> {

    /**
     * Same list object handed to the ArrayAdapter superclass; getView and the checkbox listener
     * read and change its entries directly.
     */
    public ArrayList<LocationPointData> items;
    /**
     * Display density used to turn the image margin from dp into pixels; stays 1 until the
     * constructor reads the real value.
     */
    private float density = 1;

    public LocationPointAdapter(Context context, int textViewResourceId,
            ArrayList<LocationPointData> items) {
        super(context, textViewResourceId, items);
        
        density = context.getResources().getDisplayMetrics().density;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.location_row, null);
        }

        // A null entry leaves the view as it is, whether newly inflated or recycled.
        LocationPointData LPD = items.get(position);
        if (LPD != null) {
            TextView tt = (TextView) v.findViewById(R.id.toptext);
            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
            TextView bt2 = (TextView) v.findViewById(R.id.bottomtext2);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.CheckBoxSelected);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);

            if (tt != null) {
                tt.setText(LPD.locationName);
            }
            if (bt != null) {
                String lat = Location.convert(LPD.latitude, Location.FORMAT_SECONDS);
		        String lon = Location.convert(LPD.longitude, Location.FORMAT_SECONDS);
                
                bt.setText("Lat: " + lat + ", Lon: " + lon);                
            }
            if (bt2 != null) {
            	Date date = new Date(LPD.time);
            	// A time of -1 marks no timestamp and leaves just the label; otherwise the
            	// millisecond value is shown as a GMT date string.
            	String str = "Info: " + (LPD.time != -1 ? date.toGMTString() : "");
                // The description is appended on its own line only when it has non-blank text.
                if(LPD.locationDescription.trim().length() > 0) {
                	str = str + "\n" + LPD.locationDescription;
                }
            	bt2.setText(str);
            }
            if (imageView != null) {
            	if (LPD.imagePath != null && LPD.imagePath.length() > 0) {
					imageView.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
					        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// A 4 dp right margin, e.g. 8 pixels at density 2.
					parms.setMargins(0, 0, (int)(4 * density), 0);
					imageView.setLayoutParams(parms);
            	}
            	else {
					imageView.setVisibility(View.INVISIBLE);
					// With no image path the view is hidden and given a 0 by 0 size so it takes no
					// room in the row.
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
					        0, 0);
					parms.setMargins(0, 0, 0, 0);
					imageView.setLayoutParams(parms);
            	}
			}
            
            if (checkBox != null) {
            	
            	checkBox.setChecked(LPD.selected == 1);
            	// The tag carries the row's data so the listener acts on whichever item the view
            	// is currently bound to.
            	checkBox.setTag(LPD);
            	
            	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            	    public void onCheckedChanged(CompoundButton buttonView,
            	            boolean isChecked) {
            	    	
            	    	if (buttonView.isShown()) {

            				LocationPointData LPD = (LocationPointData)buttonView.getTag();            	        
            	        
	            	        if (isChecked)
	            	        	LPD.selected = 1;
	            	        else
	            	        	LPD.selected = 0;
	            	        
	            	        // Copies the new flag to the first entry in items with the same id,
	            	        // then stops.
	            	        for (int i = 0; i < items.size(); i++)
	            	        {
	            	        	if (items.get(i).id == LPD.id) {
	            	        		items.get(i).selected = LPD.selected;
	            	        		break;
	            	        	}
	            	        }
            	        
            	        
	            	        String sel = " selektiran";
	            	        if (LPD.selected == 0)
	            	    	    sel = " nije selektiran";
	
	            	        Log.d("Location name: ", LPD.locationName + sel);
	            	        }
            	    }
            	});
            	
            }
        }
        return v;
    }
}
