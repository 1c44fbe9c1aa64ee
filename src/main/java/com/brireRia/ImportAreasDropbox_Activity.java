package com.brireRia;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;

import java.io.File;

/**
 * The SD-card area import screen, fed from the user's Dropbox: every load first downloads the
 * KML files of the Dropbox folder Areas into a local folder, which the parent lists and imports.
 */
public class ImportAreasDropbox_Activity extends ImportAreasSDCard_Activity {
	{
		areasPath = "GPSExport/Dropbox/Areas";
		layoutID = R.layout.file_area_list;
	}

	@Override
	protected void fetchFiles(File dir) throws Exception {
		DropBoxActivity.downloadKmlFiles(2, dir);
	}

	// The parent's Delete items (context 2, options 5) would delete only the downloaded copy.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.removeItem(2);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(5);
		return true;
	}
}
