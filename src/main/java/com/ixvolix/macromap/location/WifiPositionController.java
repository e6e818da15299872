/*
 * Reads the positioning server address and numeric port from string resources and hands them to a
 * WirelessLocation service. The isConnection flag lets start() and stop() run the service only on
 * a real state change. onError stops the service before passing the code on. A network-state
 * receiver and a reconnect thread can call start() again: the receiver does so when Wi-Fi reports
 * CONNECTED, and the thread does so immediately.
 */
package com.ixvolix.macromap.location;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.ixvolix.macromap.R;
import com.obrilio.locationservice.IndoorLocation;
import com.obrilio.locationservice.WirelessLocation;
import com.obrilio.locationservice.interfaces.IndoorLocationListener;

import java.util.List;

/**
 * Forwards location callbacks from the WirelessLocation service to one PositionListenerDelegate
 * and starts or stops the service at most once per state change. The delegate must be set before
 * start(); onError, onNotification and onLocationReceived call it without a null check.
 */
public class WifiPositionController implements IndoorLocationListener {

    private WirelessLocation wifiPosMananger;

    private NetWorkReConReceiver mNetWorkReConReceiver;
    private Application context;
    private String serverIp;

    /**
     * Parsed once in the constructor; Integer.parseInt throws NumberFormatException there if the
     * resource text is not a decimal integer.
     */
    private int serverProt;
    private PositionListenerDelegate listener;

    /**
     * Set before the service is initialised and cleared before it is stopped, so repeated start()
     * or stop() calls do nothing.
     */
    private boolean isConnection = false;
    /**
     * Polled by ReConnectionThread; while it stays true the thread keeps waiting, and once it is
     * false the thread unregisters the network receiver.
     */
    private boolean isReConFlag = false;

    public WifiPositionController(Application application) {
        this.context = application;
        // 初始化WifiPositionManager
        wifiPosMananger = new WirelessLocation(application);
        // 取服务器的地址和端口配置
        Resources res = application.getResources();
        // @string/position_server_adress
        serverIp = res.getString(R.string.position_server_adress);
        // @string/position_server_port
        serverProt = Integer.parseInt(res.getString(R.string.position_server_port));
    }

    /**
     * stop() runs first, so a running service is stopped before WirelessLocation.destroy()
     * releases it.
     */
    public void destory() {
        stop();
        wifiPosMananger.destroy();
    }

    public boolean isConnection() {
        return isConnection;
    }

    @Override
    public void onAlarm(String warning) {
        Log.w("onAlarm", warning + "");
    }

    @Override
    public void onAPInfo(List<ScanResult> results) {

    }

    @Override
    public void onError(int errorCode) {
        Log.w("onError", errorCode + "");

        // Clearing isConnection before notifying lets the delegate call start() from onError and
        // have the service initialised again.
        stop();
        listener.onError(errorCode);
    }

    @Override
    public void onLocationReceived(IndoorLocation location, String macroId) {

        listener.onPositionReceived(location, macroId);
    }

    @Override
    public void onNotification(int code) {

        Log.w("onNotification", code + "");
        listener.onNotification(code);
    }

    public void setOnPositionListener(PositionListenerDelegate listener) {
        this.listener = listener;
    }

    /**
     * init must come before setUpdateInterval and start, and all three are skipped while
     * isConnection is already true.
     */
    public void start() {

        if (!isConnection) {
            isConnection = true;
            wifiPosMananger.init(serverIp, serverProt, this);
            wifiPosMananger.setUpdateInterval(1200);
            wifiPosMananger.start();
        }
    }

    public void stop() {

        if (isConnection) {
            isConnection = false;
            wifiPosMananger.stop();
        }
    }

    /**
     * Listens for WifiManager network state changes; the receiver is kept in a field so
     * unregisterNetWorkReCon can remove it later.
     */
    private void registerNetWorkReCon() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mNetWorkReConReceiver = new NetWorkReConReceiver();
        context.registerReceiver(mNetWorkReConReceiver, filter);
    }

    /**
     * The field is cleared after unregistering, so a second call finds null and does nothing.
     */
    private void unregisterNetWorkReCon() {
        if (mNetWorkReConReceiver != null) {
            context.unregisterReceiver(mNetWorkReConReceiver);
            mNetWorkReConReceiver = null;
        }
    }

    /**
     * Calls start() and then waits at most five one-second sleeps for isReConFlag to drop. If the
     * flag stays true, times reaches 5000 and the thread ends without unregistering. An
     * InterruptedException skips that iteration's increment, so the loop simply continues.
     */
    class ReConnectionThread extends Thread {
        @Override
        public void run() {

            WifiPositionController.this.start();

            int timeout = 5000;
            int times = 0;
            while (times < timeout) {
                try {
                    if (isReConFlag) {
                        Thread.sleep(1000);
                        times += 1000;
                    } else {
                        // 关闭网络监听广播
                        unregisterNetWorkReCon();
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class NetWorkReConReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The extra carries a NetworkInfo; broadcasts without it are ignored.
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.w(getClass().getSimpleName(), "isConnected" + isConnected);
                // Only CONNECTED triggers a restart, and start() is a no-op if the service already
                // runs. Unregistering afterwards means each registration restarts the service at
                // most once.
                if (isConnected) {
                    start();
                    unregisterNetWorkReCon();
                }
            }
        }
    }

    /**
     * Implemented by the owner of the controller and passed in through setOnPositionListener
     * before start().
     */
    public interface PositionListenerDelegate {
        void onError(int code);

        void onNotification(int code);

        void onPositionReceived(IndoorLocation indoorLocation, String macroId);
    }
}
