/*
 * Turns the raw PDU array of one incoming SMS into a single SmsData. Each PDU is parsed in order
 * and its body appended, so a long message split across several PDUs is joined back into one text.
 * The sender number comes from the first part only.
 */
package com.brireRia;

import android.telephony.SmsMessage;
import android.util.Log;

public class ReadSMS_PDU 
{
	public SmsData readMessage(Object[] pdusObj)
	{
        SmsData smsData=new SmsData();
		
		String smsMsg="";
        SmsMessage[] msgs = new SmsMessage[pdusObj.length];
        for (int i = 0; i < msgs.length; i++) 
        {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                smsMsg+=msgs[i].getMessageBody().toString();
        }
        Log.d("SMS received - message: ","= " + smsMsg);
        smsData.text=smsMsg;
        

        // An empty PDU array skips this, leaving text as the empty string and phoneNumber at its
        // default.
        if(msgs.length>0)
        {
        	if (msgs[0]!=null)
        	{
        		smsData.phoneNumber=msgs[0].getOriginatingAddress();
        		
        		// sometimes number can come in different format, 
        		// so here we try to extract the "raw" number only
        		if(smsData.phoneNumber!=null)
        		{
        			smsData.phoneNumber=Utility.replaceChars_PN(smsData.phoneNumber);
        		}
        	}
        }
        	
        return smsData;
	}
}
