package com.obrilio.locationservice.interfaces;

import android.net.wifi.ScanResult;

import com.obrilio.locationservice.IndoorLocation;

import java.util.List;

/**
 * 
 * 
 * IndoorLocationListener
 *
 * com.obrilio.locationservice.interfaces.IndoorLocationListener.java
 *
 * Description:位置到来时的回调接口
 *
 */
public interface IndoorLocationListener {
	/**位置回调接口
	 * @param locationInfo 位置数据
	 * @param msg 提示数据
	 */
	void onLocationReceived(IndoorLocation locationInfo, String msg);
	/**AP扫描结果回调
	 * @param result 扫描到的AP列表
	 */
	void onAPInfo(List<ScanResult> result);
	/**报警信息回调接口
	 * @param alarmInfo 报警信息
	 */
	void onAlarm(String alarmInfo);
	/**通知类回调接口
	 * @param notification 通知码
	 */
	void onNotification(int notification);
	/**错误回调接口
	 * @param errorCode 错误码
	 */
	void onError(int errorCode);
}
