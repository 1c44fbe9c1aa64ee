package com.brireRia;

import java.util.ArrayList;

/**
 * A route read from a KML directions reply: its points in document order.
 */
public class NavigationDataSet
{
	public ArrayList<LocationData> locations = new ArrayList<LocationData>();
}
