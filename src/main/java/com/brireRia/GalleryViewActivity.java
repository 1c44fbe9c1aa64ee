/*
 * Shows stored location photos full screen in an image switcher above a thumbnail strip, filled
 * from the database on a background thread. onCreate wires views and listeners, reads optional
 * selection extras, then starts run() on loadingThread, which queries the database and appends
 * each entry with an image path to the parallel lists through the handler. Background threads
 * reach the UI only through handler codes: 0 dismisses progress, 1 refreshes the adapter, 3 shows
 * a decoded bitmap, 4 selects an index, 6 reports no images, -1 reports an error.
 * lastSelectedItemPosition follows swipes and thumbnail clicks and feeds the map, MMS and email
 * menu actions.
 */
package com.brireRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class GalleryViewActivity extends Activity implements Runnable, ViewSwitcher.ViewFactory {

	public static final int VIEW_CATEGORIES_CODE = 1;

	/**
	 * Longest location name shown in the label; a 45-character name becomes its first 30
	 * characters followed by "..".
	 */
	private static final int imageNameLimitNum = 30;
	/**
	 * Screen density read in onCreate; each pixel size here is a dp value times it, e.g.
	 * 90*density gives 180 px thumbnails at density 2.
	 */
	private float density;

	/**
	 * Menu item ids, consecutive from Menu.FIRST, matched in onOptionsItemSelected.
	 */
	private static final int ViewCategoryImages = Menu.FIRST;
	private static final int ShowSelectedImageInGoogleMap = Menu.FIRST + 1;
	private static final int SendImageViaMMS = Menu.FIRST + 2;
	private static final int SendImageViaEmail = Menu.FIRST + 3;

	private ProgressDialog progressDialog;
	private TextView textViewImageName;
	private TextView textViewDateTime;

	private DataBaseInterface databaseInterface;
	private SQLiteDatabase dataBase;

	/**
	 * imageURIs and locations are kept parallel: index i in one always matches index i in the
	 * other, and gallery positions use the same index. They are volatile; the loading threads
	 * refill them only through the handler, on the UI thread.
	 */
	private volatile ArrayList<String> imageURIs = new ArrayList<String>();
	private volatile ArrayList<LocationPointData> locations = new ArrayList<LocationPointData>();
	private Gallery gallery;
	private ImageAdapter imageAdapter = null;
	private LocationPointData selectedlocation = null;
	private boolean showCategoryImages = false;
	/**
	 * Index in imageURIs of the image on screen, or -1 before any selection; swipes, clicks,
	 * message 4 and the menu actions all read or move it.
	 */
	private int lastSelectedItemPosition = -1;
 
	private ImageSwitcher imageSwitcher;
	/**
	 * Touch coordinates; lastX/lastY hold the ACTION_DOWN point and go back to -1 after a swipe
	 * fires or the finger lifts, so one drag changes the image at most once.
	 */
	private volatile int pointerX;
	private volatile int pointerY;
	private volatile int lastX = -1;
	private volatile int lastY = -1;

	/**
	 * Created on the thread that builds the activity, so every message and posted Runnable runs on
	 * the UI thread in arrival order; the what codes are fixed by the senders below.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				progressDialog.dismiss();
			} else if (msg.what == -1) {
				Toast toast = Toast.makeText(getApplicationContext(), "Error",
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (msg.what == 1) {
				imageAdapter.notifyDataSetChanged();
			} else if (msg.what == 2) {
				String path = (String) msg.obj;
				showImage(path, msg.arg1);
			} else if (msg.what == 3) {
				Bitmap bitmap = (Bitmap) msg.obj;
				showImage(bitmap, msg.arg1);
			} else if (msg.what == 4) {
				// Message 4 arrives after the postAddItem Runnables queued before it, so the
				// position is already in locations when the bounds check runs.
				lastSelectedItemPosition = msg.arg1;
				gallery.setSelection(lastSelectedItemPosition, true);
				if((lastSelectedItemPosition >= 0) && (lastSelectedItemPosition < locations.size())) {
					if(textViewImageName != null) {
						String text = locations.get(lastSelectedItemPosition).locationName;
						if(text.length() > imageNameLimitNum) {
							text = text.substring(0, imageNameLimitNum) + "..";
						}
						textViewImageName.setText(text);
					}
					if(textViewDateTime != null) {
						Date date = new Date(locations.get(lastSelectedItemPosition).time);
						String text = "(" + date.toGMTString() + ")";
						textViewDateTime.setText(text);		
					}
				}
			}
			else if (msg.what == 6) {
				Toast toast = Toast.makeText(getApplicationContext(), "No images..",
						Toast.LENGTH_SHORT);
				toast.show();
			}			
		};
	};
	private Thread loadingThread;
	private volatile boolean isLoadingThreadRunning = false;
	/**
	 * Set by onDestroy and polled once per loop pass in run(); ShowLocationsThread does not check
	 * it.
	 */
	private volatile boolean stopLoadingThread = false;

	/**
	 * Adapter for the thumbnail strip; its count and items come straight from imageURIs, so the
	 * strip changes only when notifyDataSetChanged follows a list update on the UI thread.
	 */
	public class ImageAdapter extends BaseAdapter {
		private int itemBackground;
		private Context context;

		public ImageAdapter(Context c) {
			context = c;
			// Reads the item background from the Gallery1 styleable; the array is recycled right
			// after the lookup.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			itemBackground = a
					.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			return imageURIs.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, then decodes the file on every call with 40*density as
		 * the decode argument, rotates it 90 degrees, and falls back to the photo drawable when
		 * decoding returns null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new Gallery.LayoutParams((int)(90*density), (int)(90*density)));
				imageView.setBackgroundResource(itemBackground);

			} else {
				imageView = (ImageView) convertView;
			}

			File file = new File(imageURIs.get(position));
			Bitmap bitmap = Utility.decodeBitmapFile(file, (int)(40*density));
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				Matrix mtx = new Matrix();
				// A 90-degree rotation swaps dimensions, so a 60x40 decoded bitmap becomes 40x60
				// before FIT_XY stretches it to the square cell.
				mtx.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.photo);
			}
			return imageView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build.VERSION.SDK is a string; if parsing fails sdk stays -1, which is below 11, so the
		// title bar is still removed.
		int sdk = -1;
		try {
			sdk = new Integer(Build.VERSION.SDK);
		} catch (Exception e) {
			
		}
		// Hide the title bar
		if (sdk < 11) {
			// requestWindowFeature must come before setContentView, which is why the window setup
			// precedes layout inflation.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Hide the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    
	    density = getResources().getDisplayMetrics().density;

		// The writable database stays open for the activity's life and is closed in onDestroy
		// after the loader is asked to stop.
		databaseInterface = new DataBaseInterface(this);				
		dataBase = databaseInterface.getWritableDatabase();

		setContentView(R.layout.gallery1_layout);

		textViewImageName = (TextView) findViewById(R.id.textViewImageName);
		textViewDateTime = (TextView) findViewById(R.id.textViewDateTime);
		gallery = (Gallery) findViewById(R.id.gallery1);
		imageSwitcher = (ImageSwitcher) findViewById(R.id.switcher1);
		imageSwitcher.setFactory(this);

		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right));

		// Only warns; loading goes ahead regardless.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			Toast toast = Toast.makeText(getApplicationContext(),
					" External storage is not mounted! ", Toast.LENGTH_LONG);
			toast.show();
		}
		imageSwitcher.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				pointerX = (int) event.getX();
				pointerY = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastX = pointerX;
					lastY = pointerY;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					lastX = -1;
					lastY = -1;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// A swipe fires once the drag passes 30*density pixels, e.g. 60 px at density
					// 2; dragging left moves forward and dragging right moves back.
					if ((imageURIs.size() > 0) && (lastX >= 0)) {
						int diff = pointerX - lastX;
						if (diff < -(30*density)) {
							imageSwitcher.setInAnimation(AnimationUtils
									.loadAnimation(getInstance(),
											R.anim.slide_in_right));
							imageSwitcher.setOutAnimation(AnimationUtils
									.loadAnimation(getInstance(),
											R.anim.slide_out_left));
							// From -1 this test holds and index 0 is shown; at the last index the
							// else branch wraps to 0.
							if (lastSelectedItemPosition < (imageURIs.size() - 1)) {
								showImage(
										imageURIs.get(lastSelectedItemPosition + 1),
										lastSelectedItemPosition + 1);
								gallery.setSelection(lastSelectedItemPosition + 1,
										true);
								lastSelectedItemPosition += 1;
							} else {
								showImage(imageURIs.get(0), 0);
								gallery.setSelection(0, true);
								lastSelectedItemPosition = 0;
							}
							lastX = -1;
						} else if (diff > (30*density)) {
							imageSwitcher.setInAnimation(AnimationUtils
									.loadAnimation(getInstance(),
											android.R.anim.slide_in_left));
							imageSwitcher.setOutAnimation(AnimationUtils
									.loadAnimation(getInstance(),
											android.R.anim.slide_out_right));
							// Going back from 0, or from -1, falls to the else branch and wraps to
							// the last image.
							if (lastSelectedItemPosition > 0) {
								showImage(
										imageURIs.get(lastSelectedItemPosition - 1),
										lastSelectedItemPosition - 1);
								gallery.setSelection(
										lastSelectedItemPosition - 1, true);
								lastSelectedItemPosition -= 1;
							} else {
								// Wrap around to the last image
								showImage(
										imageURIs.get(imageURIs.size() - 1),
										imageURIs.size() - 1);
								gallery.setSelection(imageURIs.size() - 1, true);
								lastSelectedItemPosition = imageURIs.size() - 1;
							}
							lastX = -1;
						}
					}
				}
				// Consuming every event, including ACTION_DOWN, keeps the following ACTION_MOVE
				// and ACTION_UP events coming to this listener.
				return true;
			}
		});
		if (gallery != null) {
			imageAdapter = new ImageAdapter(this);
			gallery.setAdapter(imageAdapter);

			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					// Clicks do nothing until at least one item has been added.
					if (imageURIs.size() > 0) {
						if (!Environment.getExternalStorageState()
								.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									" External storage is not mounted! ",
									Toast.LENGTH_SHORT);
							toast.show();
						}
						// The animation direction follows the click relative to the current index:
						// an earlier thumbnail slides in from the left, any other from the right.
						if (position < lastSelectedItemPosition) {
							imageSwitcher
									.setInAnimation(AnimationUtils
											.loadAnimation(getInstance(),
													android.R.anim.slide_in_left));
							imageSwitcher
									.setOutAnimation(AnimationUtils
											.loadAnimation(getInstance(),
													android.R.anim.slide_out_right));
						} else {
							imageSwitcher.setInAnimation(AnimationUtils
									.loadAnimation(getInstance(),
											R.anim.slide_in_right));
							imageSwitcher.setOutAnimation(AnimationUtils
									.loadAnimation(getInstance(),
											R.anim.slide_out_left));
						}
						showImage(imageURIs.get(position), position);
						lastSelectedItemPosition = position;
					}
				}
			});
		}

		// Both extras are optional: LocationData picks the first image to show and
		// ShowCategoryImages limits the list to that location's category.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					selectedlocation = bundle.getParcelable("LocationData");
					showCategoryImages = bundle.getBoolean("ShowCategoryImages", false);
				} catch (Exception e) {

				}
			}
		}

		// The dialog cannot be cancelled and is dismissed by message 0, which run() sends from its
		// finally block.
		progressDialog = ProgressDialog.show(this, "Loading images..",
				"Please wait", true, false);

		// The flags are set before start so onDestroy sees a running loader even if it fires
		// early.
		stopLoadingThread = false;
		isLoadingThreadRunning = true;
		loadingThread = new Thread(this);
		loadingThread.setPriority(Thread.MAX_PRIORITY);
		loadingThread.start();
	}

	/**
	 * Decodes on the calling thread, which for swipes and clicks is the UI thread, with
	 * 320*density as the decode argument; any exception, such as a bad position or file, is
	 * swallowed and the current image stays.
	 */
	private void showImage(String path, int position) {
		try {
			File file = new File(path);
			Bitmap bitmap = Utility.decodeBitmapFile(file, (int)(320*density));
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				
				Matrix mtx = new Matrix();
				mtx.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
				
				Drawable drawable = new BitmapDrawable(bitmap);
				imageSwitcher.setImageDrawable(drawable);
				// Labels update only for a valid index; ShowImageThread passes -1, so its images
				// leave the labels to message 4.
				if ((position >= 0) && (position < locations.size())) {
					if(textViewImageName != null) {
						String text = locations.get(position).locationName;
						if(text.length() > imageNameLimitNum) {
							text = text.substring(0, imageNameLimitNum) + "..";
						}
						textViewImageName.setText(text);
					}
					if(textViewDateTime != null) {
						Date date = new Date(locations.get(position).time);
						String text = "(" + date.toGMTString() + ")";
						textViewDateTime.setText(text);		
					}
				}
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Takes bitmaps already decoded on ShowImageThread and only rotates and displays them, without
	 * touching the file system.
	 */
	private void showImage(Bitmap bitmap, int position) {
		try {
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				Matrix mtx = new Matrix();
				mtx.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
				
				Drawable drawable = new BitmapDrawable(bitmap);
				imageSwitcher.setImageDrawable(drawable);	
				if ((position >= 0) && (position < locations.size())) {
					if(textViewImageName != null) {
						String text = locations.get(position).locationName;
						if(text.length() > imageNameLimitNum) {
							text = text.substring(0, imageNameLimitNum) + "..";
						}
						textViewImageName.setText(text);
					}
					if(textViewDateTime != null) {
						Date date = new Date(locations.get(position).time);
						String text = "(" + date.toGMTString() + ")";
						textViewDateTime.setText(text);		
					}
				}
			}
		} catch (Exception e) {

		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Asks the loader to stop and waits up to 3000 ms so it can leave its loop before the
		// database is closed; the thread sees the flag only between entries.
		if (isLoadingThreadRunning) {
			stopLoadingThread = true;
			if (loadingThread != null) {
				try {
					loadingThread.join(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		dataBase.close();
	}

	/**
	 * Returns the activity from inside anonymous listeners, where this would name the listener.
	 */
	private GalleryViewActivity getInstance() {
		return this;
	}

	/**
	 * Clearing and adding both run as posted Runnables, so they stay ordered with the handler
	 * messages sent after them.
	 */
	private void postClearItems() {
		handler.post(new Runnable() {
			public void run() {
				imageURIs.clear();
				locations.clear();
				imageAdapter.notifyDataSetChanged();
			}
		});
	}

	private void postAddItem(final String path, final LocationPointData location) {
		handler.post(new Runnable() {
			public void run() {
				imageURIs.add(path);
				locations.add(location);
				imageAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs on loadingThread: starts decoding the selected image first, then queries the database
	 * and fills the lists, so the main picture may appear before the strip is complete.
	 */
	@Override
	public void run() {
		try {
			if (selectedlocation != null
					&& selectedlocation.imagePath != null) {
				ShowImageThread showImageThread = new ShowImageThread(
						selectedlocation.imagePath, -1);
				showImageThread.start();
			}
			
			// If category images need to be shown - we have to show only 
			// same category images
			ArrayList<LocationPointData> locations;
			// The flag is cleared so it applies to this load only; selectedlocation must be
			// non-null here, otherwise the exception reaches the outer catch and message -1 is
			// sent.
			if(showCategoryImages) {
				showCategoryImages = false;

				LocationCategory category = new LocationCategory();
				category.categoryID = selectedlocation.classID;			
				locations = DataBaseInterface.getLocationPoints(
						dataBase, category);
			}
			else {
				locations = DataBaseInterface
						.getAllLocationPoints(dataBase);
			}

			// Without a selection passed in, the first entry with a non-blank image path becomes
			// the selection and is decoded.
			if (selectedlocation == null && locations != null && locations.size() > 0) {
				for (LocationPointData lpd : locations) {
					if(lpd!=null && lpd.imagePath != null && lpd.imagePath.trim().length()>0) {
						selectedlocation = lpd;
						ShowImageThread showImageThread = new ShowImageThread(
								selectedlocation.imagePath, -1);
						showImageThread.start();
						break;
					}
				}
			}
			if (locations != null) {

				postClearItems();
				String strImagePath;
				boolean showenSelected = false;
				int count = 0;
				for (int i = 0; i < locations.size(); i++) {					
					if(stopLoadingThread)
						break;

					strImagePath = locations.get(i).imagePath;
					// Entries without an image path are skipped and not counted, so count-1 is the
					// entry's index in imageURIs; for entries [no path, B, C] with C selected,
					// count is 2 and message 4 carries 1.
					if (strImagePath != null && strImagePath.length() > 0) {
						try {
							postAddItem(strImagePath, locations.get(i));
							count++;
							if(!showenSelected) {
								if(selectedlocation!=null && selectedlocation.imagePath != null 
										&& selectedlocation.imagePath.equalsIgnoreCase(strImagePath)) {
									Message mess = new Message(); 
									mess.what = 4;
									mess.arg1 = count - 1;
									handler.sendMessage(mess);	
									showenSelected = true;
								}
							}
						} catch (Exception e) {

						}
					}					
					// Sent on every pass, skipped entries included, so the strip refreshes as
					// items arrive.
					handler.sendEmptyMessage(1);
				}

				if (count == 0) {
					handler.sendEmptyMessage(6);
				}
			} else {
				handler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(-1);
		} finally {
			isLoadingThreadRunning = false;
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(0xFF000000);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added in onPrepareOptionsMenu
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so clearing first keeps the four items from
		// being added twice.
		menu.clear();
		menu.add(0, ViewCategoryImages, 0, ("View by category"))
				.setIcon(R.drawable.ic_menu_search);
		menu.add(0, ShowSelectedImageInGoogleMap, 0,
				("Show on google map")).setIcon(R.drawable.ic_menu_mapmode);
		menu.add(0, SendImageViaMMS, 0, ("Send via MMS"))
				.setIcon(R.drawable.ic_menu_gallery);
		menu.add(0, SendImageViaEmail, 0, ("Send via Email"))
				.setIcon(R.drawable.mail_message);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case ViewCategoryImages: {
			Intent intent = new Intent(this, ViewCategoriesActivity.class); // launch activity
			startActivityForResult(intent, VIEW_CATEGORIES_CODE);
			result = true;
		}
			break;
		case ShowSelectedImageInGoogleMap: {
			try {
				Intent intent = new Intent(getInstance(), GMapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// With no selection (-1) this get throws and the catch below drops the request
				// without a message.
				LocationPointData loc = locations.get(lastSelectedItemPosition);
				intent.putExtra("LocationDataImage", (Parcelable)loc);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {

			} catch (Exception e) {

			}
			result = true;
		}
			break;
		case SendImageViaMMS: {
			try {
				if(lastSelectedItemPosition >=0 && lastSelectedItemPosition < locations.size()) {	
					Utility.sendLocationImageViaMMS(this, locations.get(lastSelectedItemPosition));
				}
			} catch (Exception e) {

			}
			result = true;
		}
			break;
		case SendImageViaEmail: {
			try {
				if(lastSelectedItemPosition >=0 && lastSelectedItemPosition < locations.size()) {								
					Utility.sendLocationImageViaEmail(this, locations.get(lastSelectedItemPosition));
				}
			} catch (Exception e) {

			}
			result = true;
		}
			break;

		default:
			result = false;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == VIEW_CATEGORIES_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// A RESULT_OK reply is expected to carry CategoryData; the switcher and labels are
				// blanked before the new category loads.
				LocationCategory locationCategory = data.getParcelableExtra("CategoryData");
				imageSwitcher.setImageDrawable(null);
				textViewImageName.setText("...");
				textViewDateTime.setText("");				
				if(locationCategory!=null && locationCategory.locations.size() > 0) {
					ShowLocationsThread showLocationsThread = new ShowLocationsThread(locationCategory);
					showLocationsThread.start();
				}
				else {
					Toast toast = Toast.makeText(getApplicationContext(), " Category doesn't have any locations! ", Toast.LENGTH_SHORT);
					toast.show();	
				}
			}
		}
	}

	/**
	 * Decodes one image off the UI thread and hands the bitmap to the handler as message 3 with
	 * the given position; a null bitmap leaves the current image unchanged.
	 */
	private class ShowImageThread extends Thread {
		private String path = null;
		private int position=-1;

		public ShowImageThread(String path, int position) {
			this.path = path;
			this.position = position;
		}

		public void run() {
			File file = new File(path);
			Bitmap bitmap = Utility.decodeBitmapFile(file, (int)(320*density));
			Message mess = new Message();
			mess.what = 3;
			mess.arg1 = position;
			mess.obj = bitmap;
			handler.sendMessage(mess);
		}
	}

	/**
	 * Refills the lists from a category chosen in ViewCategoriesActivity, selecting and decoding
	 * the first entry that has an image path.
	 */
	private class ShowLocationsThread extends Thread {
		private LocationCategory locationCategory;		
		public ShowLocationsThread(LocationCategory locationCategory) {
			this.locationCategory = locationCategory;			
		}

		public void run() {
			ArrayList<LocationPointData> locations = locationCategory.locations;
			if (locations != null) {
				postClearItems();
				int count = 0;
				lastSelectedItemPosition = -1;
				String strImagePath;
				for (int i = 0; i < locations.size(); i++) {

					strImagePath = locations.get(i).imagePath;
					if (strImagePath != null && strImagePath.length() > 0) {
						try {
							postAddItem(strImagePath, locations.get(i));
							count++;
							// Only the first added item triggers selection: message 4 with index 0
							// and a decode of its image, whose -1 position leaves the labels to
							// that message.
							if(count==1) {
								Message mess = new Message(); 
								mess.what = 4;
								mess.arg1 = 0;
								handler.sendMessage(mess);	
								ShowImageThread showImageThread = new ShowImageThread(
										locations.get(i).imagePath, -1);
								showImageThread.start();
							}
						} catch (Exception e) {

						}
					}
					handler.sendEmptyMessage(1);
				}

				if (count == 0) {
					handler.sendEmptyMessage(6);
				}
			} else {
				handler.sendEmptyMessage(-1);
			}
		}
	}
}
