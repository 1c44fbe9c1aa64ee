package com.brireRia;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;

import java.io.File;

/**
 * The SD-card route import screen, fed from the user's Dropbox: every load first downloads the
 * KML files of the Dropbox folder Routes into a local folder, which the parent lists and imports.
 */
public class ImportRoutesDropbox_Activity extends ImportRoutesSDCard_Activity {
	{
		routesPath = "GPSExport/Dropbox/Routes";
		layoutID = R.layout.file_route_list;
	}

	@Override
	protected void fetchFiles(File dir) throws Exception {
		DropBoxActivity.downloadKmlFiles(1, dir);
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
