/*
 * Shows an animated intro screen and then opens MainActivity. A background thread started from
 * setIntroScreen runs a timed loop and posts numbered messages to the handler, which moves, shows
 * and rocks the image on the UI thread. Two volatile flags plus interrupt let the UI stop the loop
 * early. Tapping the main image ends the intro and still opens MainActivity, while BACK or the
 * start button end it without the thread opening MainActivity.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class IntroActivity extends Activity implements Runnable {
	
	/**
	 * Set on the UI thread and read by the intro thread, hence volatile; true ends the loop, after
	 * which MainActivity is opened.
	 */
	private volatile boolean shouldStopIntro = false;
	/**
	 * When true, the intro thread finishes the activity instead of posting the message that opens
	 * MainActivity.
	 */
	private volatile boolean shouldTerminateApp = false;
	
	private float density;
	
	private ImageView iv_android;
	private Bitmap android_bmp;
	private Matrix android_matrix;

	private RotateAnimation anim;
	
	private Thread thread;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. A what of 0
	 * shows the image, 1 moves and resizes it, 2 starts the rocking animation and 3 opens
	 * MainActivity.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if(msg.what == 0){
					iv_android.setVisibility(View.VISIBLE);
					iv_android.invalidate();
				}
	
				if(msg.what == 1){
					Point point = (Point) msg.obj;
					FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(msg.arg1, msg.arg1);
					// The left margin shifts by point.x and the bottom margin shrinks by point.y,
					// so a growing y lifts the image from a bottom margin of 130 dp.
					lparams.setMargins((int)(80*density) + point.x, 0, 0, (int)(130*density - point.y) );
					lparams.gravity = Gravity.BOTTOM;
					iv_android.setLayoutParams(lparams);
					iv_android.invalidate();
				}
	
				if(msg.what == 2){
					// Pivots at the bottom centre and swings between -arg1 and +arg1 degrees,
					// reversing every arg2 milliseconds without end.
					anim = new RotateAnimation(-msg.arg1,msg.arg1,iv_android.getWidth()/2,iv_android.getHeight());
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);
					anim.setDuration(msg.arg2);
					iv_android.startAnimation(anim);
				}
	
				if(msg.what == 3){
					Intent intent = new Intent(IntroActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
		        	}
			} catch (Exception ex) {
				Toast.makeText(IntroActivity.this,ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		density = getResources().getDisplayMetrics().density;  
		
		setIntroScreen();
	}
	
	private IntroActivity getInstance(){
		return this;
	}
	
	private void setIntroScreen(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.intro_screen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Button button = (Button)findViewById(R.id.buttonStart);
		if(button != null){
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getInstance() supplies the activity, because inside the listener 'this' is
					// the listener. The intro thread is ended as BACK ends it, so it opens no
					// second MainActivity.
					if(thread != null){
						shouldTerminateApp = true;
						thread.interrupt();
					}
					Intent intent = new Intent(getInstance(),MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			});
			
		}
		
        try {
	        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	        TextView tv_Version = (TextView) findViewById(R.id.textView2);
	        tv_Version.setText("Version " + versionName);  
        } catch (PackageManager.NameNotFoundException e) {
	         e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
		}

		ImageView imgViewMain = (ImageView)findViewById(R.id.imageView2);
		imgViewMain.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
            	if(thread != null){
            		shouldStopIntro = true;
            		thread.interrupt();
            	}
	        }
		});

		iv_android = (ImageView)findViewById(R.id.imageView1); 
		
		thread = new Thread(this);
		thread.start();

	}

	@Override
	public void run() {
		
		boolean isFirstLoopDone = false;
		int counter = 0;
		// Starts at 20 dp in pixels, truncated, and grows by 0.75 dp per moving step.
		float size = (int)(20*density);
		int offsetX = 0;
		int offsetY = 0;
		while(shouldTerminateApp == false && shouldStopIntro == false){
			try {
				// An interrupt from BACK, the start button or the image tap lands here and leaves
				// the loop at once.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}

			// With density 2, newOffsetY is counter*5. Counters 0 to 25 stay under 130 px and move
			// x by -4 each, counters 26 to 51 stay under 260 px and move x by -1, and from counter
			// 52 on the image no longer moves.
			int newOffsetY = (int)(counter*2.5*density);
			if(newOffsetY < 130*density){
				if(newOffsetY < 65*density){
					Message mess = new Message();
					size += 0.75*density;
					offsetX += -(int)(2.0f*density);
					offsetY = newOffsetY;
					Point point = new Point(offsetX,offsetY);

					mess.what = 1;
					mess.arg1 = (int)size;
					mess.obj = point;

					handler.sendMessage(mess);					
				} else {
					if(newOffsetY < 130*density){
						Message mess = new Message();
						size += 0.75*density;
						offsetX += -(int)(0.6*density);
						offsetY = newOffsetY;
						Point point = new Point(offsetX,offsetY);

						mess.what = 1;
						mess.arg1 = (int)size;
						mess.obj = point;

						handler.sendMessage(mess);					
					}
				}
					
			}
			counter++;
			// Caps the intro at 101 steps of about 50 ms, roughly five seconds.
			if(counter > 100) break;

			// Runs after the first move, so the image is placed before it becomes visible and
			// starts rocking 10 degrees each way over one second.
			if(isFirstLoopDone == false){
				isFirstLoopDone = true;
				handler.sendEmptyMessage(0);
				Message mess = new Message();
				mess.what = 2;
				mess.arg1 = 10;
				mess.arg2 = 1000;
				handler.sendMessage(mess);
			}
			
		}
		
        if(shouldTerminateApp){
        	finish();
        } else {
        	handler.sendEmptyMessage(3);
        }
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is consumed so the default finish does not run; the intro thread finishes the
		// activity once it sees the flag.
		if(keyCode == KeyEvent.KEYCODE_BACK){
    		if(thread != null){
        		shouldTerminateApp = true;
        		thread.interrupt();
    		}
    		return true;
    	} else {
			return super.onKeyDown(keyCode, event);
    	}
	}
	
}
