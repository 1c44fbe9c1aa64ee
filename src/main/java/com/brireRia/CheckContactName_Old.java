/*
 * Sets smsData.displayName from the first contact whose number matches the sender, using the older
 * Contacts provider. Unlike the phone-lookup version, it queries every row of the Phones table
 * with all columns and scans them, so its time grows with the size of the contact list.
 * Normalization, matching and silent failure work the same way.
 */
package com.brireRia;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.telephony.PhoneNumberUtils;

public class CheckContactName_Old 					
{
	public void setContactName(Context cxt, SmsData smsData)
	{
		Cursor cur = null;
		
	    try 
	    {	        
	        cur = cxt.getContentResolver().query(Phones.CONTENT_URI, null, null, null, null);
	        
	        // moveToFirst is false for an empty table, which leaves the name unchanged.
	        if(cur.moveToFirst())
	        {
	            do
	            {  
	                String contactname = cur.getString(cur.getColumnIndexOrThrow(People.DISPLAY_NAME));
	                                
	                String contactnumber = cur.getString(cur.getColumnIndexOrThrow(Phones.NUMBER));
	            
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
