package com.brireRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Map screen that receives location and GPS status updates. It builds all its dialogs by numeric
 * id.
 */
public class GMapActivity extends MapActivity implements
		LocationListener, GpsStatus.Listener {

	private Bitmap img_DownloadRoute;
	private boolean isImageCaptured = false;
	private String SD_CARD_CAPTURED_IMG_DIR = "";

	private Bitmap camera_decodedBitmap = null;

	// UI components
	private MapView gmapView;
	private Dialog dialogDownloadRouteData;
	private Dialog dialogLocationPoint;
	private Dialog dialogCategory;
	private Dialog dialogSearchAddress;
	private Dialog dialogFreeVersion;
	private Dialog dialogAddLocationTips;
	private Dialog dialogDrawRouteTips;
	private Dialog dialogDrawAreaTips;
	private MapController mapController;
	private ImageView imageViewCamera;
	private ImageButton buttonDownloadRouteData;
	private ImageButton buttonUndo;
	private ProgressDialog progressDialog;

	private LinearLayout linLay_Resolution;
	private RadioButton radioButton_RouteData;
	private RadioButton radioButton_ElevationPath;
	private CheckBox cb_ElevationData;
	private EditText et_Resolution;

	private Spinner spinner_RouteDownloadMode;
	private ArrayAdapter spinner_RouteDownloadModeAdapter;

	private SQLiteDatabase dataBase;

	// locations data
	private RouteData routeData = new RouteData();
	private AreaData areaData = new AreaData();
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();

	/**
	 * Selects which data the dialogs act on. Navigation and graphs check this value.
	 */
	private int displayMode = 1; // 1 = route, 2 = area
	/**
	 * Fields marked volatile are read by the download threads as well as the UI thread.
	 */
	private volatile boolean directUserTowardsRoute = false;
	private volatile LocationData closestRoutePoint = null;
	private boolean isLocationSelected = false;
	private volatile LocationPointData selectedLocationPoint = null;
	/**
	 * A value of -1 means no nearest route point has been computed yet.
	 */
	private volatile double minDistance = -1;

	/**
	 * Lock for changes to temporaryLocations and locationDataPointsToShow made from the location
	 * dialogs.
	 */
	private Object arrayLocker = new Object();

	private Location location;
	private boolean isRouteDataDownloadingMode = false;
	private int routeModeToDownload = 0;
	/**
	 * Set by the radio buttons in the download dialog.
	 */
	private int routeDataDownloadMode = 0; // 0 = route data, 1 = elevation path
	private boolean downloadElevationData = false;
	private LocationPointData locationPoint_DownloadRouteStart = null;
	private LocationPointData locationPoint_DownloadRouteEnd = null;
	/**
	 * Default elevation path resolution. The download dialog replaces it only with a value that
	 * parses.
	 */
	private float elevationPathResolution = 30.0f;
	/**
	 * Cleared when a download starts from a selected location.
	 */
	private volatile boolean paintStartEnd = true;
	/**
	 * Read when a received SMS location is handled. Dialog 8 sets it just before that.
	 */
	private boolean shouldSaveReceivedLocation = false;
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	private Spinner spinnerLocationCategories;
	/**
	 * The point being completed in dialog 5. Accept does nothing while this is null.
	 */
	private LocationPointData newLocationPointData = null;

	private EditText et_CoutryName, et_Address;

	// for location points
	private EditText et_locationName;
	private EditText et_locationDescription;

	// for categories
	private EditText et_locationCategoryName;
	private EditText et_locationCategoryDesc;

	private Intent receivedIntent;

	private volatile boolean isDownloading = false;
	private DownloadRouteDataThread downloadRouteDataThread = null;
	private DownloadElevationPathThread downloadElevationPathThread = null;

	/**
	 * Builds each dialog by numeric id. The Activity caches whatever is returned and reuses it on
	 * later showDialog calls, so the code here runs once per id until removeDialog discards it.
	 * Unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		if (id == 23) {

			dialogDrawRouteTips = new Dialog(this);
			dialogDrawRouteTips.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogDrawRouteTips.setContentView(R.layout.map_draw_route_tips);

			CheckBox cb_showTips = (CheckBox) dialogDrawRouteTips
					.findViewById(R.id.checkBox1);

			// A checked box stores DontShowDrawRouteTips as true, and unchecking it stores false.
			// If preferences cannot be read or written, the failure is ignored and the setting is
			// not kept.
			if (cb_showTips != null) {

				cb_showTips.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences settings = null;

						try {
							// Mode 0 is MODE_PRIVATE. All three tip dialogs share the
							// GpsStudioPref file under different keys.
							settings = getSharedPreferences(
									"GpsStudioPref", 0);
						} catch (Exception ex) {

						}

						if (settings != null) {
							SharedPreferences.Editor editor = settings.edit();
							if (editor != null) {
								try {
									editor.putBoolean(
											"DontShowDrawRouteTips", isChecked);
									editor.commit();
								} catch (Exception ex) {

								}

							}
						}
					}
				});
			}

			Button buttonOK = (Button) dialogDrawRouteTips
					.findViewById(R.id.buttonOK);

			if (buttonOK != null) {
				buttonOK.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						dialogDrawRouteTips.dismiss();
					}
				});
			}

			dialog = dialogDrawRouteTips;

		} else if (id == 24) {

			dialogDrawAreaTips = new Dialog(this);
			dialogDrawAreaTips.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogDrawAreaTips.setContentView(R.layout.map_draw_area_tips);

			CheckBox cb_showTips = (CheckBox) dialogDrawAreaTips
					.findViewById(R.id.checkBox1);

			if (cb_showTips != null) {

				cb_showTips.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences settings = null;

						try {
							settings = getSharedPreferences(
									"GpsStudioPref", 0);
						} catch (Exception ex) {

						}

						if (settings != null) {
							SharedPreferences.Editor editor = settings.edit();
							if (editor != null) {
								try {
									editor.putBoolean(
											"DontShowDrawAreaTips",
											isChecked);
									editor.commit();
								} catch (Exception ex) {

								}

							}
						}
					}
				});
			}

			Button buttonOK = (Button) dialogDrawAreaTips
					.findViewById(R.id.buttonOK);

			if (buttonOK != null) {
				buttonOK.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						dialogDrawAreaTips.dismiss();
					}
				});
			}

			dialog = dialogDrawAreaTips;

		} else if (id == 22) {

			dialogAddLocationTips = new Dialog(this);
			dialogAddLocationTips.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogAddLocationTips.setContentView(R.layout.map_add_loc_tips);

			CheckBox cb_showTips = (CheckBox) dialogAddLocationTips
					.findViewById(R.id.checkBox1);

			if (cb_showTips != null) {

				cb_showTips.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences settings = null;

						try {
							settings = getSharedPreferences(
									"GpsStudioPref", 0);
						} catch (Exception ex) {

						}

						if (settings != null) {
							SharedPreferences.Editor editor = settings.edit();
							if (editor != null) {
								try {
									editor.putBoolean(
											"DontShowAddMarkerTips", isChecked);
									editor.commit();
								} catch (Exception ex) {

								}

							}
						}
					}
				});
			}

			Button buttonOK = (Button) dialogAddLocationTips
					.findViewById(R.id.buttonOK);

			if (buttonOK != null) {
				buttonOK.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						dialogAddLocationTips.dismiss();
					}
				});
			}

			dialog = dialogAddLocationTips;

		} else if (id == 1111) {

			// All four free-version dialogs share this field, so it holds whichever one was built
			// last. Each OK button dismisses through that field.
			dialogFreeVersion = new Dialog(this);
			// Unlike ids 1112 to 1114, this layout is shown with no message text set.
			dialogFreeVersion.setContentView(R.layout.free_version1);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == 1112) {

			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.setContentView(R.layout.free_version2);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			TextView tv_mess = (TextView) dialogFreeVersion
					.findViewById(R.id.textView_Message);
			tv_mess.setText("Free version allows up to 50 saved routes.");

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == 1113) {

			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.setContentView(R.layout.free_version3);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			TextView tv_mess = (TextView) dialogFreeVersion
					.findViewById(R.id.textView_Message);
			tv_mess.setText("Free version allows up to 50 saved areas.");

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == 1114) {

			dialogFreeVersion = new Dialog(this);
			dialogFreeVersion.setContentView(R.layout.free_version4);
			dialogFreeVersion.setTitle("GPS venture");

			Button buttonOK = (Button) dialogFreeVersion
					.findViewById(R.id.button1);

			TextView tv_mess = (TextView) dialogFreeVersion
					.findViewById(R.id.textView_Message);
			tv_mess.setText("Free version allows up to 100 saved locations.");

			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogFreeVersion.dismiss();
				}
			});

			dialog = dialogFreeVersion;
		} else if (id == 16) {

			final String str_Title = "Drawing route";
			final CharSequence[] items = { "Start new drawing",
					"Continue existing" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// "Start new drawing" clears the current route first. "Continue existing"
					// keeps its points and only removes the temporary markers.
					if (item == 0) {
						// start new drawing
						clearCurrentRoute();
						setDrawRouteMode();

					} else if (item == 1) {
						// continue existing
						removeRouteTemporaryMarkers(routeData);
						setDrawRouteMode();
					}
				}
			});

			dialog = builder.create();

		} else if (id == 17) {

			final String str_Title = "Drawing area";
			final CharSequence[] items = { "Start new drawing",
					"Continue existing" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// "Start new drawing" clears the current area first. "Continue existing" keeps
					// its points and only removes the temporary markers.
					if (item == 0) {
						// start new drawing
						clearCurrentArea();
						setDrawAreaMode();

					} else if (item == 1) {
						// continue existing
						removeAreaTemporaryMarkers(areaData);
						setDrawAreaMode();
					}
				}
			});

			dialog = builder.create();

		} else if (id == 18) {

			final String str_Title = "Area isn't saved. Clear area and continue?";
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// "Yes" proceeds into drawRoute(). "No" does nothing and leaves the unsaved
					// area as it is.
					if (item == 0) {
						// Yes. Continue with drawRoute().
						drawRoute();
					}
				}

			});

			dialog = builder.create();
		} else if (id == 19) {

			final String str_Title = "Route isn't saved. Clear route and continue?";
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// "Yes" proceeds into drawArea(). "No" does nothing and leaves the unsaved
					// route as it is.
					if (item == 0) {
						// Yes. Continue with drawArea().
						drawArea();
					}
				}

			});

			dialog = builder.create();
		} else if (id == 1) {

			final String str_Title = "Display on map";
			final CharSequence[] items = { "Route", "Locations", "Area" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);

			int selectedItem;

			// The current mode is preselected only if it has data. Otherwise "Locations" is
			// preselected, including when displayMode is 1 or 2 with an empty list.
			if (displayMode == 1 && routeData.routeLocations.size() > 0) {
				selectedItem = 0;
			} else if (displayMode == 2 && areaData.areaLocations.size() > 0) {
				selectedItem = 2;
			} else {
				selectedItem = 1;
			}

			builder.setSingleChoiceItems(items, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							if (item == 0) {
								showRoutes();
								// The dialog is dropped rather than just closed, so the next
								// showDialog(1) rebuilds it and recomputes the preselected item
								// from the current displayMode and data.
								removeDialog(1);
							} else if (item == 1) {
								showLocationPoints();
								removeDialog(1);
							} else if (item == 2) {
								showAreas();
								removeDialog(1);
							}

						}
					});

			dialog = builder.create();

		} else if (id == 20) {

			String curCountry = "";

			// This reverse lookup only pre-fills the country field. Any failure leaves it empty
			// and the dialog still opens.
			if (location != null) {

				Geocoder geocoder = new Geocoder(this);
				List<Address> addresses;

				try {
					addresses = geocoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						Address returnedAddress = addresses.get(0);

						if (returnedAddress.getCountryName() != null
								&& returnedAddress.getCountryName().length() > 0)
							curCountry = returnedAddress.getCountryName();

					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			dialogSearchAddress = new Dialog(this);
			dialogSearchAddress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogSearchAddress.setContentView(R.layout.search_address);

			Button buttonSearchAddress = (Button) dialogSearchAddress
					.findViewById(R.id.buttonSearchAddress);
			Button buttonClose = (Button) dialogSearchAddress
					.findViewById(R.id.buttonCloseSearch);

			et_CoutryName = (EditText) dialogSearchAddress
					.findViewById(R.id.editTextCountry);

			if (et_CoutryName != null) {
				et_CoutryName.setText(curCountry);
			}

			et_Address = (EditText) dialogSearchAddress
					.findViewById(R.id.editTextAddress);

			if (buttonSearchAddress != null) {
				buttonSearchAddress.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Geocoder geoCoder = new Geocoder(getInstance(),
								Locale.getDefault());

						try {
							// The address text and country are joined with a space and trimmed. An
							// empty country field therefore searches by address alone.
							String addressToFind = et_Address.getText() + " "
									+ et_CoutryName.getText();
							List<Address> addresses = geoCoder
									.getFromLocationName(addressToFind.trim(),
											10);

							// Up to 10 matches are requested. A single match is shown directly on
							// the map. Several matches are listed in ViewAddressesActivity, whose
							// result comes back under request code 14.
							if (addresses != null && addresses.size() > 0) {

								if (addresses.size() == 1) {
									dialogSearchAddress.dismiss();
									// GeoPoint takes integer microdegrees. For example, a latitude
									// of 51.5 becomes 51500000, and the cast truncates any digits
									// beyond six.
									GeoPoint p = new GeoPoint(
											(int) (addresses.get(0)
													.getLatitude() * 1E6),
											(int) (addresses.get(0)
													.getLongitude() * 1E6));

									LocationPointData lpd = new LocationPointData();
									lpd.latitude = addresses.get(0)
											.getLatitude();
									lpd.longitude = addresses.get(0)
											.getLongitude();
									lpd.locationName = et_Address.getText()
											.toString();

									lpd.locationDescription = et_CoutryName.getText()
											.toString();

									// The found place is added only to the on-screen list, not to
									// temporaryLocations, so Undo does not cover it.
									locationDataPointsToShow.add(lpd);

									mapController.animateTo(p);
									mapController.setZoom(16);
									gmapView.invalidate();
								} else {

									dialogSearchAddress.dismiss();

									ArrayList<Address> addressesAL = new ArrayList<Address>();

									int i;
									for (i = 0; i < addresses.size(); i++) {
										addressesAL.add(addresses.get(i));
									}

									ArrayList<String> adrList = new ArrayList<String>();

									for (i = 0; i < addresses.size(); i++) {
										Address returnedAddress = addresses
												.get(i);
										// The address lines are joined with single spaces, and the
										// country is appended after a comma when present.
										StringBuilder strReturnedAddress = new StringBuilder();
										for (int j = 0; j < returnedAddress
												.getMaxAddressLineIndex(); j++) {
											strReturnedAddress
													.append(returnedAddress
															.getAddressLine(j));
											if (j < returnedAddress
													.getMaxAddressLineIndex() - 1)
												strReturnedAddress.append(" ");
										}

										String countryName = returnedAddress
												.getCountryName();
										if (countryName != null
												&& countryName.length() > 0)
											strReturnedAddress.append(", "
													+ countryName);

										adrList.add(strReturnedAddress
												.toString());

									}

									Intent intent = new Intent(getInstance(),
											ViewAddressesActivity.class);
									intent.putStringArrayListExtra("Addresses",
											adrList);
									intent.putParcelableArrayListExtra(
											"AddressList", addressesAL);

									startActivityForResult(intent, 14);

								}

							} else {
								Toast.makeText(getApplicationContext(),
										"No address found!", Toast.LENGTH_SHORT)
										.show();
							}

						} catch (IOException e1) {
							Toast.makeText(getApplicationContext(),
									"Geocoder unavailable", Toast.LENGTH_SHORT)
									.show();
							e1.printStackTrace();
						}
					}
				});
			}

			if (buttonClose != null) {
				buttonClose.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (dialogSearchAddress != null)
							dialogSearchAddress.dismiss();
					}
				});
			}

			dialog = dialogSearchAddress;

		} else if (id == 2) {
			final String str_Title = "Navigate towards route";
			final CharSequence[] items = { "Nearest location", "Start location",
					"End location" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);

			int selectedItem = -1;

			builder.setSingleChoiceItems(items, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							LocationData locDataToNavigate = null;

							// The fix is refreshed here, so the field keeps this value even if
							// navigation is not started.
							location = getLastKnownLocation();

							if (location != null) {

								// Only route mode starts navigation. In area mode a tap does
								// nothing except close the dialog.
								if (displayMode == 1) {

									if (item == 0) {
										// A minDistance of -1 means no nearest point has been
										// computed yet, so it is computed on demand from the fresh
										// fix.
										if (closestRoutePoint == null
												|| minDistance == -1) {
											findMinDistAgainstRoute(location);
										}

										locDataToNavigate = closestRoutePoint;
									} else if (item == 1) {

										locDataToNavigate = routeData.routeLocations
												.get(0);

									} else if (item == 2) {

										locDataToNavigate = routeData.routeLocations
												.get(routeData.routeLocations
														.size() - 1);

									}

									if (locDataToNavigate != null) {

										Intent intent = new Intent(
												android.content.Intent.ACTION_VIEW,
												Uri.parse("http://maps.google.com/maps?"
														+ "saddr="
														+ location
																.getLatitude()
														+ ","
														+ location
																.getLongitude()
														+ "&daddr="
														+ locDataToNavigate.latitude
														+ ","
														+ locDataToNavigate.longitude));

										startActivity(intent);
									} else {
										Toast.makeText(getApplicationContext(),
												"Navigation isn't available yet!",
												Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"No GPS..", Toast.LENGTH_SHORT).show();
							}

							if (item == 0 || item == 1 || item == 2) {
								// Removing the dialog clears the radio selection, because it is
								// rebuilt with no item preselected.
								removeDialog(2);
							}

						}
					});

			dialog = builder.create();

		} else if (id == 5) {

			dialogLocationPoint = new Dialog(this);
			dialogLocationPoint.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLocationPoint.setContentView(R.layout.add_location);

			spinnerLocationCategories = (Spinner) dialogLocationPoint
					.findViewById(R.id.Spinner01);

			initLocationCategories(spinnerLocationCategories);

			Button buttonAccept = (Button) dialogLocationPoint
					.findViewById(R.id.ButtonAccept);

			// capture image
			ImageButton buttonCaptureImage = (ImageButton) dialogLocationPoint
					.findViewById(R.id.imageButtonCamera);

			if (buttonCaptureImage != null) {
				buttonCaptureImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// This is cleared before each capture. Accepting the location attaches a
						// picture only while this flag is true.
						isImageCaptured = false;

						File sdCard = Environment.getExternalStorageDirectory();

						String urlDir = sdCard + File.separator + "GPSExport"
								+ File.separator + "Pictures";

						File dir = new File(urlDir);
						try {
							if (!dir.exists()) {
								boolean created = dir.mkdirs();
								Log.d("File created: ", "" + created);
							}
						} catch (Exception ex) {

						}

						String dateTimeStr = Utility.getCurrentDateTimeString();

						// The target path is stored before the camera starts, because the capture
						// result (request code 13) and the Accept handler both read it back from
						// this field.
						SD_CARD_CAPTURED_IMG_DIR = urlDir + File.separator
								+ "IMG_" + dateTimeStr + ".jpg";

						Intent intenet = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						intenet.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(SD_CARD_CAPTURED_IMG_DIR)));

						startActivityForResult(intenet, 13);
					}
				});
			}

			// add category
			Button buttonAddCategory = (Button) dialogLocationPoint
					.findViewById(R.id.ButtonAddCategory);

			imageViewCamera = (ImageView) dialogLocationPoint
					.findViewById(R.id.imageViewCamera);

			// The captured image is applied only when the dialog is built. The cached dialog does
			// not pick up a later capture through this code.
			if (imageViewCamera != null) {
				if (isImageCaptured && camera_decodedBitmap != null) {
					imageViewCamera.setImageBitmap(camera_decodedBitmap);
				}
			}

			// add loc name
			et_locationName = (EditText) dialogLocationPoint
					.findViewById(R.id.EditTextLocName);

			et_locationDescription = (EditText) dialogLocationPoint
					.findViewById(R.id.EditTextLocDescription);

			if (buttonAddCategory != null) {

				buttonAddCategory.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {

						dialogLocationPoint.dismiss();
						showDialog(7);
					}
				});

			}

			if (buttonAccept != null) {
				buttonAccept.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {

						try {

							int categoryIndex = spinnerLocationCategories
									.getSelectedItemPosition();

							// Without a selected category or a pending point, the handler returns
							// before the dismiss at the end, so the dialog stays open.
							if (categoryIndex >= 0 && newLocationPointData != null) {

								newLocationPointData.locationName = et_locationName
										.getText().toString();

								newLocationPointData.locationDescription = et_locationDescription
										.getText().toString();

								newLocationPointData.classID = locationCategories
										.get(categoryIndex).categoryID;

								if (isImageCaptured) {

									newLocationPointData.imagePath = SD_CARD_CAPTURED_IMG_DIR;
									newLocationPointData.tmpImage = camera_decodedBitmap;

									// EXIF data is written only when a file path exists. The
									// bitmap is still attached to the point either way.
									if (SD_CARD_CAPTURED_IMG_DIR != null
											&& SD_CARD_CAPTURED_IMG_DIR.trim().length() > 0) {

										Utility.writeLocationEXIFData(
												newLocationPointData,
												SD_CARD_CAPTURED_IMG_DIR);

									}

								}

							} else {
								return;
							}

							// The same lock guards the removal loops in the selected-location
							// dialog.
							synchronized (arrayLocker) {
								temporaryLocations.add(newLocationPointData);

								if (temporaryLocations.size() > 0)
									buttonUndo.setVisibility(View.VISIBLE);

							}

							Toast.makeText(getApplicationContext(),
									"Location added", Toast.LENGTH_SHORT)
									.show();

							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									et_locationName.getWindowToken(), 0);

						} catch (Exception ex) {

						}

						if (dialogLocationPoint != null) {
							dialogLocationPoint.dismiss();
						}
					}
				});

			}

			Button buttonClearLocName = (Button) dialogLocationPoint
					.findViewById(R.id.buttonClearLocName);

			if (buttonClearLocName != null) {

				buttonClearLocName.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						if (et_locationName != null) {

							et_locationName.setText("");
							et_locationName.invalidate();

						}
					}
				});
			}

			Button buttonClearLocInfo = (Button) dialogLocationPoint
					.findViewById(R.id.buttonClearLocInfo);

			if (buttonClearLocInfo != null) {

				buttonClearLocInfo.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						if (et_locationDescription != null) {

							et_locationDescription.setText("");
							et_locationDescription.invalidate();

						}
					}
				});
			}

			dialog = dialogLocationPoint;

		} else if (id == 7) {

			dialogCategory = new Dialog(this);
			dialogCategory.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogCategory.setContentView(R.layout.add_category);

			et_locationCategoryName = (EditText) dialogCategory
					.findViewById(R.id.EditTextCategoryName);

			et_locationCategoryDesc = (EditText) dialogCategory
					.findViewById(R.id.EditTextCategoryDescription);

			Button buttonOK = (Button) dialogCategory
					.findViewById(R.id.ButtonOK);
			Button buttonCancel = (Button) dialogCategory
					.findViewById(R.id.ButtonCancel);

			buttonOK.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {

					// A blank or whitespace-only name is rejected and the dialog stays open.
					if (et_locationCategoryName.getText().toString().trim()
							.length() == 0) {
						Toast.makeText(getApplicationContext(),
								"You must enter category name!",
								Toast.LENGTH_SHORT).show();
					} else {

						// write db data here.
						DataBaseInterface
								.addLocationCategoryToDB(
										dataBase,
										et_locationCategoryName.getText()
												.toString(),
										et_locationCategoryDesc.getText()
												.toString());

						// dialogLocationPoint is the cached instance of dialog 5, so its spinner
						// is reloaded from the database before dialog 5 is shown again.
						spinnerLocationCategories = (Spinner) dialogLocationPoint
								.findViewById(R.id.Spinner01);

						initLocationCategories(spinnerLocationCategories);

						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								et_locationCategoryName.getWindowToken(), 0);

						// This runs after the reload, so the count already includes the category
						// just written.
						spinnerLocationCategories
								.setSelection(spinnerLocationCategories
										.getCount() - 1);

						dialogCategory.dismiss();

						Toast.makeText(getApplicationContext(),
								"Category added", Toast.LENGTH_SHORT).show();

						showDialog(5);

					}

				}
			});

			buttonCancel.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {

					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							et_locationCategoryName.getWindowToken(), 0);

					dialogCategory.dismiss();

					showDialog(5);

				}
			});

			dialog = dialogCategory;

		} else if (id == 8) {
			final String str_Title = "Location received via SMS";
			final CharSequence[] items = { "Show on map", "Show and save" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// Both choices pass the same intent. Only the save flag differs, and it must
					// be set before setReceivedIntent reads it.
					if (item == 0) {

						shouldSaveReceivedLocation = false;

						setReceivedIntent(receivedIntent);

					} else if (item == 1) {

						shouldSaveReceivedLocation = true;

						setReceivedIntent(receivedIntent);
					}
				}

			});

			dialog = builder.create();

		}

		else if (id == 10) {

			final String str_Title = "Area is not saved!";
			final CharSequence[] items = { "Save area", "Resume", "Exit" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						// The area is saved before the dialog closes. "Resume" only closes the
						// dialog.
						saveArea();

						dialog.dismiss();

					} else if (item == 1) {

						dialog.dismiss();

					} else if (item == 2) {

						// Exit finishes the activity without saving.
						finish();
					}
				}

			});

			dialog = builder.create();

		} else if (id == 11) {

			final String str_Title = "Route is not saved!";
			final CharSequence[] items = { "Save route", "Resume", "Exit" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						saveRoute();

						dialog.dismiss();

					} else if (item == 1) {

						dialog.dismiss();

					} else if (item == 2) {

						finish();
					}
				}

			});

			dialog = builder.create();

		} else if (id == 12) {

			final String str_Title = "Locations are not saved!";
			final CharSequence[] items = { "Save locations", "Resume", "Exit" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						saveLocations();

						dialog.dismiss();

					} else if (item == 1) {

						dialog.dismiss();

					} else if (item == 2) {

						finish();
					}
				}

			});

			dialog = builder.create();

		} else if (id == 14) {

			final String str_Title = "Display elevation graph?";
			final CharSequence[] items = { "Yes", "No" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						// The graph matches the current display mode. An empty route or area shows
						// a toast instead of opening the graph.
						if (displayMode == 1) {

							if (routeData != null
									&& routeData.routeLocations.size() > 0) {
								Intent intent = new Intent(getInstance(),
										ViewRouteGraphsActivity.class);
								intent.putExtra("RouteData",
										routeData);
								startActivity(intent);
							} else {
								Toast.makeText(getApplicationContext(),
										"Empty route", Toast.LENGTH_SHORT)
										.show();
							}

						} else if (displayMode == 2) {

							if (areaData != null
									&& areaData.areaLocations.size() > 0) {
								Intent intent = new Intent(getInstance(),
										ViewAreaGraphActivity.class);
								intent.putExtra("AreaData",
										areaData);
								startActivity(intent);
							} else {
								Toast.makeText(getApplicationContext(),
										"Empty area", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}

			});

			dialog = builder.create();

		} else if (id == 13) {

			dialogDownloadRouteData = new Dialog(this);
			dialogDownloadRouteData.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogDownloadRouteData.setContentView(R.layout.download_gpsdata);
			radioButton_RouteData = (RadioButton) dialogDownloadRouteData
					.findViewById(R.id.radioButton_RouteMode);
			radioButton_ElevationPath = (RadioButton) dialogDownloadRouteData
					.findViewById(R.id.radioButton_ElevationPath);

			final CharSequence[] items = { "Any route", "Car route",
					"Walking route", "Biking route" };

			spinner_RouteDownloadModeAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_dropdown_item, items);
			spinner_RouteDownloadMode = (Spinner) dialogDownloadRouteData
					.findViewById(R.id.spinner1);
			spinner_RouteDownloadMode
					.setAdapter(spinner_RouteDownloadModeAdapter);

			linLay_Resolution = (LinearLayout) dialogDownloadRouteData
					.findViewById(R.id.linearLayout3);
			et_Resolution = (EditText) dialogDownloadRouteData
					.findViewById(R.id.editText_Resolution);
			cb_ElevationData = (CheckBox) dialogDownloadRouteData
					.findViewById(R.id.checkBox_ElevationData);

			Button button_OK = (Button) dialogDownloadRouteData
					.findViewById(R.id.ButtonOK);
			Button button_Cancel = (Button) dialogDownloadRouteData
					.findViewById(R.id.ButtonCancel);

			button_OK.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// The other map modes are cancelled first, so a tap on the map is taken as a
					// download point and not as a drawing or marker action.
					cancelAddLocationMode();
					cancelDrawAreaMode();
					cancelDrawRouteMode();

					isRouteDataDownloadingMode = true;
					directUserTowardsRoute = false;
					// The spinner position 0 to 3 follows the order of items: any, car, walking,
					// biking.
					routeModeToDownload = spinner_RouteDownloadMode
							.getSelectedItemPosition();

					downloadElevationData = cb_ElevationData.isChecked();

					try {

						// An unparsable resolution keeps the previous value, which starts at 30.0.
						elevationPathResolution = Float.parseFloat(et_Resolution
								.getText().toString());

					} catch (Exception ex) {
					}

					buttonDownloadRouteData.setImageBitmap(img_DownloadRoute);

					Toast.makeText(getApplicationContext(),
							"Select 2 locations on map to start download process!",
							Toast.LENGTH_LONG).show();

					dialogDownloadRouteData.dismiss();
				}
			});

			button_Cancel.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dialogDownloadRouteData.dismiss();

					// Download mode is cancelled only if it was already active. A fresh cancel
					// just closes the dialog.
					if (isRouteDataDownloadingMode) {
						cancelDownloadRouteData();
					}
				}
			});

			radioButton_RouteData
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// This listener also runs when the button is unchecked. Only the
							// checked case changes routeDataDownloadMode, but the visibility below
							// is applied in both cases.
							if (isChecked) {
								routeDataDownloadMode = 0;
								radioButton_ElevationPath.setChecked(false);
							}

							spinner_RouteDownloadMode.setVisibility(View.VISIBLE);
							cb_ElevationData.setVisibility(View.VISIBLE);

							linLay_Resolution.setVisibility(View.GONE);
						}
					});

			// Each listener sets visibility after its own setChecked(false) call. That call fires
			// the other listener with isChecked false, and that listener also changes the
			// visibility of the same views. Moving the visibility lines before the setChecked call
			// would let the other listener's layout win.
			radioButton_ElevationPath
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							if (isChecked) {
								routeDataDownloadMode = 1;
								radioButton_RouteData.setChecked(false);
							}

							spinner_RouteDownloadMode.setVisibility(View.GONE);
							cb_ElevationData.setVisibility(View.GONE);

							linLay_Resolution.setVisibility(View.VISIBLE);
						}
					});

			dialog = dialogDownloadRouteData;

		} else if (id == 15) {
			final String str_Title = "Selected location";

			final CharSequence[] items = { "Download Route",
					"Download Elevation Path", "SMS", "Navigate",
					"Remove from screen" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_Title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {

						// A download needs both a current fix and a selected point. The fix
						// becomes the start and the selected point the end.
						if (location != null && selectedLocationPoint != null) {

							locationPoint_DownloadRouteStart = new LocationPointData();
							locationPoint_DownloadRouteStart.latitude = location
									.getLatitude();
							locationPoint_DownloadRouteStart.longitude = location
									.getLongitude();

							locationPoint_DownloadRouteEnd = selectedLocationPoint;

							paintStartEnd = false;

							// The progress dialog is indeterminate and not cancelable, so it stays
							// up until the download thread ends it.
							progressDialog = ProgressDialog
									.show(getInstance(),
											"Downloading route data",
											"Please wait..", true, false);

							// The flag is set before the thread starts, so it is already true when
							// the thread first runs.
							isDownloading = true;

							downloadRouteDataThread = new DownloadRouteDataThread();
							downloadRouteDataThread.start();

						} else {
							Toast.makeText(getApplicationContext(),
									"GPS isn't available yet!",
									Toast.LENGTH_SHORT).show();
						}

					} else if (item == 1) {

						if (location != null && selectedLocationPoint != null) {

							locationPoint_DownloadRouteStart = new LocationPointData();
							locationPoint_DownloadRouteStart.latitude = location
									.getLatitude();
							locationPoint_DownloadRouteStart.longitude = location
									.getLongitude();

							locationPoint_DownloadRouteEnd = selectedLocationPoint;

							paintStartEnd = false;

							progressDialog = ProgressDialog
									.show(getInstance(),
											"Downloading elevation path",
											"Please wait..", true, false);

							isDownloading = true;

							downloadElevationPathThread = new DownloadElevationPathThread();
							downloadElevationPathThread.start();

						} else {
							Toast.makeText(getApplicationContext(),
									"GPS isn't available yet!",
									Toast.LENGTH_SHORT).show();
						}

					} else if (item == 2) {

						if (selectedLocationPoint != null) {
							// The SMS receives a copy named "Location", holding only the
							// coordinates and height, so the selected point's own name and fields
							// are not sent.
							LocationPointData lpd = new LocationPointData();
							lpd.locationName = "Location";
							lpd.longitude = selectedLocationPoint.longitude;
							lpd.latitude = selectedLocationPoint.latitude;
							lpd.height = selectedLocationPoint.height;
							sendLocationViaSMS(lpd);
						}

					} else if (item == 3) {

						startNavigateUserAgainstSelectedLocation();

					} else if (item == 4) {

						if (isLocationSelected) {
							// remove selected locations from memory

							boolean anyRemoved = false;

							synchronized (arrayLocker) {

								int i;
								// After a removal the index is stepped back, because the next
								// element has shifted into slot i and would otherwise be skipped.
								for (i = 0; i < temporaryLocations.size(); i++) {
									if (temporaryLocations.get(i).isSelected) {
										temporaryLocations.remove(i);
										anyRemoved = true;
										i--;
									}
								}

								for (i = 0; i < locationDataPointsToShow.size(); i++) {
									if (locationDataPointsToShow.get(i).isSelected) {
										locationDataPointsToShow.remove(i);
										anyRemoved = true;
										i--;
									}
								}
							}

							// The point was in neither in-memory list, for example a saved point
							// shown from elsewhere, so nothing was removed.
							if (anyRemoved == false) {
								Toast.makeText(getApplicationContext(),
										"Cannot remove this location.",
										Toast.LENGTH_SHORT).show();
							}

							// The selection is cleared even when nothing was removed.
							isLocationSelected = false;
							selectedLocationPoint = null;
						}

					}
				}
			});

			dialog = builder.create();
		}

		return dialog;
	}
}
