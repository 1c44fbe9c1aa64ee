/*
 * Runs the screenshot share screen end to end under Robolectric, starting from a JPEG placed where
 * the map's capture button leaves it. Each share-dialog button is then tapped in turn: SD card,
 * Dropbox, Facebook, e-mail and MMS. Results are checked by comparing the bytes of every written
 * copy with the capture, or by reading the intent the screen started. One activity and one dialog
 * serve every step, so Robolectric's queue of started activities and its latest toast carry from
 * step to step.
 */
package com.brireRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes Robolectric's Bitmap and Canvas really draw and encode, so any image
 * work the screens do acts on real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenshotTest {

	@Test
	public void savesAndSharesTheCapture() throws Exception {
		// The Dropbox class refuses to list or copy unless external storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As GMapActivity's capture button leaves it
		File capture = new File(GalleryTest.jpeg("GPSExport/Screenshots/screenshot_tmp.jpg", 0xFF336699));
		File dir = capture.getParentFile();
		// The original bytes are read before any share, so every later copy is compared with the
		// untouched capture.
		byte[] image = Files.readAllBytes(capture.toPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadScreenshotActivity.class)
				.putExtra("ImageDir", dir.getPath()).putExtra("ImagePath", capture.getPath());
		UploadScreenshotActivity activity = Robolectric.buildActivity(UploadScreenshotActivity.class, intent).setup().get();
		activity.findViewById(R.id.buttonSaveUpload).performClick();
		// This is the share dialog; it stays open and takes every tap below.
		Dialog share = ShadowDialog.getLatestDialog();

		// SD card: one copy; a second tap only says so.
		share.findViewById(R.id.button_SDCard).performClick();
		// The second tap must not write another file; the toast is the only sign it was handled.
		share.findViewById(R.id.button_SDCard).performClick();
		assertEquals("Already saved to SD card", ShadowToast.getTextOfLatestToast());
		// Only names of 8 digits, an underscore and 6 digits match, so screenshot_tmp.jpg itself
		// is excluded; a count of 1 proves the second tap wrote nothing.
		File[] saved = dir.listFiles((d, name) -> name.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(1, saved.length);
		assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));

		// Dropbox: the image ends in the Images folder.
		share.findViewById(R.id.button_Dropbox).performClick();
		// getNextStartedActivity removes the intent from the queue, so the e-mail and MMS checks
		// later see only their own intents.
		Intent upload = shadowOf(activity).getNextStartedActivity();
		// The share screen passes UploadType 4 to the upload screen.
		assertEquals(4, upload.getIntExtra("UploadType", 0));
		// Robolectric does not launch started activities, so the upload screen is built by hand
		// from the captured intent.
		DropBoxActivity dropbox = Robolectric.buildActivity(DropBoxActivity.class, upload).setup().get();
		dropbox.findViewById(R.id.buttonUpload).performClick();
		// The upload finishes asynchronously, so the test polls until the activity finishes itself
		// rather than asserting at once.
		DrawAreaTest.waitUntil(dropbox::isFinishing);
		// The Dropbox class keeps its folders under external storage in DropboxStandIn, so the
		// "/Images" folder is a plain directory here.
		File[] uploaded = new File(Environment.getExternalStorageDirectory(), "DropboxStandIn/Images").listFiles();
		assertEquals(1, uploaded.length);
		assertArrayEquals(image, Files.readAllBytes(uploaded[0].toPath()));

		// Facebook: signed in, a message, the image in the wall album (made by the first post,
		// found by the second).
		File wall = new File(Environment.getExternalStorageDirectory(), "FacebookStandIn/wall");
		// The Facebook class names each photo by the first free number in the album, so round n
		// writes n.jpg and n.txt.
		for (int n = 1; n <= 2; n++) {
			share.findViewById(R.id.button_Facebook).performClick();
			Dialog message = ShadowDialog.getLatestDialog();
			((EditText) message.findViewById(R.id.editTextWallMessage)).setText("Trip " + n);
			message.findViewById(R.id.buttonPostOnWall).performClick();
			File post = new File(wall, n + ".jpg");
			// Both the file and the success toast are awaited, since the post completes off the
			// click.
			DrawAreaTest.waitUntil(() -> post.exists() && "  Successfully sent on Facebook!  ".equals(ShadowToast.getTextOfLatestToast()));
			assertArrayEquals(image, Files.readAllBytes(post.toPath()));
			// The .txt holds the caption, a newline and then the message, so only containment is
			// checked.
			assertTrue(new String(Files.readAllBytes(new File(wall, n + ".txt").toPath()), "UTF-8").contains("Trip " + n));
			// Clearing the toast stops the next round's wait from being met by this round's
			// message.
			ShadowToast.reset();
		}

		share.findViewById(R.id.button_Email).performClick();
		// The e-mail button starts a chooser, so the real send intent is the chooser's
		// EXTRA_INTENT.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The attachment is a file URI of the capture itself, not of the SD card copy.
		assertEquals("file://" + capture.getAbsolutePath(), email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		share.findViewById(R.id.buttonMMS).performClick();
		Intent mms = shadowOf(activity).getNextStartedActivity();
		// MMS is started directly as a send action, with no chooser around it.
		assertEquals(Intent.ACTION_SEND, mms.getAction());
		assertEquals("image/jpeg", mms.getType());
	}
}
