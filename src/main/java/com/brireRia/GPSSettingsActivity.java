/*
 * Shows a full-screen form for the GPS listener's minimum distance, minimum time and accuracy,
 * plus an incoming-SMS flag, all prefilled from static fields of ApplicationSettings. A seek bar
 * capped at 30 writes its position into the accuracy field. Save parses the fields, copies them
 * into ApplicationSettings and the "GpsStudioPref" preferences, then finishes with a
 * "GPSSettings_Result" extra of 1. Cancel changes nothing and finishes with 0. Both report
 * RESULT_OK, so the caller must read the extra to tell them apart.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

public class GPSSettingsActivity extends Activity {

	private EditText et_gpsMinDistance;
	private EditText et_gpsMinTime;
	private EditText et_accuracy;
	private CheckBox cb_ProcessIncomeSMS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, which is why setScreen is
		// only called after it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setScreen();
	}
	
	private void setScreen(){
		this.setContentView(R.layout.gps_settings);
		this.et_gpsMinDistance = (EditText) this.findViewById(R.id.EditText01);
		this.et_gpsMinTime = (EditText) this.findViewById(R.id.EditText02);
		this.et_accuracy = (EditText) this.findViewById(R.id.EditText03);
		this.cb_ProcessIncomeSMS = (CheckBox) this.findViewById(R.id.checkBox1);
		Button buttonSave = (Button) this.findViewById(R.id.Button01);
		Button buttonCancel = (Button) this.findViewById(R.id.Button02);
		
		this.et_gpsMinDistance.setText(""+ApplicationSettings.gpsListenerMinDistance);
		this.et_gpsMinTime.setText(""+ApplicationSettings.gpsListenerMinTime);
		this.et_accuracy.setText(""+ApplicationSettings.accuracy);
		SeekBar seekBar = (SeekBar) this.findViewById(R.id.seekBar1);
		seekBar.setMax(30);
		
		// An accuracy above the bar's maximum pins the thumb at 30. For example, 45.0 shows
		// progress 30 while the text still reads 45.0, because the listener is attached only
		// afterwards. The cast truncates, so 12.7 shows as 12.
		if (ApplicationSettings.accuracy<=30){
			seekBar.setProgress((int)ApplicationSettings.accuracy);	
		}
		else{
			seekBar.setProgress(30);
		}
		
		if (this.cb_ProcessIncomeSMS!=null){
			this.cb_ProcessIncomeSMS.setChecked(ApplicationSettings.processIncomeSMSMessages);
		}		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {				
				// Any progress change overwrites the accuracy text with a whole number from 0 to
				// 30. Fractional values or values above 30 can only be typed.
				et_accuracy.setText(""+progress);
			}
		});
		
		buttonSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				// Only emptiness is checked here; non-numeric text is caught when parsing below.
				if (et_gpsMinDistance.getText().length()>0 && et_gpsMinTime.getText().length()>0
				   && et_accuracy.getText().length()>0){
					// Each value is committed as soon as it is parsed. If a later field fails,
					// earlier ones stay changed. For example, a valid distance with time "abc"
					// stores the new distance but keeps the old time and accuracy.
					try{
						SharedPreferences settings = getSharedPreferences("GpsStudioPref", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						ApplicationSettings.gpsListenerMinDistance = Float.parseFloat(et_gpsMinDistance.getText().toString());
						editor.putFloat("GPS_minDist", ApplicationSettings.gpsListenerMinDistance);
				        editor.commit();
				        ApplicationSettings.gpsListenerMinTime = Long.parseLong(et_gpsMinTime.getText().toString());
						editor.putLong("GPS_minTime", ApplicationSettings.gpsListenerMinTime);
				        editor.commit();	
				        ApplicationSettings.accuracy = Float.parseFloat(et_accuracy.getText().toString());
						editor.putFloat("GPS_accuracy", ApplicationSettings.accuracy);
				        editor.commit();
				        ApplicationSettings.processIncomeSMSMessages = cb_ProcessIncomeSMS.isChecked();
						editor.putBoolean("GPS_processIncomeSMS", ApplicationSettings.processIncomeSMSMessages);
				        editor.commit();
					}
					catch (Exception e) {
						// On failure the activity stays open, no result is set, and the soft
						// keyboard is hidden.
						Toast toast = Toast.makeText(getApplicationContext(), "Error while saving settings", Toast.LENGTH_SHORT);
						toast.show();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_gpsMinDistance.getWindowToken(), 0);
						return;
					}
										
					 Intent data = new Intent();
					 data.putExtra("GPSSettings_Result", 1);
					 // When this activity is embedded in a parent activity, the result is set on
					 // the parent so that it reaches the caller.
					 if (getParent()==null){									    
							setResult(RESULT_OK, data);						
						}
						else{
							getParent().setResult(RESULT_OK, data);
						}					
					finish();
				}
				else{
					Toast toast = Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT);
					toast.show();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_gpsMinDistance.getWindowToken(), 0);
				}
				
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 Intent data = new Intent();
				 // Zero marks a cancel even though the result code is still RESULT_OK.
				 data.putExtra("GPSSettings_Result", 0);
				 if (getParent()==null){									    
						setResult(RESULT_OK, data);						
					}
					else{
						getParent().setResult(RESULT_OK, data);
					}					
				finish();
			}
		});
	}
}
