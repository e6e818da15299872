/*
 * Callback interface with separate methods for changes in received and sent integer speed values.
 */
package com.obrilio.locationservice.interfaces;

/**
 * 
 * 
 * InterfaceDataTrafficListener
 *
 * com.obrilio.locationservice.interfaces.DataTrafficListener.java
 *
 * Description:流量计数器
 *
 */
public interface DataTrafficListener {
	void onReceivedChanged(int speed);
	void onSentChanged(int speed);
}
