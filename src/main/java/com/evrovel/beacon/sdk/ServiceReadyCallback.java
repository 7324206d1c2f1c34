/*
 * Declares one no-argument callback, onServiceReady, for code that waits for the service to be
 * ready.
 */
package com.evrovel.beacon.sdk;

/**
 * 再连接beacon时，Sercice存在callback
 */
public interface ServiceReadyCallback {
	
    public void onServiceReady();
    
}
