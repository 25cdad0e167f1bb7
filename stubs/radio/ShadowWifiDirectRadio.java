/*
 * Stand-in for the Wi-Fi Direct radio. Robolectric's WifiP2pManager throws on the DNS-SD service
 * calls P2pPeerManager makes; this shadow takes them instead and only carries records: it keeps
 * the TXT-record listener and the local services per channel, answers every ActionListener with
 * onSuccess at once, and on discoverServices hands each record put in range (in place of a second
 * phone) to the channel's TXT-record listener.
 */
package radio;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirectRadio extends ShadowWifiP2pManager
{
	// TXT records of other devices now in range, by device address
	private static final Map<String, Map<String, String>> recordsInRange = new ConcurrentHashMap<>();

	private final Map<Channel, DnsSdTxtRecordListener> txtListeners = new ConcurrentHashMap<>();
	private final Map<Channel, List<WifiP2pServiceInfo>> localServices = new ConcurrentHashMap<>();

	/**
	 * Puts another device's TXT record in range: every later discoverServices hands it on.
	 */
	public static void putInRange(String deviceAddress, Map<String, String> txtRecord)
	{
		recordsInRange.put(deviceAddress, new HashMap<>(txtRecord));
	}

	public static void takeOutOfRange(String deviceAddress)
	{
		recordsInRange.remove(deviceAddress);
	}

	@Resetter
	public static void clearRange()
	{
		recordsInRange.clear();
	}

	/**
	 * The services this device publishes, on all its channels.
	 */
	public List<WifiP2pServiceInfo> getLocalServices()
	{
		List<WifiP2pServiceInfo> all = new ArrayList<>();
		for (List<WifiP2pServiceInfo> services : localServices.values()) all.addAll(services);
		return all;
	}

	@Implementation
	protected void setDnsSdResponseListeners(Channel c, DnsSdServiceResponseListener servListener,
			DnsSdTxtRecordListener txtListener)
	{
		// The service-response listener is dropped. The framework reports found services to it;
		// here only TXT records are delivered.
		txtListeners.put(c, txtListener);
	}

	@Implementation
	protected void addServiceRequest(Channel c, WifiP2pServiceRequest req, ActionListener listener)
	{
		// Succeeds at once and keeps no request, so every in-range record is delivered whatever
		// was requested.
		listener.onSuccess();
	}

	@Implementation
	protected void clearServiceRequests(Channel c, ActionListener listener)
	{
		listener.onSuccess();
	}

	@Implementation
	protected void discoverServices(Channel c, ActionListener listener)
	{
		listener.onSuccess();
		DnsSdTxtRecordListener txtListener = txtListeners.get(c);
		if (txtListener == null) return;
		for (Map.Entry<String, Map<String, String>> record : recordsInRange.entrySet())
		{
			WifiP2pDevice device = new WifiP2pDevice();
			device.deviceAddress = record.getKey();
			// Delivered synchronously inside discoverServices, with a fixed service name. The
			// framework reports records later, on the channel's looper.
			txtListener.onDnsSdTxtRecordAvailable("_presence._tcp.local.", new HashMap<>(record.getValue()), device);
		}
	}

	@Implementation
	protected void addLocalService(Channel c, WifiP2pServiceInfo servInfo, ActionListener listener)
	{
		localServices.computeIfAbsent(c, k -> new CopyOnWriteArrayList<>()).add(servInfo);
		listener.onSuccess();
	}

	@Implementation
	protected void clearLocalServices(Channel c, ActionListener listener)
	{
		localServices.remove(c);
		listener.onSuccess();
	}
}
