package com.brireRia;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * GpsStatus listeners work on a device for an app targeting SDK 8; Robolectric refuses them above
 * SDK 30. Named in robolectric.properties, so every test has it.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener l) { return true; }
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener l) { }
}
