/*
 * Builds one list row for each AreaData item. Each row shows the area name, a surface and
 * perimeter summary whose units depend on size, and the recording date plus the description.
 */
package com.brireRia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class AreaAdapter extends ArrayAdapter<AreaData> 
{
	public ArrayList<AreaData> items;

	public AreaAdapter(Context context, int textViewResourceId, ArrayList<AreaData> items) 
	{
		super(context, textViewResourceId, items);

		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		// Reuses convertView when the list passes one and inflates area_row only when it does not.
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(R.layout.area_row, null);
		}

		AreaData ad = items.get(position);

		if (ad != null) 
		{
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			TextView bt2 = (TextView) v.findViewById(R.id.bottomtext2);

			if (tt != null) 
			{
				tt.setText(ad.areaName);                            
			}

			if(bt != null) 
			{
				String surfaceStr = "";
				
				// Below 100000 m2 the surface shows as whole square meters; from that size on it
				// is converted to km2, so 250000 m2 passes 0.25 to roundThreeDecimals.
				if(ad.surface < 100000)
				{
					surfaceStr = (int)ad.surface + " m2";
				}
				else
				{
					double dist = Utility.roundThreeDecimals(ad.surface/1000000d);
					
					surfaceStr = dist + " km2";  
				}
				
				String perimeterStr = "";
				
				// The perimeter switches to km at 1000 m; for example, 1234 m becomes 1.234 before
				// roundTwoDecimals.
				if(ad.perimeter < 1000)
				{
					perimeterStr = (int)ad.perimeter + " m";
				}
				else
				{
					double dist = Utility.roundTwoDecimals(ad.perimeter/1000d);
					
					perimeterStr = dist + " km";  
				}
					
				bt.setText("Surface: " + surfaceStr + ", Perimeter: " + perimeterStr);
			}

			if(bt2 != null)
			{
				// Epoch milliseconds, shown in GMT rather than local time; -1 shows no date.
				Date date = new Date(ad.date_timeRecorded);

				String str = "Info: " + (ad.date_timeRecorded != -1 ? date.toGMTString() : "");

				// The description is appended only when it contains non-blank text.
				if(ad.areaDescription.trim().length() > 0)
				{
					str = str + ", " + ad.areaDescription;
				}

				bt2.setText(str);
			}            
		}

		return v;
	}
}
