package com.brireRia;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a KML directions reply. It collects the "lng,lat[,alt]" tuples of every
 * LineString's coordinates, as getNavigationDataSet2 does by hand.
 */
public class NavigationSaxHandler extends DefaultHandler
{
	private NavigationDataSet navigationDataSet = new NavigationDataSet();
	private boolean inLineString = false;
	private StringBuilder coordinates = null;

	public NavigationDataSet getParsedData()
	{
		return navigationDataSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		if (qName.equals("LineString"))
			inLineString = true;
		else if (inLineString && qName.equals("coordinates"))
			coordinates = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (coordinates != null)
			coordinates.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equals("LineString"))
		{
			inLineString = false;
		}
		else if (qName.equals("coordinates") && coordinates != null)
		{
			// Tuples are separated by any white space; the height is optional.
			String[] tuples = coordinates.toString().trim().split("\\s+");
			for (int i = 0; i < tuples.length; i++)
			{
				String[] values = tuples[i].split(",");
				if (values.length < 2)
					continue;
				LocationData ld = new LocationData();
				ld.longitude = Double.parseDouble(values[0]);
				ld.latitude = Double.parseDouble(values[1]);
				if (values.length > 2)
					ld.height = Double.parseDouble(values[2]);
				navigationDataSet.locations.add(ld);
			}
			coordinates = null;
		}
	}
}
