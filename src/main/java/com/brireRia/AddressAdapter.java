/*
 * Binds each address string of the list to an address_row view, reusing the row the list view
 * recycles when it offers one.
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
 * Rows of address_row, one address string each.
 */
public class AddressAdapter extends ArrayAdapter<String>
{

	/**
	 * The caller's list, read by position in getView.
	 */
	public ArrayList<String> items;

	public AddressAdapter(Context context, int textViewResourceId, ArrayList<String> items)
	{
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A null convertView means there is no row to recycle, so a new one is inflated; a reused
		// row only gets its text replaced.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.address_row, null);
		}

		TextView tv = (TextView) v.findViewById(R.id.address);
		if (tv != null)
		{
			tv.setText(items.get(position));
		}
		return v;
	}
}
