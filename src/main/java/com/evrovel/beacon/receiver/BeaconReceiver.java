/*
 * Restarts ScanService when boot completes or when the user unlocks the device, and on unlock it
 * also broadcasts ScanService's user-present action. A restart happens only if the
 * NAME_ISBACKGROUND preference is true and ScanService is not found among the running services.
 * The ranging region is rebuilt from values stored in ScanService's shared preferences.
 */
package com.evrovel.beacon.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evrovel.beacon.sdk.Region;
import com.evrovel.beacon.sdk.service.ScanService;

import java.util.List;

public class BeaconReceiver extends BroadcastReceiver{
   
	public static final String BRTSCANACTION ="com.brtbeacon.sdk.receiver.BRTSCANACTION";
	public BeaconReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		

		String action = intent.getAction();
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			startService(context);
			
		}else if(Intent.ACTION_USER_PRESENT.equals(action)){
			startService(context);
		     
			Intent present = new Intent();
			present.setAction(ScanService.ACTION_USER_PRESENT_MESSAGE);
			context.sendBroadcast(present);
		}
		
	}

	
	private void startService (Context context){
		// The flag defaults to false, so nothing starts unless that preference was saved as true.
		if(!isBackground(context)){
			return;
		}
		
		if(isServiceRun(context)){
			return;
		}else{
			Intent intent = new Intent(context,ScanService.class);
			SharedPreferences preferences = context.getSharedPreferences(ScanService.NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE);
			// The identifier falls back to "rid" rather than null, while uuid and mac stay null,
			// which means no filter.
			String rid = preferences.getString(ScanService.NAME_REGIN_RID, "rid");
			String uuid = preferences.getString(ScanService.NAME_REGIN_UUID, null);
			String mac = preferences.getString(ScanService.NAME_REGIN_MAC, null);
			Integer major = preferences.getInt(ScanService.NAME_REGIN_MAJOR, -1);
			Integer minor = preferences.getInt(ScanService.NAME_REGIN_MINOR, -1);
			
			// A stored -1 marks a missing major and becomes null; Region's parcel format uses the
			// same -1 for null.
			if (major == -1) {
				major = null;
			}
			
			if (minor == -1) {
				minor = null;
			}
			
			
			Region brtRegion = new Region(rid, uuid, mac, major, minor);
			intent.putExtra(ScanService.ACTION_REGION, brtRegion);
			// Asks the service to range for the rebuilt region.
			intent.putExtra(ScanService.ACTION_SCAN, ScanService.ACTION_RANGING_VALUE);
			context.startService(intent);
			
			context = null;
			
			
		}
	}
	
	private boolean isBackground(Context context){
		SharedPreferences preferences = context.getSharedPreferences(ScanService.NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE);
			
		return preferences.getBoolean(ScanService.NAME_ISBACKGROUND, false);
	}
	
	/** 
     * 判断服务是否开启 
     */  
    public static boolean isServiceRun(Context context) {  
        ActivityManager am = (ActivityManager) context  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> runServiceList = am  
                .getRunningServices(30);  
        for (ActivityManager.RunningServiceInfo runService : runServiceList) {  
            if (runService.service.getClassName().equals(ScanService.class.getName())) {  
                return true;  
            }  
        }  
        return false;  
    }  
	
}
