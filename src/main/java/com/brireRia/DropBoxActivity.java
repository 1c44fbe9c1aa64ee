package com.brireRia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.standin.Dropbox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Uploads the files in "FilesToUpload" (ArrayList<FileData>) to the user's Dropbox, into the
 * folder for "UploadType": 1 routes, 2 areas, 3 locations, 4 images. Upload starts it on a worker
 * thread and closes the screen when done, Cancel closes the screen, and the status line shows the
 * connection and the progress.
 */
public class DropBoxActivity extends Activity {
	/** Dropbox folder per upload type; the Import*Dropbox_Activity screens read the same folders. */
	static final String[] FOLDERS = { "/", "/Routes", "/Areas", "/Locations", "/Images" };

	private Dropbox dropbox = new Dropbox();
	private int uploadType;
	private ArrayList<FileData> filesToUpload;
	private TextView tv_Status;

	private volatile boolean stopUpload = false;
	private Thread uploadThread;

	Runnable runnUpload = new Runnable() {
		public void run() {
			try {
				for (int i = 0; i < filesToUpload.size(); i++) {
					if (stopUpload)
						return;
					FileData fileData = filesToUpload.get(i);
					handler.obtainMessage(1, (i + 1) + "/" + filesToUpload.size()
							+ " " + fileData.fileName).sendToTarget();
					dropbox.upload(new File(fileData.filePath), FOLDERS[uploadType],
							fileData.fileName);
				}
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}
		}
	};

	// Shows the upload thread's progress on the UI thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				tv_Status.setText("Uploading " + msg.obj);
			} else if (msg.what == 2) {
				Toast.makeText(DropBoxActivity.this, "Successfully uploaded!",
						Toast.LENGTH_LONG).show();
				finish();
			} else if (msg.what == -1) {
				// Upload may be pressed again.
				tv_Status.setText("Upload failed");
				uploadThread = null;
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_upload);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			uploadType = extras.getInt("UploadType");
			filesToUpload = (ArrayList<FileData>) extras.getSerializable("FilesToUpload");
		}

		tv_Status = (TextView) findViewById(R.id.textViewConnectionStatus);
		tv_Status.setText(dropbox.isLinked() ? "Connected to Dropbox"
				: "Not connected to Dropbox");

		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (filesToUpload == null || filesToUpload.size() == 0) {
					Toast.makeText(DropBoxActivity.this, "No files to upload!",
							Toast.LENGTH_LONG).show();
				} else if (uploadThread == null) {
					uploadThread = new Thread(runnUpload);
					uploadThread.start();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Seen by the upload thread before its next file.
		stopUpload = true;
		super.onDestroy();
	}

	/**
	 * Replaces the files in dir with the KML files in the Dropbox folder of uploadType, so that an
	 * SD-card import screen can list and import them. Runs on the import screens' load threads.
	 */
	static void downloadKmlFiles(int uploadType, File dir) throws IOException {
		File[] oldFiles = dir.listFiles();
		for (int i = 0; oldFiles != null && i < oldFiles.length; i++)
			oldFiles[i].delete();

		Dropbox dropbox = new Dropbox();
		for (String name : dropbox.list(FOLDERS[uploadType])) {
			if (name.toLowerCase().endsWith(".kml"))
				dropbox.download(FOLDERS[uploadType], name, new File(dir, name));
		}
	}
}
