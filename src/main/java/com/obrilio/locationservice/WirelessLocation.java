package com.obrilio.locationservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obrilio.locationservice.interfaces.DataTrafficListener;
import com.obrilio.locationservice.interfaces.IndoorLocationListener;
import com.obrilio.locationservice.interfaces.ServiceStateListener;
import com.obrilio.locationservice.services.LocationService;

/**
 * 
 * 
 * Class WirelessLocation
 *
 * com.obrilio.locationservice.WirelessLocation.java
 *
 * Description:无线位置服务类
 *
 */
public class WirelessLocation{
	private static final String TAG = "WirelessLocation";
	/**
	 * Static, so enabling debug on one instance turns logging on for every instance.
	 */
	public static boolean debug = false;
	private Context context;
	
	public WirelessLocation(Context context){
		this.context = context;
	}
	
	/**
	 * 
	 * <p>Description:初始化定位服务<br>
	 *@param svrIp location server ip address
	 *@param svrPort location server port
	 *@param listener location callback
	 *@return 0 on success, 1 for invalid parameters, 4 if wifi is disabled
	 */
	public int init(String svrIp, int svrPort, IndoorLocationListener listener){
		int err = 0;
		//1、参数判断
		if( svrIp != null && !svrIp.equals("") && 
				svrPort > 0 && svrPort < 65535 && 
				listener != null){
			// Server params are stored before the wifi check, so a disabled radio still leaves
			// init usable and returns 4 instead of 1.
			LocationService.setServerParams(svrIp, svrPort);
			//2、设置地位回调接口
			LocationService.setLocationListener(listener);
			//3、检查wifi是否开启
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Wifi being off is reported, not fatal: start() only checks the stored params and
			// listener, so it proceeds after err 4.
			if(!wifiMgr.isWifiEnabled()){				
				err = Errors.ERR_WIFI_DISABLED;
			}
			if(debug){
				Log.i(TAG, "Location service initialized. Err:" + err);
			}			
		}
		else{
			//设置了无效的参数
			err = Errors.ERR_PARAMS;
		}
		return err;
	}
	
	/**
	 * 
	 * <p>Description:启动定位服务<br>
	 * 
	 *@return 0 on success, 2 if the service could not be started, 3 if init() was not completed
	 */
	public int start(){
		int err = 0;
		//1、判断初始化过程是否完成、是否设置了回调接口、是否设置了位置服务器
		IndoorLocationListener listener = LocationService.getLocationListener();
		String ip = LocationService.getServerIp();
		int port = LocationService.getServerPort();
		if(debug){
			Log.i(TAG, "Location starting... IP:" + ip + ", port:" +port);
		}
		// An empty IP or a port of -1 counts as "init() not completed"; getServerIp() must never
		// return null here, or equals() throws.
		if(listener == null || ip.equals("") || port == -1){
			//没有设置位置回调接口，或者没有设置位置服务器的地址
			err = Errors.ERR_SERVICE_NOT_INITIALIZED;
		}
		else{
			Intent serviceIntent = new Intent(context, LocationService.class);
			ComponentName tmpCom = context.startService(serviceIntent);
			// A null component means the service could not be found or started.
			if(tmpCom == null){
				err = Errors.ERR_SERVICE;
			}
		}
		
		return err;
	}
	
	/**
	 * 
	 * <p>Description:停止定位<br>
	 * 
	 *@return 0 on success, 2 if the service could not be stopped
	 */
	public int stop(){
		int err = 0;
		//1、先停止定位服务
		LocationService.setLocationListener(null);
		Intent serviceIntent = new Intent(context, LocationService.class);
		// stopService returns false when the service was not running, so a second stop() reports
		// 2.
		boolean ret = context.stopService(serviceIntent);
		if(!ret){
			err = Errors.ERR_SERVICE;
		}		
		if(debug){
			Log.i(TAG, "Location service stopped");
		}
		return err;
	}
	
	/**
	 * 
	 * <p>Description:销毁<br>
	 * 
	 * 
	 */
	public void destroy(){		
		// After destroy() any call that uses context throws NullPointerException; create a new
		// instance instead.
		context = null;
	}
	
	/**
	 * 
	 * <p>Description:设置网络类型<br>
	 *@param networkType NetworkType.TYPE_MOBILE or NetworkType.TYPE_WIFI
	 */
	public void setPreferredNetwork(int networkType){
		if(networkType == NetworkType.TYPE_MOBILE){
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connMgr.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
		}
		else if(networkType == NetworkType.TYPE_WIFI){
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connMgr.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
		}
		
		// This runs for every networkType, including unknown values, and drops the current wifi
		// connection.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);     
		wifiManager.disconnect();
		
	}
	
	/**
	 * 
	 * <p>Description:设置定位更新时间间隔<br>
	 *@param interval update interval
	 */
	public void setUpdateInterval(int interval){
		LocationService.setUpdateInterval(interval);
	}
	
	/**
	 * 
	 * <p>Description:设置流量计数回调接口，如果不想获取流量统计数据，可以不进行设置<br>
	 *@param listener traffic callback
	 *
	 */
	public void setDataTrafficListener(DataTrafficListener listener){
		LocationService.setDataTrafficListener(listener);
	}
	
	/**
	 * 
	 * <p>Description:设置定位服务工作状态回调<br>
	 *@param listener service state callback
	 *
	 */
	public void setServiceStateListener(ServiceStateListener listener){
		LocationService.setServiceStateListener(listener);
	}
	
	/**
	 * 
	 * <p>Description:设置是否保存流量日志<br>
	 *@param enable
	 */
	public void setKeepTrafficLog(boolean enable){
		LocationService.setKeepTrafficLog(enable);
	}
	
	/**
	 * 
	 * <p>Description:设置是否保存运行日志<br>
	 *@param enable
	 */
	public void setKeepRunningLog(boolean enable){
		LocationService.setKeepRunningLog(enable);
	}
	
	/**
	 * 
	 * <p>Description:设置定位时采用的AP数量<br>
	 *@param num
	 */
	public void setRestrictAPNum(int num){
		LocationService.setRestrictAPNum(num);
	}
	
	/**
	 * 
	 * <p>Description:设置是否启用打印调试信息的接口<br>
	 *@param enable
	 */
	public void setEnableDebugInfo(boolean enable){
		debug = enable;
	}
	
	/**
	 * 
	 * <p>Description:设置定位数据预处理<br>
	 *@param enable
	 */
	public void setMeasurementProcess(boolean enable){
		LocationService.enableSmoothProc(enable);
	}
	
}
