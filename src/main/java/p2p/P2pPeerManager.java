/*
 * Runs a Wi-Fi Direct presence radar driven by repeated calls to runPeriodicScan. Each call
 * republishes this device's DNS-SD record, holding its id, its password encrypted with itself and,
 * when available, its encrypted GPS position. It then checks for peers not heard recently and
 * restarts service discovery. Incoming TXT records are authenticated against the peer table, and
 * their ids are collected in peerIds for the next lost-peer check. Found, lost and location
 * changes are written to the database and announced by local broadcasts, and optionally by a beep
 * service and a notification. Process-wide static locks are held while scanning, and every
 * fiftieth cycle calls shutdown.
 */
package p2p;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.ServiceBeep;
import gmin.app.personalradar.free.map.LocationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import power.BatteryOptimiser;

import app.db.ConfigDatabase;
import app.db.NotificationHelper;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;

public class P2pPeerManager {
    private boolean localServiceAdded;
    private WifiP2pManager p2pManager;
    private Channel channel;
    private Context context;
    private boolean ready = true;

    final String tag = "2131";
    boolean discoveryPaused;
    private boolean receiverRegistered;
    private IntentFilter intentFilter;
    WifiP2pDnsSdServiceInfo localServiceInfo = null;
    DnsSdTxtRecordListener txtRecordListener = null;
    DnsSdServiceResponseListener serviceResponseListener = null;
    WifiP2pDnsSdServiceRequest serviceRequest = null;
    /**
     * Maps a P2P device address to the "buddyname" value from its latest TXT record; the service
     * response listener uses it to rename devices.
     */
    final HashMap<String, String> deviceBuddyNames = new HashMap<String, String>();
    private ConnectionInfoListener connectionInfoListener;
    private ChannelListener channelListener;
    P2pBroadcastReceiver receiver;

    /**
     * A peer with found flag 1 that is missing from a cycle loses one count per cycle. It starts
     * from 0 and is marked lost when the count reaches this value, so after three cycles it goes 0
     * → -1 → -2 → -3.
     */
    private final int notFoundLimit = -3;

    /**
     * runPeriodicScan decrements the countdown every call. Starting from 50, calls 1 to 49 leave
     * it at 49 down to 1 and start discovery, and call 50 reaches 0, resets it to 50 and shuts
     * down.
     */
    private final int defaultPollCount = 50; // counts duration before forced shotdown
    private int pollCountdown;

    /**
     * Table ids of peers authenticated from TXT records since the last lost-peer check.
     * notifyLostPeers reads it and clears it, and initialize replaces it.
     */
    private ArrayList<Long> peerIds;

    /**
     * initialize runs before pollCountdown is set, and it already registers the receiver and
     * acquires the locks, so broadcasts can arrive as soon as the constructor returns.
     */
    public P2pPeerManager(Context context) {
        this.context = context;
        receiverRegistered = false;
        initialize();
        pollCountdown = defaultPollCount;
    }

    /**
     * A peer is treated as seen in this cycle only if its table id is in peerIds. Peers whose
     * found flag is not 1 are skipped, so a peer that is already lost is not counted again.
     */
    private void notifyLostPeers(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("japf", Context.MODE_PRIVATE);
        int wifiStatus = p.getInt("scs", 0);
        if (0 == wifiStatus) return;
        if (null == receiver) return;

        ConfigDatabase cDatabase = new ConfigDatabase(ctx);
        ContentValues cfg = cDatabase.readConfig(ctx);

        boolean notifyFlag = false;
        String peerNames = "";
        String peerDevIds = "";
        PeerDbHelper pDatabase = new PeerDbHelper(ctx);
        ContentValues val = new ContentValues();
        ArrayList<PeerRecord> peerList = PeerTable.getAllPeers(ctx, pDatabase);
        // A null peer list returns here, before peerIds is cleared, so ids found so far are kept
        // for the next cycle.
        if (null == peerList) return;
        for (PeerRecord rec : peerList) {
            long id = rec.getPeerId();
            ContentValues recValues = rec.getValues();
            int alreadyActive = recValues.getAsInteger(ctx.getString(R.string.tc_peer_found_flag));
            if (1 != alreadyActive) continue;
            // check if ID matches
            boolean matchFound = false;
            for (int i = 0; i < this.getPeerIds().size(); i++) {
                if (id == this.getPeerIds().get(i)) {
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                // a peer out of range is marked lost whether or not its alert is on
                int notFoundCounter = recValues.getAsInteger(ctx.getString(R.string.tc_peer_notfound_cnt));
                // The counter stops at notFoundLimit, so a stored value never drops below -3.
                if (notFoundCounter > notFoundLimit) notFoundCounter--;
                if (notFoundCounter <= notFoundLimit) {
                    // Setting the flag to -1 takes the peer out of later checks until a TXT record
                    // sets it back to 1 in startDiscovery.
                    PeerTable.setFoundFlag(ctx, id, pDatabase, -1); // mark as not found
                    peerDevIds += recValues.getAsString(ctx.getString(R.string.tc_peer_devid)) + "\n";
                    peerNames += recValues.getAsString(ctx.getString(R.string.tc_peer_name)) + "\n";
                    notifyFlag = true;
                } else {
                    // peer not yet fully lost: only store the decremented counter
                    val.clear();
                    val.put(ctx.getString(R.string.tc_peer_notfound_cnt), notFoundCounter);
                    PeerTable.updatePeer(id, val, ctx, pDatabase);
                }
            }
        }
        if (notifyFlag) {
            // The sound and notification depend on the out-of-range setting, but the refresh
            // broadcast below is sent whenever any peer was marked lost.
            if (cfg.getAsInteger(ctx.getString(R.string.appCfg_alertOutOfRange)) == 1) {
                Intent beepIntent = new Intent(ctx, ServiceBeep.class);
                beepIntent.setAction("BST");
                beepIntent.putExtra("bst", Integer.valueOf(1));
                ContextCompat.startForegroundService(ctx, beepIntent);

                NotificationHelper notyHelper = new NotificationHelper();
                // putting alarm notification:
                SharedPreferences sPref = ctx.getSharedPreferences("japf", Context.MODE_PRIVATE);
                // The notification type defaults to 1 when unset. Only an explicit 0 uses the
                // plain peer notification; any other value uses the alarm notification.
                int notType = sPref.getInt(
                        ctx.getString(R.string.appShPref_lockScreenNotyfication), 1);
                if (0 == notType) {
                    notyHelper.showPeerNotification(ctx, ctx.getApplicationContext().getString(R.string.app_name),
                            ctx.getString(R.string.text_PeerDisappeared) + "  " + peerNames);
                } else {
                    notyHelper.showAlarmNotification(ctx, ctx.getApplicationContext().getString(R.string.app_name),
                            ctx.getString(R.string.text_PeerDisappeared) + "  " + peerNames);
                }
            }

            //linear updates
            Intent localIntent = new Intent("gmin.app.justarived.BROADCAST");
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(localIntent);
        }
        // Clearing the list starts a fresh collection window, so the next check sees only peers
        // heard after this point.
        peerIds.clear();
        return;
    }

    /**
     * Can be called again from runPeriodicScan or startWifiService when Wi-Fi is off. It rebuilds
     * the channel, listeners and receiver each time, and discards any peer ids already collected.
     */
    private void initialize() {
        if (localServiceAdded) stopP2pServices();
        peerIds = new ArrayList<>();
        localServiceAdded = false;
        ready = true;
        discoveryPaused = false;

        channelListener = new ChannelListener() {
            public void onChannelDisconnected() {
            }
        };
        this.p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks for this channel run on the main looper.
        this.channel = p2pManager.initialize(context, context.getMainLooper(), channelListener);
        connectionInfoListener = new ConnectionInfoListener() {
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                info.groupOwnerAddress.getHostAddress();
            }
        };
        // The old receiver is unregistered before it is replaced; otherwise the old one would stay
        // registered and the flag would no longer match the new instance.
        unregisterReceiver();
        receiver = new P2pBroadcastReceiver(p2pManager, channel, context, connectionInfoListener, this);
        // The filter is built only once and reused by every later receiver.
        if (null == intentFilter) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        }

        registerReceiver();
        acquireWakeLock(context.getApplicationContext());
        acquireWifiLocks(context.getApplicationContext());
    }


    /**
     * Both clear requests are asynchronous. localServiceAdded is reset only if clearing the local
     * services succeeds, and a failure leaves the flag as it was.
     */
    private void clearP2pServices() {
        if (null == p2pManager || null == channel) return;
        p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
            public void onSuccess() {
            }

            public void onFailure(int code) {
            }
        });
        p2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
            public void onSuccess() {
                localServiceAdded = false;
            }

            public void onFailure(int code) {
            }
        });
    }

    public void stopP2pServices() {
        clearP2pServices();
    }

    /**
     * The locks are static, so they are shared by every manager instance in the process and
     * outlive any one instance until released.
     */
    private static WifiLock wifiLock = null;
    private static MulticastLock multicastLock = null;

    private static PowerManager.WakeLock wakeLock = null;

    public static String wakeLockTag() {
        return "gprdr:K94v722pU";
    }

    public static String wifiLockTag() {
        return "gprdr:K94v722wU";
    }

    /**
     * Release goes through BatteryOptimiser. The reference is nulled only when a held lock was
     * released, so a lock that is no longer held keeps its reference until acquireWakeLock
     * replaces it.
     */
    public static void releaseWakeLock(Context ctx) {
        if (null != wakeLock && wakeLock.isHeld()) {
            BatteryOptimiser bo = new BatteryOptimiser();
            bo.releaseWakeLock(ctx, wakeLock);
            wakeLock = null;
        }
    }

    /**
     * Without the WAKE_LOCK permission this returns before touching either lock, so they stay
     * held.
     */
    public static void releaseWifiLocks(Context ctx) {
        if (ctx.checkSelfPermission(Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED)
            return;
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
        if (null != multicastLock && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    /**
     * A new wake lock is requested only when none is held, so repeated scan cycles do not stack
     * locks.
     */
    public static void acquireWakeLock(Context ctx) {
        if (null == wakeLock || !wakeLock.isHeld()) {
            BatteryOptimiser bo = new BatteryOptimiser();
            wakeLock = bo.acquireWakeLock(ctx, wakeLockTag());
        }
    }

    private void keepWifiAwake() {
        try {
            // Writing a global setting can throw, for example a SecurityException when the app may
            // not write it; the failure is only printed.
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                    Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void acquireWifiLocks(Context ctx) {
        WifiManager wManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null == wManager) return;
        if (null == wifiLock || !wifiLock.isHeld()) {
            try {
                wifiLock = wManager.createWifiLock(wifiLockTag());
                // With reference counting off, one release frees the lock however many times it
                // was acquired. This matches releaseWifiLocks, which releases each lock once.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The multicast lock is handled on its own, so a failure creating the Wi-Fi lock does not
        // stop it from being acquired.
        if (null == multicastLock || !multicastLock.isHeld()) {
            try {
                multicastLock = wManager.createMulticastLock(wifiLockTag());
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void clearPeerIds() {
        peerIds.clear();
    }

    /**
     * The order is to stop the P2P services, try to turn Wi-Fi off, unregister the receiver, and
     * then release the Wi-Fi and wake locks. A null WifiManager, or a refused change, is absorbed
     * by the empty catch. From Android Q, apps cannot toggle Wi-Fi, so the call is skipped.
     */
    public void shutdown() {
        stopP2pServices();

        WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                wManager.setWifiEnabled(false);
        } catch (Exception e) {
        }
        ready = true;
        unregisterReceiver();

        releaseWifiLocks(context.getApplicationContext());
        releaseWakeLock(context.getApplicationContext());
    }

    /**
     * Does nothing unless the "scs" preference is non-zero. Otherwise it installs the DNS-SD
     * listeners, replaces the service request and starts a discovery round.
     */
    void startDiscovery() {
        SharedPreferences sPref = context.getSharedPreferences("japf", Context.MODE_PRIVATE);
        if (sPref.getInt("scs", 0) == 0) return;
        txtRecordListener = new DnsSdTxtRecordListener() {
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
                deviceBuddyNames.put(device.deviceAddress, record.get("buddyname"));

                ConfigDatabase cDatabase = new ConfigDatabase(context);
                ContentValues cfg = cDatabase.readConfig(context);
                PeerDbHelper pDatabase = new PeerDbHelper(context);
                ContentValues val = new ContentValues();
                final String prefix = "";
                // Only records that carry both the device-id key and the password key are handled;
                // other records only update deviceBuddyNames.
                if (record.containsKey(context.getString(R.string.p2pDnsRecordKey_devId)) &&
                        record.containsKey(context.getString(R.string.p2pDnsRecordKey_devPass))) {
                    boolean newPeer = false;
                    String peerNames = "";
                    String devId = prefix + record.get(context.getString(R.string.p2pDnsRecordKey_devId));
                    String devPass = prefix + record.get(context.getString(R.string.p2pDnsRecordKey_devPass));
                    // broadcast for linear view updates, carrying the peer id
                    Intent localIntent = new Intent("gmin.app.justarived.BROADCAST");
                    localIntent.putExtra("api", devId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                    // A null result means the id and password do not match a stored peer; the
                    // record is then dropped and nothing is written.
                    ContentValues credentials = PeerTable.authenticatePeer(context, devId, devPass);
                    if (null == credentials) return;
                    long id = credentials.getAsLong(BaseColumns._ID);
                    String peerPassword = credentials.getAsString(context.getString(R.string.tc_peer_pass));
                    // Adding the id here is what keeps notifyLostPeers from counting this peer
                    // down in the next cycle.
                    peerIds.add(Long.valueOf(id));
                    // zeroing error counter for case of peer found i.e. is in range
                    ContentValues v = new ContentValues();
                    v.put(context.getString(R.string.tc_peer_notfound_cnt), 0);
                    // check if contains location info:
                    if (record.containsKey("llo") && record.containsKey("llo")) {
                        String encryptedLat = prefix + record.get("lla");
                        String encryptedLon = prefix + record.get("llo");
                        try {
                            // Coordinates are decrypted with the password stored for this peer. If
                            // decryption fails, "" + null gives "null", parseFloat throws, and the
                            // empty catch skips the location, so only the counter reset is
                            // written.
                            String sLat = prefix + CipherUtil.decrypt(peerPassword, encryptedLat);
                            String sLon = prefix + CipherUtil.decrypt(peerPassword, encryptedLon);
                            float peerGpsLat = Float.parseFloat(sLat);
                            float peerGpsLon = Float.parseFloat(sLon);
                            v.put(context.getString(R.string.tc_peer_gpsLon), peerGpsLon);
                            v.put(context.getString(R.string.tc_peer_gpsLat), peerGpsLat);
                            v.put(context.getString(R.string.tc_peer_gpsUpdtTs), System.currentTimeMillis());

                            // notify views about the location update
                            Intent locationIntent = new Intent("gmin.app.confquesttions.LOCUPDT");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(locationIntent);

                        } catch (Exception e) {
                        }
                    }
                    // Writes the counter reset, plus the location when it was decoded, in a single
                    // update.
                    PeerTable.updatePeer(id, v, context, pDatabase);
                    int foundFlag = PeerTable.getFoundFlag(context, id, pDatabase);
                    // A flag of 0 or -1 means the peer was not known to be present, so it is
                    // marked found and counted as new. A peer already at 1 triggers no alert.
                    if (foundFlag <= 0) {
                        PeerTable.setFoundFlag(context, id, pDatabase, 1);
                        peerNames += credentials.getAsString(context.getString(R.string.tc_peer_name)) + "\n";
                        newPeer = true;
                    }
                    if (newPeer) {
                        Intent localIntent2 = new Intent("gmin.app.justarived.BROADCAST");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent2);
                        // The in-range alert follows the same pattern as the lost-peer alert: a
                        // beep service, then a plain or alarm notification chosen by the
                        // lock-screen preference.
                        if (cfg.getAsInteger(context.getString(R.string.appCfg_alertInRange)) == 1) {
                            Intent beepIntent = new Intent(context, ServiceBeep.class);
                            beepIntent.setAction("BST");
                            beepIntent.putExtra("bst", Integer.valueOf(1));
                            ContextCompat.startForegroundService(context, beepIntent);
                            NotificationHelper notyHelper = new NotificationHelper();
                            // putting alarm notification:
                            SharedPreferences sPref = context.getSharedPreferences("japf", Context.MODE_PRIVATE);
                            int notType = sPref.getInt(
                                    context.getString(R.string.appShPref_lockScreenNotyfication), 1);
                            if (0 == notType) {
                                notyHelper.showPeerNotification(context, context.getApplicationContext().getString(R.string.app_name),
                                        context.getString(R.string.text_PeerFound) + "  " + peerNames);
                            } else {
                                notyHelper.showAlarmNotification(context, context.getApplicationContext().getString(R.string.app_name),
                                        context.getString(R.string.text_PeerFound) + "  " + peerNames);
                            }
                        }
                    }
                }
            }
        };

        serviceResponseListener = new DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
                // When a TXT record from this address has supplied a buddy name, it replaces the
                // device name; otherwise the device name is left unchanged.
                srcDevice.deviceName = deviceBuddyNames.containsKey(srcDevice.deviceAddress) ? deviceBuddyNames
                        .get(srcDevice.deviceAddress) : srcDevice.deviceName;
            }
        };

        p2pManager.setDnsSdResponseListeners(channel, serviceResponseListener, txtRecordListener);
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();

        // The old requests are cleared before the new one is added, so repeated scan cycles do not
        // build up service requests on the channel. Both calls are asynchronous and their results
        // are ignored.
        p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
            public void onSuccess() {
            }

            public void onFailure(int code) {
            }
        });
        p2pManager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
            public void onSuccess() {
            }

            public void onFailure(int code) {
            }
        });

        try {
            // A SecurityException, such as one raised when a required permission is missing, is
            // printed and discovery is skipped for this cycle.
            p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {
                public void onSuccess() {
                }

                public void onFailure(int code) {
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. The service is republished first, and lost peers are checked against ids
     * collected since the previous call before discovery starts collecting again. Then the
     * receiver is re-registered and the countdown decides between discovery and shutdown.
     */
    public void runPeriodicScan() {
        if (null == context) return;
        // maintain active service
        publishLocalService();
        // notify on lost peers (also maintain lists for warnings (time 1 cycle) mechanism
        notifyLostPeers(context);
        // restart radar
        WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A null WifiManager also triggers initialize. The later setWifiEnabled call would then
        // throw, but that exception is caught.
        if (null == wManager || !wManager.isWifiEnabled()) initialize();
        registerReceiver();
        pollCountdown--;
        if (pollCountdown > 0) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    wManager.setWifiEnabled(true);
            } catch (Exception e) {
            }

            startDiscovery();
        } else {
            pollCountdown = defaultPollCount;
            shutdown();
        }

    }

    /**
     * Returns at once unless both fine and coarse location permissions are granted.
     */
    public void startWifiService() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null == wManager) return;
        // If Wi-Fi is off, the P2P channel and receiver are rebuilt before Wi-Fi is switched on.
        if (!wManager.isWifiEnabled()) initialize();

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                wManager.setWifiEnabled(true);
        } catch (Exception e) {
        }
        // If Wi-Fi is still off after the first attempt, it tries once more and sets the Wi-Fi
        // sleep policy to never.
        if (!wManager.isWifiEnabled()) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    wManager.setWifiEnabled(true);
            } catch (Exception e) {
            }
            keepWifiAwake();
        }

        registerReceiver();
        acquireWifiLocks(context.getApplicationContext());
        acquireWakeLock(context.getApplicationContext());
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect the next lost-peer
     * check.
     */
    public ArrayList<Long> getPeerIds() {
        return peerIds;
    }

    /**
     * The flag prevents registering the same receiver twice; nothing happens until initialize has
     * created a receiver.
     */
    public void registerReceiver() {
        if (null != receiver) {
            if (!receiverRegistered) {
                context.registerReceiver(receiver, intentFilter);
                receiverRegistered = true;
            }
        }
    }

    /**
     * Unregisters only when registered, which avoids the IllegalArgumentException the platform
     * throws for an unknown receiver.
     */
    void unregisterReceiver() {
        if (receiverRegistered) context.unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    void publishLocalService() {
        if (null == p2pManager || null == channel) return;
        Map<String, String> record = new HashMap<String, String>();
        final String prefix = "";
        ConfigDatabase cDatabase = new ConfigDatabase(context);
        ContentValues v = cDatabase.readConfig(context);
        // The password field is this device's configured password encrypted with itself. If the id
        // has fewer than 5 characters, or encryption returns null, nothing is published.
        String devID = v.getAsString(context.getString(R.string.appCfg_thisDevName).trim());
        String devPass = null;
        try {
            devPass = CipherUtil.encrypt(v.getAsString(context.getString(R.string.appCfg_thisDevPass).trim()),
                    v.getAsString(context.getString(R.string.appCfg_thisDevPass).trim()));
        } catch (Exception ex) {
        }
        if (devID.length() < 5 || null == devPass) return;
        record.put(prefix + context.getString(R.string.p2pDnsRecordKey_devId), devID);
        record.put(prefix + context.getString(R.string.p2pDnsRecordKey_devPass), devPass);
        // check if gps position is available
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // A position is added only when the GPS provider is on and the last location is not
            // exactly (0, 0). Any exception, such as a missing LocationManager, simply leaves the
            // location out.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && LocationTracker.getLastLocation() != null &&
                    (0 != LocationTracker.getLastLocation().getLongitude() || 0 != LocationTracker.getLastLocation().getLatitude())) {
                String longitude = CipherUtil.encrypt(v.getAsString(context.getString(R.string.appCfg_thisDevPass).trim()),
                        "" + LocationTracker.getLastLocation().getLongitude());
                String latitude = CipherUtil.encrypt(v.getAsString(context.getString(R.string.appCfg_thisDevPass).trim()),
                        "" + LocationTracker.getLastLocation().getLatitude());
                record.put(prefix + context.getString(R.string.p2pDnsRecordKey_devLon), longitude);
                record.put(prefix + context.getString(R.string.p2pDnsRecordKey_devLat), latitude);
            }
        } catch (Exception e) {
        }
        // The instance name gets the current milliseconds modulo 60,000,000, so it changes on
        // every call. For example, 1,000,000,123 ms gives "myP2PSRVC40000123".
        localServiceInfo = WifiP2pDnsSdServiceInfo.newInstance("myP2PSRVC" + (int) (System.currentTimeMillis() % 60000000), "_presence._tcp", record);
        // The new service is added only from the success callback of the clear, so the old record
        // is removed first. If the clear fails, nothing is published and localServiceAdded is
        // unchanged.
        p2pManager.clearLocalServices(channel, new ActionListener() {
            public void onSuccess() {
                try {
                    p2pManager.addLocalService(channel, localServiceInfo, new ActionListener() {
                        public void onSuccess() {
                            localServiceAdded = true;
                        }

                        public void onFailure(int code) {
                            localServiceAdded = false;
                        }
                    });
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(int code) {

            }
        });

    }


    public synchronized void markReady(boolean enabled) {
        ready = true;
    }

    /**
     * Called by the receiver when the platform reports that discovery has started.
     */
    void onDiscoveryStarted() {
        discoveryPaused = false;
    }
}
