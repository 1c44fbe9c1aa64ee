/*
 * Reads the newest message of the device's SMS inbox through the content resolver and copies its
 * body, sender address and person column into a new SmsData, whose fields stay at their defaults
 * if the query finds nothing or reading fails.
 */
package com.brireRia;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ReadLastSMS
{
	public SmsData readLastSMS(Context c)
	{
		SmsData smsData=new SmsData();
		
        Uri uri = Uri.parse( "content://sms/inbox" ); 
        Cursor cur = c.getContentResolver().query(uri, null, null, null, null);
        try
        {
	        // take the first (most recent) message of the inbox
	        if (cur.moveToFirst()) 
	        { 
			        smsData.text=	cur.getString( cur.getColumnIndexOrThrow("body")).toString();
	                smsData.phoneNumber=	cur.getString( cur.getColumnIndexOrThrow("address")).toString();
	                // If the person column is null, toString throws and the empty catch keeps only
	                // the body and address already stored.
	                smsData.displayName=	cur.getString( cur.getColumnIndexOrThrow("person")).toString(); 
	        }
        }
        catch (Exception e1) {}
        finally
        {
            if (cur != null) cur.close();
        }
        
        return smsData;
	}
}
