/*
 * Converts location points, routes and areas to and from KML text. The three write methods build a
 * KML string in memory with Android's XmlSerializer, and saveFileToExternalStorage can then store
 * that string. The four import methods parse with a DOM DocumentBuilder that uses the shared
 * NO_EXTERNAL_ENTITIES resolver, and getCoordinates turns a coordinates element into LocationData
 * for the route and area imports. Besides geometry, the importers recover values from labelled
 * text inside descriptions, such as "Info:", "Recorded:", "Total Distance:" or "Area surface:".
 * They find the summary Placemarks by the names "(End)" and "(Start - End)", so labels, units and
 * names in the writers must stay in step with the parsing code. Errors that escape the inner
 * catches are rethrown wrapped in a plain Exception.
 */
package com.brireRia;

import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class KMLUtility {
	// Resolves every external entity to empty content so imported files cannot pull in outside resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Writes data to storeFle and replaces any existing content, because FileWriter(File)
	 * truncates the file. Returns true once the text is flushed. An IOException while opening,
	 * writing or flushing is printed and gives false. The writer is closed in finally, and a
	 * failure there is only printed, so a write that was already flushed still returns true.
	 */
	public static boolean saveFileToExternalStorage(File storeFle, String data) {
		FileWriter fileWriter = null;
		try {
		   // FileWriter encodes with the platform default charset, which on Android is UTF-8 and
		   // so matches the encoding that the writers declare in their XML prolog.
		   fileWriter = new FileWriter(storeFle);
		   fileWriter.append(data);
		   // Flushing inside the try lets a write failure surface here, where it turns the result
		   // into false, instead of in close, where it would only be printed.
		   fileWriter.flush();
		   return true;
		} catch (IOException ex) {
		   ex.printStackTrace();
		} finally {
		   if (fileWriter != null) {
		      try {
			     fileWriter.close();
		      } catch (IOException ex) {
			     ex.printStackTrace();
		      }
		   }
		}
		return false;
	}
	
    /**
     * Builds a KML document string with one Placemark per entry of locationPointDataList, in list
     * order. An empty list gives a Document with no Placemarks. The description uses the "Info:"
     * and "Recorded:" labels that both location importers search for, so the two sides must change
     * together.
     */
    public static String writeLocationPointsToXml(List<LocationPointData> locationPointDataList) throws Exception {
    	
    	// Output goes to an in-memory StringWriter, so nothing reaches storage until the caller
    	// saves the returned string, for example with saveFileToExternalStorage.
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	
    	try {
    		serializer.setOutput(writer);

    		// The second argument makes the prolog declare standalone="yes". The encoding named
    		// here is only a label, because the result is a Java String.
    		serializer.startDocument("UTF-8", true);
    		
    		serializer.startTag("", "kml");
    		// Declaring the KML namespace as a plain xmlns attribute keeps every element
    		// unprefixed, which the importers need because they compare bare tag names.
    		serializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2");
    		serializer.startTag("", "Document");
    		
    		for (LocationPointData lpd : locationPointDataList) {
    			
    			serializer.startTag("", "Placemark");
    			
    			serializer.startTag("", "name");
    			// cdsect wraps the name in a CDATA section, so characters such as < and & pass
    			// through unescaped. The importers read the name back as the value of the
    			// element's first child.
    			serializer.cdsect(lpd.locationName);
    			serializer.endTag("", "name");
    			
    			serializer.startTag("", "description");
    			// For a description "Lake" with a time, the result is "<p><br>Info:
    			// Lake<br><br>Recorded: ...<br></p>". The importer cuts each value at the next
    			// "<br>", so a description that itself contains "<br>" comes back truncated at
    			// that point.
    			String strDesc = "<p><br>Info: " + lpd.locationDescription + "<br>";
        		// A time of -1 marks a point with no recorded time. The Recorded label is then
        		// left out entirely, and the importer finds nothing to parse.
        		if (lpd.time != -1) {
        			Date date = new Date(lpd.time);
        			// toGMTString writes the instant in GMT, whatever the device time zone is.
        			// Date.parse on import accepts that form, so the round trip keeps the time to
        			// the second and drops the milliseconds.
        			strDesc += "<br>Recorded: " + date.toGMTString() + "<br>";
        		}
        		
        		strDesc += "</p>";
        		serializer.cdsect(strDesc);
        		serializer.endTag("", "description");
        		
    			serializer.startTag("", "Point");
    			serializer.startTag("", "coordinates");
    			// Coordinates are written in the KML order longitude,latitude,height with Java's
    			// default double formatting, for example "10.5,45.25,120.0".
    			serializer.text(lpd.longitude + "," + lpd.latitude + "," + lpd.height);
    			serializer.endTag("", "coordinates");
    			serializer.endTag("", "Point");
    			
    			serializer.endTag("", "Placemark");
    		}
    		
    		serializer.endTag("", "Document");
    		serializer.endTag("", "kml");
    		
    		// endDocument closes any open tags and flushes the serializer, so the StringWriter
    		// holds the full document only after this call.
    		serializer.endDocument();
    		return writer.toString();
    	} catch (Exception e) {
    		throw new Exception(e);
    	}
    }
	
    /**
     * Parses a KML file into one LocationPointData per Placemark element found anywhere under the
     * root, in document order. A Document with no Placemark gives an empty list. A name or
     * description element with no child makes getFirstChild return null, and the resulting failure
     * is rethrown wrapped.
     */
    public static ArrayList<LocationPointData> ImportLocationsFromKmlFile(File storeFile) throws Exception {

  		String rootName = null;
  		String rootDescription = null;
		
		// newInstance gives a factory that is neither namespace-aware nor coalescing. getNodeName
		// therefore returns each tag as written, and a CDATA section stays its own node whose
		// value is the raw text, "<br>" tags included.
		DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
		ArrayList<LocationPointData> locationPointDataArrayList = new ArrayList<LocationPointData>();
		
		try {
			DocumentBuilder db_builder = db_factory.newDocumentBuilder();
			db_builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document dom = db_builder.parse(storeFile);
			Element docEle = dom.getDocumentElement();
			
			Node nodeDocument = docEle.getFirstChild();
			// The Document element is looked for among the root's children, so whitespace
			// between the kml and Document tags is skipped.
			while ((nodeDocument != null) && !nodeDocument.getNodeName().equalsIgnoreCase("Document")) {
				nodeDocument = nodeDocument.getNextSibling();
			}
			if (nodeDocument != null) {
				NodeList rootProperties = nodeDocument.getChildNodes();
				
				for (int currentRoot = 0; currentRoot < rootProperties.getLength(); currentRoot++) {
					Node rootSubnode = rootProperties.item(currentRoot);
					String nodeName = rootSubnode.getNodeName();
					
					if (nodeName.equalsIgnoreCase("name")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							rootName = textNode.getNodeValue();
						}
					} else if (nodeName.equalsIgnoreCase("description")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							rootDescription = textNode.getNodeValue();
						}
					}
				}
				
				// getElementsByTagName searches all descendants of the root, so Placemarks nested
				// in Folders count too. Unlike the child-name checks below, this match is
				// case-sensitive.
				NodeList nl = docEle.getElementsByTagName("Placemark");
				
				if(nl != null && nl.getLength() > 0) {
					for(int currentPlacemarkNode = 0 ; currentPlacemarkNode < nl.getLength(); currentPlacemarkNode++) {
					     
						LocationPointData lpd = new LocationPointData();
						Node placemarkNode = nl.item(currentPlacemarkNode);
						
						// localTime is reset to -1 for each Placemark and is stored only when a
						// Recorded label is found.
						long localTime = -1;
						
						NodeList placemarkProperties = placemarkNode.getChildNodes();
						
						// Children are visited in document order, so a later name, description or
						// coordinates element overwrites values set by an earlier one.
						for (int currentPlacemarkItem = 0; currentPlacemarkItem < placemarkProperties.getLength(); currentPlacemarkItem++) {
							Node placemarkSubnode = placemarkProperties.item(currentPlacemarkItem);
							String nodeName = placemarkSubnode.getNodeName();
							
							if (nodeName.equalsIgnoreCase("Point")) {
								
								NodeList pointProperties = placemarkSubnode.getChildNodes();
								
								for (int currentPointItem = 0; currentPointItem < pointProperties.getLength(); currentPointItem++) {
									Node pointSubnode = pointProperties.item(currentPointItem);
									nodeName = pointSubnode.getNodeName();
									
									if (nodeName.equalsIgnoreCase("coordinates")) {
										
										// The first child of coordinates is its text. An empty
										// coordinates element has no child, so this call throws
										// and the whole import ends with a wrapped exception.
										String coordData = pointSubnode.getFirstChild().getNodeValue();
										double lonVal;
										double latVal;
										double heightVal;
										
										if (coordData.trim().length() > 0) {
											int comaIndex;
											int spaceIndex;
											int indexOfLastItem = coordData.length();
											
											int firstComaPos = 0;
											
											// Scans the text one tuple at a time while more than
											// three characters remain after firstComaPos. Each
											// full tuple overwrites lpd's coordinates, so of
											// several tuples only the last one parsed is kept. For
											// "10.5,45.2,100" the loop reads lon 10.5, lat 45.2
											// and height 100, and it exits with firstComaPos at
											// 14.
											while (firstComaPos < (coordData.length() - 3)) {
												
												// Height defaults to 0.0 for a tuple that has no
												// third value.
												heightVal = 0.0;
												comaIndex = coordData.indexOf(',', firstComaPos);
												// If the comma sits at firstComaPos itself, or there
												// is no comma at all, the scan steps one character
												// on and retries.
												if ((comaIndex != -1) && (comaIndex > firstComaPos)) {
													String lonString = coordData.substring(firstComaPos, comaIndex).trim();
													
													try {
														lonVal = Double.parseDouble(lonString);
													} catch(Exception e){
														// An unparsable longitude moves the scan on by one
														// character, so leading junk is passed over one
														// character at a time.
														++firstComaPos;
														continue;
													}
													
													firstComaPos = comaIndex + 1;
													comaIndex = coordData.indexOf(',', firstComaPos);
													// With no second comma the latitude runs to the end
													// of the text. A two-value tuple such as "10.5,45.2"
													// therefore parses with height 0.0.
													if (comaIndex == -1) {
														comaIndex = indexOfLastItem;
													}
													
													if ((comaIndex != -1) && (comaIndex > firstComaPos)) {
														String latString = coordData.substring(firstComaPos, comaIndex).trim();
														
														try {
															latVal = Double.parseDouble(latString);
														} catch(Exception e){
															continue;
														}
														
														firstComaPos = comaIndex + 1;
														
														// The height ends at the next space, or failing that
														// at a CRLF. The search starts one past
														// firstComaPos, so the height holds at least one
														// character.
														spaceIndex = coordData.indexOf(' ', firstComaPos + 1);
														if (spaceIndex == -1) {
															spaceIndex = coordData.indexOf("\r\n", firstComaPos + 1);
														}
														
														// Taking the rest of the text as the height applies
														// only when firstComaPos lies within the last 25
														// characters, so a final tuple with no trailing
														// separator still gets its height. For
														// "10.5,45.2,100", firstComaPos is 10 and 10 > 13 -
														// 25, so the height is "100".
														if ((spaceIndex == -1) 
																&& (firstComaPos > (coordData.length() - 25))) {
															
															spaceIndex = indexOfLastItem;
														}
														
														// When no end is found the height stays 0.0, and
														// firstComaPos stays just after the latitude.
														if ((spaceIndex != -1) && (spaceIndex > firstComaPos)) {
															String heightString = coordData.substring(firstComaPos, spaceIndex).trim();
															
															try {
																heightVal = Double.parseDouble(heightString);
																firstComaPos = spaceIndex + 1;
															} catch(Exception e){
																continue;
															}
														}
														
														lpd.longitude = lonVal;
														lpd.latitude = latVal;
														lpd.height = heightVal;
													}
													else {
														++firstComaPos;
													}
												} else {
													++firstComaPos;
												}
											}
										}
									}
								}
							} else if (nodeName.equalsIgnoreCase("name")) {
								// The name is cut at its first ".kml", matched case-insensitively,
								// so "Lake.KML" becomes "Lake" and "a.kml.b" becomes "a".
								String nodeValue = placemarkSubnode.getFirstChild().getNodeValue();
								String locName = nodeValue;
								
								int indexExt = locName.toLowerCase().indexOf(".kml");
								
								if (indexExt != -1) {
									locName = locName.substring(0, indexExt);
								}
								
								lpd.locationName = locName;
								
							} else if (nodeName.equalsIgnoreCase("description")) {
								
								String nodeValue = placemarkSubnode.getFirstChild().getNodeValue();
								
								// The description is the trimmed text between "Info:" and the next
								// "<br>". For example, "<p><br>Info: Lake<br>" gives "Lake". Without
								// "Info:", the whole text is the description.
								String strToCheck = new String("Info:");
								int infoIndex = nodeValue.indexOf(strToCheck);
								
								if (infoIndex >= 0) {
									infoIndex = infoIndex + strToCheck.length();	
									
									int endIndex = nodeValue.indexOf("<br>", infoIndex);
									
									if (endIndex >= infoIndex) {
										 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
										 
										 lpd.locationDescription = strValue;
									}
								} else {
									lpd.locationDescription = nodeValue;
								}
								
								// Recorded is searched in the whole description, not only after
								// the Info value, and its value also ends at the next "<br>".
								strToCheck = "Recorded:";
								infoIndex = nodeValue.indexOf(strToCheck);
								
								if (infoIndex >= 0) {
									infoIndex = infoIndex + strToCheck.length();	
									
									int endIndex = nodeValue.indexOf("<br>", infoIndex);
									
									if (endIndex >= infoIndex) {
										 String strValueRecorded = nodeValue.substring(infoIndex, endIndex).trim();
										 
										 try {
											 
											 // Date.parse accepts the GMT form the writers
											 // produce. It throws IllegalArgumentException for
											 // text it cannot read, which leaves localTime at -1.
											 localTime = java.util.Date.parse(strValueRecorded);
										 } catch (Exception e) {}
										 
										 // A value of -1 here means Date.parse failed, so the
										 // SimpleDateFormat pattern is tried next. That pattern
										 // reads day and month names in the default locale.
										 if (localTime == -1) {
											 SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy");
											 
											 try {
												 
												 Date dateRecorded = dateFormat.parse(strValueRecorded);
												 
												 localTime = dateRecorded.getTime();
											 } catch (Exception e) {}
										 }
										 
										 // lpd.time is assigned only when a Recorded value ends in
										 // "<br>", and it may still be -1 if neither parser
										 // accepted the text.
										 lpd.time = localTime;
									}
								}
							}
						}
						
						// Every Placemark yields an entry, even one with no Point, no name or no
						// description. Fields that are never set keep the defaults of
						// LocationPointData.
						locationPointDataArrayList.add(lpd);
					}
				}
				
				// The method returns null only when the root has no Document child.
				return locationPointDataArrayList;
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
		
		return null;
	}

    /**
     * Parses KML held in xmlString with the same steps as ImportLocationsFromKmlFile, and returns
     * null in the same case. It differs in three places. Names keep any ".kml" text. A coordinates
     * tuple needs two commas. An unparsable height is treated as 0.0 while the scan moves on.
     */
    public static ArrayList<LocationPointData> ImportLocationsFromString(String xmlString) throws Exception {

  		String rootName = null;
  		String rootDescription = null;
		
		DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
		ArrayList<LocationPointData> locationPointDataArrayList = new ArrayList<LocationPointData>();
		
		try {
			DocumentBuilder db_builder = db_factory.newDocumentBuilder();
			db_builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			
			InputSource is = new InputSource();
		     
		    // A character stream is used, so the parser reads the String as text that is already
		    // decoded and ignores the encoding named in the prolog.
		    is.setCharacterStream(new StringReader(xmlString));
			
			Document dom = db_builder.parse(is);
			Element docEle = dom.getDocumentElement();
			
			Node nodeDocument = docEle.getFirstChild();
			while ((nodeDocument != null) && !nodeDocument.getNodeName().equalsIgnoreCase("Document")) {
				nodeDocument = nodeDocument.getNextSibling();
			}
			if (nodeDocument != null) {
				NodeList rootProperties = nodeDocument.getChildNodes();
				
				for (int currentRoot = 0; currentRoot < rootProperties.getLength(); currentRoot++) {
					Node rootSubnode = rootProperties.item(currentRoot);
					String nodeName = rootSubnode.getNodeName();
					
					if (nodeName.equalsIgnoreCase("name")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							rootName = textNode.getNodeValue();
						}
					} else if (nodeName.equalsIgnoreCase("description")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							rootDescription = textNode.getNodeValue();
						}
					}
				}
				
				NodeList nl = docEle.getElementsByTagName("Placemark");
				
				if(nl != null && nl.getLength() > 0) {
					for(int currentPlacemarkNode = 0 ; currentPlacemarkNode < nl.getLength(); currentPlacemarkNode++) {
					     
						LocationPointData lpd = new LocationPointData();
						Node placemarkNode = nl.item(currentPlacemarkNode);
						
						long localTime = -1;
						
						NodeList placemarkProperties = placemarkNode.getChildNodes();
						
						for (int currentPlacemarkItem = 0; currentPlacemarkItem < placemarkProperties.getLength(); currentPlacemarkItem++) {
							Node placemarkSubnode = placemarkProperties.item(currentPlacemarkItem);
							String nodeName = placemarkSubnode.getNodeName();
							
							if (nodeName.equalsIgnoreCase("Point")) {
								
								NodeList pointProperties = placemarkSubnode.getChildNodes();
								
								for (int currentPointItem = 0; currentPointItem < pointProperties.getLength(); currentPointItem++) {
									Node pointSubnode = pointProperties.item(currentPointItem);
									nodeName = pointSubnode.getNodeName();
									
									if (nodeName.equalsIgnoreCase("coordinates")) {
										
										String coordData = pointSubnode.getFirstChild().getNodeValue();
										double lonVal;
										double latVal;
										double heightVal;
										
										if (coordData.trim().length() > 0) {
											int comaIndex;
											int spaceIndex;
											int indexOfLastItem = coordData.length();
											
											int firstComaPos = 0;
											
											while (firstComaPos < (coordData.length() - 3)) {
												
												heightVal = 0.0;
												comaIndex = coordData.indexOf(',', firstComaPos);
												if ((comaIndex != -1) && (comaIndex > firstComaPos)) {
													String lonString = coordData.substring(firstComaPos, comaIndex).trim();
													
													try {
														lonVal = Double.parseDouble(lonString);
													} catch(Exception e){
														++firstComaPos;
														continue;
													}
													
													firstComaPos = comaIndex + 1;
													// A missing second comma does not fall back to the
													// end of the text here. The else branch below steps
													// one character on, so "10.5,45.2" ends the loop
													// with lpd's coordinates unset.
													comaIndex = coordData.indexOf(',', firstComaPos);
													
													if ((comaIndex != -1) && (comaIndex > firstComaPos)) {
														String latString = coordData.substring(firstComaPos, comaIndex).trim();
														
														try {
															latVal = Double.parseDouble(latString);
														} catch(Exception e){
															continue;
														}
														
														firstComaPos = comaIndex + 1;
														
														spaceIndex = coordData.indexOf(' ', firstComaPos + 1);
														if (spaceIndex == -1) {
															spaceIndex = coordData.indexOf("\r\n", firstComaPos + 1);
														}
														
														// The same 25-character end-of-text rule applies as
														// in the file import.
														if ((spaceIndex == -1) 
																&& (firstComaPos > (coordData.length() - 25))) {
															
															spaceIndex = indexOfLastItem;
														}
														
														if ((spaceIndex != -1) && (spaceIndex > firstComaPos)) {
															String heightString = coordData.substring(firstComaPos, spaceIndex).trim();
															
															try {
																// A height that fails to parse stays 0.0, and
																// firstComaPos still moves past it, so the tuple is
																// stored rather than retried.
																heightVal = Double.parseDouble(heightString);
															} catch(Exception e){}
															
															firstComaPos = spaceIndex + 1;
														}
														
														lpd.longitude = lonVal;
														lpd.latitude = latVal;
														lpd.height = heightVal;
													}
													else {
														++firstComaPos;
													}
												} else {
													++firstComaPos;
												}
											}
										}
									}
								}
							} else if (nodeName.equalsIgnoreCase("name")) {
								String nodeValue = placemarkSubnode.getFirstChild().getNodeValue();
								String locName = nodeValue;
								
								// The name is stored as read, including any ".kml" suffix.
								lpd.locationName = locName;
								
							} else if (nodeName.equalsIgnoreCase("description")) {
								
								// Description and Recorded parsing match
								// ImportLocationsFromKmlFile. Each value is the text up to the
								// next "<br>" after its label, and the whole text becomes the
								// description when "Info:" is absent.
								String nodeValue = placemarkSubnode.getFirstChild().getNodeValue();
								
								String strToCheck = new String("Info:");
								int infoIndex = nodeValue.indexOf(strToCheck);
								
								if (infoIndex >= 0) {
									infoIndex = infoIndex + strToCheck.length();	
									
									int endIndex = nodeValue.indexOf("<br>", infoIndex);
									
									if (endIndex >= infoIndex) {
										 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
										 
										 lpd.locationDescription = strValue;
									}
								} else {
									lpd.locationDescription = nodeValue;
								}
								
								strToCheck = "Recorded:";
								infoIndex = nodeValue.indexOf(strToCheck);
								
								if (infoIndex >= 0) {
									infoIndex = infoIndex + strToCheck.length();	
									
									int endIndex = nodeValue.indexOf("<br>", infoIndex);
									
									if (endIndex >= infoIndex) {
										 String strValueRecorded = nodeValue.substring(infoIndex, endIndex).trim();
										 
										 try {
											 
											 localTime = java.util.Date.parse(strValueRecorded);
										 } catch (Exception e) {}
										 
										 if (localTime == -1) {
											 SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy");
											 
											 try {
												 
												 Date dateRecorded = dateFormat.parse(strValueRecorded);
												 
												 localTime = dateRecorded.getTime();
											 } catch (Exception e) {}
										 }
										 
										 lpd.time = localTime;
									}
								}
							}
						}
						
						// Each Placemark gives one entry here, as in the file import.
						locationPointDataArrayList.add(lpd);
					}
				}
				
				return locationPointDataArrayList;
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
		
		return null;
	}

    
    /**
     * Serialises a route as KML in this order: the route's name and description, a shared line
     * Style, one Placemark per marker point, a "(Start)" point, the route line, and an "(End)"
     * point whose description carries the summary figures. routeLocations must hold at least one
     * location, because the start and end points read its first and last entries. An empty list
     * fails, and the failure is rethrown wrapped. ImportRouteFromKmlFile reads this layout back,
     * keyed on the placemark names and the description labels.
     */
    public static String writePathToXml(RouteData routeData) throws Exception {
    	
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	
    	try {
    		serializer.setOutput(writer);

    		serializer.startDocument("UTF-8", true);
    		
    		serializer.startTag("", "kml");
    		serializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2");
    		serializer.startTag("", "Document");
    		
    		serializer.startTag("", "name");
    		serializer.cdsect(routeData.routeName);
    		serializer.endTag("", "name");
    		
    		serializer.startTag("", "description");
    		serializer.cdsect(routeData.routeDescription);
    		serializer.endTag("", "description");
    		
    		// The Style gets an id so the route Placemark can point to it through styleUrl
    		// "#yellowLineGreenPoly". Renaming one means renaming the other.
    		serializer.startTag("", "Style");
    		serializer.attribute("", "id", "yellowLineGreenPoly");
    		serializer.startTag("", "LineStyle");
    		serializer.startTag("", "color");
    		serializer.text("af0000ff");
    		serializer.endTag("", "color");
    		serializer.startTag("", "width");
    		serializer.text("5");
    		serializer.endTag("", "width");
    		serializer.endTag("", "LineStyle");
    		serializer.startTag("", "PolyStyle");
    		serializer.startTag("", "color");
    		serializer.text("ef00ff00");
    		serializer.endTag("", "color");
    		serializer.endTag("", "PolyStyle");
    		serializer.endTag("", "Style");
    		
    		// markerPoints may be null, in which case no marker Placemarks are written.
    		if (routeData.markerPoints != null) {
    			for (int i = 0; i < routeData.markerPoints.size(); i++) {
        			LocationPointData markerPoint = routeData.markerPoints.get(i);
        			
        			serializer.startTag("", "Placemark");
        			
        			serializer.startTag("", "name");
        			serializer.cdsect(markerPoint.locationName);
        			serializer.endTag("", "name");
        			
        			serializer.startTag("", "description");
        			// Marker descriptions carry the labels "Info:", "Distance From Start:" and
        			// "Marked:", which both the route importer and the area importer read back.
        			String strData = "<p>Info: " + markerPoint.locationDescription + "<br>";
        			// The cast drops the fraction, so 152.8 is written as "152 m" and imports back
        			// as 152.0.
        			strData += "<br>Distance From Start: " + (int)markerPoint.dist_from_start + " m";
            		if (markerPoint.time != -1) {
            			Date date = new Date(markerPoint.time);
            			strData += "<br>Marked: " + date.toGMTString() + "<br>";
            		}
            		
            		strData += "</p>";
            		serializer.cdsect(strData);
            		serializer.endTag("", "description");
            		
        			serializer.startTag("", "Point");
        			serializer.startTag("", "coordinates");
        			serializer.text(markerPoint.longitude + "," + markerPoint.latitude + "," + markerPoint.height);
        			serializer.endTag("", "coordinates");
        			serializer.endTag("", "Point");
        			
        			serializer.endTag("", "Placemark");
        		}
    		}
    		
    		// The start Placemark has only a name and a point. The importer skips the Points of
    		// Placemarks named "(Start)" or "(End)", so these points do not come back as markers.
    		serializer.startTag("", "Placemark");
    		
    		serializer.startTag("", "name");
    		serializer.cdsect("(Start)");
    		serializer.endTag("", "name");
    		
    		serializer.startTag("", "Point");
    		serializer.startTag("", "coordinates");
    		// Only longitude and latitude are written for the start point.
    		serializer.text(routeData.routeLocations.get(0).longitude + "," + routeData.routeLocations.get(0).latitude);
    		serializer.endTag("", "coordinates");
    		serializer.endTag("", "Point");
    		
    		serializer.endTag("", "Placemark");
    		
    		serializer.startTag("", "Placemark");
    		
    		serializer.startTag("", "name");
    		// text escapes markup characters, whereas the Document name above uses cdsect.
    		serializer.text(routeData.routeName);
    		serializer.endTag("", "name");
    		
    		serializer.startTag("", "description");
    		serializer.text("Route lenght: " + (int)routeData.routeLength + "m");
    		serializer.endTag("", "description");
    		
    		serializer.startTag("", "styleUrl");
    		serializer.text("#yellowLineGreenPoly");
    		serializer.endTag("", "styleUrl");
    		
    		// The line sits inside a MultiGeometry. The importer looks inside MultiGeometry or
    		// GeometryCollection, and also accepts a bare LineString.
    		serializer.startTag("", "MultiGeometry");
    		serializer.startTag("", "LineString");
    		serializer.startTag("", "tessellate");
    		serializer.text("1");
    		serializer.endTag("", "tessellate");
    		serializer.startTag("", "coordinates");
    		
    		String coords = "";
    		
    		// Each location adds a "lon,lat,height" tuple followed by a space, so two points give
    		// "1.0,2.0,3.0 4.0,5.0,6.0 ". getCoordinates splits the text on those spaces.
    		for (LocationData rd : routeData.routeLocations) {
    			coords += rd.longitude + "," + rd.latitude + "," + rd.height + " ";
    		}
    		
    		serializer.text(coords);
    		serializer.endTag("", "coordinates");
    		serializer.endTag("", "LineString");
    		serializer.endTag("", "MultiGeometry");
    		
    		serializer.endTag("", "Placemark");
    		
    		serializer.startTag("", "Placemark");
    		
    		serializer.startTag("", "name");
    		serializer.cdsect("(End)");
    		serializer.endTag("", "name");
    		
    		serializer.startTag("", "description");
    		
    		// Dividing by 1000 turns metres into kilometres: 12345 m gives 12.345 before
    		// Utility.roundTwoDecimals. The importer multiplies by 1000.0 to get metres again.
    		double dist = Utility.roundTwoDecimals(routeData.routeLength / 1000.0f);
    		String strData = "<p>Total Distance: " + dist + " km";
    		// Both times are cast to int and formatted by Utility.getTimeStringFromIntValue. The
    		// importer reverses this with Utility.getTimeFromString, taking the text up to the
    		// next "<br>".
    		strData += "<br>Total Time: " + Utility.getTimeStringFromIntValue((int)routeData.time_elapsed);
    		strData += "<br>Moving Time: " + Utility.getTimeStringFromIntValue((int)routeData.moving_time);
    		// The factor 3.6 converts metres per second to km/h. A routeLength of 1000 over a
    		// time_elapsed of 300 gives 3.6 * 1000 / 300 = 12.0 km/h. With a time_elapsed of 0,
    		// the floating division gives Infinity or NaN instead of throwing.
    		double avSpeed = Utility.roundTwoDecimals(3.6 * routeData.routeLength / routeData.time_elapsed);
    		strData += "<br>Average Speed: " + avSpeed + " km/h";
    		// average_moving_speed and max_speed are multiplied by 3.6 for display, and the
    		// importer divides by 3.6 to restore them.
    		double avMovingSpeed = Utility.roundTwoDecimals(3.6 * routeData.average_moving_speed);
    		strData += "<br>Average Moving Speed: " + avMovingSpeed + " km/h";
    		double maxSpeed = Utility.roundTwoDecimals(3.6 * routeData.max_speed);
    		strData += "<br>Max Speed: " + maxSpeed + " km/h" + "<br>";
    		
    		// A value of -1 means no recording time, and the Recorded label is then left out.
    		if (routeData.date_time_added != -1) {
    			Date date = new Date(routeData.date_time_added);
    			strData += "<br>Recorded: " + date.toGMTString() + "<br>";
    		}
    		
    		strData += "</p>";
    		serializer.cdsect(strData);
    		serializer.endTag("", "description");
    		
    		serializer.startTag("", "Point");
    		serializer.startTag("", "coordinates");
    		// The end point uses the last route location, so a route with a single location puts
    		// (Start) and (End) at the same place.
    		serializer.text(routeData.routeLocations.get(routeData.routeLocations.size() - 1).longitude + "," + routeData.routeLocations.get(routeData.routeLocations.size() - 1).latitude);
    		serializer.endTag("", "coordinates");
    		serializer.endTag("", "Point");
    		
    		serializer.endTag("", "Placemark");
    		
    		serializer.endTag("", "Document");
    		serializer.endTag("", "kml");
    		
    		serializer.endDocument();
    		
    		return writer.toString();
    	} catch (Exception e) {
    		throw new Exception(e);
    	}

    }
    
    /**
     * Reads a route KML file back into a RouteData. The route line comes from a LineString. Marker
     * points come from every other Placemark Point whose name is not "(Start)" or "(End)". The
     * summary figures come from the description of the "(End)" Placemark. A missing Document child
     * leaves the name and description empty, and Placemarks are still read.
     */
    public static RouteData ImportRouteFromKmlFile(File storeFle) throws Exception {

  		String rootName = "";
  		String rootDescription = "";
		
		DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
		ArrayList<LocationData> routeLocations = new ArrayList<LocationData>();
		ArrayList<LocationPointData> markerLocations = new ArrayList<LocationPointData>();
  		
		try {
      		// Each summary figure starts at -1, so a caller can tell a missing or unreadable label
      		// apart from a real value.
      		double routeLength = -1;
      		long totalTime = -1;
      		long movingTime = -1;
      		double averageSpeed = -1;
      		double averageMovingSpeed = -1;
      		double maxSpeed = -1;
      		long recordedTime = -1;
      		
			DocumentBuilder db_builder = db_factory.newDocumentBuilder();
			db_builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			
			Document dom = db_builder.parse(storeFle);
			
			Element docEle = dom.getDocumentElement();
			
			Node nodeDocument = null;
			
			// Takes the first direct child named Document, case-insensitively, and ignores the
			// other children.
			NodeList rootProperties = docEle.getChildNodes();
			
			for (int currentRoot = 0; currentRoot < rootProperties.getLength(); currentRoot++) {
				
				Node rootSubnode = rootProperties.item(currentRoot);
				String nodeName = rootSubnode.getNodeName();
				
				if (nodeName.equalsIgnoreCase("Document")) {
					
					nodeDocument = rootSubnode;
					break;
					
				}
			}
			
			if (nodeDocument != null) {
				
				NodeList mainProperties = nodeDocument.getChildNodes();
				
				for (int currentRoot = 0; currentRoot < mainProperties.getLength(); currentRoot++) {
					Node rootSubnode = mainProperties.item(currentRoot);
					String nodeName = rootSubnode.getNodeName();
					
					if (nodeName.equalsIgnoreCase("name")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							rootName = textNode.getNodeValue();
						}
					} else if (nodeName.equalsIgnoreCase("description")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							rootDescription = textNode.getNodeValue();
						}
					}
				}
			}
			
			// Placemarks are taken from anywhere below the root, in document order.
			NodeList nl = docEle.getElementsByTagName("Placemark");
			
			if(nl != null && nl.getLength() > 0) {
				for(int currentPlacemarkNode = 0 ; currentPlacemarkNode < nl.getLength(); currentPlacemarkNode++) {
				     
					Node placemarkNode = nl.item(currentPlacemarkNode);
					
					// These values are reset for each Placemark. A marker takes the name and
					// description read before its Point. A Point that comes before its name or
					// description is stored with empty text, and the (Start)/(End) check then sees
					// an empty name.
					String nameTemp = "";
					String descriptionTemp = "";
					double distFromStartTemp = 0.0;
					long timeMarkedTemp = -1;
					
					NodeList placemarkProperties = placemarkNode.getChildNodes();
					
					for (int currentPlacemarkItem = 0; currentPlacemarkItem < placemarkProperties.getLength(); currentPlacemarkItem++) {
						
						Node placemarkSubnode = placemarkProperties.item(currentPlacemarkItem);
						String nodeName = placemarkSubnode.getNodeName();
						
						// A route line inside MultiGeometry or GeometryCollection is taken from
						// the first LineString that getCoordinates reads without throwing.
						if (nodeName.equalsIgnoreCase("MultiGeometry") || nodeName.equalsIgnoreCase("GeometryCollection")) {
							Node multiGeometryNode = placemarkSubnode;
							
							NodeList mulityGeometryProperties = multiGeometryNode.getChildNodes();
							for (int currentMulityGeometryItem = 0; currentMulityGeometryItem < mulityGeometryProperties.getLength(); currentMulityGeometryItem++) {
								
								Node mulityGeometrySubnode = mulityGeometryProperties.item(currentMulityGeometryItem);
								nodeName = mulityGeometrySubnode.getNodeName();
								
								if (nodeName.equalsIgnoreCase("LineString")) {
									try {
										// Across Placemarks, each LineString found replaces
										// routeLocations, so the last one in document order is
										// kept.
										routeLocations = getCoordinates(mulityGeometrySubnode);
										break;
									} catch (Exception e) {}
								}
							}
						} else {
							if (nodeName.equalsIgnoreCase("LineString")) {
								try {
									// A LineString that fails to read is skipped, and
									// routeLocations keeps its previous value, which starts as an
									// empty list.
									routeLocations = getCoordinates(placemarkSubnode);
								} catch (Exception e) {}
							} else if (nodeName.equalsIgnoreCase("name")) {
								
								Node textNode = placemarkSubnode.getFirstChild();
								if (textNode != null) {
									String nodeValue = textNode.getNodeValue();
									
									nameTemp = nodeValue;
									// Only the "(End)" Placemark, matched case-insensitively, is
									// scanned for summary figures. The scan walks forward through
									// later siblings until it reaches the description.
									if ((nodeValue != null) && (nodeValue.equalsIgnoreCase("(End)"))) {
										Node tempNode = placemarkSubnode;
										
										while ((tempNode = tempNode.getNextSibling()) != null) {
											if (tempNode.getNodeName().equalsIgnoreCase("description")) {
												textNode = tempNode.getFirstChild();
												if (textNode != null) {
													 nodeValue = textNode.getNodeValue();
													 
													 if (nodeValue != null) {
														 String strToCheck = new String("Total Distance:");
														 int infoIndex = nodeValue.indexOf(strToCheck);
														 double distValue;
														 
														 if (infoIndex >= 0) {
															infoIndex = infoIndex + strToCheck.length();	
															
															// The distance text ends at "km". "Total Distance:
															// 12.35 km" gives 12.35, and routeLength becomes
															// 12350.0.
															int endIndex = nodeValue.indexOf("km", infoIndex);
															
															if (endIndex >= infoIndex) {
																 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
																 
																 try {
																	 distValue = Double.parseDouble(strValue);
																	 routeLength = distValue * 1000.0;
																 } catch (Exception e) {}
															}
														 }
														 
														 strToCheck = "Total Time:";
														 infoIndex = nodeValue.indexOf(strToCheck);
														 
														 if (infoIndex >= 0) {
															infoIndex = infoIndex + strToCheck.length();	
															
															int endIndex = nodeValue.indexOf("<br>", infoIndex);
															
															if (endIndex >= infoIndex) {
																 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
																 
																 // The time text runs up to the next "<br>" and is
																 // converted by Utility.getTimeFromString.
																 totalTime = Utility.getTimeFromString(strValue);
															}
														 }
														 
														 strToCheck = "Moving Time:";
														 infoIndex = nodeValue.indexOf(strToCheck);
														 
														 if (infoIndex >= 0) {
															infoIndex = infoIndex + strToCheck.length();	
															
															int endIndex = nodeValue.indexOf("<br>", infoIndex);
															
															if (endIndex >= infoIndex) {
																 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
																 
																 movingTime = Utility.getTimeFromString(strValue);
															}
														 }
														 
														 strToCheck = "Average Speed:";
														 infoIndex = nodeValue.indexOf(strToCheck);
														 
														 if (infoIndex >= 0) {
															infoIndex = infoIndex + strToCheck.length();	
															
															int endIndex = nodeValue.indexOf("km/h", infoIndex);
															
															if (endIndex >= infoIndex) {
																 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
																 
																 try {
																	 averageSpeed = Double.parseDouble(strValue);
																 } catch (Exception e) {}
															}
														 }
														 
														 // Each indexOf finds the first occurrence of its own
														 // label. "Average Speed:" does not occur inside
														 // "Average Moving Speed:", so the two searches do
														 // not collide.
														 strToCheck = "Average Moving Speed:";
														 infoIndex = nodeValue.indexOf(strToCheck);
														 
														 if (infoIndex >= 0) {
															infoIndex = infoIndex + strToCheck.length();	
															
															int endIndex = nodeValue.indexOf("km/h", infoIndex);
															
															if (endIndex >= infoIndex) {
																 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
																 
																 try {
																	 averageMovingSpeed = Double.parseDouble(strValue);
																	 // Dividing by 3.6 converts the km/h text back to
																	 // metres per second, so 18 km/h becomes 5.0.
																	 averageMovingSpeed = averageMovingSpeed / 3.6;
																 } catch (Exception e) {}
															}
														 }
														 
														 strToCheck = "Max Speed:";
														 infoIndex = nodeValue.indexOf(strToCheck);
														 
														 if (infoIndex >= 0) {
															infoIndex = infoIndex + strToCheck.length();	
															
															int endIndex = nodeValue.indexOf("km/h", infoIndex);
															
															if (endIndex >= infoIndex) {
																 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
																 
																 try {
																	 maxSpeed = Double.parseDouble(strValue);
																	 // This is the same conversion from km/h to m/s as
																	 // for the moving speed.
																	 maxSpeed = maxSpeed / 3.6;
																 } catch (Exception e) {}
															}
														 }
														 
														 strToCheck = "Recorded:";
														 infoIndex = nodeValue.indexOf(strToCheck);
														 
														 if (infoIndex >= 0) {
															infoIndex = infoIndex + strToCheck.length();	
															
															int endIndex = nodeValue.indexOf("<br>", infoIndex);
															
															if (endIndex >= infoIndex) {
																 String strValueRecorded = nodeValue.substring(infoIndex, endIndex).trim();
																 
																 try {
																	 
																	 // Uses the same two-step date parsing as the
																	 // location import: Date.parse first, then the
																	 // SimpleDateFormat pattern if the value is still -1.
																	 recordedTime = java.util.Date.parse(strValueRecorded);
																 } catch (Exception e) {}
																 
																 if (recordedTime == -1) {
																	 SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy");
																	 
																	 try {
																		 
																		 Date dateRecorded = dateFormat.parse(strValueRecorded);
																		 
																		 recordedTime = dateRecorded.getTime();
																	 } catch (Exception e) {}
																 }
															}
														 }
														 
														 // Stops after the first description sibling with a
														 // non-null text value, so any later description is
														 // not read.
														 break;
													 }
												}
											}
										}
									}
								}
								
							} else if (nodeName.equalsIgnoreCase("description")) {
								// This branch handles marker descriptions. Distance and Marked are
								// parsed only when "Info:" is present; otherwise the whole text
								// becomes the description.
								Node textNode = placemarkSubnode.getFirstChild();
								if (textNode != null) {
									String nodeValue = textNode.getNodeValue();
									String strToCheck = new String("Info:");
									int infoIndex = nodeValue.indexOf(strToCheck);
									
									if (infoIndex >= 0) {
										infoIndex = infoIndex + strToCheck.length();	
										
										int endIndex = nodeValue.indexOf("<br>", infoIndex);
										
										if (endIndex >= infoIndex) {
											 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
											 
											 descriptionTemp = strValue;
										}
										
										 strToCheck = "Distance From Start:";
										 infoIndex = nodeValue.indexOf(strToCheck);
										 
										 if (infoIndex >= 0) {
											infoIndex = infoIndex + strToCheck.length();	
											
											// The distance ends at the first "m" after its label,
											// which matches the " m" unit the writers append.
											// "Distance From Start: 152 m" gives 152.0.
											endIndex = nodeValue.indexOf("m", infoIndex);
											
											if (endIndex >= infoIndex) {
												 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
												 
												 try {
													 distFromStartTemp = Double.parseDouble(strValue);
												 } catch (Exception e) {}
											}
										 }
										 
										 strToCheck = "Marked:";
										 infoIndex = nodeValue.indexOf(strToCheck);
										 
										 if (infoIndex >= 0) {
											infoIndex = infoIndex + strToCheck.length();	
											
											endIndex = nodeValue.indexOf("<br>", infoIndex);
											
											if (endIndex >= infoIndex) {
												 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
												 
												 try {
													 // Marked uses the same Date.parse step, with the
													 // SimpleDateFormat fallback, as Recorded.
													 timeMarkedTemp = java.util.Date.parse(strValue);
												 } catch (Exception e) {}
												 
												 if (timeMarkedTemp == -1) {
													 SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy");
													 
													 try {
														 
														 Date dateRecorded = dateFormat.parse(strValue);
														 
														 timeMarkedTemp = dateRecorded.getTime();
													 } catch (Exception e) {}
												 }
											}
										 }
									 } else {
										 descriptionTemp = nodeValue;
									 }
								}
							} else if (nodeName.equalsIgnoreCase("Point") && (!nameTemp.equalsIgnoreCase("(start)") && !nameTemp.equalsIgnoreCase("(end)"))) {
									
								// Unlike the LineString calls, this call has no inner catch, so a
								// runtime failure inside getCoordinates ends the import with a
								// wrapped exception.
								ArrayList<LocationData> locations = getCoordinates(placemarkSubnode);
								
								// A Point with several tuples gives one marker per tuple, and all
								// of them share the same name, description, distance and time.
								for (LocationData loc : locations) {
					
									LocationPointData lpd = new LocationPointData();
									
									lpd.locationName = nameTemp;
									lpd.locationDescription = descriptionTemp;
									lpd.longitude = loc.longitude;
									lpd.latitude = loc.latitude;
									lpd.height = loc.height;
									lpd.dist_from_start = distFromStartTemp;
									lpd.time = timeMarkedTemp;
									
									markerLocations.add(lpd);
								}
							}
						}
					}
				}
			}
			
			RouteData pathData = new RouteData();
			
			pathData.routeLocations = routeLocations;
			pathData.markerPoints = markerLocations;
			
			// Strips the name at ".kml" in the same way as location names.
			int indexExt = rootName.toLowerCase().indexOf(".kml");
			
			if (indexExt != -1) {
				rootName = rootName.substring(0, indexExt);
			}
			
			pathData.routeName = rootName;
			pathData.routeDescription = rootDescription;
			// The values are narrowed to float here, and -1 stays -1.
			pathData.routeLength = (float)routeLength;
			pathData.time_elapsed = totalTime;
			pathData.moving_time = movingTime;
			pathData.average_moving_speed = (float)averageMovingSpeed;
			pathData.max_speed = (float)maxSpeed;
			pathData.date_time_added = recordedTime;
			
			return pathData;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns the coordinate tuples of the first child named coordinates under nodeLocation, in
	 * text order. LineString, LinearRing and Point nodes all come through here. Tuples are
	 * separated by spaces or CRLF and may be lon,lat or lon,lat,height, with height 0.0 when it is
	 * absent. A node with no coordinates child gives an empty list.
	 */
	public static ArrayList<LocationData> getCoordinates(Node nodeLocation) {
		
		ArrayList<LocationData> resultLocations = new ArrayList<LocationData>();
				
		NodeList lineStringProperties = nodeLocation.getChildNodes();
		
		for (int currentLineStringItem = 0; currentLineStringItem < lineStringProperties.getLength(); currentLineStringItem++) {
			
			Node lineStringSubnode = lineStringProperties.item(currentLineStringItem);
			String nodeName = lineStringSubnode.getNodeName();
			
			if (nodeName.equalsIgnoreCase("coordinates")) {
				
				String coordData = lineStringSubnode.getFirstChild().getNodeValue();
				double lonVal;
				double latVal;
				
				int coordDataSize = coordData.length();
				
				if (coordDataSize > 0) {
					int currentIndex = 0;
					
					int firstComaPos;
					int secondComaPos;
					
					int thirdItemIndex = 1;
					double heightVal;
					
					int secondAndHalfComaPos;
					
					// Each pass reads one tuple while more than three characters remain after
					// currentIndex. For "1,2,3 4,5,6" the loop adds (1,2,3) and (4,5,6) and stops
					// with currentIndex at 12.
					while (currentIndex < (coordDataSize - 3)) {
						
						heightVal = 0.0;
						
						firstComaPos = coordData.indexOf(',' , currentIndex);
						// No further comma means no further tuple, so the scan ends.
						if ((firstComaPos >= 0) && (firstComaPos > currentIndex)) {
							String firstItem = coordData.substring(currentIndex, firstComaPos).trim();
						
							try {
								lonVal = Double.parseDouble(firstItem);
							} catch(Exception e){
								// An unreadable longitude skips past its comma, and a fresh tuple
								// starts from there.
								currentIndex = firstComaPos + 1;
								continue;
							}
						} else {
							break;
						}
						
						currentIndex = firstComaPos + 1;
						
						// Both searches start one past currentIndex, so the latitude holds at
						// least one character.
						secondComaPos = coordData.indexOf(',', currentIndex + 1);
						secondAndHalfComaPos = coordData.indexOf(' ', currentIndex + 1);
						
						// A missing comma or space counts as found at the end of the text, so
						// whichever of the two is nearer decides the tuple's shape.
						if (secondComaPos < 0) {
							secondComaPos = coordDataSize;
						}
						
						if (secondAndHalfComaPos < 0) {
							secondAndHalfComaPos = coordDataSize;
						}
						
						// A comma before the next space means a third value follows, so the tuple
						// is lon,lat,height.
						if (secondComaPos < secondAndHalfComaPos) {
							
							if ((secondComaPos >= 0) && (secondComaPos > currentIndex)) {
								String secondItem = coordData.substring(currentIndex, secondComaPos).trim();
								
								try {
									latVal = Double.parseDouble(secondItem);
								} catch(Exception e){
									currentIndex = secondComaPos + 1;
									continue;
								}
							} else {
								++currentIndex;
								continue;
							}
							
							currentIndex = secondComaPos + 1;
							
							// The height ends at a space, else at a CRLF, else at the end of the
							// text.
							thirdItemIndex = coordData.indexOf(' ', currentIndex + 1);
							if (thirdItemIndex < 0) {
								thirdItemIndex = coordData.indexOf("\r\n", currentIndex + 1);
							}
							
							if (thirdItemIndex < 0) {
								thirdItemIndex = coordDataSize;
							}
							
							if ((thirdItemIndex >= 0) && (thirdItemIndex > currentIndex)) {
								String thirdItem = coordData.substring(currentIndex, thirdItemIndex).trim();
					        	
								try {
									// An unreadable height leaves 0.0, and the tuple is still
									// added.
									heightVal = Double.parseDouble(thirdItem);
								} catch(Exception e){}
								
								currentIndex = thirdItemIndex + 1;
								
							} else {
								++currentIndex;
								continue;
							}
						} else {
							// Here a space comes first, so the tuple is lon,lat. For "1.5,2.5
							// 3.5,4.5" the space at 7 comes before the comma at 11, so the
							// latitude is "2.5". The next pass reads 3.5,4.5, with its end taken
							// as the end of the text.
							secondComaPos = secondAndHalfComaPos;
							
							if ((secondComaPos >= 0) && (secondComaPos > currentIndex)) {
								String secondItem = coordData.substring(currentIndex, secondComaPos).trim();
								
								try {
									latVal = Double.parseDouble(secondItem);
									
								} catch(Exception e){
									currentIndex = secondComaPos + 1;
									continue;
								}
							} else {
								++currentIndex;
								continue;
							}
							
							currentIndex = secondComaPos + 1;
						}
						
						// Every tuple that reaches this point gets its own LocationData.
						LocationData locationData = new LocationData();
						
						locationData.longitude = lonVal;
						locationData.latitude = latVal;
						locationData.height = heightVal;
						
						resultLocations.add(locationData);
						
						
					}
				}
				
				// Only the first coordinates child is read; any later ones are ignored.
				break;
			}
			
		}
		
		return resultLocations;
	}
	
	
    /**
     * Serialises an area as KML in this order: the area name and description, one Placemark per
     * marker point, a polygon Placemark carrying the style and outline, and a "(Start - End)"
     * point at the first outline location. areaLocations must not be empty, because the ring
     * closure and the start point both read its first entry. ImportAreaFromKmlFile reads surface,
     * perimeter and recording time from the "(Start - End)" description.
     */
    public static String writeAreaPolygonToXml(AreaData areaData) throws Exception {
    	
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	
    	try {
    		serializer.setOutput(writer);

    		serializer.startDocument("UTF-8", true);
    		
    		serializer.startTag("", "kml");
    		serializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2");
    		serializer.startTag("", "Document");
	    		serializer.startTag("", "name");
	    		serializer.cdsect(areaData.areaName);
	    		serializer.endTag("", "name");
    		
	    		serializer.startTag("", "description");
	    		serializer.cdsect(areaData.areaDescription);
	    		serializer.endTag("", "description");
    		
    		// Uses the same marker layout and labels as writePathToXml, so both importers read
    		// markers in the same way.
    		if (areaData.markerPoints != null) {
    			for (int i = 0; i < areaData.markerPoints.size(); i++) {
        			LocationPointData markerPoint = areaData.markerPoints.get(i);
        			
        			serializer.startTag("", "Placemark");
        			
        			serializer.startTag("", "name");
        			serializer.cdsect(markerPoint.locationName);
        			serializer.endTag("", "name");
        			
        			serializer.startTag("", "description");
        			String strData = "<p>Info: " + markerPoint.locationDescription + "<br>";
        			strData += "<br>Distance From Start: " + (int)markerPoint.dist_from_start + " m";
            		if (markerPoint.time != -1) {
            			Date date = new Date(markerPoint.time);
            			strData += "<br>Marked: " + date.toGMTString() + "<br>";
            		}
            		
            		strData += "</p>";
            		serializer.cdsect(strData);
            		serializer.endTag("", "description");
            		
        			serializer.startTag("", "Point");
        			serializer.startTag("", "coordinates");
        			serializer.text(markerPoint.longitude + "," + markerPoint.latitude + "," + markerPoint.height);
        			serializer.endTag("", "coordinates");
        			serializer.endTag("", "Point");
        			
        			serializer.endTag("", "Placemark");
        			
        		}
    		}
    		
    		serializer.startTag("", "Placemark");
    		
	    		serializer.startTag("", "name");
	    		serializer.cdsect(areaData.areaName);
	    		serializer.endTag("", "name");
    		
    		serializer.startTag("", "description");
    		// The surface and perimeter end in "m2" and "m", which the importer uses as end
    		// markers. A surface of 1500.0 is written as "Area surface: 1500.0 m2".
    		String strDesc = "<p>Area surface: " + areaData.surface + " m2"; 
    		strDesc += "<br>Area perimeter: " + areaData.perimeter + " m<br>";
    			strDesc += "<br>Info: " + areaData.areaDescription + "<br>";
    		if (areaData.date_timeRecorded != -1) {
    			Date date = new Date(areaData.date_timeRecorded);
    			strDesc += "<br>Recorded: " + date.toGMTString() + "<br>";
    		}
    		
    		strDesc += "</p>";
    		serializer.cdsect(strDesc);
    		serializer.endTag("", "description");
    		
    		// The Style is declared inside this Placemark and is referenced through styleUrl
    		// "#areaStyle" right after it.
    		serializer.startTag("", "Style");
    		serializer.attribute("", "id", "areaStyle");
    		serializer.startTag("", "LineStyle");
    		serializer.startTag("", "color");
    		serializer.text("ffffffff");
    		serializer.endTag("", "color");
    		serializer.startTag("", "width");
    		serializer.text("5");
    		serializer.endTag("", "width");
    		serializer.endTag("", "LineStyle");
    		serializer.startTag("", "PolyStyle");
    		serializer.startTag("", "color");
    		serializer.text("7f00ff00");
    		serializer.endTag("", "color");
    		serializer.endTag("", "PolyStyle");
    		serializer.endTag("", "Style");
    		
    		serializer.startTag("", "styleUrl");
    		serializer.text("#areaStyle");
    		serializer.endTag("", "styleUrl");
    		
    		serializer.startTag("", "Polygon");
    		serializer.startTag("", "tessellate");
    		serializer.text("1");
    		serializer.endTag("", "tessellate");
    		serializer.startTag("", "outerBoundaryIs");
    		serializer.startTag("", "LinearRing");
    		serializer.startTag("", "coordinates");
    		
    		String coords = "";
    		
    		// Uses the same "lon,lat,height " tuple format as the route line. Because of the
    		// closing tuple added below, a ring of three locations is written as four tuples and
    		// imports back as four.
    		for (LocationData ad : areaData.areaLocations) {
    			coords += ad.longitude + "," + ad.latitude + "," + ad.height + " ";
    		}
    		
    		// close the ring by repeating the first point
    		coords += areaData.areaLocations.get(0).longitude + "," + areaData.areaLocations.get(0).latitude + "," + areaData.areaLocations.get(0).height + " ";
    		
    		serializer.text(coords);
    		serializer.endTag("", "coordinates");
    		serializer.endTag("", "LinearRing");
    		serializer.endTag("", "outerBoundaryIs");
    		
    		serializer.endTag("", "Polygon");
    		
    		serializer.endTag("", "Placemark");
    		
    		
    		serializer.startTag("", "Placemark");
    		
    		serializer.startTag("", "name");
    		// ImportAreaFromKmlFile uses this name to find the summary description and to leave
    		// this Point out of the markers.
    		serializer.cdsect("(Start - End)");
    		serializer.endTag("", "name");
    		
    		serializer.startTag("", "description");
    		// strDesc is reused, so the summary text appears both here and in the polygon
    		// Placemark.
    		serializer.cdsect(strDesc);
    		serializer.endTag("", "description");
    		
    		serializer.startTag("", "Point");
    		serializer.startTag("", "coordinates");
    		// Writes only longitude and latitude, as for the route's start point.
    		serializer.text(areaData.areaLocations.get(0).longitude + "," + areaData.areaLocations.get(0).latitude);
    		serializer.endTag("", "coordinates");
    		serializer.endTag("", "Point");
    		
    		serializer.endTag("", "Placemark");
    		
    		
    		serializer.endTag("", "Document");
    		serializer.endTag("", "kml");
    		
    		serializer.endDocument();
    		
    		return writer.toString();
    	} catch (Exception e) {
    		throw new Exception(e);
    	}

    }
	
	/**
	 * Reads an area KML file into an AreaData. The outline comes from a Polygon's outerBoundaryIs
	 * LinearRing. Markers come from the Points of Placemarks not named "(Start - End)". Surface,
	 * perimeter and recording time come from the description of the "(Start - End)" Placemark.
	 * Figures whose labels are missing keep -1.
	 */
	public static AreaData ImportAreaFromKmlFile(File storeFile) throws Exception {

  		String polygonName = ""; 
		String polygonDescription = "";
		
		DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
		ArrayList<LocationData> areaLocations = new ArrayList<LocationData>();
		ArrayList<LocationPointData> markerLocations = new ArrayList<LocationPointData>();
  		
		try {
			double areaSurface = -1;
			double areaPerimeter = -1;
			long recordedTime = -1;
			
			DocumentBuilder db_builder = db_factory.newDocumentBuilder();
			db_builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			
			Document dom = db_builder.parse(storeFile);
			
			Element docEle = dom.getDocumentElement();
			
			Node nodeDocument = null;
			
			NodeList rootProperties = docEle.getChildNodes();
			
			for (int currentRoot = 0; currentRoot < rootProperties.getLength(); currentRoot++) {
				
				Node rootSubnode = rootProperties.item(currentRoot);
				String nodeName = rootSubnode.getNodeName();
				
				if (nodeName.equalsIgnoreCase("Document")) {
					
					nodeDocument = rootSubnode;
					break;
					
				}
			}
			
			if (nodeDocument != null) {
				
				NodeList mainProperties = nodeDocument.getChildNodes();
				
				for (int currentRoot = 0; currentRoot < mainProperties.getLength(); currentRoot++) {
					Node rootSubnode = mainProperties.item(currentRoot);
					String nodeName = rootSubnode.getNodeName();
					
					if (nodeName.equalsIgnoreCase("name")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							polygonName = textNode.getNodeValue();
						}
					} else if (nodeName.equalsIgnoreCase("description")) {
						Node textNode = rootSubnode.getFirstChild();
						if (textNode != null) {
							polygonDescription = textNode.getNodeValue();
						}
					}
				}
			} else {
				// Unlike the route import, a file without a Document child gives null before any
				// Placemark is read.
				return null;
			}
			
			NodeList nl = docEle.getElementsByTagName("Placemark");
			
			if(nl != null && nl.getLength() > 0) {
				for(int currentPlacemarkNode = 0 ; currentPlacemarkNode < nl.getLength(); currentPlacemarkNode++) {
				     
					Node placemarkNode = nl.item(currentPlacemarkNode);
					
					String nameTemp = "";
					String descriptionTemp = "";
					double distFromStartTemp = 0.0;
					long timeMarkedTemp = -1;
					
					NodeList placemarkProperties = placemarkNode.getChildNodes();
					
					for (int currentPlacemarkItem = 0; currentPlacemarkItem < placemarkProperties.getLength(); currentPlacemarkItem++) {
						
						Node placemarkSubnode = placemarkProperties.item(currentPlacemarkItem);
						String nodeName = placemarkSubnode.getNodeName();
						
						// Only outerBoundaryIs is read; the Polygon's other children are skipped.
						if (nodeName.equalsIgnoreCase("Polygon")) {
							Node polygonNode = placemarkSubnode;
							
							NodeList polygonProperties = polygonNode.getChildNodes();
							for (int currentPolygonItem = 0; currentPolygonItem < polygonProperties.getLength(); currentPolygonItem++) {
								
								Node polygonSubnode = polygonProperties.item(currentPolygonItem);
								nodeName = polygonSubnode.getNodeName();
								
								if (nodeName.equalsIgnoreCase("outerBoundaryIs")) {
									NodeList outerBoundaryProperties = polygonSubnode.getChildNodes();
									Node outerBoundaryNode = null;
									
									for (int currentOuterBoundaryItem = 0; currentOuterBoundaryItem < outerBoundaryProperties.getLength(); currentOuterBoundaryItem++) {
										
										Node outerBoundarySubnode = outerBoundaryProperties.item(currentOuterBoundaryItem);
										nodeName = outerBoundarySubnode.getNodeName();
										
										// If there are several LinearRing children, the last one
										// is used.
										if (nodeName.equalsIgnoreCase("LinearRing")) {
											outerBoundaryNode = outerBoundarySubnode;
										}
									}
									
									if (outerBoundaryNode != null) {
										// Each outerBoundaryIs found replaces areaLocations, so
										// the last one in document order is kept.
										areaLocations = getCoordinates(outerBoundaryNode);
									}
								}
								
							}
						} else {
							if (nodeName.equalsIgnoreCase("name")) {
								
								Node textNode = placemarkSubnode.getFirstChild();
								if (textNode != null) {
									String nodeValue = textNode.getNodeValue();
									
									nameTemp = nodeValue;
									// The summary Placemark is matched by its exact name, ignoring
									// case.
									if ((nodeValue != null) && (nodeValue.equalsIgnoreCase("(Start - End)"))) {
										Node tempNode = placemarkSubnode;
										
										while ((tempNode = tempNode.getNextSibling()) != null) {
											if (tempNode.getNodeName().equalsIgnoreCase("description")) {
												nodeValue = tempNode.getFirstChild().getNodeValue();
												 
												String strToCheck = new String("Area surface:");
												
												int infoIndex = nodeValue.indexOf(strToCheck);
												if (infoIndex >= 0) {
													 infoIndex = infoIndex + strToCheck.length();	
													
													// The surface ends at "m2", so "Area surface: 1500.0
													// m2" gives 1500.0.
													int endIndex = nodeValue.indexOf("m2", infoIndex);
													
													if (endIndex >= infoIndex) {
														 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
														 
														 try {
															 areaSurface = Double.parseDouble(strValue);
														 } catch (Exception e) {}
													}
												 }
												 
												 strToCheck = "Area perimeter:";
												 infoIndex = nodeValue.indexOf(strToCheck);
												 
												 if (infoIndex >= 0) {
													infoIndex = infoIndex + strToCheck.length();	
													
													// The perimeter ends at the first "m" after its
													// label, so "Area perimeter: 160.0 m" gives 160.0.
													int endIndex = nodeValue.indexOf("m", infoIndex);
													
													if (endIndex >= infoIndex) {
														 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
														 
														 try {
															 areaPerimeter = Double.parseDouble(strValue);
														 } catch (Exception e) {}
													}
												 }
												 
												 strToCheck = "Recorded:";
												 infoIndex = nodeValue.indexOf(strToCheck);
												 
												 if (infoIndex >= 0) {
													infoIndex = infoIndex + strToCheck.length();	
													
													int endIndex = nodeValue.indexOf("<br>", infoIndex);
													
													if (endIndex >= infoIndex) {
														 String strValueRecorded = nodeValue.substring(infoIndex, endIndex).trim();
														 
														 try {
															 
															 recordedTime = java.util.Date.parse(strValueRecorded);
														 } catch (Exception e) {}
														 
														 if (recordedTime == -1) {
															 SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy");
															 
															 try {
																 
																 Date dateRecorded = dateFormat.parse(strValueRecorded);
																 
																 recordedTime = dateRecorded.getTime();
															 } catch (Exception e) {}
														 }
													}
												 }
												 
												 // Stops after the first description sibling, so any
												 // later description is not read.
												 break;
											}
										}
									}
								}
								
							} else if (nodeName.equalsIgnoreCase("description")) {
								// Marker descriptions are read as in ImportRouteFromKmlFile:
								// distance and Marked are parsed only when "Info:" is present.
								Node textNode = placemarkSubnode.getFirstChild();
								if (textNode != null) {
									String nodeValue = textNode.getNodeValue();
									String strToCheck = new String("Info:");
									int infoIndex = nodeValue.indexOf(strToCheck);
									
									if (infoIndex >= 0) {
										infoIndex = infoIndex + strToCheck.length();	
										
										int endIndex = nodeValue.indexOf("<br>", infoIndex);
										
										if (endIndex >= infoIndex) {
											 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
											 
											 descriptionTemp = strValue;
										}
										
										 strToCheck = "Distance From Start:";
										 infoIndex = nodeValue.indexOf(strToCheck);
										 
										 if (infoIndex >= 0) {
											infoIndex = infoIndex + strToCheck.length();	
											
											endIndex = nodeValue.indexOf("m", infoIndex);
											
											if (endIndex >= infoIndex) {
												 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
												 
												 try {
													 distFromStartTemp = Double.parseDouble(strValue);
												 } catch (Exception e) {}
											}
										 }
										 
										 strToCheck = "Marked:";
										 infoIndex = nodeValue.indexOf(strToCheck);
										 
										 if (infoIndex >= 0) {
											infoIndex = infoIndex + strToCheck.length();	
											
											endIndex = nodeValue.indexOf("<br>", infoIndex);
											
											if (endIndex >= infoIndex) {
												 String strValue = nodeValue.substring(infoIndex, endIndex).trim();
												 
												 try {
													 timeMarkedTemp = java.util.Date.parse(strValue);
												 } catch (Exception e) {}
												 
												 if (timeMarkedTemp == -1) {
													 SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy");
													 
													 try {
														 
														 Date dateRecorded = dateFormat.parse(strValue);
														 
														 timeMarkedTemp = dateRecorded.getTime();
													 } catch (Exception e) {}
												 }
											}
										 }
									 } else {
										 descriptionTemp = nodeValue;
									 }
								}
							} else if (nodeName.equalsIgnoreCase("Point") && !nameTemp.equalsIgnoreCase("(Start - End)")) {
								ArrayList<LocationData> locations = getCoordinates(placemarkSubnode);
								
								for (LocationData loc : locations) {
					
									LocationPointData lpd = new LocationPointData();
									
									lpd.locationName = nameTemp;
									lpd.locationDescription = descriptionTemp;
									lpd.longitude = loc.longitude;
									lpd.latitude = loc.latitude;
									lpd.height = loc.height;
									lpd.dist_from_start = distFromStartTemp;
									lpd.time = timeMarkedTemp;
									
									markerLocations.add(lpd);
								}

							}
						}
					}
				}
			}
			
			AreaData areaData = new AreaData();
			
			areaData.areaLocations = areaLocations;
			areaData.markerPoints = markerLocations;
			
			// Strips the name at ".kml" in the same way as route names.
			int indexExt = polygonName.toLowerCase().indexOf(".kml");
			
			if (indexExt != -1) {
				polygonName = polygonName.substring(0, indexExt);
			}
			
			areaData.areaName = polygonName;
			areaData.areaDescription = polygonDescription;
			areaData.surface = (float)areaSurface;
			areaData.perimeter = (float)areaPerimeter;
			areaData.date_timeRecorded = recordedTime;
			
			return areaData;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

}
