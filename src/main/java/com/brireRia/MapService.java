/*
 * Fetches a route between two points as KML from the directions service set in ApplicationSettings
 * and turns it into route data. calculateRoute hands the response to a SAX handler and returns its
 * NavigationDataSet, while calculateRoute2 scans the raw text for coordinate lists and returns a
 * list of LocationData points. Both build walking, biking and car request URLs, pick one by
 * transport mode and, for MODE_ANY, try walking first and fall back to car. Network and parse
 * failures are swallowed, so callers see null or a partial or empty list instead of an exception.
 */
package com.brireRia;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MapService {
	
	/**
	 * Mode values accepted by both route methods; any other value yields null.
	 */
	public static final int MODE_ANY = 0; // walking, falling back to car
	public static final int MODE_CAR = 1;
	public static final int MODE_WALKING = 2;
	public static final int MODE_BIKING = 3;

	/**
	 * Copies the stream in 4096-byte chunks until end of stream and decodes the bytes with the
	 * platform default charset; the stream is not closed here.
	 */
	public static String inputStreamToString(InputStream in) throws IOException{ 
		   ByteArrayOutputStream out = new ByteArrayOutputStream();    
		   byte[] b = new byte[4096];    
		   for (int n; (n = in.read(b)) != -1;)      
		   {        
		       out.write(b, 0, n);    
		   }    
		   return out.toString();    
	 } 
	
	public static NavigationDataSet calculateRoute(double startLat, double startLng, double targetLat, double targetLng, int transportMode) {
		// Doubles are joined as "lat,lng", e.g. 45.81 and 15.97 become "45.81,15.97", and passed
		// to the string overload.
		return calculateRoute(""+startLat+","+startLng,""+targetLat+","+targetLng,transportMode);
	}
	
	public static NavigationDataSet calculateRoute(String startCoords, String targetCoords, int transportMode) {   
	    // The three URLs differ only in dirflg: w for walking, b for biking, none for car.
	    String urlPedestrianMode = ApplicationSettings.directionsServiceUrl+"?saddr="+startCoords+"&daddr="+targetCoords+"&sll="+startCoords+"&dirflg=w&hl=en&ie=UTF8&z=14&output=kml";
	    String urlCarMode = ApplicationSettings.directionsServiceUrl+"?saddr="+startCoords+"&daddr="+targetCoords+"&sll="+startCoords+"&hl=en&ie=UTF8&z=14&output=kml";
	    String urlBikeMode = ApplicationSettings.directionsServiceUrl+"?saddr="+startCoords+"&daddr="+targetCoords+"&sll="+startCoords+"&dirflg=b&hl=en&ie=UTF8&z=14&output=kml";
	    NavigationDataSet navSet = null;
	    if(transportMode == MODE_ANY || transportMode == MODE_WALKING) {
            navSet = getNavigationDataSet(urlPedestrianMode);
	    }
	    else if(transportMode == MODE_BIKING) {
            navSet = getNavigationDataSet(urlBikeMode);
	    }
	    // Car is requested when asked for directly, or for MODE_ANY when the walking request
	    // returned null.
	    if((transportMode == MODE_ANY && navSet == null) || transportMode == MODE_CAR) {
            navSet = getNavigationDataSet(urlCarMode);
	    }
	    return navSet;
	}
	
	public static ArrayList<LocationData> calculateRoute2(double startLat, double startLng, double targetLat, double targetLng, int transportMode) {
		return calculateRoute2(""+startLat+","+startLng,""+targetLat+","+targetLng,transportMode);
	}
	
	public static ArrayList<LocationData> calculateRoute2(String startCoords, String targetCoords, int transportMode) {   
	    String urlPedestrianMode = ApplicationSettings.directionsServiceUrl+"?saddr="+startCoords+"&daddr="+targetCoords+"&sll="+startCoords+"&dirflg=w&hl=en&ie=UTF8&z=14&output=kml";
	    String urlCarMode = ApplicationSettings.directionsServiceUrl+"?saddr="+startCoords+"&daddr="+targetCoords+"&sll="+startCoords+"&hl=en&ie=UTF8&z=14&output=kml";
	    String urlBikeMode = ApplicationSettings.directionsServiceUrl+"?saddr="+startCoords+"&daddr="+targetCoords+"&sll="+startCoords+"&dirflg=b&hl=en&ie=UTF8&z=14&output=kml";
	    ArrayList<LocationData> locations = null;
	    if(transportMode == MODE_ANY || transportMode == MODE_WALKING) {
            locations = getNavigationDataSet2(urlPedestrianMode);
	    }
	    else if(transportMode == MODE_BIKING) {
            locations = getNavigationDataSet2(urlBikeMode);
	    }
	    // Unlike calculateRoute, an empty list also counts as failure for the MODE_ANY fallback.
	    if((transportMode == MODE_ANY && (locations == null || locations.size() == 0)) || transportMode == MODE_CAR) {
            locations = getNavigationDataSet2(urlCarMode);
	    }
	    return locations;
	}

	public static NavigationDataSet getNavigationDataSet(String urlPath)
	{
        InputStream urlStream = null;
        NavigationDataSet navigationDataSet = null;
        try {
            URL url = new URL(urlPath);
            URLConnection urlConnection = url.openConnection();
            // Read timeout 25 s, connect timeout 10 s; a timeout throws into the catch below and
            // null is returned.
            urlConnection.setReadTimeout(25000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();
            Log.d("Connected", "OK");
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();
            // Do not resolve external entities from the downloaded document
            try {
                // A parser that does not support these features throws here; that is ignored and
                // parsing goes ahead.
                xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }
            NavigationSaxHandler navSax2Handler = new NavigationSaxHandler();
            xmlR.setContentHandler(navSax2Handler);
            urlStream = urlConnection.getInputStream();
            
            int r;
            StringBuffer respStr = new StringBuffer();
            // The whole body is decoded as UTF-8 into memory first, so the SAX parser reads from a
            // string rather than the network.
            InputStreamReader urlReader = new InputStreamReader(urlStream, "UTF-8");
            while ((r = urlReader.read()) != -1)
            	respStr.append((char) r);
            
            xmlR.parse(new InputSource(new StringReader(respStr.toString())));
            // Only reached if parsing finished; any exception leaves navigationDataSet null.
            navigationDataSet = navSax2Handler.getParsedData();
        } catch (Exception e) {	
        }
		finally {
			// Closes the stream whether or not the request succeeded.
			if (urlStream != null)
			{
				try {
					urlStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return navigationDataSet;
	}

	public static ArrayList<LocationData> getNavigationDataSet2(String urlPath)
	{
        InputStream urlStream = null;
        ArrayList<LocationData> locations = null;
        
        try {
            URL url = new URL(urlPath);
            URLConnection urlConnection = url.openConnection();
            // Read timeout 30 s here, 5 s longer than in getNavigationDataSet.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();
            Log.d("Connected", "OK");
            
            urlStream = urlConnection.getInputStream();
            
            int r;
            StringBuffer respStr = new StringBuffer();
            // Each byte value becomes one char, with no charset decoding.
            while ((r = urlStream.read()) != -1)
            	respStr.append((char) r);

            String coordinatesTagOpen = "<coordinates>";
            String coordinatesTagClose = "</coordinates>";
            int coordinatesTagOpen_Length = coordinatesTagOpen.length();
            
            String valueResult = null;

            int currentPosition = 0;
            String lineStringTagOpen = "<LineString>";
            String lineStringTagClose = "</LineString>";
            int lineStringTagOpen_Length = lineStringTagOpen.length();
            int lineStringTagClose_Length = lineStringTagClose.length();

            String geometryCollectionTagOpen = "<GeometryCollection>";
            String geometryCollectionTagClose = "</GeometryCollection>";
            int geometryCollectionTagOpen_Length = geometryCollectionTagOpen.length();
            int geometryCollectionTagClose_Length = geometryCollectionTagClose.length();
            
            Log.d("Response", respStr.toString());

            locations = new ArrayList<LocationData>();
        	
            // Only the text from the first GeometryCollection opening tag through the first
            // closing tag is searched; if either is missing or out of order an empty, non-null
            // list is returned.
            int gco_Index = respStr.indexOf(geometryCollectionTagOpen);
            int gcc_Index = respStr.indexOf(geometryCollectionTagClose);
            
            if (gco_Index != -1 && gcc_Index != -1 && gcc_Index > gco_Index)
            	valueResult = respStr.substring(gco_Index, gcc_Index + geometryCollectionTagClose_Length);
            else
            	return locations;
            
            // A malformed tuple, such as one without a comma or with a non-numeric value, throws
            // out of this loop into the inner catch, which keeps the points collected so far.
            try {
            	while (true)
            	{
                    // Each pass finds the next LineString at or after currentPosition and the
                    // coordinates element searched from that LineString's opening tag; the loop
                    // ends when any of the four tags is missing.
                    int lineString_OpenTag_Index= valueResult.indexOf(lineStringTagOpen, currentPosition);
                    int lineString_CloseTag_Index = valueResult.indexOf(lineStringTagClose, currentPosition);                    
	            	int coordinates_OpenTag_Index = valueResult.indexOf(coordinatesTagOpen, lineString_OpenTag_Index);
	            	int coordinates_CloseTag_Index = valueResult.indexOf(coordinatesTagClose, lineString_OpenTag_Index);
                    String valueCoordinates_Str = null;
                    
                    if (lineString_OpenTag_Index >= 0 && lineString_CloseTag_Index >= 0 && coordinates_OpenTag_Index >= 0 && coordinates_CloseTag_Index >= 0)
                    {
                    	valueCoordinates_Str = valueResult.substring(coordinates_OpenTag_Index + coordinatesTagOpen_Length, coordinates_CloseTag_Index);
                    }
                    else
                    	break;
                    
                    Log.d("coordinates", valueCoordinates_Str);

	                if(valueCoordinates_Str.trim().length() > 0) {
	                	// KML lists whitespace-separated tuples of longitude,latitude[,height];
	                	// e.g. "15.97,45.81,0 15.98,45.82" yields two points, the first with
	                	// height 0 and the second with height left at its default.
	                	String[] pairs = valueCoordinates_Str.trim().split("\\s+");
	                	Log.d("coord pairs count", "" + pairs.length);
	                    for(int i = 0; i < pairs.length; i++) {
	                        String[] lngLat = pairs[i].split(",");
	                        LocationData ld = new LocationData();
	                        ld.longitude = Double.parseDouble(lngLat[0]);
	                        ld.latitude = Double.parseDouble(lngLat[1]);
	                        if(lngLat.length > 2) {
	                        	ld.height = Double.parseDouble(lngLat[2]);
	                        }
	                        locations.add(ld);
	                    }
	                }
	                
	                // Points at the last character of the closing LineString tag, past the start
	                // of the LineString just read, so the next search moves on to the following
	                // one.
	                currentPosition = lineString_CloseTag_Index + lineStringTagClose_Length - 1;
	                
	            	int blatest = respStr.indexOf(coordinatesTagOpen, coordinates_CloseTag_Index);

	            	Log.d("Bla bla", "-- " + blatest);
            	}
	                
            }
            catch (Exception e)
            {

            }

        } catch (Exception e) {	
        	// Connection or read failures give null, unlike the empty list for a response without
        	// a GeometryCollection.
        	locations = null;
        }
		finally {
			// Also runs on the early return above, so the stream is closed on every path that
			// opened it.
			if (urlStream != null)
			{
				try {
					urlStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return locations;
	}
}
