/*
 * An osmdroid map screen for viewing or picking one target location, with optional live GPS
 * tracking of the device. It returns the chosen coordinates, name and description in the result
 * Intent. onCreate reads the launch extras and builds the map through initMap. onStart centres the
 * map and switches GPS according to gpsRestore. Taps in edit mode move the target, and location
 * fixes move the current-position arrow; both paths end in updateMarkers, which rebuilds every
 * marker from the coordinate fields, where a lat/lng pair of -1/-1 means unset. Several static
 * fields (editMode, mapMode, editing, overlayAdded, gpsRestore, locationListener, locationId,
 * tileOverlay) are shared by every instance, so onCreate resets the ones it depends on.
 */
package gmin.app.personalradar.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.personalradar.free.PhoneContactsListAct_v2;
import gmin.app.personalradar.free.R;

import java.io.File;
import java.util.ArrayList;

import app.db.ConfigDatabase;
import app.db.DialogHelper;
import app.db.MapCacheDir;
import app.db.PeerDbHelper;
import app.db.PermissionHelper;
import app.db.PoiTable;
import app.db.SmsHelper;
import app.db.ThemeHelper;

import app.map.view.BearingMarker;
import app.map.view.DayNightDialog;
import app.map.view.DefaultRadarSettings;
import app.map.view.LocationInfoDialog;
import app.map.view.MapMenuDialog;
import app.map.view.RadarSettings;
import app.map.view.TileColorOverlay;

import share.ShareImageDialog;
import storage.StorageCheck;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOsmSetLocAct_rdr extends Activity {

	/**
	 * Request code for the contact picker started by the share action; onActivityResult matches it
	 * and then sends the text already stored in messageBuffer.
	 */
	private final int contactRequestCode = 9032; 
	
	/**
	 * Alias for the activity, so anonymous listeners and callbacks can reach it where `this` would
	 * mean the inner class.
	 */
	Activity hostActivity = this;
	
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; location
     * fixes and delayed menu actions use it to touch views.
     */
    final Handler handler = new Handler();
    /**
     * Set from the "lnm"/"lds" extras or from the location info dialog; the OK button returns them
     * (null becomes "") and the share text includes them.
     */
    private String locationName; // = null;
    private String locationDescr; // = null;

	/**
	 * Supplies the overlay mode that refreshMap passes to the tile colour overlay.
	 */
	RadarSettings mapSettings = null;

	/**
	 * All four coordinates use -1 as "unset", and code treats a pair as missing only when both
	 * halves are -1, so (-1, 5) still counts as a location.
	 */
	double currentLat = -1;
	double currentLng = -1;
	double targetLat = -1;
	double targetLng = -1;

	/**
	 * Static; when true, onStart switches GPS on. It comes from the "gpre" extra, and it is also
	 * set by returning from the location settings with GPS on, and by demo mode.
	 */
	private static boolean gpsRestore = false;

	/**
	 * Static id of the stored point from the "id" extra, -1 when the screen edits a new location;
	 * it controls the delete button and the deletion.
	 */
	private static long locationId;
    
	/**
	 * Reused by updateMarkers, which clears and refills it each time before wrapping it in a new
	 * ItemizedIconOverlay.
	 */
	private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	/**
	 * Invisible overlay that catches taps and scrolls; addTouchOverlay removes the old one and
	 * adds a new one after each overlay reset.
	 */
	private Overlay touchOverlay = null;
	/**
	 * Static guard that makes onStart add the touch overlay and set the first zoom level only once
	 * after onCreate resets it.
	 */
	private static boolean overlayAdded = false;

	private ItemizedIconOverlay<OverlayItem> markerOverlay;

	private static final GeoPoint fallbackCenter = new GeoPoint(53.12799835205078, 18.013999938964844);
	private static final GeoPoint defaultCenter = new GeoPoint(52.517398834228516, 13.405400276184082);
	/**
	 * Static colour overlay that setupTileOverlay creates only while null; later calls only update
	 * its colour mode.
	 */
	static TileColorOverlay tileOverlay = null;

	/**
	 * Unit code for DistanceFormatter; it stays 0 when the config value is missing or is not an
	 * integer.
	 */
	int distanceUnit = 0;
	/**
	 * Cycles 1 → 2 → 3 → 1 through the map menu. It selects the small, medium or large marker
	 * dimension resources and also scales the whole MapView.
	 */
	float markerScale = 1;

	/**
	 * Location fixes and the current-position arrow are ignored unless this flag or demoMode is
	 * true.
	 */
	boolean gpsEnabled = false;

	/**
	 * True when the "scsh" extra equals 1. It pins fixed coordinates, forces view mode, keeps the
	 * distance panel visible and skips the edit-icon blinking.
	 */
	private boolean demoMode = false;

	Animation blinkAnimation;

	/**
	 * Wall-clock time in milliseconds until which updateMarkers does not recentre on the device;
	 * onScroll pushes it 10 s past the last drag.
	 */
	long mapFreezeUntil = 0;

	/**
	 * mapMode is the launch mode from "md" (forced to 2 in demo mode). editMode is the current
	 * mode, where 2 means view only and any other value allows editing; editing is true only while
	 * taps may move the target.
	 */
	private static int mapMode;
	private static int editMode;
	private static boolean editing = false;

    /**
     * Rebuilds all overlays after a zoom. It clears the list, adds a new colour overlay for the
     * current zoom, then the markers, then the touch overlay. The touch overlay must be added
     * again because clear() also dropped it, and markers added after the tint are drawn above it.
     */
    private void refreshMap() {
    	final SharedPreferences appSettingsPref = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
        final MapView mapView = (MapView) findViewById(R.id.map);
    	if (null == mapView) return;
    	mapView.getOverlays().clear();
    	TileColorOverlay tileColorOverlay = new TileColorOverlay(mapView.getTileProvider(), hostActivity);		
    	// Colour mode comes from shared preferences under the colour-mode key, defaulting to 1
    	// when never stored.
    	tileColorOverlay.update(
    			mapSettings.getOverlayMode(), 
    			appSettingsPref.getInt(
    				getString(R.string.appShPref_mapColorModeID), 
    				1
    			), 
    			mapView.getZoomLevel()
    	);
    	mapView.getOverlays().add(tileColorOverlay);
    	// updateMarkers reads currentLat/currentLng from the fields and only checks this object
    	// for null, so it only needs to be non-null.
    	Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
		currentLocation.setLatitude(currentLat);
		currentLocation.setLongitude(currentLng);
		updateMarkers(currentLocation, 0);
		addTouchOverlay(mapView, hostActivity);
    }

    /**
     * Re-tints every TileColorOverlay already on the map. With fullscreen true it forces colour
     * mode 5 for the screenshot; otherwise it uses the stored mode. The overlay mode argument is
     * fixed at 1 here.
     */
    private void applyMapColorMode(boolean fullscreen) {
    	ThemeHelper.applyMapTheme(hostActivity);
    	MapView mapView = (MapView) findViewById(R.id.map);
    	for(Overlay o : mapView.getOverlays()) {
    		if (o instanceof TileColorOverlay) {
    			final SharedPreferences appSettingsPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	    	int mapColorMode = fullscreen ? 5 : appSettingsPref.getInt(
    	    		getString(R.string.appShPref_mapColorModeID), 
    		    	1);
    			((TileColorOverlay) o).update(
    					1, 
    					mapColorMode, 
    					mapView.getZoomLevel()
    			);    			
    		}
    	}
    }    
    
    /**
     * Static, so the registration outlives a single instance; switching GPS off unregisters it and
     * sets it back to null.
     */
    private static LocationListener locationListener = null;
    /**
     * Result handler for the delete confirmation dialog; any button other than OK is ignored. On
     * OK with a stored id it deletes the POI, returns the id under "del" with RESULT_OK and
     * closes. It returns false in every case.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.ok_btn) return false;
			if (locationId != -1) {
				PoiTable.deletePoi(locationId, hostActivity, dbHelper);
				Intent intent = new Intent();
			    intent.putExtra("del", locationId);
			    setResult(RESULT_OK, intent);				
				finish();	
			}
			return false;
		}		
	};

    /**
     * Switches tracking on or off. On: check permission, prompt for the location settings if the
     * GPS provider is off, register for fixes, show the "on" icon and redraw. Off: unregister,
     * reset the current position and bearing to -1, show the "off" icon and redraw.
     */
    private void toggleGps(boolean state) {        

		if (state) {
			// When PermissionHelper returns true, switch-on stops here; onRequestPermissionsResult
			// calls toggleGps(true) again when the helper reports 0 for the result.
			if(true == PermissionHelper.requestPermissions(hostActivity, 12, false)) {
				return;
			}
		}
    	
    	final LocationManager locationManager = (LocationManager) hostActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    	
    	if (state) {
    		try {
		    	// If the GPS provider is disabled, the location settings screen opens after 800 ms
		    	// with request code 13440; onActivityResult then rechecks the provider. Any
		    	// exception from the check is ignored.
		    	if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
		    		final Handler handler = new Handler();
		    		handler.postDelayed(new Runnable() {
		    		  @Override
		    		  public void run() {
		    		    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		    startActivityForResult(intent, 13440); // show gps settings
		    		  }
		    		}, 800);
		    	}
    		} catch(Exception e) {}    	    		
    	}
    	   
        final MapView mapView = (MapView) findViewById(R.id.map);
    	if (null == mapView) return;

    	// The listener is static and is created when none exists. Switching GPS off unregisters it and sets
    	// it to null, so the next switch-on builds a fresh one.
    	if (null == locationListener) {
    		locationListener = new LocationListener() {
    			// Runs for every fix. It keeps the fix in the coordinate fields and in
    			// lastLocation, stores "lat,lng" in the config (the format loadLastLocation
    			// parses), and posts the marker refresh to the UI thread.
    			public void onLocationChanged(Location location) {
    				if (!gpsEnabled && !demoMode) return;
    				currentLat = location.getLatitude();
    				currentLng = location.getLongitude();
    				if (null == lastLocation) lastLocation = new Location(LocationManager.GPS_PROVIDER);
    				lastLocation.set(location);
		    		ConfigDatabase.setConfigValue(
    	    				hostActivity, 
    	    				hostActivity.getString(R.string.appCfg_lastKnownLocation), 
    	    				location.getLatitude() + "," + location.getLongitude() 
    	    		);
    				handler.post(new Runnable() {
   						@Override
    					public void run() {  							
    						// Fixes at the -1/-1 sentinel or at exactly 0/0 are dropped before any
    						// marker update.
    						if (null == location) return;
    						if (location.getLatitude() == -1 && location.getLongitude() == -1) return; 
    						if (location.getLatitude() == 0 && location.getLongitude() == 0) return; 
    						// Stays -1 when the fix carries no bearing; the arrow itself is
    						// rotated by lastLocation.getBearing() inside updateMarkers.
    						float bearing = -1;
    						if (location.hasBearing()) {
    							bearing = location.getBearing();
        						MapOsmSetLocAct_rdr.this.bearing = bearing;
    						}
   							updateMarkers(location, bearing);
						}					
					});    				
    			}
    			public void onStatusChanged(String provider, int status, Bundle extras) {}
    			public void onProviderEnabled(String provider) {}
    			public void onProviderDisabled(String provider) {}
    		};
    		
    	}    	
    	
    	// Becomes true once the switch-on branch runs, so the switch-off branch below runs exactly
    	// when state is false.
    	boolean done = false;
    	if (state) {
        	try {
    	    	if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
    	    		final Handler handler = new Handler();
    	    		handler.postDelayed(new Runnable() {
    	    		  @Override
    	    		  public void run() {
    	    		    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	    		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    		    startActivityForResult(intent, 13440); // show gps settings
    	    		  }
    	    		}, 800);
    	    	}
        	} catch(Exception e) {}
    		try {
				// Asks for GPS fixes at most every 4000 ms with no minimum distance; a
				// SecurityException from missing permission is swallowed and registration silently
				// fails.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, locationListener);
			} catch(SecurityException e) {}
			
        	((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeHelper.getThemeResourceId(hostActivity, R.attr.ic_map_gps_btn_on));
        	done = true;
        	Location location = new Location("GPS");
			location.setLatitude(currentLat);
			location.setLatitude(currentLng);
        	updateMarkers(location, 0);
        	// Set only after the marker refresh above, so that refresh still sees the previous
        	// value of the flag.
        	gpsEnabled = true;
    	}
    	if (!done) {
    		if (null != locationListener) {
    			locationManager.removeUpdates(locationListener);
    			locationListener = null;
    		}
    		currentLat = -1;
    		currentLng = -1;
    		bearing = -1;
    		((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeHelper.getThemeResourceId(hostActivity, R.attr.ic_map_gps_btn_off));
    		Location location = new Location("GPS");
			location.setLatitude(currentLat);
			location.setLatitude(currentLng);
        	updateMarkers(location, 0);
    	}
    }

    /**
     * Handles the MapMenuDialog choice identified by msg.arg1, and always returns false. Each zoom
     * case fetches the MapView itself and gives up when it is absent.
     */
    Handler.Callback menuCallback = new Handler.Callback() {					
   		@Override
		public boolean handleMessage(Message msg) {
   			
   			updateSystemUi();
   			final MapView mapView;
   			
			switch (msg.arg1) {
				
			// After 200 ms it shows the day/night dialog. The d1, d2, n1 and n2 buttons map to
			// colour modes 1–4, and the brightness button opens the in-screen brightness panel
			// once the write-settings permission is present.
			case R.id.day_night_mode_btn:	
				updateSystemUi();	
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {
		                DayNightDialog.show(hostActivity, new Handler.Callback() {
		        			@Override
		        			public boolean handleMessage(Message msg) {
		        				int newMode = -1;
		        			    switch(msg.arg1) {
		        			    case R.id.d1_btn:
		        			    	newMode = 1;
		        			    	break;					    	
		        			    case R.id.d2_btn:
		        			    	newMode = 2;
		        			    	break;
		        			    case R.id.n1_btn:
		        			    	newMode = 3;
		        			    	break;					    	
		        			    case R.id.n2_btn:
		        			    	newMode = 4;
		        			    	break;
		        			    case R.id.set_bright_btn:
		        			    	if(checkWriteSettings(hostActivity.getApplicationContext())) {
		        			    		return true;
		        			    	}
		                		    updateSystemUi();
		            	    		updateBrightnessUi();
		            	    		findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);	
		        			    	return true;
		        			    }
		        			    if (newMode != -1) {
		        			    	// The restart Intent carries the current state (GPS flag, demo
		        			    	// flag, id, mode, target, name, description) so that the
		        			    	// relaunched screen shows the same point. If ThemeHelper
		        			    	// restarts, nothing else happens; otherwise only the overlays
		        			    	// are refreshed.
		        			    	Intent intent = new Intent(hostActivity, hostActivity.getClass());
		        			    	intent.putExtra("gpe", gpsEnabled);
		        			    	intent.putExtra("gpre", gpsEnabled);
		        			    	if (null != getIntent()) {
			        			    	intent.putExtra("scsh", getIntent().getIntExtra("scsh", 0));			        			    	
			        			    	intent.putExtra("id", locationId);
			        			    	intent.putExtra("md", mapMode);
			        			    	intent.putExtra("la", targetLat);
			        			    	intent.putExtra("ln", targetLng);
			        			    	intent.putExtra("lnm", locationName);
			        			    	intent.putExtra("lds", locationDescr);
		        			    	}
		        			    	if (true == ThemeHelper.applyMapColorModeAndRestart(hostActivity, newMode, intent)) return true;
		        			    }		        			    
		        				refreshMap();
		        				return false;
		        			}
		                });
					}
				}, 200);
				break;
				
			// The three preset buttons jump to fixed zoom levels 18, 15 and 13.
			case R.id.zoom_h_btn:
	        	mapView = (MapView) findViewById(R.id.map);
		    	if (null == mapView) return false;
        		mapView.getController().setZoom(18);
				break;

			case R.id.zoom_m_btn:
	        	mapView = (MapView) findViewById(R.id.map);
		    	if (null == mapView) return false;
        		mapView.getController().setZoom(15);
				break;

			case R.id.zoom_l_btn:
	        	mapView = (MapView) findViewById(R.id.map);
		    	if (null == mapView) return false;
        		mapView.getController().setZoom(13);
				break;
			// Screenshot share: setFullscreen(true) hides the controls and forces colour mode 5.
			// The root layout is then drawn into an ARGB_8888 bitmap of its own size and passed to
			// ShareImageDialog, titled with the map label minus its colons. onResume later
			// restores the controls with setFullscreen(false).
			case R.id.prt_map_btn:
				setFullscreen(true);
				View rl = findViewById(R.id.act_rl); 
                Bitmap bm = Bitmap.createBitmap(
                		rl.getWidth(),
                		rl.getHeight(), 
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                rl.draw(canvas);
                ShareImageDialog sid = new ShareImageDialog(hostActivity);
                sid.setMode(1);
                sid.show(getString(R.string.text_theMapC).replace(":", ""), bm);
				break;
				
			case R.id.map_x2_btn:
	        	mapView = (MapView) findViewById(R.id.map);
		    	if (null == mapView) return false;   
		    	// Steps the scale 1 → 2 → 3 → 1, so a fourth press returns to normal size. The
		    	// MapView view is scaled by the same factor and the target marker is redrawn at
		    	// the matching size.
		    	if (markerScale == 1)
		    		markerScale = 2;
		    	else if (markerScale == 2)
		    		markerScale = 3;
		    	else markerScale = 1;
		    	mapView.setScaleX(markerScale);
		    	mapView.setScaleY(markerScale);
		    	if (targetLat != -1 || targetLng != -1) {
		        	Location targetLocation = new Location(LocationManager.GPS_PROVIDER);
		        	targetLocation.setLatitude(targetLat);
		        	targetLocation.setLongitude(targetLng);
		        	updateMarkers(targetLocation, 0);
		        }
				break;

			// Switches into editing, so taps on the map move the target.
			case R.id.edit_loc_btn:
				setEditMode(1);
				break;				
				
			case R.id.show_descr_btn:
				// Shows "?, ?" when no target is set, otherwise six decimals, e.g. "52.123456,
				// 13.654321".
				final StringBuffer gpsCoords = new StringBuffer(targetLat == -1 && targetLng == -1 ? "?, ?" : String.format("%.6f, %.6f", targetLat, targetLng));					
				new LocationInfoDialog().show(hostActivity, gpsCoords.toString(), locationName, locationDescr, new Handler.Callback() {			
					@Override
					public boolean handleMessage(Message msg) {
						switch(msg.arg1) {
						case R.id.dlg_ok_btn:
							ThemeHelper.hideSoftKeyboard(hostActivity, findViewById(R.id.menu_btn_ll));
							// The dialog returns a ContentValues with the name under "in" and the
							// description under "id". A null name becomes "" before it is trimmed
							// into the header.
							locationName = ((ContentValues) msg.obj).getAsString("in");
							locationDescr = ((ContentValues) msg.obj).getAsString("id");
							if (null == locationName) locationName = "";
							((TextView) findViewById(R.id.hdr_label)).setText(
									getString(R.string.text_LocationC) + "  " + locationName.trim()							
							);
							break;
						case R.id.dlg_cancel_btn:
							break;
						}						
						return false;
					}            				
				});  
				break;
				
			case R.id.share_loc_btn:
	        	// Sharing needs a target; the comma replacement turns a locale-formatted
	        	// "52,123456" into "52.123456" so that the links stay valid.
	        	if (targetLat == -1 && targetLng == -1) return false;
				final StringBuffer latStr = new StringBuffer(String.format("%.6f",targetLat).replace(",", "."));
				final StringBuffer lngStr = new StringBuffer(String.format("%.6f",targetLng).replace(",", "."));
				ThemeHelper.showEmailSmsDialog(hostActivity, findViewById(R.id.menu_btn_ll), getString(R.string.text_SendLocationC), new Handler.Callback() {								
					@Override
					public boolean handleMessage(final Message msg) {
						if (msg == null) return false;
						// Both links use the string prefixes with zoom 14. The message gets a
						// location line with the name for SMS only, then the two links, the
						// description if not empty, and the app name.
						String googleLink = getString(R.string.text_mapUrlPrefix_google) + latStr + "," + lngStr + "/@" + latStr + "," + lngStr + ",14z";
						String osmLink = getString(R.string.text_mapUrlPrefix_osm) + latStr + "&mlon=" + lngStr + "#map=14/"+latStr+"/"+lngStr; 
						final String locNmame = locationName == null ? "" : locationName;
						final String locDescr = locationDescr == null ? "" : locationDescr;
						// Kept in a field because it is sent only later, in onActivityResult,
						// after the contact picker returns recipients under "iss" for the button
						// id passed as "svi".
						messageBuffer = new StringBuffer();
						if (msg.arg1 == R.id.sms_btn) {
							messageBuffer.append(getString(R.string.text_LocationC));
							if (!locNmame.isEmpty())
								messageBuffer.append("  " + Uri.parse(locNmame));
							messageBuffer.append("\n");
						}
						messageBuffer.append("\n" + getString(R.string.text_OnGoogle_mapC) + "  " + Uri.parse(googleLink));
						messageBuffer.append("\n\n" + getString(R.string.text_OnOSM_mapC) + "  " + Uri.parse(osmLink));
						if (!locDescr.isEmpty())
							messageBuffer.append("\n\n"+ Uri.parse(locDescr));
						messageBuffer.append("\n\n" + getString(R.string.app_name));
						Intent intent = null;
						switch(msg.arg1) {						
						case R.id.email_btn:
							intent = new Intent(hostActivity, PhoneContactsListAct_v2.class);
							intent.putExtra("ct", 2);
							intent.putExtra("svi", R.id.email_btn);
							startActivityForResult(intent, contactRequestCode);
							break;							
								
						case R.id.sms_btn:
							intent = new Intent(hostActivity, PhoneContactsListAct_v2.class);
							intent.putExtra("ct", 1);
							intent.putExtra("svi", R.id.sms_btn);
							startActivityForResult(intent, contactRequestCode);
							break;						
						}
						return false;
					}
				});
				break;				
		    }
   			
   			return false;
   		}
   	};
	
	/**
	 * Last fix, or the demo point. updateMarkers draws the current-position arrow only when this
	 * is non-null and rotates it by its bearing.
	 */
	Location lastLocation = null;
	float bearing = 0;
    /**
     * Never changed here; the distance panel is shown only while it is 1.
     */
    private int locationMode = 1;
    
    /**
     * Replaces the touch overlay with a new one appended to the overlay list. Its draw does
     * nothing, and both gesture handlers return false, so the tap or scroll is not consumed.
     */
    private void addTouchOverlay(final MapView mapView, final Context context) {
    	@SuppressWarnings("deprecation")
    	ResourceProxyImpl mResourceProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
    	mapView.getOverlays().remove(touchOverlay);
    	touchOverlay = null;
		touchOverlay = new Overlay(mResourceProxy)
		{								  
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean arg2) {								
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {								
				super.onSingleTapConfirmed(e, mapView);
			    // Every tap restores immersive mode and closes the brightness panel, even in view
			    // mode.
			    updateSystemUi();
			    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
				// Taps move the target only while editing and not in view mode (editMode 2).
				if (editMode == 2) {
					return false;
				}
				
				if (!editing) {
				    return false;
				}
				
				final Projection pj = mapView.getProjection();
				// Converts the tap's screen pixel into map coordinates with the current
				// projection, so it follows the zoom and scroll at the moment of the tap.
				GeoPoint tappedGeoPoint = (GeoPoint) pj.fromPixels( (int) e.getX(), (int)e.getY());
				
				Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
				currentLocation.setLatitude(tappedGeoPoint.getLatitude());
				currentLocation.setLongitude(tappedGeoPoint.getLongitude());
				
				targetLat = tappedGeoPoint.getLatitude();
				targetLng = tappedGeoPoint.getLongitude();				
				if (hostActivity.findViewById(R.id.gps_data_tv) != null)
					((TextView) hostActivity.findViewById(R.id.gps_data_tv)).setText(String.format("%.6f, %.6f", targetLat, targetLng));

				// The picked point is also stored as the last known location, so a later launch
				// without a target centres on it.
				ConfigDatabase.setConfigValue(
						hostActivity, 
						hostActivity.getString(R.string.appCfg_lastKnownLocation), 
						tappedGeoPoint.getLatitude() + "," + tappedGeoPoint.getLongitude() 
				);
				
				Location curLoc = new Location("GPS");
				curLoc.setLatitude(currentLat);
				curLoc.setLatitude(currentLng);
				
				updateMarkers(curLoc, 0);
				
				return false;
			}
			
			@Override
			public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {								
				super.onScroll(e1, e2, distanceX, distanceY, mapView);
				// Any drag holds off automatic recentring for 10 seconds after the latest scroll
				// event.
				mapFreezeUntil = System.currentTimeMillis() + (10 * 1000);
				return false;
			}
		};

		mapView.getOverlays().add(touchOverlay);		
	}		
	
	/**
	 * Creates the shared colour overlay on the first call only, then applies overlay mode 1 and
	 * the stored colour mode (default 1) at the current zoom and redraws.
	 */
	private static void setupTileOverlay(MapView mapView, Context context) {
		
		if (tileOverlay == null) {
			
			tileOverlay = new TileColorOverlay(mapView.getTileProvider(), context);
			mapView.getOverlays().add(tileOverlay);			
		}
		final SharedPreferences appSettingsPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    	int mapColorMode = appSettingsPref.getInt(
    	    		context.getString(R.string.appShPref_mapColorModeID), 
    		    	1
    	);
		tileOverlay.update(1, mapColorMode, mapView.getZoomLevel());
		mapView.invalidate();
	}
	
	PeerDbHelper dbHelper;
	
	/**
	 * Returns true after opening the system screen for the write-settings permission when the app
	 * may not change system settings; the brightness callers abort in that case.
	 */
	private boolean checkWriteSettings(Context ctx) {
		if (!android.provider.Settings.System.canWrite(getApplicationContext())) {
		    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
		            Uri.parse("package:" + this.getPackageName()));
		    startActivity(intent);
		    return true;
		}
		return false;
	}
	
	/**
	 * Returns the stored last location as a ContentValues with "lat"/"lng", parsing the "lat,lng"
	 * string at its first comma. Each half parses on its own and stays -1 on failure, so "50.1,x"
	 * yields 50.1 and -1. Only a value of -1/-1 (no comma, empty, or both halves bad) falls back
	 * to the fixed default coordinates.
	 */
	private ContentValues loadLastLocation() {
		ContentValues values = new ContentValues();			
		values.put("lat", -1d);
	    values.put("lng", -1d);
	    String coords = ConfigDatabase.getConfigValue(hostActivity, getString(R.string.appCfg_lastKnownLocation));
	    double lat = -1;
	    double lng = -1;
	    if (coords != null && !coords.isEmpty() && coords.contains(",")) {				    	
			try {
				lat = Double.parseDouble(coords.substring(0, coords.indexOf(",")));
			} catch(Exception e) {}
			try {
				lng = Double.parseDouble(coords.substring(coords.indexOf(",") + 1));
			} catch(Exception e) {}
		}
	    if (lat == -1 && lng == -1) {
	    	values.put("lat", 52.51582);
   		    values.put("lng", 13.45779);
	    }
   		else {
   			values.put("lat", lat);
   		    values.put("lng", lng);
   		}
	    return values;
	}
	
    private void updateSystemUi() {    	
    	// Immersive full-screen layout with hidden navigation; in colour mode 1 the
    	// light-status-bar flag is added so the status icons are drawn dark.
    	if (ThemeHelper.getMapColorMode(hostActivity) == 1)
    		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    	else
    		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);    		
		decorView.invalidate();
    }

    View decorView;
    
	/**
	 * Sets up the MapView once per onCreate: tile cache paths, MAPNIK tiles, multitouch zoom
	 * without built-in buttons, the colour overlay, zoom 4 and the zoom limits. A zoom listener
	 * then rebuilds the overlays on every zoom change.
	 */
	private void initMap(final Activity activity) {		
		try {
			OpenStreetMapTileProviderConstants.setUserAgentValue("androidx.multidex");			
		} catch(Exception e) {}
		
		// Only when StorageCheck reports not ready, a cache folder with a "tiles" subfolder is
		// created and set as the osmdroid cache and offline path. Every step ignores its own
		// failure.
		if (!new StorageCheck().isReady(getApplicationContext())) {			
			File cacheDir = new File(MapCacheDir.getMapCachePath(hostActivity));
			try {
				cacheDir.mkdir();
			} catch(Exception e) {}
			
			try {
				File tilesDir = new File(cacheDir.getPath() + "/tiles");
				tilesDir.mkdirs();
			} catch(Exception e) {}
			
			try {
				OpenStreetMapTileProviderConstants.setCachePath(cacheDir.getPath() + "/tiles");
			} catch(Exception e) {}
			
			try {
				OpenStreetMapTileProviderConstants.setOfflineMapsPath(cacheDir.getPath());
			} catch(Exception e) {}
			
		}		
		
		MapView mapView = (MapView) activity.findViewById(R.id.map);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		new MapView.LayoutParams(
				MapView.LayoutParams.MATCH_PARENT, 
				MapView.LayoutParams.MATCH_PARENT, 
				null, 
				0, 
				0, 
				0
		);
	
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);						
		setupTileOverlay(mapView, activity.getApplicationContext());
		mapView.getController().setZoom(4);		

        RadarSettings zoomLimits = new DefaultRadarSettings();
        mapView.setMinZoomLevel(zoomLimits.getMinZoomLevel());
        mapView.setMaxZoomLevel(zoomLimits.getMaxZoomLevel());				               
        
        mapView.setMapListener(new MapAdapter(){
        	@Override
        	public boolean onZoom(final ZoomEvent e)	{
        		refreshMap();	
        		return super.onZoom(e); 
        	}        	
        });      
        
        refreshMap();        
	}

    /**
     * Rebuilds the marker overlay from the fields. It can add a current-position arrow, the target
     * pin at index 0, and a direction arrow right after the target. The location argument only
     * matters for being non-null; the current point always comes from currentLat/currentLng.
     */
    private void updateMarkers(Location location, float bearing) {
    	final MapView mapView = (MapView) findViewById(R.id.map);
    	if (null == mapView) return;
    	Location targetLocation = new Location(LocationManager.GPS_PROVIDER);
    	GeoPoint currentPoint = null;
    	if (null != markerOverlay) markerOverlay.removeAllItems();
    	if (null != markerOverlay) mapView.getOverlays().remove(markerOverlay);
    	overlayItems.clear();
    	if (location != null && (gpsEnabled || demoMode)) {
    		currentPoint = new GeoPoint(currentLat, currentLng);
    		// don't recenter while the user is scrolling the map
    		if (System.currentTimeMillis() > mapFreezeUntil) {
    			mapView.getController().animateTo(currentPoint);
    		}
    		OverlayItem currentItem = new OverlayItem("a", "n", currentPoint);
    		if (lastLocation != null) {
    			OverlayItem.HotspotPlace place = OverlayItem.HotspotPlace.CENTER;
    			currentItem.setMarkerHotspot(place);
    			// The demo arrow always points at 27 degrees; otherwise it uses the bearing of the
    			// last fix.
    			float arrowBearing = demoMode ? 27 : lastLocation.getBearing();
    			BearingMarker arrowMarker = new BearingMarker(hostActivity, arrowBearing);
    			int sizeResId;
    			if (markerScale == 1)
    				sizeResId = R.dimen.currLocMarker_size;
    			else if (markerScale == 2)
    				sizeResId = R.dimen.currLocMarker_size_m;
    			else sizeResId = R.dimen.currLocMarker_size_l;
    			int size = hostActivity.getResources().getDimensionPixelSize(sizeResId);
    			arrowMarker.setImageBitmap(Bitmap.createScaledBitmap(
    					ThemeHelper.loadBitmapFromDrawable(hostActivity, R.drawable.map_ic_nav_arrow_r), size, size, true));
    			currentItem.setMarker(arrowMarker.getDrawable());
    			currentItem.setMarkerHotspot(place);
    			overlayItems.add(currentItem);
    		}
    	}
    	double lat = targetLat;
    	double lng = targetLng;
    	int targetIdx;
    	if (lat == -1 && lng == -1) {
    		targetIdx = -1;
    	}
    	else {
    		targetLocation.setLatitude(lat);
    		targetLocation.setLongitude(lng);
    		OverlayItem targetItem = new OverlayItem("t", "t", new GeoPoint(lat, lng));
    		targetItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
    		int sizeResId;
    		if (markerScale == 1)
    			sizeResId = R.dimen.targetMarker_size;
    		else if (markerScale == 2)
    			sizeResId = R.dimen.targetMarker_size_m;
    		else sizeResId = R.dimen.targetMarker_size_l;
    		int size = hostActivity.getResources().getDimensionPixelSize(sizeResId);
    		// The pin is 70% as wide as it is tall, e.g. a 40 px dimension gives a 28 × 40 bitmap,
    		// anchored at its bottom centre so the tip marks the point.
    		Bitmap bm = Bitmap.createScaledBitmap(ThemeHelper.loadBitmapFromDrawable(hostActivity, R.drawable.map_ic_marker3_r),
    				(int) (size * 0.7f), size, true);
    		targetItem.setMarker(new BitmapDrawable(hostActivity.getResources(), bm));
    		overlayItems.add(0, targetItem);
    		targetIdx = 0;
    	}
    	// Outside demo mode the distance panel hides when the "ee" extra is present, GPS is off,
    	// locationMode is not 1, there is no fix or location, or no target. In demo mode it always
    	// shows.
    	if (!demoMode && (getIntent().hasExtra("ee") || !gpsEnabled || locationMode != 1 || lastLocation == null || location == null || lat == -1 && lng == -1)) {
    		findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.GONE);
    	}
    	else {
    		findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.VISIBLE);
    		Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
    		currentLocation.setLatitude(currentLat);
    		currentLocation.setLongitude(currentLng);
    		// DistanceFormatter is expected to return the value and the unit as two strings; any
    		// other result leaves the previous text in place.
    		String[] distance = DistanceFormatter.formatDistance(DistanceFormatter.distanceMeters(hostActivity, currentLocation, targetLocation), distanceUnit);
    		if (distance != null && distance.length == 2) {
    			((TextView) findViewById(R.id.targetDistance_tv)).setText(distance[0]);
    			((TextView) findViewById(R.id.distanceUnit_tv)).setText(distance[1]);
    		}
    		OverlayItem directionItem = new OverlayItem("t", "n", currentPoint);
    		directionItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
    		// The arrow sits on the device position, rotated by the initial bearing from there to
    		// the target.
    		BearingMarker directionMarker = new BearingMarker(hostActivity, currentLocation.bearingTo(targetLocation));
    		int sizeResId;
    		if (markerScale == 1)
    			sizeResId = R.dimen.cLoc2TargetMarker_size;
    		else if (markerScale == 2)
    			sizeResId = R.dimen.cLoc2TargetMarker_size_m;
    		else sizeResId = R.dimen.cLoc2TargetMarker_size_l;
    		int size = hostActivity.getResources().getDimensionPixelSize(sizeResId);
    		directionMarker.setImageBitmap(Bitmap.createScaledBitmap(
    				ThemeHelper.loadBitmapFromDrawable(hostActivity, R.drawable.map_ic_nav_arrow_target), size, size, true));
    		directionItem.setMarker(directionMarker.getDrawable());
    		overlayItems.add(targetIdx + 1, directionItem);
    	}
    	// A new overlay is built only when there is a location or a target; otherwise the earlier
    	// overlay object, emptied above, is what gets added back.
    	if (location != null || lat != -1 || lng != -1) {
    		@SuppressWarnings("deprecation")
    		ResourceProxyImpl mResourceProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
    		markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
    			@Override
    			public boolean onItemLongPress(int index, OverlayItem item) {
    				// Taps and long presses on markers are reported as handled and do nothing
    				// else.
    				return true;
    			}

    			@Override
    			public boolean onItemSingleTapUp(int index, OverlayItem item) {
    				return true;
    			}
    		}, mResourceProxy);
    	}
    	if (null != markerOverlay) mapView.getOverlays().add(markerOverlay);
    	// In demo mode every redraw forces zoom 17.
    	if (demoMode) mapView.getController().setZoom(17);
    	mapView.invalidate();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		// Themes are applied before setContentView so the inflated layout picks them up.
		ThemeHelper.applyUiTheme(hostActivity);
		ThemeHelper.applyMapTheme(hostActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maposm_set_loc_act);
        decorView = getWindow().getDecorView();	
        // Moves the top controls down by the visible frame's top inset, since the full-screen
        // flags let the layout run under the status bar. It also sets the zoom buttons' bottom
        // margin and padding. The listener unregisters itself, and onConfigurationChanged
        // registers it again.
        layoutListener = new OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {
				// unregister so the layout is adjusted only once
				decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				Rect r = new Rect();
			    decorView.getWindowVisibleDisplayFrame(r);
			    int idsToShiftDown[] = new int[] {R.id.top_right_btns_ll, R.id.hdr_label, R.id.my_location_ll};			    
			    for(int idx=0; idx<3; idx++) {
			    	int id = idsToShiftDown[idx];
				    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(id).getLayoutParams();
					lp.topMargin = r.top;
					findViewById(id).setLayoutParams(lp);
			    }
			    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			    Display display = wm.getDefaultDisplay();
			    Point size = new Point();
			    display.getSize(size);
				int heightOfWindow = size.y;
				int keypadHeight = r.bottom - heightOfWindow - r.top; 
			    if (keypadHeight<=0) 
			    getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
				int padPx_s = getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
				RelativeLayout.LayoutParams lpb = (RelativeLayout.LayoutParams) findViewById(R.id.zoom_btns_ll).getLayoutParams();
				lpb.bottomMargin = padPx_s;
				findViewById(R.id.zoom_btns_ll).setPadding(padPx_s, 0, padPx_s, padPx_s);
			}			
		};
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);        
		// The "ee" extra hides the back button; it also keeps the distance panel hidden and blocks
		// the options menu.
		if (getIntent().hasExtra("ee")) {
			findViewById(R.id.back_btn).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.back_btn).setOnClickListener(
				new OnClickListener() {			
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();					
					}
				}
			);
		}
		// Reset first because the field is static; only the launch extras may set it here.
		gpsRestore = false;
		
		if (getIntent() != null) {
			gpsEnabled = getIntent().getBooleanExtra("gpe", false);
			gpsRestore = getIntent().getBooleanExtra("gpre", false);
		}

		if (getIntent() != null && getIntent().getIntExtra("scsh", 0) == 1) {
			demoMode = true;
		}
		else {
			demoMode = false;
		}
		
        mapSettings = new DefaultRadarSettings();
		currentLat = -1;
		currentLng = -1;
		targetLat = -1;
		targetLng = -1;
		initMap(this);
		
		blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);
		dbHelper = new PeerDbHelper(getApplicationContext());		
		// Read after initMap, whose refresh runs while the target is still -1/-1.
		locationId = getIntent().getLongExtra("id", -1);
		mapMode = getIntent().getIntExtra("md", -1);
		if (demoMode) {
			mapMode = 2;
		}
		editMode = mapMode;
		try {
			distanceUnit = Integer.parseInt(ConfigDatabase.getConfigValue(hostActivity, getString(R.string.appCfg_distanceUnit)));
		}
		catch(Exception e) {}
		currentLat = -1;
		currentLng = -1;
		bearing = -1;
		targetLat = -1;
		targetLng = -1;
		targetLat = getIntent().getDoubleExtra("la", -1);
		targetLng = getIntent().getDoubleExtra("ln", -1);
		// An id whose record no longer exists closes the screen at once with RESULT_OK and no
		// data.
		if (locationId != -1) {
			ContentValues poi = PoiTable.getPoi(locationId, hostActivity, dbHelper);
			if (null == poi || poi.size() == 0) { // no record
				setResult(RESULT_OK);
				finish();					
			}
		}
		// The flag is flipped before toggleGps so that a fix arriving right after registration is
		// not ignored.
		findViewById(R.id.my_location_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gpsEnabled) {
					gpsEnabled = false;
					toggleGps(false);
				}
				else {
					gpsEnabled = true;
					toggleGps(true);
				}
			}
		});
		try {
			distanceUnit = Integer.parseInt(ConfigDatabase.getConfigValue(hostActivity, getString(R.string.appCfg_distanceUnit)));
		}
		catch(Exception e) {}
		
		// Static state left by a previous instance is cleared so that onStart adds the touch
		// overlay again.
		editing = false;	
		overlayAdded = false;
		findViewById(R.id.menu_btn_ll).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
				new MapMenuDialog().show(hostActivity, menuCallback);
			}
		});
		findViewById(R.id.menu_btn_ll).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
				new MapMenuDialog().show(hostActivity, menuCallback);
			}
		});
		findViewById(R.id.zoom_minus_iv).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
	        	final MapView mapView = (MapView) findViewById(R.id.map);			            	
		    	if (null != mapView) {
		    		mapView.getController().zoomOut();
		    	}				
			}
		});
		findViewById(R.id.zoom_plus_iv).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
	        	final MapView mapView = (MapView) findViewById(R.id.map);			            	
		    	if (null != mapView) {
		    		mapView.getController().zoomIn();
		    	}				
			}
		});
		// Returns the target (possibly -1/-1 if nothing was picked) plus a name and description
		// that are never null.
		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
			    intent.putExtra("la", targetLat);
			    intent.putExtra("ln", targetLng);

			    String locNmame = locationName == null ? "" : locationName; 
			    String locDescr = locationDescr == null ? "" : locationDescr; 
			    intent.putExtra("lnm", locNmame);
			    intent.putExtra("lds", locDescr); 
			    setResult(RESULT_OK, intent);				
				finish();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A point opened in view mode (mapMode 2) and then switched to editing returns to
				// view mode on cancel instead of closing.
				if (editMode == 1 && mapMode == 2) { 
					setEditMode(2);
				}
				else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		// Delete exists only for a stored record and goes through a confirmation dialog handled by
		// deleteCallback.
		if (locationId != -1) {
			findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					DialogHelper.showConfirmDialog(v, "?", deleteCallback, false);			
				}
			});
		}
		else {
			findViewById(R.id.delete_btn).setVisibility(View.GONE);
		}

		findViewById(R.id.br_auto_cb).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(checkWriteSettings(getApplicationContext()))return;
				// Toggles between manual and automatic system brightness, reading manual as the
				// default when the setting is missing.
				if (Settings.System.getInt(hostActivity.getContentResolver(),
		    		    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) 
						== Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
					Settings.System.putInt(hostActivity.getContentResolver(),
					    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);		
				else
					Settings.System.putInt(hostActivity.getContentResolver(),
					    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);		

				updateBrightnessUi();
			}
		});
		findViewById(R.id.br_plus_btn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(checkWriteSettings(getApplicationContext()))return;
				int brightness = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				// Step grows with the level: ≤70 adds 5, 71–150 adds 15, >150 adds 25, and values
				// past 240 in the upper branches become 255. For example 160 → 185, 230 → 255 and
				// 50 → 55. Any change also switches to manual mode.
				if(brightness>70){
					if(brightness>150)
						brightness+=25;
					else
						brightness+=15;
					if(brightness > 240)
						brightness = 255;
				}
				else 
					brightness+=5;
				Settings.System.putInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
				Settings.System.putInt(hostActivity.getContentResolver(),
					    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				updateBrightnessUi();
			}
		});
		findViewById(R.id.br_minus_btn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(checkWriteSettings(getApplicationContext()))return;
				int brightness = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				// Mirror of the increase: >150 subtracts 25, 71–150 subtracts 15, ≤70 subtracts 5
				// with a floor of 2, so 6 → 2.
				if(brightness>70){
					if(brightness>150)
						brightness-=25;
					else
						brightness-=15;
				}
				else {
					brightness-=5;
					if(brightness<2)
						brightness=2;
				}
				Settings.System.putInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
				Settings.System.putInt(hostActivity.getContentResolver(),
					    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				updateBrightnessUi();
			}
		});
		// mapMode 2 opens in view mode; -1 or any other value opens in editing.
		setEditMode(mapMode);
    }
    
    /**
     * Hides or restores the on-screen controls for the screenshot and switches the tint. When
     * restoring, the back button and footer depend on editing: editing shows the footer and hides
     * back.
     */
    private void setFullscreen(boolean enabled) {
    	if (enabled) {
    		findViewById(R.id.back_btn).setVisibility(View.GONE);
			findViewById(R.id.zoom_btns_ll).setVisibility(View.GONE);
			findViewById(R.id.my_location_ll).setVisibility(View.GONE);
			findViewById(R.id.top_right_btns_ll).setVisibility(View.GONE);
			((TextView) findViewById(R.id.hdr_label)).setTextColor(Color.BLACK);
			findViewById(R.id.footer_layout).setVisibility(View.GONE);
			applyMapColorMode(true);
    	}
    	else {
    		findViewById(R.id.zoom_btns_ll).setVisibility(View.VISIBLE);
    		findViewById(R.id.my_location_ll).setVisibility(View.VISIBLE);
    		findViewById(R.id.top_right_btns_ll).setVisibility(View.VISIBLE);
    		((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeHelper.getThemeColor(hostActivity, R.attr.textWhiteColor));
			if (!editing) findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
			if (editing) {
				findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.back_btn).setVisibility(View.GONE);
			}
			applyMapColorMode(false);
    	}    	
    }
    
    /**
     * The hardware menu key opens the custom map menu instead of an options menu; returning false
     * keeps the system menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
    	if (getIntent().hasExtra("ee")) {
    		return false;
    	}
		findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
    	new MapMenuDialog().show(hostActivity, menuCallback);
		return false;
    }
    
    /**
     * Mode 2 shows the back button and hides the footer and the edit icon. Any other mode shows
     * the footer and the blinking edit icon and enables tap editing. Markers are redrawn in both
     * cases.
     */
    private void setEditMode(int mode) {
    	editMode = mode;
    	if (mode == 2) {
    		findViewById(R.id.footer_layout).setVisibility(View.GONE);
    		findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
    		findViewById(R.id.in_edit_mode_ico_ll).setVisibility(View.GONE);
    		findViewById(R.id.in_edit_mode_ico).setVisibility(View.GONE);
    		if (!demoMode) findViewById(R.id.in_edit_mode_ico).clearAnimation();
    		editing = false;
    	}
    	else {
    		findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
    		findViewById(R.id.back_btn).setVisibility(View.GONE);
    		findViewById(R.id.in_edit_mode_ico_ll).setVisibility(View.VISIBLE);
    		findViewById(R.id.in_edit_mode_ico).setVisibility(View.VISIBLE);
    		if (!demoMode) findViewById(R.id.in_edit_mode_ico).startAnimation(blinkAnimation);
      		editing = true;
    	}
    	final MapView mapView = (MapView) findViewById(R.id.map);
    	if (null != mapView) {
    		Location loc = new Location("GPS");
    		loc.setLatitude(currentLat);
    		loc.setLatitude(currentLng);
    		updateMarkers(loc, 0);
        }    	
    }
    
	/**
	 * Applies the name and description from the launch extras only when both are present; the
	 * header then shows the bare name.
	 */
	private void applyIntentLabel() {
		if (getIntent().hasExtra("lnm") && getIntent().hasExtra("lds")) {
			locationName = getIntent().getStringExtra("lnm");
			locationDescr = getIntent().getStringExtra("lds");
			((TextView) findViewById(R.id.hdr_label)).setText(locationName);
			return;
		}
	}
    
    OnGlobalLayoutListener layoutListener = null;

    /**
     * Centres on the target, or on the stored last location when no target exists. After onCreate
     * it adds the touch overlay and picks zoom 4 when nothing is known, or 12 otherwise. Then it
     * switches GPS according to gpsRestore and applies the demo setup.
     */
    @Override
    public void onStart() {    	
    	super.onStart();
    	updateSystemUi();
		applyIntentLabel();
    	final MapView mapView = (MapView) findViewById(R.id.map);
    	if (null == mapView) return;
    	GeoPoint center;
		if (targetLat==-1 && targetLng==-1) {
			final ContentValues storedLocation = loadLastLocation();
	   		center = new GeoPoint(
		   		storedLocation.getAsDouble("lat").doubleValue(), 
		   		storedLocation.getAsDouble("lng").doubleValue()
		    );
        }
		else {    		
    		center = new GeoPoint(targetLat, targetLng);
    	}
		mapView.getController().setCenter(center);
		if (!overlayAdded) {
    		addTouchOverlay(mapView, getApplicationContext());
    		overlayAdded = true;
    		if (targetLat==-1 && targetLng==-1 && currentLat==-1 && currentLng==-1) {
    			
    			mapView.getController().setZoom(4);
    		}
    		else {  			
    			mapView.getController().setZoom(12);
    		}
    	}
    	toggleGps(gpsRestore);
		// Demo mode uses fixed target and device coordinates and a synthetic last fix, then
		// centres on the device at zoom 15.
		if (demoMode) {
			targetLat = 52.237688;
			targetLng = 13.783475;
			currentLat = 52.235136;
			currentLng = 13.782740;
			lastLocation = new Location(LocationManager.GPS_PROVIDER);
			lastLocation.setLatitude(currentLat);
			lastLocation.setLongitude(currentLng);
			gpsRestore = true;
    		((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeHelper.getThemeResourceId(hostActivity, R.attr.ic_map_gps_btn_on));
			final Location loc = new Location("GPS");
			loc.setLatitude(currentLat);
			loc.setLatitude(currentLng);
        	updateMarkers(loc, 15);
        	final GeoPoint center2 = new GeoPoint(currentLat, currentLng);
    		mapView.getController().setCenter(center2);
    		mapView.getController().setZoom(15);
        	updateMarkers(loc, 12);
		}
		if (demoMode) {
			findViewById(R.id.footer_layout).setVisibility(View.GONE);
    		findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_MeetingPlace));
		}
    }    
    
	@Override
	protected void onStop() {
		super.onStop();
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the layout listener in case it never ran before the activity was destroyed.
		if (layoutListener != null) decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		if (dbHelper != null) dbHelper.close();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			updateSystemUi();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open brightness panel; only when it is hidden does the normal back
		// handling run.
		if (keyCode != KeyEvent.KEYCODE_BACK || findViewById(R.id.brightness_dlg).getVisibility() != View.VISIBLE)
			return super.onKeyDown(keyCode,event);
		findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Registers the one-shot layout listener again so the top margins are recomputed for the
	    // new orientation.
	    if (layoutListener != null) decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Brings the controls back after a screenshot hid them, using the normal colour mode.
		setFullscreen(false); 
	}
	
	StringBuffer messageBuffer;

	@Override
	protected void onPause()
	{	    
	    super.onPause();
    	// Location updates stop whenever the screen leaves the foreground; onStart may start them
    	// again through gpsRestore.
    	toggleGps(false);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A result of 0 from PermissionHelper retries the switch-on that toggleGps stopped while
		// waiting for the permission.
		int permissionResult = PermissionHelper.onPermissionResult(this, handler, requestCode, permissions, grantResults);
		if (permissionResult == 0) {
			toggleGps(true);
		}				
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the location settings with GPS now on marks tracking to be switched on
		// and restored.
		if (requestCode == 13440) { // check gps
			LocationManager locationManager = (LocationManager) hostActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
				gpsEnabled = true;
				gpsRestore = true;
			}
		}
		if (requestCode == contactRequestCode) {
			// The picker must return the chosen channel under "svi" and a non-empty recipient
			// string under "iss"; otherwise nothing is sent.
			if (data == null || 
				!data.hasExtra("svi") || 
				!data.hasExtra("iss") || 
				(data.getStringExtra("iss") == null || data.getStringExtra("iss").isEmpty())
			) return;
			if (messageBuffer.toString() == null || messageBuffer.toString().isEmpty()) return;
			final StringBuffer recipients = new StringBuffer(data.getStringExtra("iss"));	
			switch(data.getIntExtra("svi", -1)) {						
			case R.id.email_btn:
				String locNmame = locationName == null ? "" : locationName;
					Intent email = new Intent(Intent.ACTION_SEND);
					// Recipients arrive comma-separated, e.g. "a@x,b@y" becomes two addresses. The
					// chooser is shown only when some app can handle the message/rfc822 send.
					email.putExtra(Intent.EXTRA_EMAIL, recipients.toString().split(","));
					email.putExtra(Intent.EXTRA_SUBJECT, locNmame.isEmpty() ? getString(R.string.text_LocationC) : getString(R.string.text_LocationC) + "  " + Uri.parse(locNmame));
					email.putExtra(Intent.EXTRA_TEXT, messageBuffer.toString());
					email.setType("message/rfc822");
					if (email.resolveActivity(getPackageManager()) != null) {
						startActivity(Intent.createChooser(email, getResources().getString(R.string.text_email))); 
					}											
				break;							
					
			case R.id.sms_btn:
				SmsHelper.sendSms(hostActivity, recipients.toString(), messageBuffer.toString());
				break;						
			}
		}
	}
	
	//========= Brightness =================
	private void updateBrightnessUi(){
		// In automatic mode the panel shows "Auto" with a tick. Otherwise it shows the level as an
		// integer percentage of 255, e.g. 128 × 100 / 255 = 50%, and clears the tick.
		if(Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 
    	    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			((TextView) findViewById(R.id.br_auto_lbl)).setText("Auto");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
		}
		else {
			int brightness = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
			((TextView) findViewById(R.id.br_auto_lbl)).setText((brightness * 100 / 255)+ "%");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(0);
		}		
	}
}
