package com.brireRia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of file_row: the file's name, its size and a checkbox showing selected. The activities
 * toggle selected on a row tap, so the checkbox only shows it.
 */
public class FileDataAdapter extends ArrayAdapter<FileData>
{

	public ArrayList<FileData> items;

	/**
	 * Keeps the caller's list, which the activities fill and read through items.
	 */
	public FileDataAdapter(Context context, int textViewResourceId, ArrayList<FileData> items)
	{
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.file_row, null);
		}

		FileData fd = items.get(position);
		if (fd != null)
		{
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.CheckBoxSelected);

			if (tt != null)
			{
				tt.setText(fd.fileName);
			}
			if (bt != null)
			{
				// Below 1024 bytes the size is shown in bytes, otherwise in KB: 2560 gives 2.5 KB.
				if (fd.fileSize < 1024)
				{
					bt.setText("Size: " + fd.fileSize + " B");
				}
				else
				{
					bt.setText("Size: " + Utility.roundTwoDecimals(fd.fileSize / 1024.0) + " KB");
				}
			}
			if (checkBox != null)
			{
				checkBox.setChecked(fd.selected == 1);
			}
		}
		return v;
	}
}
