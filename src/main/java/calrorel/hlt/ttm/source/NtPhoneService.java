/*
 * Reads the line-one phone number and the device identifier from Android's TelephonyManager,
 * fetching the service from the given context on each call and returning its value unchanged.
 */
package calrorel.hlt.ttm.source;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NtPhoneService {
    public String getPhoneNumber(Context context){
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getLine1Number();//Phone must have sim card with a stored number
	}
    
    public String getDeviceId(Context context){
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	
    	return telephonyManager.getDeviceId();
    }

}
