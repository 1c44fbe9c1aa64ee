/*
 * Binds each LocationCategory of the list to a category_row view showing its categoryName, reusing
 * the row the list view recycles when it offers one.
 */
package com.brireRia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of category_row, showing each category's name.
 */
public class LocationCategoryAdapter extends ArrayAdapter<LocationCategory>
{

	public ArrayList<LocationCategory> items;

	public LocationCategoryAdapter(Context context, int textViewResourceId, ArrayList<LocationCategory> items)
	{
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// Only a missing recycled row is inflated; a reused row keeps its views and just gets new
		// text.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.category_row, null);
		}

		LocationCategory lc = items.get(position);
		TextView tv = (TextView) v.findViewById(R.id.categorysName);
		// A null entry, or a row without the name view, leaves whatever text the row showed
		// before.
		if (lc != null && tv != null)
		{
			tv.setText(lc.categoryName);
		}
		return v;
	}
}
