/*
 * Finds a display name for the sender number in an SmsData through the platform's phone lookup
 * filter and writes the first matching contact's name into smsData.displayName. Each returned
 * number is normalized by Utility.replaceChars_PN and accepted on an exact match or when
 * PhoneNumberUtils.compare treats the two as equal. With no match, a null cursor or any exception,
 * such as a missing contacts permission, the name stays as it was. The cursor is always closed in
 * finally.
 */
package com.brireRia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class CheckContactName 					
{
	public void setContactName(Context cxt, SmsData smsData)
	{
		Cursor cur = null;
		
	    try 
	    {	        
	    	// Uri.encode escapes characters such as '+' so that the whole number forms a single
	    	// path segment.
	    	Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
	    			Uri.encode(smsData.phoneNumber));
	    	
	    	ContentResolver cr = cxt.getContentResolver();
	    	
	    	cur = cr.query(uri,	new String[]
	    				{
		    				ContactsContract.PhoneLookup.DISPLAY_NAME,
		    	            ContactsContract.PhoneLookup.NUMBER
	    	            }, null, null, null);
	        
	        // moveToFirst is false when the lookup returns no rows, which leaves the name
	        // unchanged.
	        if(cur.moveToFirst())
	        {
	            do
	            {  
	                String contactname = cur.getString(cur.getColumnIndexOrThrow(
	                		ContactsContract.PhoneLookup.DISPLAY_NAME));
	                                
	                String contactnumber = cur.getString(cur.getColumnIndexOrThrow(
	                		ContactsContract.PhoneLookup.NUMBER));
	            
	                contactnumber = Utility.replaceChars_PN(contactnumber);
	                
	            	if(contactnumber.equals(smsData.phoneNumber) || 
	            			PhoneNumberUtils.compare(contactnumber, smsData.phoneNumber))
	            	{
	            		smsData.displayName = contactname;
	            		
	            		return;
	            	}
	            }
	            while(cur.moveToNext());
	        }
	        
	        return;
	    }
	    catch(Exception x)
	    {
	    	return;
	    }
	    finally
	    {
	    	if(cur != null)
			{
				cur.close();
			}
	    }    
	}   
}
