/*
 * Routes Wi-Fi Direct system broadcasts to a P2pPeerManager, which creates this receiver, passes
 * itself in and registers it with a filter for the five P2P actions. When P2P is enabled or
 * disabled, the manager's ready state is set. When P2P is disabled and the "scs" preference equals
 * 1, the manager is also asked to start Wi-Fi again. A connection change whose network is
 * connected requests group connection info through the supplied listener. A discovery-started
 * event tells the manager that discovery is running, while peer-list and this-device changes are
 * received and ignored.
 */
package p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import java.util.Map;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class P2pBroadcastReceiver extends BroadcastReceiver {
    private WifiP2pManager manager;
    private String logTag = "XXX_WiFiDirBrRcvr";
    private Channel channel;
    private Context context;

    /**
     * The manager that owns this receiver; every state and discovery event is forwarded to it.
     */
    P2pPeerManager peerManager;
    WifiP2pManager.ConnectionInfoListener connectionInfoListener;

    /**
     * BuddyTxtListener reads the buddy id and the device address from a received txt record
     */
    class BuddyTxtListener implements WifiP2pManager.DnsSdTxtRecordListener {
        @Override
        public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record,
                                              WifiP2pDevice device) {
            // Only TXT records that carry the "p2rddid" key are looked at; all others are ignored.
            if(record.containsKey("p2rddid")){
                String s = record.get("p2rddid");
                String ss = device.deviceAddress;
            }
        }
    }
    BuddyTxtListener txtListener;

    /**
     * Only stores its collaborators. Registration with the context is done by the caller, so no
     * broadcast arrives before P2pPeerManager.registerReceiver runs.
     */
    public P2pBroadcastReceiver(WifiP2pManager manager, Channel channel,
                                 Context context, WifiP2pManager.ConnectionInfoListener connectionInfoListener,
                                 P2pPeerManager peerManager) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.context = context;
        this.connectionInfoListener = connectionInfoListener;
        this.peerManager = peerManager;
        txtListener = new BuddyTxtListener();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check whether Wi-Fi P2P is enabled and notify the peer manager
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // Wifi P2P is enabled
                peerManager.markReady(true);
            } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                //try to enforce service start - up
                peerManager.markReady(false);
                // The "scs" value in the "japf" preferences works as an on/off switch; the same
                // value gates startDiscovery and notifyLostPeers in the manager.
                SharedPreferences sPref = context.getApplicationContext().getSharedPreferences("japf", Context.MODE_PRIVATE);
                if(1 == sPref.getInt("scs", 0)) peerManager.startWifiService();
            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Without a WifiP2pManager, connection info cannot be requested, so the event is
            // dropped.
            if (manager == null) {
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // Connection info is requested only while the link is up, and the result is delivered
            // asynchronously to connectionInfoListener.
            if (networkInfo.isConnected()) {
                manager.requestConnectionInfo(channel, connectionInfoListener);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
           // A missing extra gives -1, which matches neither branch; a stopped discovery is
           // received but causes no action.
           int discovery = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
           if(discovery == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED){
               peerManager.onDiscoveryStarted();
           }else if(discovery == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED){
           }
        }
    }
}
