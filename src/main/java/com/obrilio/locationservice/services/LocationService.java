/*
 * Finds the device's indoor position by reporting Wi-Fi scans to a remote location server and
 * passing the replies to static listeners. DispInitThread first connects over TCP to the
 * dispatcher given to setServerParams, sends an init with an MD5 device ID and the model, learns
 * the location server's UDP address, acknowledges and closes. Once sessionFlag is set, each scan
 * result becomes a UDP report sent from a worker thread, while LocationRcvThread parses replies
 * and times the next scan from updateInterval. With a GPS fix, scanning stops and fixes go out as
 * GPS messages. Messages are a type byte, a 2-byte length, the body and a CRC16; errors go to
 * notifyError.
 */
package com.obrilio.locationservice.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.obrilio.locationservice.Errors;
import com.obrilio.locationservice.IndoorLocation;
import com.obrilio.locationservice.Notification;
import com.obrilio.locationservice.ServiceState;
import com.obrilio.locationservice.Utils;
import com.obrilio.locationservice.WirelessLocation;
import com.obrilio.locationservice.interfaces.DataTrafficListener;
import com.obrilio.locationservice.interfaces.IndoorLocationListener;
import com.obrilio.locationservice.interfaces.ServiceStateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationService extends Service implements LocationListener, GpsStatus.Listener{ 

	private static final String TAG = "LocationService";
	
	/**
	 * Used in place of a null BSSID so that each reported AP still takes six MAC bytes in the
	 * measurement report.
	 */
	private static final String FAKE_MAC = "FF:FF:FF:FF:FF:FF";
	
	//LOG FILE SETTINGS
	private static final String RUNNING_LOG_FILE = "location_running.log";
	private static final String TRAFFIC_LOG_FILE = "location_traffic.log";
	/**
	 * Both log flags are static, so setKeepRunningLog and setKeepTrafficLog affect every instance;
	 * the traffic summary is written only in onDestroy.
	 */
	private static boolean runningLogFlag = false;
	private static boolean trafficLogFlag = false;
	
	//SERVER RELATED PARAMETERS
	private static int dispPort = -1;
	/**
	 * Milliseconds from the start of one location request to the next scan. locationMsgRcv
	 * subtracts the elapsed time and sleeps for the rest, so zero, or any value shorter than a
	 * round trip, means an immediate rescan.
	 */
	private static int updateInterval = 0 ;		//location update interval User set
	private static String dispIp = "";
	private int serverPort = -1;				//location server port
	private String serverIp = "";				//server IP
	
	//DISPATCHER
	private static final int MAX_CONNECT_RETRY = 3;
	private Socket dispSock;
	/**
	 * Set from the MD5 of the Wi-Fi MAC in serviceInit and copied into every outgoing message
	 * right after the 3-byte header; deviceID is the string that IDs in replies, converted with
	 * byteArrayToHexString, are compared against.
	 */
	private byte[] deviceIDHex = new byte[16];	//Hex format Device ID (MD5, 16 bytes)
	private DataInputStream dispInStream = null;
	private DataOutputStream dispOutStream = null;
	//MESSAGE RELATED
    private static final int MSG_HEADER_LEN = 3;				//Type+Content_Length
    private static final int MSG_MT_ID_LEN = 16;
    private static final int MSG_SEQ_ID_LEN = 4;
    private static final int MSG_LEN_ALARM = 1;						
    private static final int MSG_LEN_ESTABLISHED = 6;
    private static final int MSG_LEN_ACK = 16;
    private static final int MSG_LEN_NACK = 17;
    private static final int MSG_LEN_GPS_INT = 3;				//xxx.
    private static final int MSG_LEN_GPS_FRAC = 6;				//xxxxxx
    private static final int MSG_LEN_TERMINATE = 16;
	private static final int MSG_TYPE_ALARM = 12;
	private static final int MSG_TYPE_INIT = 1;
	private static final int MSG_TYPE_ESTABLISHED = 2;
	private static final int MSG_TYPE_REPORT = 3;
	private static final int MSG_TYPE_LOCATION = 4;
	private static final int MSG_TYPE_TERMINATE = 5;
	private static final int MSG_TYPE_ACK = 6;
	private static final int MSG_TYPE_NACK = 7;
    private static final int MSG_TYPE_GPS_POSITION = 20;
    private static final int MSG_READ_TIMEOUT = 60*1000;
    //OFFSET INFO
    private static final int MSG_OFFSET_HEAD = 0;
    private static final int MSG_OFFSET_LEN = 1;
    private static final int MSG_OFFSET_BODY = 3;
	/**
	 * Report layout after the header: 16-byte ID at 3, 4-byte sequence number at 19, AP count at
	 * 23, and 7-byte AP entries from 24.
	 */
	private static final int MSG_OFFSET_AP_NUM = MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN;
	private static final int MSG_OFFSET_MEASUREMENT = MSG_OFFSET_AP_NUM + 1;
	/**
	 * Offsets 35 to 45 index the location body copied without its header, not the whole datagram:
	 * X at 35, Y at 38, the building-ID length at 44 and its bytes from 45.
	 */
	private static final int MSG_OFFSET_LOCATION_X = MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_LEN_ACK;
	private static final int MSG_OFFSET_LOCATION_Y = 38;
	private static final int MSG_OFFSET_BID_LEN = 44;
	private static final int MSG_OFFSET_BID = MSG_OFFSET_BID_LEN + 1;
	/**
	 * Size of the body copy in locationMsgRcv; the building-ID bounds check is made against it.
	 */
	private static final int MAX_LOC_MSG_LEN = 512;

	//Restrict Sending AP number,list max smaller 20
	private static final int MAX_MODEL_LEN = 32;
	/**
	 * Receive buffer for one UDP datagram; the socket cuts a longer datagram to this size.
	 */
	private static final int MAX_LOC_BUFFER_SIZE = 512;
	private static final int DEFAULT_MAX_AP_NUM = 20;
	/**
	 * Upper bound on APs per report, changed through setRestrictAPNum; rptMsgSend also caps the
	 * count at 255 because it travels in one byte.
	 */
	private static int restrictAPNum = DEFAULT_MAX_AP_NUM;

	
	//CHECK FLAG
	private boolean scanFlag = true;
	/**
	 * Set true only by DispInitThread once the dispatcher handshake and UDP setup succeed; Wi-Fi
	 * reports and GPS messages are sent only while it is true, and onDestroy clears it.
	 */
	private boolean sessionFlag = false;
	/**
	 * True while GPS fixes keep arriving: Wi-Fi reports stop, scans are not restarted, and GPS
	 * positions are sent instead.
	 */
	private boolean hasGpsFix;
	
	//WIFI INFORMATION 
	private WifiManager wifiMgr;						//Wifi Manager
	private List<ScanResult> apList;					//Wifi Results
	private List<ScanResult> oldApList;                 // Previous results for smoothing
	private Thread rptSendThread;
	private String deviceID = null;					//Hex string Device ID (MD5, 32 chars)
	/**
	 * Shared by Wi-Fi reports and GPS messages; each send thread increments it after its send.
	 */
	private int seqId = 0;								//Sequence Number for measurement report
	
	//LOCATION THREAD CONTROL FLAGS
	private boolean locationRcvFlag = false;
	
	//SERVER COMMUNICATION
	private DatagramPacket svrPack = null;
	private DatagramSocket svrSock;
	private InetAddress svrAddr = null;
    private int totalSendBytes = 0;     //Total Sending Bytes per session
    private int totalRcvBytes = 0;      //Total Receiving Bytes per session
    /**
     * Highest sequence number seen in a location reply; starting at -1 lets a first reply numbered
     * 0 through, and equal numbers are accepted.
     */
    private int oldSeqId = -1;
    private int serviceState = 0;
    
	//WIFI RECEIVER
	private WifiReceiver wifiRcvr;
	private WifiStateReceiver stateRcvr;
	
	//connectivity receiver
	private ConnBroadcastReceiver connRcvr;
	/**
	 * Written by ConnBroadcastReceiver and polled by ConnStateT to see whether the network came
	 * back during the grace period.
	 */
	private boolean connFlag = false;
	
	//WIFI DATA FLOW FLAG
	private boolean wifiPoorFlag = false;				//Wifi Poor Flag
		
	//LOCATION RECEIVER THREAD
	private Thread locationRcvT;
	
	//MESSAGE SENDER THREAD
	private Thread dispInitT;				//Dispatcher init
	private Thread gpsSendT;				//gps location send
	private Location lastLoc;
	private LocationManager locMgr;							//Location manager
	/**
	 * Monotonic time of the latest GPS fix, checked in onGpsStatusChanged; lastLocationMillis
	 * instead holds the wall-clock time of the latest indoor position.
	 */
	private long lastLocMillis = 0;
	private static final int GPS_MIN_TIME_INTERVAL = 1000;


	//STATISTIC
	private String startTimeStr;						//Session Start Time
	private String endTimeStr;							//Session End Time
	/**
	 * Wall-clock start of the current location request; reset whenever a new scan starts after a
	 * reply, and used with updateInterval to size the wait.
	 */
	private long locationStartMillis = 0;
	private long lastLocationMillis = 0;
	/**
	 * Read by the sleep thread created in locationMsgRcv when that thread runs, and zeroed
	 * afterwards.
	 */
	private int sleepTime = 0;
	
	//Listeners
	private static ServiceStateListener stateListener = null;
	private static DataTrafficListener trafficListener = null;
	private static IndoorLocationListener locListener = null;
	
	/**
	 * Turns on averaging of signal levels across consecutive scans in WifiReceiver.
	 */
	private static boolean smoothFlag = false;
	
	private final boolean gpsAutoSwitch = false;

	//Wifi RSSI Comparator User
	private class ComparatorUser implements java.util.Comparator<Object>{

		/**
		 * Orders by absolute signal level, so -45 dBm sorts before -80 dBm and the strongest APs
		 * come first; rptMsgSend then keeps only the head of the list.
		 */
		public int compare(Object first, Object second) {
			ScanResult scanResult0 = (ScanResult) first;
			ScanResult scanResult1 = (ScanResult) second;
			int flag = Math.abs(scanResult0.level) - Math.abs(scanResult1.level);
			return flag;
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Runs on the main thread: installs the crash handler there, starts watching connectivity,
	 * then starts the Wi-Fi receivers and the dispatcher thread through serviceInit. A nonzero
	 * error, such as a null MAC, is reported, but the first scan is still requested and the timing
	 * fields are still set.
	 */
	@Override
	public void onCreate() {
		writeLog("***************** New service session **************");
		
		setWriteCrashLog();
		registerConnReceiver();
		int err = serviceInit();
		if(err != 0){
			notifyError(err);
		}

		writeLog("Location service start OK.");
		printLog("Location service start OK");

		// The first scan result reaches WifiReceiver, which sends a report only once the
		// dispatcher thread has set sessionFlag; until then it just keeps rescanning.
		wifiMgr.startScan();
		locationStartMillis = System.currentTimeMillis();
		//Location and statistics
		startTimeStr = getCurTime();
		lastLocationMillis = System.currentTimeMillis();
	}

	/**
	 * Unregisters the receivers, stops the receive loop and closes the UDP socket, which makes a
	 * blocked receive fail so that the loop can exit. Clearing dispIp means setServerParams must
	 * be called again before the next start.
	 */
	@Override
	public void onDestroy() {
		writeLog("Location service destroyed.");
		printLog("onDestroy service");
		// notifyError may already have unregistered and cleared this receiver, hence the null
		// check.
		if(wifiRcvr != null){
			unregisterReceiver(wifiRcvr);
			wifiRcvr = null;
		}
		unregStateReceiver();
		unregisterConnReceiver();
		locationRcvFlag = false;
		dispIp = "";
		sessionFlag = false;

		if(svrSock != null){
			svrSock.close();
		}

		endTimeStr = getCurTime();
		if (trafficLogFlag) {
			writeTrafficLog();
		}
	}

	/**
	 * Losing the GPS provider drops the fix and restarts Wi-Fi scanning, which resumes the report
	 * cycle.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		printLog("**************provider disabled.");
		locMgr.removeGpsStatusListener(this);
		hasGpsFix = false;
		wifiMgr.startScan();
	}

	@Override
	public void onProviderEnabled(String provider) {
		printLog("**************provider enabled.");
		locMgr.addGpsStatusListener(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Every non-null fix is stored, but a GPS message goes out only after the session is set up
	 * and a fix is confirmed; each send runs on a new thread.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			lastLoc = location;
			lastLocMillis = SystemClock.elapsedRealtime();

			if(sessionFlag && hasGpsFix){
				gpsSendT = new GpsSendThread();
				gpsSendT.start();
			}
		}
	}

	/**
	 * Chooses between GPS and Wi-Fi mode. A first fix also clears locationRcvFlag, which ends
	 * LocationRcvThread after its current receive; the next Wi-Fi report starts a new one.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		switch(event){
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			hasGpsFix = true;
			locationRcvFlag = false;
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// A satellite update within 3000 ms of the last location keeps GPS mode: with a fix at
			// 10000 ms, an update at 12500 ms keeps it and one at 13500 ms drops it.
			if((SystemClock.elapsedRealtime() - lastLocMillis) < 3000){
				printLog("**************waiting");
				hasGpsFix = true;
			}
			else{
				// A scan is requested only on the change from fix to no fix; after that,
				// WifiReceiver keeps the scan loop going on its own.
				if(hasGpsFix){
					printLog("**************switch to wifi");
					wifiMgr.startScan();
				}
				hasGpsFix = false;
			}
			break;
		}
	}

	//Start wifi and initialize receiver and intent filter

	private int serviceInit(){
		// Derives the device ID from the Wi-Fi MAC, registers the scan-result and Wi-Fi state
		// receivers, and starts the handshake on its own thread. Only the ID failure is returned
		// here; handshake errors reach notifyError later.
		writeLog("Location service init...");
		printLog("serviceInit");
		int err = 0;
	
		wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		String macAddr = getLocalMacAddress(wifiMgr);			//Get mac address
		if(macAddr != null){
			//Get deviceID from mac address
			deviceID = Utils.md5(macAddr);
			deviceIDHex = Utils.md5Hex(macAddr);
		}else{
			err = Errors.ERR_GET_DEVICE_ID;
		}
		wifiRcvr = new WifiReceiver();


		// Scan results arrive on the main thread through WifiReceiver, which drives the report
		// cycle.
		registerReceiver(wifiRcvr, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		regStateReceiver();


		dispInitT = new DispInitThread();
		dispInitT.start();

		return err;
	}
	
	/**
	 * Reads the MAC from the current Wi-Fi connection info; serviceInit turns a null result into
	 * ERR_GET_DEVICE_ID.
	 */
	private String getLocalMacAddress(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getMacAddress();
    }

	/**
	 * Builds one measurement report and sends it as a UDP datagram: header, ID, sequence number,
	 * AP count, six MAC bytes and one level byte per AP, then the CRC. Sorting changes the list
	 * passed in, so callers pass a copy. The first report, or the first after a GPS fix stopped
	 * the receiver, starts LocationRcvThread.
	 */
	private void rptMsgSend(List<ScanResult> apList){
		writeLog("Sending measurement report...");
		printLog("send measurement report. SeqID: "+Integer.toString(seqId));
		int apNum = apList.size();
		int i;
		
		Comparator<Object> ctu = new ComparatorUser(); 
		Collections.sort(apList, ctu); 
		// Two caps apply, the configured limit and 255, the largest count one byte holds.
		apNum = (apNum > restrictAPNum)? restrictAPNum:apNum;
		apNum = (apNum > 0xFF)? 0xFF:apNum;
		// Body size is ID plus sequence number plus count plus 7 bytes per AP: with 20 APs that is
		// 16+4+1+140=161, and the buffer adds 3 header and 2 CRC bytes for 166.
		short msgBodyLen = (short)(MSG_MT_ID_LEN + MSG_SEQ_ID_LEN + 1 + apNum*7);
		byte[] rptByte = new byte[msgBodyLen+MSG_HEADER_LEN+2];

		//RPTBYTE assembling
		rptByte[0] = (byte) MSG_TYPE_REPORT; 					//Measurement report type
		rptByte[1] = (byte)((msgBodyLen & 0xFF00)>> 8);			//Body length HIGH BIT
		rptByte[2] = (byte)(msgBodyLen & 0x00FF);			//Body length LOW BIT
		System.arraycopy(deviceIDHex, 0, rptByte, MSG_HEADER_LEN, MSG_MT_ID_LEN);
		
		// The sequence number is big-endian, the ByteBuffer default.
		byte[] seqByte = ByteBuffer.allocate(4).putInt(seqId).array();
		printLog("seq id array: " + Utils.byteArrayToHexString(seqByte, seqByte.length));
		System.arraycopy(seqByte, 0, rptByte, MSG_OFFSET_BODY + MSG_MT_ID_LEN, seqByte.length);

		rptByte[MSG_OFFSET_AP_NUM] = (byte) (apNum);
		int offset = MSG_OFFSET_MEASUREMENT;
		for(i = 0; i < apNum; i++){
			String bssid = apList.get(i).BSSID;
			if(bssid == null)
				bssid = FAKE_MAC;

			// Each BSSID hex pair becomes one byte, so 0A:1B:... gives 0x0A, 0x1B, and so on; each
			// entry has room for exactly six pairs and one level byte.
			String bssId[] = bssid.split(":");
			for (int j = 0; j < bssId.length; j++) {
				rptByte[offset++] = (byte) (Integer.parseInt(bssId[j], 16) & 0x0FF);
			}
			// The level is cast to one signed byte, so -70 dBm is sent as 0xBA.
			rptByte[offset++] = (byte)(apList.get(i).level);
		}
		
		// The checksum covers the whole buffer while its last two bytes are still zero, and is
		// then stored there big-endian.
		int crc = Utils.getCrc(rptByte, rptByte.length);
		
		byte[] crcByte = ByteBuffer.allocate(2).putShort((short) crc).array();				//short 2 bytes
		System.arraycopy(crcByte, 0, rptByte, rptByte.length - 2, 2);
		printLog("^^^^^^" + Utils.byteArrayToHexString(rptByte, rptByte.length));

		// A send failure is only printed; the byte count and the caller's sequence number still
		// advance.
		svrPack = new DatagramPacket(rptByte, rptByte.length, svrAddr, serverPort);
		try {
			svrSock.send(svrPack);
		} catch (IOException e) {
			e.printStackTrace();
		}

		writeLog("Measurement report sent.");
		incSendBytes(rptByte.length);

		// locationRcvFlag keeps a second receive loop from starting while one is running.
		if(!locationRcvFlag){
			locationRcvFlag = true;
			locationRcvT = new LocationRcvThread();
			locationRcvT.start();
		}
	}

	/**
	 * Connects to the dispatcher over TCP, with up to three tries and no pause between them. Each
	 * try first probes the address with a 2-second connect timeout, then opens the socket that is
	 * kept, with a 60-second read timeout. Returns 0, or ERR_CONN_SERVER after the third failure.
	 */
	private int dispInit(){
		writeLog("Initializing dispatcher");
		printLog("Initializing dispatcher");
		for(int retry = 0; retry < MAX_CONNECT_RETRY; retry++)
		{
			try {
				SocketAddress sockaddr = new InetSocketAddress(dispIp, dispPort);
				
				Socket sock = new Socket();
			
				int timeoutMs = 2000;
			
				sock.connect(sockaddr, timeoutMs);
				sock.close();
				
				dispSock = new Socket(dispIp, dispPort);
				//Add time out 60s
				dispSock.setSoTimeout(MSG_READ_TIMEOUT);
				printLog("Local IP:" +dispSock.getLocalAddress().toString());				
				dispOutStream = new DataOutputStream(dispSock.getOutputStream());
				dispInStream = new DataInputStream(dispSock.getInputStream());
				break;
			} catch (IOException e) {
				e.printStackTrace();
				writeLog("Error connecting dispatcher, retrying...");
				if(retry == (MAX_CONNECT_RETRY - 1))
					return Errors.ERR_CONN_SERVER;
			}
		}	
		writeLog("Dispatcher initialized.");
		return 0;
	}
	
	
	/**
	 * Sends the session init over the dispatcher stream: type, 2-byte body length, ID, a model
	 * length byte and the model bytes, then the CRC. Only header and body are written, so a short
	 * model leaves the rest of the fixed buffer unsent.
	 */
	private int sessionInitMsgSend(){
		writeLog("Initializing session..."); 
		// The buffer holds 3 header bytes, the 16-byte ID, a length byte and up to MAX_MODEL_LEN
		// model bytes. A longer Build.MODEL is cut to MAX_MODEL_LEN bytes.
		byte[] initByte = new byte[MSG_HEADER_LEN + MSG_MT_ID_LEN + 1 + MAX_MODEL_LEN];

		initByte[0] = (byte)MSG_TYPE_INIT;

		System.arraycopy(deviceIDHex, 0, initByte, MSG_HEADER_LEN, MSG_MT_ID_LEN);
		
		String modelString = Build.MODEL;
		byte modelBytes[] = modelString.getBytes();
		if(modelBytes.length > MAX_MODEL_LEN)
			modelBytes = Arrays.copyOf(modelBytes, MAX_MODEL_LEN);
		// A 10-byte model, for example, gives bodyLen 16+1+10=27, so 30 bytes plus the 2-byte CRC
		// go out.
		initByte[MSG_HEADER_LEN+MSG_MT_ID_LEN] = (byte) modelBytes.length;
		int bodyLen = MSG_MT_ID_LEN + 1 + modelBytes.length;
		initByte[1] = (byte)((bodyLen & 0xFF00)>> 8);			//Body length HIGH BIT
		initByte[2] = (byte)(bodyLen & 0x00FF);			//Body length LOW BIT
	
		// Offset 20 comes right after the header, the ID and the model length byte (3+16+1).
		System.arraycopy(modelBytes, 0, initByte, 20, modelBytes.length);

		printLog("initSession:" + Utils.byteArrayToHexString(initByte, initByte.length));
		// The CRC covers exactly the bytes written, not the unused tail of the buffer.
		int crc = Utils.getCrc(initByte, bodyLen + MSG_HEADER_LEN);
	
		printLog("*******CRC:" + crc);
		try {
			dispOutStream.write(initByte, 0, bodyLen + MSG_HEADER_LEN);
			dispOutStream.writeShort(crc);
		} catch (IOException e) {
			e.printStackTrace();
			return Errors.ERR_WRITE_SERVER;
		}
		incSendBytes(bodyLen + MSG_HEADER_LEN + 2);
	
		writeLog("Session init msg sent.");
		return 0;
	}

	
	/**
	 * Reads the dispatcher reply. ESTABLISHED carries the location server's IPv4 address and port;
	 * a NACK for this device maps its reason byte to an error. Only the low length byte is
	 * checked. Any other reply, or a NACK for another ID, reads nothing more and falls through to
	 * the ACK and 0.
	 */
	private int sessionEstabMsgRcv(){
		writeLog("Receiving session establish msg...");
		printLog("sessionEstabMsgRcv");
		try {
			byte[] posHeader = readBytes(dispInStream,MSG_HEADER_LEN);
			if(posHeader == null)
				return Errors.ERR_READ_SERVER;
			printLog("^^^EstbMsgHeader:" + Utils.byteArrayToHexString(posHeader, posHeader.length));
			incRcvBytes(MSG_HEADER_LEN);
		
			byte[] posBody;
			int crcRecv, crcCal;
			//Check message type then decode accordingly
			if(posHeader[MSG_OFFSET_HEAD] == MSG_TYPE_ESTABLISHED && posHeader[MSG_OFFSET_LEN+1] == MSG_LEN_ESTABLISHED){
				posBody = readBytes(dispInStream, MSG_LEN_ESTABLISHED);
				if(posBody == null)
					return Errors.ERR_READ_SERVER;
				
				printLog("EstbBody:" + Utils.byteArrayToHexString(posBody, posBody.length));
				// The CRC arrives as a big-endian short; masking gives its unsigned value, so
				// 0xFFFE read as -2 becomes 65534 before it is compared with the computed CRC.
				crcRecv = dispInStream.readShort()&0x0FFFF;
				byte[] msg = Utils.connectByteArray(posHeader, posBody);
				crcCal = Utils.getCrc(msg, msg.length);
				printLog("Estb crc read:"+ crcRecv+", crc calculated:" + crcCal);
				incRcvBytes(MSG_LEN_ESTABLISHED + 2);
				if(crcRecv != crcCal)
					return Errors.ERR_CRC;
				StringBuffer svrIp = new StringBuffer();
				for(int i = 0; i<4; i++){
					int val = posBody[i] & 0xFF;
					svrIp.append(Integer.toString(val));
					if(i < 3){
						svrIp.append(".");
					}
				}
				serverIp = svrIp.toString();
				printLog("ServerIP: " + serverIp);
				int val = posBody[4] & 0xFF;
				serverPort = (val << 8) + (posBody[5] & 0xFF);
				printLog("server port: " +Integer.toString(serverPort));
			}else if(posHeader[MSG_OFFSET_HEAD] == MSG_TYPE_NACK && posHeader[MSG_OFFSET_LEN+1] == MSG_LEN_NACK){
				posBody = readBytes(dispInStream, MSG_LEN_NACK);
				if(posBody == null)
					return Errors.ERR_READ_SERVER;
				crcRecv= dispInStream.readShort()&0x0FFFF;
				byte[] msg = Utils.connectByteArray(posHeader, posBody);
				crcCal = Utils.getCrc(msg, msg.length);
				printLog("Estb crc read:"+ crcRecv+"crc calculated:" + crcCal);
				incRcvBytes(MSG_LEN_NACK + 2);
				if(crcRecv != crcCal)
					return Errors.ERR_CRC;
				
				// The 16 ID bytes become a hex string for comparison with deviceID; the reason
				// byte follows them.
				String mobileIdArray = Utils.byteArrayToHexString(posBody, MSG_MT_ID_LEN);
				if(mobileIdArray.equals(deviceID)){
					int errNo = posBody[MSG_MT_ID_LEN];
					printLog("NACK:"+errNo);
					switch(errNo){
						case 0x01:
							return Errors.ERR_SERVER_OVERLOAD;
						case 0x02:
							return Errors.ERR_SERVER_DOWN;
						case 0x03:
							return Errors.ERR_LOCATION_REQ_FAIL;
						default:
							return Errors.UNKNOWN_SERVER_ERR;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return Errors.ERR_READ_SERVER;
		}
	
		writeLog("Session established.");
		// The ACK also closes the dispatcher socket, so that TCP connection serves this handshake
		// only; the error returns above skip it.
		ackMsgSend();
		return 0;
	}
	
	/**
	 * Opens the UDP socket with a 60-second receive timeout and resolves serverIp. Nothing is
	 * sent, so only socket creation or the name lookup can fail, and each retry makes a new
	 * socket.
	 */
	private int svrComInit(){
		writeLog("Initializing connection with location server...");
		printLog("svrComInit");
		int err = 0;
		for(int retry = 0; retry < MAX_CONNECT_RETRY; retry++)
		{
			try{
				svrSock = new DatagramSocket();
				//Add time out 60s
				svrSock.setSoTimeout(MSG_READ_TIMEOUT);
				svrAddr = InetAddress.getByName(serverIp);
				err = 0;
				break;
			} catch (IOException e) {
				writeLog("Error connecting location server, retrying...");
				err = Errors.ERR_CONN_SERVER;
				e.printStackTrace();
			}
		}
		return err;
	}

	
	/**
	 * Without a location listener, an error is only logged and the service keeps running.
	 */
	private void notifyError(int err){
		writeLog("Error:" + err);
		if(locListener != null){
			// The receiver goes first: the listener may stop the service, whose onDestroy would
			// otherwise unregister it too.
			if(wifiRcvr != null){
				unregisterReceiver(wifiRcvr);
				wifiRcvr = null;
			}
			locListener.onError(err);
			// stopSelf leads to onDestroy, which unregisters the remaining receivers and closes
			// the UDP socket.
			stopSelf();
		}
	}

	
	/**
	 * Reads exactly len bytes, looping over partial reads, for example 3 bytes arriving as 1 and
	 * then 2. Returns null if the stream ends first or a read throws; callers turn null into
	 * ERR_READ_SERVER.
	 */
	private byte[] readBytes(InputStream inStream, int len){
		byte[] message = new byte[len];
		int i = 0;
		while(i<len){
			try {
				int r = inStream.read(message, i, len - i);				
				if(r == -1){
					printLog("Read bytes error");
					message = null;
					break;
				}
				i += r;
			} catch (IOException e) {
				e.printStackTrace();
				message = null;
				break;
			}catch(IndexOutOfBoundsException e){
				e.printStackTrace();
				message = null;
				break;
			}
		}
		return message;
	}
	/**
	 * Sends the ACK with the ID and CRC, then closes the dispatcher socket; a write failure is
	 * only printed and the bytes are still counted.
	 */
	private void ackMsgSend()
	{
		byte[] ackByte = new byte[MSG_HEADER_LEN + MSG_MT_ID_LEN];
		ackByte[0] = (byte)MSG_TYPE_ACK;  
		ackByte[1] = 0;
		ackByte[2] = MSG_LEN_ACK;
		System.arraycopy(deviceIDHex, 0, ackByte, MSG_HEADER_LEN, MSG_MT_ID_LEN);
		printLog("Acknowledge to server:"+Utils.byteArrayToHexString(ackByte, ackByte.length));
		int crc = Utils.getCrc(ackByte, ackByte.length);
		try {
			dispOutStream.write(ackByte, 0, ackByte.length);
			dispOutStream.writeShort(crc);
			dispSock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		writeLog("Ack to server.");
		incSendBytes(ackByte.length + 2);
	}
	
	/**
	 * Blocks for one UDP datagram and handles it by type: LOCATION delivers a position and
	 * schedules the next scan, ALARM passes a text on, NACK and TERMINATE become errors. Returns 0
	 * for a handled reply, an unknown type or a timeout while in GPS mode; a timeout without a
	 * fix, or another I/O error, gives ERR_CONN_SERVER.
	 */
	private int locationMsgRcv()
	{
		writeLog("Start receiving location msg");
		printLog("locationMsgRcv*********");
		byte[] posBuffer = new byte[MAX_LOC_BUFFER_SIZE];
		//Read message from server
		DatagramPacket posPack;
		try {
			posPack = new DatagramPacket(posBuffer, posBuffer.length);
			svrSock.receive(posPack);
			// getData returns the whole 512-byte buffer rather than just the received bytes, so
			// the length checks below compare against 512, and bytes past the datagram are zero.
			byte[] posData = posPack.getData();
			printLog("^^^^^^^^" + Utils.byteArrayToHexString(posData, posData.length));
			incRcvBytes(MSG_HEADER_LEN);
			byte[] posBody;
			//Check message type then decode accordingly
			if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_LOCATION)
			{
				posBody = new byte[MAX_LOC_MSG_LEN];
				// Lengths come from one signed byte, so a value above 127 reads as negative and is
				// rejected with ERR_CRC, as is a frame that would not fit the buffer.
				int bodyLen = posData[MSG_OFFSET_LEN+1];		    // find out length
				int bidLen = posData[MSG_OFFSET_BODY + MSG_OFFSET_BID_LEN];
				if(bodyLen < 0 || bodyLen + MSG_HEADER_LEN + 2 > posData.length
						|| bidLen < 0 || MSG_OFFSET_BID + bidLen > posBody.length)
					return Errors.ERR_CRC;

				incRcvBytes(bodyLen + MSG_HEADER_LEN + 2);
				serviceState = ServiceState.LOC_REQUESTED;
				if(stateListener != null){
					stateListener.onStateChanged(serviceState);
				}
				// posBody holds the body alone, so the offsets used on it below are relative to
				// the body.
				System.arraycopy(posData, MSG_OFFSET_HEAD+ MSG_HEADER_LEN, posBody, 0, bodyLen);
				printLog(""+ Utils.byteArrayToHexString(posBody, bodyLen));

				//Compute CRC16
				int crcRcv = ((posData[bodyLen + MSG_HEADER_LEN] & 0xFF)<<8) + (posData[bodyLen + MSG_HEADER_LEN+1] & 0xFF);
				// The received CRC is the two big-endian bytes right after the body: with bodyLen
				// 50 it sits at offsets 53 and 54, and the computed CRC covers offsets 0 to 52.
				int crcCalc = Utils.getCrc(posData, bodyLen + MSG_HEADER_LEN);


				printLog("CRC read:" + crcRcv + " CRC CALC:"+crcCalc);

				if(crcRcv != crcCalc)
					return Errors.ERR_CRC;

				String mobileIdArray = Utils.byteArrayToHexString(posBody, MSG_MT_ID_LEN);
				if(!deviceID.equals(mobileIdArray))
					return Errors.ERR_WRONG_DEVICE;

				// The 4-byte sequence number follows the ID; an older number gives ERR_SEQ_ID,
				// which LocationRcvThread ignores.
				int curSeqId = Utils.byteArrayToInt(posBody, MSG_MT_ID_LEN);
				if(curSeqId < oldSeqId)
					return Errors.ERR_SEQ_ID;
				else
					oldSeqId = curSeqId;

				// Coordinates are parsed from fixed body offsets, and the building ID from its
				// length-prefixed field.
				IndoorLocation loc = new IndoorLocation(Utils.parseRelativeCoord(posBody, MSG_OFFSET_LOCATION_X),
                        Utils.parseRelativeCoord(posBody, MSG_OFFSET_LOCATION_Y));
				String strBID = Utils.bytesToString(posBody, MSG_OFFSET_BID, bidLen);

				writeLog("Position received. X:" + loc.x + ", Y:" +loc.y);
				printLog("Position received. X:" + loc.x + ", Y:" +loc.y);
				//Callback for indoor location information
				locListener.onLocationReceived(loc, strBID);
				// With scanFlag false, WifiReceiver neither reports nor rescans until the wait
				// below ends.
				scanFlag = false;
				lastLocationMillis = System.currentTimeMillis();
				// The wait is the interval minus the time spent since the request began: an
				// interval of 5000 ms with 1200 ms elapsed gives 3800 ms, while 6000 ms elapsed
				// gives -1000, so the else branch scans at once.
				sleepTime = (int)(updateInterval - (lastLocationMillis - locationStartMillis));
				Thread sleepThread = new Thread(){
					public void run(){
						writeLog("Sleeping for location interval...");
						try {
							//sleep for the rest of the update interval
							sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						writeLog("Wake up and start scan again.");
						scanFlag = true;
						wifiMgr.startScan();
						//Update location start time
						locationStartMillis = System.currentTimeMillis();
						sleepTime = 0;
					}
				};

				if(sleepTime > 0){
					sleepThread.start();
				}else{
					sleepTime = 0;
					scanFlag = true;
					writeLog("Starting new scan without sleep.");
					wifiMgr.startScan();
					locationStartMillis = System.currentTimeMillis();
				}

			}
			else if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_ALARM)
			{
				incRcvBytes(MSG_HEADER_LEN);
				// The alarm length is the low length byte; the text is read from the body, and the
				// CRC follows it.
				int msgLen = posData[MSG_OFFSET_LEN + 1];
				if(msgLen < 0 || msgLen + MSG_HEADER_LEN + 2 > posData.length)
					return Errors.ERR_CRC;
				int crcRcv = ((posData[msgLen + MSG_HEADER_LEN] & 0xFF)<<8) + (posData[msgLen + MSG_HEADER_LEN+1] & 0xFF);
				int crcCalc = Utils.getCrc(posData, msgLen + MSG_HEADER_LEN);
				if(crcRcv != crcCalc)
					return Errors.ERR_CRC;
				String msgString = Utils.bytesToString(posData, MSG_OFFSET_BODY, msgLen);
				writeLog("Geo-fencing alarm received:" + msgString);
				locListener.onAlarm(msgString);
			}else if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_NACK &&
					posData[MSG_OFFSET_LEN + 1] == MSG_LEN_NACK){
				posBody = new byte[MSG_LEN_NACK];
				
				incRcvBytes(MSG_LEN_NACK + 2);
				System.arraycopy(posData, MSG_OFFSET_HEAD+ MSG_HEADER_LEN, posBody, 0, MSG_LEN_NACK);
				printLog("" + Utils.byteArrayToHexString(posBody, posBody.length));
				
				// A NACK is fixed at 3+17 bytes, so its CRC sits at offsets 20 and 21 and covers
				// offsets 0 to 19.
				int crcRcv = ((posData[MSG_HEADER_LEN + MSG_MT_ID_LEN+1] & 0xFF)<<8) + (posData[MSG_HEADER_LEN + MSG_MT_ID_LEN+1+1] & 0xFF);
				int crcCalc = Utils.getCrc(posData, MSG_HEADER_LEN + MSG_MT_ID_LEN+1);
				printLog("CRC read:" + crcRcv + " CRC CALC:"+crcCalc);
				if(crcRcv != crcCalc)
					return Errors.ERR_CRC;
				
				String mobileIdArray = Utils.byteArrayToHexString(posBody, MSG_MT_ID_LEN);
				if(!deviceID.equals(mobileIdArray)){
					return Errors.ERR_WRONG_DEVICE; 
				}
				int errNo = posBody[MSG_MT_ID_LEN];
				printLog("NACK:"+errNo);
				switch(errNo){
					case 0x01:
						return Errors.ERR_SERVER_OVERLOAD;
					case 0x02:
						return Errors.ERR_SERVER_DOWN;
					case 0x03:
						return Errors.ERR_LOCATION_REQ_FAIL;
					default:
						return Errors.UNKNOWN_SERVER_ERR;
				}
			} else if(posData[MSG_OFFSET_HEAD] == MSG_TYPE_TERMINATE &&
					posData[MSG_OFFSET_LEN + 1] == MSG_LEN_TERMINATE){
				incRcvBytes(MSG_LEN_TERMINATE + 2);
				posBody = new byte[MSG_LEN_TERMINATE];
				System.arraycopy(posData, MSG_OFFSET_HEAD+ MSG_HEADER_LEN, posBody, 0, MSG_LEN_TERMINATE);
				printLog("" + Utils.byteArrayToHexString(posBody, posBody.length));
				// TERMINATE has a 16-byte body, so its CRC sits at offsets 19 and 20 and covers 0
				// to 18; a matching ID ends the session with ERR_TERMINATED_BY_SERVER.
				int crcRcv = ((posData[MSG_HEADER_LEN + MSG_MT_ID_LEN] & 0xFF)<<8) + (posData[MSG_HEADER_LEN + MSG_MT_ID_LEN + 1] & 0xFF);
				int crcCalc = Utils.getCrc(posData, MSG_HEADER_LEN + MSG_MT_ID_LEN);
				printLog("CRC read:" + crcRcv + " CRC CALC:"+crcCalc);
				if(crcRcv != crcCalc)
					return Errors.ERR_CRC;
				String mobileIdArray = Utils.byteArrayToHexString(posBody, MSG_MT_ID_LEN);
				if(!deviceID.equals(mobileIdArray)){
					return Errors.ERR_WRONG_DEVICE;
				}
				else
					return Errors.ERR_TERMINATED_BY_SERVER;
			}
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
			// In GPS mode no reply is expected, so a timeout there returns 0 and the loop keeps
			// waiting.
			if(!hasGpsFix)
				return Errors.ERR_CONN_SERVER;
		} catch (IOException e1) {
			e1.printStackTrace();
			return Errors.ERR_CONN_SERVER;
		} 


	
		printLog("location rpt processed!!!!");
		return 0;
	}
	
	/**
	 * Sends the latest fix as a 40-byte UDP message: header, ID, sequence number, then longitude,
	 * latitude and altitude in 5 bytes each, then the CRC. Reads lastLoc, so a fix must have been
	 * stored first.
	 */
	private void gpsMsgSend(){
		byte[] gpsBytes = new byte[40];
		gpsBytes[0] = (byte) MSG_TYPE_GPS_POSITION;					//GPS message type
		gpsBytes[1] = (byte) 0;
		// 35 is the body length, 16 ID + 4 sequence + 3 × 5 coordinate bytes; with 3 header and 2
		// CRC bytes that makes the 40-byte buffer.
		gpsBytes[2] = (byte) 35;	//Body length
		System.arraycopy(deviceIDHex, 0, gpsBytes, MSG_HEADER_LEN, MSG_MT_ID_LEN);
		
		//Assemble byte array of seqID
		byte[] seqByte = ByteBuffer.allocate(4).putInt(seqId).array();
		printLog("seq id array: " + Utils.byteArrayToHexString(seqByte, seqByte.length));
		System.arraycopy(seqByte, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN, seqByte.length);
		
		//longitude
		byte[] lonBytes = ByteBuffer.allocate(5).put(Utils.encodeBCD(
				lastLoc.getLongitude(), MSG_LEN_GPS_INT, MSG_LEN_GPS_FRAC)).array();
		printLog("*********Longitude array: " + Utils.byteArrayToHexString(lonBytes, lonBytes.length) + ", "+ lastLoc.getLongitude());
		// Each value is BCD-encoded with 3 integer and 6 fraction digits into a 5-byte buffer;
		// ByteBuffer.put throws if the encoding is longer than 5 bytes, and a shorter one leaves
		// trailing zeros.
		System.arraycopy(lonBytes, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN, lonBytes.length);
		
		//latitude
		byte[] latBytes = ByteBuffer.allocate(5).put(Utils.encodeBCD(
				lastLoc.getLatitude(), MSG_LEN_GPS_INT, MSG_LEN_GPS_FRAC)).array();
		printLog("*********Latitude array: " + Utils.byteArrayToHexString(latBytes, latBytes.length) + ", "+ lastLoc.getLatitude());
		System.arraycopy(latBytes, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN + lonBytes.length, latBytes.length);
		
		//altitude
		byte[] altBytes = ByteBuffer.allocate(5).put(Utils.encodeBCD(
				lastLoc.getAltitude(), MSG_LEN_GPS_INT, MSG_LEN_GPS_FRAC)).array();
		printLog("*********Altitude array: " + Utils.byteArrayToHexString(altBytes, altBytes.length) + ", "+ lastLoc.getAltitude());
		System.arraycopy(altBytes, 0, gpsBytes, MSG_OFFSET_BODY + MSG_MT_ID_LEN + MSG_SEQ_ID_LEN + lonBytes.length + latBytes.length, altBytes.length);
		
		//add CRC16 checksum
		int crc = Utils.getCrc(gpsBytes, gpsBytes.length);
		
		// As in rptMsgSend, the CRC is computed over the full buffer with its last two bytes still
		// zero, then written there.
		byte[] crcByte = ByteBuffer.allocate(2).putShort((short) crc).array();				//short 2 bytes
		System.arraycopy(crcByte, 0, gpsBytes, gpsBytes.length - 2, 2);
		printLog("" + Utils.byteArrayToHexString(gpsBytes, gpsBytes.length));
		
		//send GPS msg
		svrPack = new DatagramPacket(gpsBytes, gpsBytes.length, svrAddr, serverPort);
		try {
			svrSock.send(svrPack);
		} catch (IOException e) {
			e.printStackTrace();
		}
		incSendBytes(gpsBytes.length);
	}

	/*
	 * Custom classes
	 */
	//DispInitThread: sets up the session with the dispatcher and the location server
	private class DispInitThread extends Thread{
		/**
		 * Runs the startup chain in order: TCP connect, session init, reply, UDP setup. The first
		 * error stops the chain and goes to notifyError, except ERR_LOCATION_REQ_FAIL, after which
		 * UDP setup still runs with serverIp and serverPort as they stand.
		 */
		public void run(){
			int err;
			// The crash handler is set per thread, so each worker thread installs its own.
			setWriteCrashLog();
			if(stateListener != null){
				stateListener.onStateChanged(ServiceState.CONNECTING);
			}
			err = dispInit();
			//Dispatch init fail
			if(err != 0)
				notifyError(err);
			else{
				err = sessionInitMsgSend();
				if(err != 0){
					notifyError(err);
				}else{
					err = sessionEstabMsgRcv();
					if(err != 0 && err != Errors.ERR_LOCATION_REQ_FAIL){
						notifyError(err);
					}else{
						err = svrComInit();
						if(err != 0){
							notifyError(err);
						}else{
							writeLog("Server connection established.");
							if(stateListener != null){
								stateListener.onStateChanged(ServiceState.CONNECTED);
							}
							printLog("Server connection session established");
							// Once this is set, WifiReceiver and onLocationChanged start sending.
							sessionFlag = true;
						}
					}
				}
			}
		}
	}
	
	private class GpsSendThread extends Thread{
		public void run(){
			setWriteCrashLog();
			// The fix is checked again because it may have been lost between scheduling and
			// running.
			if(hasGpsFix){
				gpsMsgSend();
				seqId++;
			}
		}
	}
	
	private class LocationRcvThread extends Thread{
		
		/**
		 * Runs until locationRcvFlag is cleared or an error ends it; after it stops, a new loop
		 * starts only through rptMsgSend.
		 */
		public void run(){
			setWriteCrashLog();
			int err = 0;
			// Codes 0 and 15 keep the loop running. Code 12 is ignored only within
			// MSG_READ_TIMEOUT of the last fix. Any other code ends the session through
			// notifyError, unless the loop was stopped meanwhile (onDestroy closes the socket).
			while(locationRcvFlag){
				err = locationMsgRcv();
				if(err == 0 || !locationRcvFlag)
					continue;
				else if(err == Errors.ERR_LOCATION_REQ_FAIL){
					printLog("NAck: Server location matching failed. Ignore.");
					long curTime = System.currentTimeMillis();
					// A location failure within 60 seconds of the last position is ignored: a last
					// position 20 s ago continues the loop, while one 70 s ago ends the session.
					if((curTime - lastLocationMillis) < MSG_READ_TIMEOUT){					//location server fail, ignore
						continue;
					}	
				} else if(err == Errors.ERR_SEQ_ID){
					writeLog("Wrong sequence ID. Ignore");
					printLog("Seq id expired. Ignore.");
					continue;
				}
				// Resetting serviceState to 0 makes the next Wi-Fi report raise LOC_REQUESTING
				// again.
				serviceState = 0;
				notifyError(err);
				break;
			}

		}
	}
	
	
	private class WifiStateReceiver extends BroadcastReceiver {
		/**
		 * WIFI State Broadcast Receiver
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// isWifiEnabled is checked on each state broadcast, and any broadcast where it reads
			// false ends the session with ERR_WIFI_DISABLED.
			if(wifiMgr.isWifiEnabled()){
				wifiMgr.startScan();
			}else{
				notifyError(Errors.ERR_WIFI_DISABLED);
			}
		}
	}
	
	private class WifiReceiver extends BroadcastReceiver {

		/**
		 * Wifi Scan Result Receiver
		 * 
		 * @param context context
		 * @param intent intent
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			writeLog("Scan results received");
			printLog("******onReceive new wifi scan results**********");
						
			// The previous list is emptied before it is replaced; MsgSendT threads work on their
			// own copies.
			if(apList != null ){
				apList.clear();
			}
			apList = wifiMgr.getScanResults(); 
			int i;
			for(i = 0; i < apList.size(); i++){
				printLog(apList.get(i).BSSID +":"+ apList.get(i).level + "dBm");
			}
			printLog("******" + apList.size() + " results**********");
			// Smoothing: an AP in both scans gets the average of its old and new level, and an AP
			// only in the old scan is added once if above -85 dBm. For example -60 then -70
			// becomes -65, and -61 then -70 also gives -65 because integer division truncates
			// toward zero.
			if(smoothFlag)
			{
				ArrayList<ScanResult> tempList = new ArrayList<ScanResult>();

				if(oldApList != null)
                {
					printLog("********** old results ***********");
					for(i = 0; i < oldApList.size(); i++){
						printLog(oldApList.get(i).BSSID +":"+ oldApList.get(i).level + "dBm");
					}
					printLog("******" + oldApList.size() + " results**********");
                }

                if(oldApList != null)
                {
                    for(int j = 0; j < oldApList.size(); j++){
                        Boolean match = false;
                        String bssid = oldApList.get(j).BSSID;
                        for(i = 0; i < apList.size(); i++){
                            if(bssid.equals(apList.get(i).BSSID)){
                                // The level is changed in place on the ScanResult object from the
                                // new scan.
                                apList.get(i).level = (oldApList.get(j).level + apList.get(i).level)/2;
                                match = true;
                                break;
                            }
                        }
						if(!match)
						{
							if(oldApList.get(j).level > -85)
							{
								printLog("*********add to temp list with level:"+oldApList.get(j).level);
								tempList.add(oldApList.get(j));
							}
						}
                    }

					// The smoothed list becomes the baseline for the next scan, so averages build
					// up over time. Carried-over APs stay out of it, so they are carried one scan only.
					oldApList = new ArrayList<ScanResult>(apList);

					apList.addAll(tempList);
                }
                else
                {
                    // The first smoothed scan only records a baseline.
                    oldApList = new ArrayList<ScanResult>(apList);
                }
			}

			printLog("********** processed results ***********");
			for(i = 0; i < apList.size(); i++){
				printLog(apList.get(i).BSSID +":"+ apList.get(i).level + "dBm");
			}
			printLog("******" + apList.size() + " results**********");

			// Reports only while scanFlag allows; during the interval wait, scan results are
			// logged and dropped.
			if(scanFlag){
				if(sessionFlag && !hasGpsFix){				
					//Check WIFI Connection
					//===================================================
					WifiInfo info = wifiMgr.getConnectionInfo();
					if(info != null){
						int speed = info.getLinkSpeed();
						int rssi = info.getRssi();

						// Hysteresis: poor is set when speed < 7 Mbps and RSSI < -70 dBm, and
						// cleared when speed > 10 or RSSI > -60. Between those the flag stays, so
						// 8 Mbps at -65 dBm changes nothing.
						if((!wifiPoorFlag) && (speed < 7) && (rssi < -70)){
							wifiPoorFlag = true;
							printLog("*****set poor flag. mac:"+info.getBSSID());
							locListener.onNotification(Notification.POOR_CONNECTION);
							
							writeLog("Connection poor");
							
						}
						if(speed > 10 || rssi > -60){
							printLog("*****reset poor flag");
							wifiPoorFlag = false;
							writeLog("Connection good");
						}

					}
					// The state callback fires only on a change to LOC_REQUESTING, not on every
					// scan.
					if(serviceState != ServiceState.LOC_REQUESTING){
						serviceState = ServiceState.LOC_REQUESTING;
						writeLog("Requesting location");
						if(stateListener != null){
							stateListener.onStateChanged(serviceState);
						}
					}
					//====================================================
					locListener.onAPInfo(apList);
					
					//Conduct measurement data report send action
					rptSendThread = new MsgSendT();
					// The report is sent on its own thread, since Android does not allow network
					// I/O on the main thread where this receiver runs.
					rptSendThread.start();

				}			//Not GPS fixed
				
				// Rescanning right away, without waiting for the report, keeps a continuous scan
				// loop while Wi-Fi mode is active.
				if(!hasGpsFix){
					writeLog("Start wifi scan");
					wifiMgr.startScan();
				}
			}
		}
	}
	
	private class MsgSendT extends Thread{
		public void run(){
			setWriteCrashLog();
			// Copies the shared list so that sorting in rptMsgSend does not change it; seqId
			// advances after each send.
			List<ScanResult> aps = new ArrayList<ScanResult>(apList);
			rptMsgSend(aps);
			seqId++;				
		}
	}

	
	private class ConnBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo actInfo = connMgr.getActiveNetworkInfo();
			// Connected or connecting counts as available; anything else starts a grace-period
			// watcher, one per broadcast.
			if(actInfo != null && actInfo.isConnectedOrConnecting()){	
				connFlag = true;
			}else{
				connFlag = false;
				ConnStateT connT = new ConnStateT();
				connT.start();
			}
		}
	}
	

	
	/**
	 * Waits up to 10 seconds in 100 ms steps, 100 polls, for connFlag to come back, and ends the
	 * session with ERR_CONN_LOST if it does not. An interrupt does not advance the count.
	 */
	private class ConnStateT extends Thread{
		public void run(){
			int timeLimit = 10000;
			int time = 0;
			while(time < timeLimit){
				try {
					if(!connFlag){
						sleep(100);
						time += 100;
					}else{
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			notifyError(Errors.ERR_CONN_LOST);
		}
	}
	


	//-------------monitor none connection information--------------

	private void regStateReceiver(){
		// Wi-Fi on/off changes go to WifiStateReceiver.
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		stateRcvr = new WifiStateReceiver();
		registerReceiver(stateRcvr, filter);
	}
	
	private void unregStateReceiver(){
		unregisterReceiver(stateRcvr);
	}

	private void registerConnReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connRcvr = new ConnBroadcastReceiver();
		registerReceiver(connRcvr, filter);
	}

	private void unregisterConnReceiver() {
		unregisterReceiver(connRcvr);
	}
	//---------------------end monitor-------------------------------
	
	//Set crash log file path
	private void setWriteCrashLog(){
		// The handler applies to the calling thread only. It appends a timestamp, device details
		// and the stack trace to location_crash.log on external storage, then reports ERR_CRASH;
		// if writing fails, nothing is reported.
		Thread.currentThread().setUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				try{
					PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory()+"/location_crash.log",true));
					pw.append("==========" + getCurTime() + "===========\r\n");
					pw.append("------ Device ------\r\n");
					pw.append("Brand: ");
					pw.append(Build.BRAND+"\r\n");
					pw.append("Device: ");
					pw.append(Build.DEVICE+"\r\n");
					pw.append("Model: ");
					pw.append(Build.MODEL+"\r\n");
					pw.append("Id: ");
					pw.append(Build.ID+"\r\n");
					pw.append("Product: ");
					pw.append(Build.PRODUCT+"\r\n");
					pw.append("----- Firmware -----\r\n");
					pw.append("SDK: ");
					pw.append(Build.VERSION.SDK+"\r\n");
					pw.append("Release: ");
					pw.append(Build.VERSION.RELEASE+"\r\n");
					pw.append("Incremental: ");
					pw.append(Build.VERSION.INCREMENTAL+"\r\n\r\n");
					e.printStackTrace(pw);
					pw.flush();
					pw.close();
					// notifyError stops the service only when a location listener is set.
					notifyError(Errors.ERR_CRASH);
				}catch(IOException e1){
					e1.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Running totals for this service instance, pushed to the traffic listener after each change
	 * and written to the traffic log in onDestroy.
	 */
	private void incSendBytes(int byteNum){
		totalSendBytes += byteNum;
		if(trafficListener != null){
			trafficListener.onSentChanged(totalSendBytes);
		}
	}
	
	/**
	 * Each call adds to the total, so the header and a full frame may be counted in separate calls
	 * for the same datagram.
	 */
	private void incRcvBytes(int byteNum){
		totalRcvBytes += byteNum;
		if(trafficListener != null){
			trafficListener.onReceivedChanged(totalRcvBytes);
		}
	}

	/**
	 * Appends one timestamped line when runningLogFlag is set, opening and closing the file each
	 * time; failures are printed and ignored.
	 */
	private void writeLog(String logLine){
		if(runningLogFlag){
			File logFile = new File(Environment.getExternalStorageDirectory(), RUNNING_LOG_FILE);
			try {
				FileOutputStream outputStream = new FileOutputStream(logFile, true);
				OutputStreamWriter writer = new OutputStreamWriter(outputStream);
				writer.write(getCurTime() + ": " + logLine+"\n");
				writer.flush();
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends the session's start and end times and byte totals, then clears the time strings.
	 */
	private void writeTrafficLog(){
		File logFile = new File(Environment.getExternalStorageDirectory(), TRAFFIC_LOG_FILE);
		try {
			FileOutputStream outStream = new FileOutputStream(logFile, true);
			OutputStreamWriter writer = new OutputStreamWriter(outStream);
			writer.write("\nLocation session start at:" + startTimeStr +
					"\nTotal sent:" +totalSendBytes +" Bytes"+ 
					"\nTotal received:" + totalRcvBytes + " Bytes" + 
					"\nLocation session end at:" + endTimeStr + "\n");
			writer.flush();
			writer.close();
			//Initialize time strings
			startTimeStr = "";
			endTimeStr = "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	private String getCurTime(){

		Calendar cal = Calendar.getInstance();
		// Calendar months count from 0, hence the +1; fields are not zero-padded, so 9:05:03
		// prints as 9:5:3.
		String timeStr = cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH) + 1)+"-"+
			cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+
			cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND);
		return timeStr;
	}
	
	
	/**
	 * Writes to logcat only when WirelessLocation.debug is set.
	 */
	private void printLog(String logString){
		if(WirelessLocation.debug){
			Log.i(TAG, logString);
		}
	}

	//==========================================================================
	//Functions used for external interaction

	/**
	 * Set service state listener
	 * @param listener state listener
	 */
	public static void setServiceStateListener(ServiceStateListener listener){
		// The listeners and parameters are static, so they can be set before the service starts
		// and stay set for the life of the process.
		stateListener = listener;
	}
	
	/**
	 * Set data traffic listener
	 * @param listener traffic listener
	 */
	public static void setDataTrafficListener(DataTrafficListener listener){
		trafficListener = listener;
	}
	
	/**
	 * Set indoor location listener
	 * @param listener location listener
	 */
	public static void setLocationListener(IndoorLocationListener listener){
		locListener = listener;
	}
	
	/**
	 * Set parameters of the server
	 * @param ip IP address
	 * @param port port number
	 */
	public static void setServerParams(String ip, int port){
		// Dispatcher address read by dispInit; onDestroy clears the IP, so this must be called
		// before each start.
		dispIp = ip;
		dispPort = port;
	}

	public static IndoorLocationListener getLocationListener(){
		return locListener;
	}

	public static String getServerIp(){                 
		return dispIp;
	}
	
	public static int getServerPort(){
		return dispPort;
	}
	

	/**
	 * Milliseconds, since locationMsgRcv compares it with differences of currentTimeMillis.
	 */
	public static void setUpdateInterval(int interval){
		updateInterval = interval;
	}

	public static void setKeepTrafficLog(boolean enable){
		trafficLogFlag = enable;
	}
	
	public static void setKeepRunningLog(boolean enable){
		runningLogFlag = enable;
	}

	public int getSendBytes(){
		return totalSendBytes;
	}
	
	public int getRcvBytes(){
		return totalRcvBytes;
	}

	/**
	 * A value above 255 still sends at most 255 APs.
	 */
	public static void setRestrictAPNum(int num){
		restrictAPNum = num;
	}

	/**
	 * Takes effect from the next scan result.
	 */
	public static void enableSmoothProc(boolean enable){
		smoothFlag= enable;
	}

	//==========================================================================
}
