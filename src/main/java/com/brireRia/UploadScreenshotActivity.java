/*
 * Shows a preview of an image file passed in by path and lets the user save a copy, hand it to a
 * Dropbox upload activity, email it, send it through a share intent, or post it to Facebook. The
 * image path and target directory come from the launching intent's extras and survive recreation
 * through saved state. The Facebook route runs authorize, then onComplete opens a message dialog
 * whose post button starts a worker thread that finds the wall album and uploads the image. The
 * worker reports back to the UI thread through a Handler. The typed message and the progress
 * dialog are the state that the UI thread and the worker share.
 */
package com.brireRia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own Facebook DialogListener, so the authorize call in authoriseForFacebook reports
 * success, errors and cancel back to the callbacks further down.
 */
public class UploadScreenshotActivity extends Activity implements Facebook.DialogListener{
	public static final int DIALOG_SAVE_SHARE = 1;
	public static final int DIALOG_POST_ON_FB_WALL = 2;
	private Dialog dialogSaveShare;
	/**
	 * Set once the SD card copy is attempted, so a second press only shows a toast. It is
	 * persisted in saved state, so the guard survives rotation.
	 */
	private boolean isSavedToSDCard = false;
	private String imagePath = "";
	private String imageDir = "";
	/**
	 * Display scale factor with a default of 1. onCreate multiplies it into the preview size, so
	 * density 1.5 gives a 450 pixel bound.
	 */
	private float density = 1;
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID"); // facebook, ventureGPS.
	private Dialog dialogFacebookMessage;
	private EditText et_Message;
	private ProgressDialog progressDialog;
	/**
	 * Kept as a field so onDestroy can join on the logout thread after starting it.
	 */
	private Thread threadLogout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	int desiredSDK = -1;
		// Build.VERSION.SDK is a string. If parsing fails, the value stays -1, which is below 11,
		// so the title bar is still removed.
		try{ desiredSDK = new Integer(Build.VERSION.SDK); } catch(Exception e) {}
		if (desiredSDK < 11) requestWindowFeature(Window.FEATURE_NO_TITLE); // ANDROID versions below 3.0
		getWindow().setFlags(1024, 1024); //remove status (with battery) bar
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.save_upload_image);
        
        TextView tv_Title = (TextView)findViewById(R.id.textView_Title);
        if (tv_Title != null)
        	tv_Title.setText(" Save / Share");
        
        density = getResources().getDisplayMetrics().density;        
	    try{
			Intent startIntent = getIntent();
			if(startIntent != null){
				// getExtras() can be null when the activity is started without extras. The
				// resulting exception is swallowed and both paths keep their empty-string
				// defaults.
				imagePath = startIntent.getExtras().getString("ImagePath");
				imageDir = startIntent.getExtras().getString("ImageDir");
			}
	    } catch (Exception e) {}
        
	    // Saved state is read after the intent, so after recreation the stored values win over the
	    // launching extras.
	    if(savedInstanceState != null){
	    	isSavedToSDCard = savedInstanceState.getBoolean("isSavedToSDCard", isSavedToSDCard);
	    	imagePath = savedInstanceState.getString("imagePath");
	    	imageDir = savedInstanceState.getString("imageDir");
	    }
	    
	    ImageView imageView = (ImageView)findViewById(R.id.imageView1); 
	    if(imageView != null){
	    	if(imagePath != null && imagePath.length()>0){
	    		try{	    			
	    			File file = new File(imagePath);
	    			// The bound passed to the decoder is 300 scaled by density and truncated to
	    			// int, for example 300 * 2.0 gives 600.
	    			Bitmap decodedBitmap = Utility.decodeBitmapFile(file, (int)(300 * density));
	    			if (decodedBitmap != null){
						int width =  decodedBitmap.getWidth();
						int height =  decodedBitmap.getHeight();
						Matrix mtx = new Matrix();
						// An identity Matrix over the full width and height leaves the bitmap's
						// size and orientation unchanged.
						decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, width, height, mtx, true);
					}
	    			// A null decode result falls back to the bundled placeholder drawable rather
	    			// than leaving the view empty.
	    			if (decodedBitmap != null) imageView.setImageBitmap(decodedBitmap);
	    			else imageView.setImageResource(R.drawable.photo);
	    		
	    		}catch(Exception e){
	    			Toast.makeText(getApplicationContext(), "Error loading image", Toast.LENGTH_SHORT).show();	    			
	    		}
	    	}
	    }    
        
        Button buttonUpload = (Button)findViewById(R.id.buttonSaveUpload);        
        if (buttonUpload != null){
	        buttonUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Managed dialog: onCreateDialog builds it on the first show, and later
					// presses reuse the same instance.
					showDialog(DIALOG_SAVE_SHARE);
				}
			});
	        buttonUpload.setText("Save / Share");
        }
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Written before the super call so all three values are in the bundle that onCreate reads
	  // back on recreation.
	  savedInstanceState.putBoolean("isSavedToSDCard", isSavedToSDCard);
	  savedInstanceState.putString("imagePath", imagePath);
	  savedInstanceState.putString("imageDir", imageDir);
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Copies a file by reading it fully into memory in 1024-byte chunks and then writing it out in
	 * one call. It returns true only after both steps succeed. A missing source leaves inputStream
	 * null and returns false, and read or write IOExceptions also return false. An empty source
	 * writes a zero-length file and returns true.
	 */
	private boolean copyFiles(String from, String to) {
	    boolean isSucessful = false;

	    File file = new File(from);
	    InputStream inputStream = null;
	    try {
	    	inputStream = new FileInputStream(file);
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    }     
	    
	    if (inputStream != null) {	    	
	    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    	try {
	            byte[] bufferRead = new byte[1024];
	            int bytesRead;
	            try {
	            	// The loop continues while read returns a positive count and stops at -1 for
	            	// end of stream.
	            	while ((bytesRead = inputStream.read(bufferRead)) > 0) {
	            		byteArrayOutputStream.write(bufferRead, 0, bytesRead);
	            	}
	            } catch (IOException e) {
	            	e.printStackTrace();
	            	return false;
	            } finally {
	                try {
	                	inputStream.close();
	                } catch (IOException e) {
	                  	e.printStackTrace();
	                }	            
	            }

		        // The output file is opened only after the whole input has been read, so a read
		        // failure never creates or truncates the destination.
		        File outFile = new File(to);
		        FileOutputStream fileOutputStream = null;
		        try {
		        	fileOutputStream = new FileOutputStream(outFile);	        	
		            fileOutputStream.write(byteArrayOutputStream.toByteArray());
		        } catch (FileNotFoundException e) {
		        	e.printStackTrace();
		        	return false;
		        } catch (IOException e) {
		           	e.printStackTrace();
		           	return false;
		        } finally {
		        	if(fileOutputStream != null){
		                try {
		                	fileOutputStream.close();
		                } catch (IOException e) {
		                	e.printStackTrace();
		                }
		        	}	            
		        }
		        isSucessful = true;
	    	} catch (Exception e) {
	    		return false;
	    	} finally {
		        // The byte buffer is closed on every exit path, including the early returns inside
		        // the inner blocks.
		        try{ 
		        	byteArrayOutputStream.close(); 
		        } catch (IOException e) { 
		        	e.printStackTrace(); 
		        }
	    	}
	    }

	    return isSucessful;
	}
	
	private void authoriseForFacebook(){
		// The Facebook SDK shows its login or permission UI and later calls onComplete,
		// onFacebookError, onError or onCancel on this activity. onActivityResult must forward
		// results for this to finish.
		facebook.authorize(this, new String[] {"publish_stream","read_stream","offline_access","user_photos"}, this);
	}
	
	@Override
	public void onComplete(Bundle values) {
		// Opens the message dialog only after authorization succeeds, so the worker thread's
		// requests run with a session.
		showDialog(DIALOG_POST_ON_FB_WALL);  // user can set his own message to be posted on wall
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Android calls this before every show of a managed dialog, so the wall message box is
		// cleared each time, not only when the dialog is first built.
		if(id == DIALOG_POST_ON_FB_WALL && et_Message != null)
			et_Message.setText("");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(DIALOG_SAVE_SHARE == id){
			dialogSaveShare = new Dialog(this);
			dialogSaveShare.requestWindowFeature(Window.FEATURE_NO_TITLE);			
			dialogSaveShare.setContentView(R.layout.save_share_dialog);
			
			Button buttonSaveSDCard = (Button)dialogSaveShare.findViewById(R.id.button_SDCard);
			Button buttonDropbox = (Button)dialogSaveShare.findViewById(R.id.button_Dropbox);
			Button buttonFacebook = (Button)dialogSaveShare.findViewById(R.id.button_Facebook);
			Button buttonEmail = (Button)dialogSaveShare.findViewById(R.id.button_Email);
			Button buttonMMS = (Button)dialogSaveShare.findViewById(R.id.buttonMMS);				
			
			if (buttonSaveSDCard != null){
				buttonSaveSDCard.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View arg0) {
						if(isSavedToSDCard){
							Toast.makeText(getApplicationContext(), "Already saved to SD card", Toast.LENGTH_SHORT).show();
						}else{
							// The flag is set before the copy runs, so a failed copy is also not
							// retried from this button.
							isSavedToSDCard = true;					
							String dateTimeStr = Utility.getCurrentDateTimeString();
							// The copy gets a timestamped name in the directory passed by the
							// caller, for example imageDir + "/IMG_" + timestamp + ".jpg".
							String newFile = imageDir + File.separator + "IMG_" + dateTimeStr + ".jpg";
							boolean copied = copyFiles(imagePath, newFile);					
							if(copied){
								Toast.makeText(getApplicationContext(), "Image saved to directory: " + imageDir, Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
			
			if (buttonDropbox != null){
				buttonDropbox.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						ArrayList<FileData> files = new ArrayList<FileData>();
						String dateTimeStr = Utility.getCurrentDateTimeString();
						File file = new File(imagePath);
						FileData fd = new FileData();
						fd.filePath = imagePath;
						fd.fileName = "IMG_" + dateTimeStr + ".jpg";
						// File.length() returns 0 when the file does not exist, so a missing image
						// is passed along with size 0 rather than failing here.
						fd.fileSize = file.length();
						files.add(fd);
						
						Intent newIntent = new Intent(UploadScreenshotActivity.this, DropBoxActivity.class);
						// The upload type value and the list are handed to DropBoxActivity as they
						// stand. The list goes through the Serializable putExtra overload.
						newIntent.putExtra("UploadType", 4);
						newIntent.putExtra("FilesToUpload", files);
						startActivity(newIntent);
					}
				});
			}
			
			if (buttonFacebook != null){
				buttonFacebook.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						authoriseForFacebook();
					}				
				});
			}
			
			if (buttonEmail != null){
				buttonEmail.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						try{
							File file = new File(imagePath);
							String filePath = "file://" + file.getAbsolutePath();						
							// getInstance() supplies the activity here because `this` inside the
							// listener is the anonymous class.
							Utility.sendEmail(getInstance(), "Map screenshot", "Image - map screenshot", filePath);
						}catch(Exception e){
							Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
						}
					}				
				});
			}
			
			if (buttonMMS != null){
				buttonMMS.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						try{							
							String storageState = android.os.Environment.getExternalStorageState();
							Log.d("Storage state", storageState);
							// Stops early with a toast when external storage is not mounted,
							// because the temporary JPEG below is written there.
							if(!storageState.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)){
								Toast.makeText(getApplicationContext(), " External storage is not mounted! ", Toast.LENGTH_SHORT).show();
								return;
							}
							String message = "";
							message += "Sent with application 'Croatia Weather' for Android";
							// Decodes with a fixed bound of 320 and no density scaling, keeping
							// the attached image small.
							Bitmap decodedBitmap = Utility.decodeBitmapFile(new File(imagePath), 320);
							if (decodedBitmap != null){
								int width =  decodedBitmap.getWidth();
								int height =  decodedBitmap.getHeight();
								Matrix mtx = new Matrix();
								decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, width, height, mtx, true);
							}
					        // Fixed temporary location. Every send writes to the same
					        // tempImage.jpg and overwrites the previous one.
					        final String SD_CARD_TEMP_DIR = android.os.Environment.getExternalStorageDirectory() +   
					        				    	File.separator  + "GPSExport" + File.separator + "Pictures2"; 
					        File dir = new File(SD_CARD_TEMP_DIR);  
					        if (!dir.exists()){
					        	boolean create = dir.mkdirs();
					        	Log.d("Dir created: ", "" + create);
					        }
					        final String SD_CARD_TEMP_IMG = SD_CARD_TEMP_DIR + File.separator + "tempImage" + ".jpg";
					        File imageFile = new File(SD_CARD_TEMP_IMG);
					        FileOutputStream fout = new FileOutputStream(imageFile);
					        try {
							// JPEG quality 80 on the 0 to 100 scale. The finally block closes the
							// stream even if compress or flush throws.
							decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					        fout.flush();
					        } finally {
					        fout.close();
					        }
							// Inserting the file into MediaStore returns a content URI string.
							// That URI, not the raw file path, is attached as EXTRA_STREAM.
							String url = MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), imageFile.getName());
							// Create the new Intent using the 'Send' action.  
							Intent share = new Intent(Intent.ACTION_SEND);
							// Let the receiver read the image
							share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							//Add the message
							share.putExtra("sms_body", message);
							// sms_body is read by messaging apps, and EXTRA_SUBJECT by mail
							// clients. The chooser decides which one applies.
							share.putExtra(Intent.EXTRA_SUBJECT, "Map screen capture");
							share.putExtra(Intent.EXTRA_STREAM, Uri.parse(url)); 
							share.setType("image/jpeg");
							//Launch the Activity using the intent
							startActivity(share);
						}catch(Exception e2){
							e2.printStackTrace();
							Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
						}
					}				
				});
			}
			// Only this dialog id and the wall dialog id are handled. Any other id returns null.
			dialog = dialogSaveShare;			
		}else if(DIALOG_POST_ON_FB_WALL == id){
			dialogFacebookMessage = new Dialog(this);
			dialogFacebookMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);			
			dialogFacebookMessage.setContentView(R.layout.facebook_wall_message);
			// Stored in a field so onPrepareDialog can clear it and the post listener can read it.
			et_Message = (EditText)dialogFacebookMessage.findViewById(R.id.editTextWallMessage);
						
			Button buttonUpload = (Button)dialogFacebookMessage.findViewById(R.id.buttonPostOnWall);
			Button buttonCancel = (Button)dialogFacebookMessage.findViewById(R.id.buttonCancel);
			
			buttonUpload.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View arg0) {
					dialogFacebookMessage.dismiss();
					// Not cancelable, so the user cannot dismiss it. It stays up until the
					// worker's finally block sends message 0 to the handler.
					progressDialog = ProgressDialog.show(getInstance(), "Uploading on wall", "Please wait..", true, false);
					// The text is copied into a field before the thread starts, so the worker
					// reads the value captured at click time.
					messageToPost =  et_Message.getText().toString();
					Thread thread = new Thread(runPostOnWall);
					thread.start();					
				}
			});
			
			buttonCancel.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View arg0) {
					dialogFacebookMessage.dismiss();				
				}
			});
			dialog = dialogFacebookMessage;			
		}
	    return dialog;		
	}
	
	/**
	 * Runs off the UI thread. It requests the user's albums and takes the id of the first one
	 * whose type is "wall", case-insensitively. Any failure leaves the id null, and postOnWall
	 * then uploads to me/photos instead.
	 */
	Runnable runPostOnWall = new Runnable() {		
		@Override
		public void run() {
		    String wallAlbumID = null;
			try {				
				 String responce = facebook.request("me/albums");
				 JSONObject jsonO = Util.parseJson(responce);
				 JSONArray jArray = jsonO.getJSONArray("data");
				 for (int i = 0; i < jArray.length(); i++) {
					 JSONObject jo = jArray.getJSONObject(i);
					 String type = jo.getString("type");
					 if(type.equalsIgnoreCase("wall")) {					  
						 wallAlbumID = jo.getString("id");
						 break;											
					 }						
				 }
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e2){}
			Log.d("JSON, wall ID", " = " + wallAlbumID);
			postOnWall(messageToPost, wallAlbumID);
		}
	};
	
	/**
	 * Written on the UI thread just before the worker thread starts, and read by runPostOnWall.
	 */
	private String messageToPost = "";
	
	/**
	 * Runs on the worker thread and builds a photo POST. It reports through the handler: -1 for an
	 * empty or "false" response, 1 otherwise, and always 0 afterwards to close the progress
	 * dialog. If an exception is thrown, only 0 is sent.
	 */
	public void postOnWall(String message, String wallAlbumID) {
		try {			
			facebook.request("me");
			Bundle parameters = new Bundle();
			parameters.putString("caption", "GPS venture - map screenshot");
			// A non-empty message gets two line separators before the fixed suffix, for example
			// "Hi" becomes "Hi", a blank line, then the suffix. An empty message becomes just the
			// suffix.
			if(message.length() > 0) message += System.getProperty("line.separator") + System.getProperty("line.separator");
			message += " Uploaded with application 'GPS venture' for Android";
			parameters.putString("message", message);
			parameters.putString("link", "https://market.android.com/details?id=com.brireRia&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS52ZW50dXJlR1BTRnJlZSJd");
			parameters.putString("description", "GPS venture - advanced GPS tools. Download for free on Android Market!");
			
			File file = new File(imagePath);
			InputStream inputStream = null;
			try {
			    inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			}     
			   
			// If the file cannot be opened, no image bytes are added and the request is still sent
			// with text parameters only.
			if (inputStream != null) {
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    try {
			        byte[] buffer = new byte[1024];
			        int size;
			        try {
			            while ((size = inputStream.read(buffer)) > 0) {
			                baos.write(buffer, 0, size);  // writing bytes
			            }
			            // The image bytes go under "source" when posting to the found album, and
			            // under "picture" when falling back to me/photos.
			            if(wallAlbumID != null)  // post on wall
			            	parameters.putByteArray("source", baos.toByteArray());
			            else parameters.putByteArray("picture", baos.toByteArray());  // post on album
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			    } finally {
			        try {
			            inputStream.close();
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			    }
			}    
			
			String response = null;
			if(wallAlbumID != null)
				response = facebook.request(wallAlbumID + "/photos", parameters, "POST");
			else response = facebook.request("me/photos", parameters, "POST");
			
		    Log.d("Test", "got response: " + response);
		    // The SDK returns the body as a string. It is treated as failure when it is null,
		    // empty or the literal "false".
		    if (response == null || response.equals("") ||	response.equals("false")) {
		        Log.v("Error", "Blank response");
		        handler.sendEmptyMessage(-1);
		    }else
		    	handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			handler.sendEmptyMessage(0);
		}		
	}
	
	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and can
	 * touch views and show toasts. The codes are 0 to dismiss progress, 1 for success and -1 for
	 * failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				if (msg.what == 0) {
					if(progressDialog != null)
						progressDialog.dismiss();
				}else if (msg.what == 1){
					Toast.makeText(getApplicationContext(), "  Successfully sent on Facebook!  ", Toast.LENGTH_SHORT).show();
				}else if (msg.what == -1){
					Toast.makeText(getApplicationContext(), "  Error!  ", Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e) {}
		}		
	};
	
	@Override
	public void onFacebookError(FacebookError e) {
		Toast.makeText(getApplicationContext(), "  Facebook error  ", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onError(DialogError e) {
		Toast.makeText(getApplicationContext(), "  Error  ", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel() {}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the activity result so the SDK can complete an authorize flow that went through
        // another app. Exceptions from it are swallowed.
        try{ facebook.authorizeCallback(requestCode, resultCode, data); } catch(Exception e) {}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress dialog is dismissed here because the worker's dismiss message may arrive
		// after the activity is gone.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		try{
			if(facebook.isSessionValid()) {
				threadLogout = new Thread(runnLogout);
				threadLogout.start();
				// Waits at most 4000 ms for logout on the calling thread. After that, destruction
				// continues and the thread may still be running.
				threadLogout.join(4*1000);  // wait maximum 4 seconds
			}
		} catch (Exception e2) { 
			e2.printStackTrace();
		}
	}
	
	Runnable runnLogout = new Runnable() {
		@Override
		public void run() {
			try {
				// Runs on its own thread from onDestroy because logout does network I/O. All
				// exceptions are only printed.
				facebook.logout(getInstance());	
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	};
	
    /**
     * Gives anonymous listeners and runnables a reference to the activity, since `this` inside
     * them refers to the inner class.
     */
    public UploadScreenshotActivity getInstance(){
		return this;
	}
}
