/*
 * Callback interface receiving a changed service state as a single integer value.
 */
package com.obrilio.locationservice.interfaces;

/**
 * 
 * 
 * ServiceState Listener
 *
 * com.obrilio.locationservice.interfaces.ServiceStateListener.java
 *
 * Description:定位服务状态回调接口
 *
 */
public interface ServiceStateListener {
	void onStateChanged(int state);
}
