/*
 * Binds a list of RouteData to rows inflated from route_row. getView reuses a recycled row when
 * one is given and then fills three text views: the route name, a line with the length and an
 * optional elapsed time, and an info line with the date added and any description. items keeps the
 * list passed to the constructor and is read by position.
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

public class RouteAdapter extends ArrayAdapter<RouteData> 
{
 
	public ArrayList<RouteData> items;
       
   public RouteAdapter(Context context, int textViewResourceId, ArrayList<RouteData> items) 
   {
           super(context, textViewResourceId, items);
           this.items = items;
   }
 
   @Override
   public View getView(int position, View convertView, ViewGroup parent) 
   {
	   View v = convertView;
	   // Inflating only when no recycled view is passed avoids building a new row for every scroll
	   // step.
	   if (v == null) 
	   {
	      LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          v = vi.inflate(R.layout.route_row, null);
	   }
	   
	   RouteData rd = items.get(position);
       if (rd != null) 
       {
                           TextView tt = (TextView) v.findViewById(R.id.toptext);
                           TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                           TextView bt2 = (TextView) v.findViewById(R.id.bottomtext2);
                           
                           if (tt != null) 
                           {
                                 tt.setText(rd.routeName);                            
                           }
                           if(bt != null) 
                           {
                        	   String str="";
                        	   // Below 1000 the length shows as whole metres, truncated by the
                        	   // cast, so 850.9 gives 850 m, while 1534.7 is divided to 1.5347 and
                        	   // passed to roundTwoDecimals to show kilometres.
                        	   if(rd.routeLength<1000f)
                        	   {
                        		   str="Length: "+(int)rd.routeLength+" m";
                        	   }
                        	   else
                        	   {
                        		   str="Length: "+Utility.roundTwoDecimals(rd.routeLength/1000f)+" km";
                        	   }
                        	   // A time_elapsed of -1 means no time was recorded, so the time part
                        	   // is left out.
                        	   if(rd.time_elapsed!=-1)
                        	   {
                        		   str+=", Time: "+Utility.getTimeStringFromIntValue((int)rd.time_elapsed);
                        	   }
                                 bt.setText(str);
                           }
                           if(bt2 != null)
                           {
                        	   String str="";
                        	   
                        	   // date_time_added is read as epoch milliseconds and shown in GMT; -1 shows no date.
                        	   Date date=new Date(rd.date_time_added);
                        	   
                        	   str="Info: "+(rd.date_time_added!=-1?date.toGMTString():"");
                        	   // The description is added only when it has non-blank text, so the
                        	   // line does not end in a bare comma.
                        	   if(rd.routeDescription.trim().length()>0)
                        	   {
                        		   str+=", "+rd.routeDescription;
                        	   }
                        	   
                        	   bt2.setText(str); 
                           }
       }
       return v;
   }
 
}
