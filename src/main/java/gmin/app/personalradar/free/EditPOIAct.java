/*
 * Activity screen that creates, edits or deletes one point of interest made of a name, a
 * description and a latitude/longitude pair. Coordinates come from intent extras, the stored row,
 * a GPS fix or the map picker's result, and each source writes them into the two coordinate fields
 * as "%.6f" text and into the shared static lastLocation. The GPS button checks permission, may
 * send the user to location settings and registers a listener, and onResume registers it again
 * after returning from settings. Saving reads the fields back, validates them, inserts or updates
 * through PoiTable and finishes with RESULT_OK.
 */
package gmin.app.personalradar.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.personalradar.free.map.MapOsmSetLocAct_rdr;

import app.db.DialogHelper;
import app.db.PeerDbHelper;
import app.db.PoiTable;
import app.db.ThemeHelper;
import app.db.TrialPeriod;

public class EditPOIAct extends Activity {

	/**
	 * Alias for this activity, used where an Activity is needed inside anonymous classes.
	 */
	Activity activity=this;

	// selected POI id (-1 if new)
	private long poiId=-1;

	/**
	 * Created in onCreate, passed to every PoiTable call and closed in onDestroy.
	 */
	private PeerDbHelper dbHelper=null;


	/**
	 * Runs when the confirm dialog reports a button press. It deletes only when arg1 is the ok_btn
	 * id and poiId names an existing row, then finishes with RESULT_OK; in every case it returns
	 * false.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message arg0) {
			if(arg0.arg1 == R.id.ok_btn){
				if(poiId != -1) {
					PoiTable.deletePoi(poiId, getApplicationContext(), dbHelper);

					setResult(RESULT_OK);
					finish();
				}
			}
			return false;
		}
	};


	ProgressDialog progressDialog;
	/**
	 * Static, so it is shared by all instances of this screen; onDestroy dismisses it if it is
	 * showing.
	 */
	static Dialog activeDialog = null;

	// GPS work
	LocationManager locationManager = null;
	Animation blinkAnimation = null;

	// Temp flag for redirecting to GPS adjustments window
	boolean waitingForGpsSettings=false;

	/**
	 * Set by startGpsBlink. While it is null, stopGpsBlink does nothing and the blink runnables
	 * skip start().
	 */
	AnimationDrawable gpsAnimation=null;

	// Last fixed location
	private static Location lastLocation=new Location(LocationManager.GPS_PROVIDER);

	final android.location.LocationListener locationListener = new android.location.LocationListener() {
		public void onLocationChanged(final Location location) {
			// Plays a 30 ms tone on each fix and releases the generator after 200 ms, once the
			// tone has ended. Audio errors are swallowed so the fix is still stored.
			try { final ToneGenerator tGen = new ToneGenerator(AudioManager.STREAM_ALARM, 40);  tGen.startTone(ToneGenerator.TONE_SUP_ERROR, 30);
				new Handler().postDelayed(new Runnable() { public void run() { tGen.release(); } }, 200); }
			catch(Exception e){}

			lastLocation=location;
			final EditPOIAct me=EditPOIAct.this;

			// The fields are written through a Runnable posted to the current thread's looper
			// rather than set directly inside the callback.
			new Handler().post(new Runnable() {
				@Override
				@SuppressLint("DefaultLocale")
				public void run() {
					((EditText)me.findViewById(R.id.gps_lat_et)).setText(String.format("%.6f", location.getLatitude()));
					((EditText)me.findViewById(R.id.gps_lon_et)).setText(String.format("%.6f", location.getLongitude()));
				}
			});
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {	}
		// The blink icon follows the provider state: it starts when GPS is enabled and stops when
		// it is disabled.
		public void onProviderEnabled(String provider) { startGpsBlink(); }

		public void onProviderDisabled(String provider) {
			stopGpsBlink();
		}
	};

	private boolean hasLocationPermission = false;
	private final int  locationPermissionCode=13239;

	/**
	 * The flag is cleared first. Only a grant of the first permission under this request code sets
	 * it and resumes startLocationUpdates.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		hasLocationPermission = false;
		if (requestCode == locationPermissionCode && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			hasLocationPermission = true;
			startLocationUpdates();
		}
	}
	/**
	 * On the first press without permission, checkLocationPermission starts the request and this
	 * method returns; onRequestPermissionsResult calls it again once access is granted.
	 */
	private void startLocationUpdates() {
		checkLocationPermission();
		if (!hasLocationPermission) return;

		try {
			if (locationManager == null)
				locationManager = (LocationManager) activity.getApplicationContext().getSystemService(LOCATION_SERVICE);
			if (blinkAnimation == null) {
				blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);
			}
			try {
				// With GPS off, the fields show "...", which later fails to parse in savePoi and
				// brings up the missing-position message. The settings screen opens and the flag
				// is set for onResume. Blinking starts in both cases.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					((EditText)findViewById(R.id.gps_lat_et)).setText("...");
					((EditText)findViewById(R.id.gps_lon_et)).setText("...");
					// show window for adjust GPS
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					waitingForGpsSettings=true;
					activity.startActivity(intent);
				}
				startGpsBlink();
			} catch (Exception e2) {}
		} catch (Exception e) { }
		if(locationManager != null) {
			// Removing first keeps the listener from being registered twice on repeated presses.
			// Updates are asked for every 1 ms and 1 m.
			locationManager.removeUpdates(locationListener);
			try { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1f, locationListener); }
			catch (SecurityException exc) { }
		}
	}
	/**
	 * The flag becomes true synchronously only when the permission is already granted. Otherwise
	 * the request is asynchronous, the flag stays false and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkLocationPermission() {
		hasLocationPermission = false;
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			hasLocationPermission = true;
		} else {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionCode);
		}
	}

	private void savePoi() {
		// Save POI to DB
		ContentValues vals	= new ContentValues();

		vals.put(getString(R.string.tc_poi_name), ((EditText)findViewById(R.id.name_et)).getText().toString().trim());
		vals.put(getString(R.string.tc_poi_desc), ((EditText)findViewById(R.id.descr_et)).getText().toString().trim());

		// An empty name shows the name label with its colon turned into " ?" and saves nothing.
		if(((EditText)findViewById(R.id.name_et)).getText().toString().isEmpty()) {
			ThemeHelper.showMessageDialog(activity, activity.getString(R.string.text_Name).replace(":", " ?"));

			return;
		}

		// Either coordinate field being empty blocks the save with the no-position message.
		if( (((EditText)findViewById(R.id.gps_lat_et)).getText().toString().isEmpty()) ||
			(((EditText)findViewById(R.id.gps_lon_et)).getText().toString().isEmpty())) {
			ThemeHelper.showMessageDialog(activity, activity.getString(R.string.text_NoGpsPositionYet));

			return;
		}

		// Coordinates are shown with "%.6f" in the default locale, which can use a decimal comma,
		// so "52,123456" is turned into 52.123456 before parsing. If parsing fails, nothing is
		// saved and the missing-position message shows.
		try{ vals.put(getString(R.string.tc_poi_gpsLat), Double.parseDouble(((EditText)findViewById(R.id.gps_lat_et)).getText().toString().replace(",", ".").trim()));}catch(Exception e){ThemeHelper.showMessageDialog(activity, activity.getString(R.string.text_NoGpsPositionYet)); return;}
		try{ vals.put(getString(R.string.tc_poi_gpsLon), Double.parseDouble(((EditText)findViewById(R.id.gps_lon_et)).getText().toString().replace(",", ".").trim()));}catch(Exception e){ThemeHelper.showMessageDialog(activity, activity.getString(R.string.text_NoGpsPositionYet)); return;}

		// Insert or Update
		if (poiId == -1)
			PoiTable.insertPoi(vals,activity,dbHelper);
		else
			PoiTable.updatePoi(poiId,vals,getApplicationContext(),dbHelper);

		setResult(RESULT_OK);
		finish();
	}

	// Start GPS button blinking
	private void startGpsBlink() {
		// Replaces the button icon with the theme's animated drawable; the cast requires that
		// resource to be an AnimationDrawable. The start is posted so it runs after the image
		// change is applied.
		ImageView gpsImgView = (ImageView)findViewById(R.id.gps_btn_iv);
		gpsImgView.setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.ic_gps_blink));
		gpsAnimation = (AnimationDrawable) gpsImgView.getDrawable();
		gpsAnimation.setCallback(gpsImgView);
		gpsAnimation.setVisible(true, true);
		gpsImgView.post(new BlinkRunnable());
	}
	class BlinkRunnable implements Runnable {
		@Override
		public void run() {
			if(gpsAnimation != null)
				gpsAnimation.start();
		}
	}
	/**
	 * Does the same as BlinkRunnable.
	 */
	class SatBlinkRunnable implements Runnable {
		@Override
		public void run() {
			if(gpsAnimation != null)
				gpsAnimation.start();
		}
	}
	/**
	 * Posts a start of the old animation, then at once swaps the image to the static satellite
	 * icon, so the static icon is what stays shown.
	 */
	private void stopGpsBlink() {
		if(gpsAnimation == null) return;
		ImageView gpsImgView = (ImageView)findViewById(R.id.gps_btn_iv);
		gpsImgView.post(new SatBlinkRunnable());
		gpsImgView.setImageResource(ThemeHelper.getThemeResourceId(activity, R.attr.ic_gps_sat_blue_formbtn));
	}

	/**
	 * Only RESULT_OK results are handled. Code 322993 does nothing. Code 13452 is the map picker
	 * started by the map button: with both "la" and "ln" present, it sets the position, name
	 * ("lnm") and description ("lds"); otherwise nothing changes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode != Activity.RESULT_OK) return;

		if(requestCode == 322993) {

		} else if (requestCode == 13452) {

			if( (data != null) && data.hasExtra("la") && data.hasExtra("ln")) {
				lastLocation.setLatitude( data.getDoubleExtra("la", -1) );
				lastLocation.setLongitude( data.getDoubleExtra("ln", -1) );

				final EditPOIAct me=EditPOIAct.this;
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						((EditText)me.findViewById(R.id.gps_lat_et)).setText(String.format("%.6f", lastLocation.getLatitude()));
						((EditText)me.findViewById(R.id.gps_lon_et)).setText(String.format("%.6f", lastLocation.getLongitude()));
						((EditText)me.findViewById(R.id.name_et)).setText(data.getStringExtra("lnm"));
						((EditText)me.findViewById(R.id.descr_et)).setText(data.getStringExtra("lds"));
					}
			    });
		    }
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * The "pid" extra selects an existing POI for editing. With no "pid" and none of "pn", "pla"
	 * or "pln", the screen finishes, although the rest of onCreate still runs because finish()
	 * does not return.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set background and colors
		ThemeHelper.applyUiTheme(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_poi_act);

        if( (getIntent() != null) && getIntent().hasExtra("pid") ) {
        	poiId = getIntent().getLongExtra("pid", -1);
		}
		else if( (getIntent() != null) &&
				 !(getIntent().hasExtra("pn") || getIntent().hasExtra("pla") || getIntent().hasExtra("pln")) ) {
			finish();
		}

		// A new POI starts with all four fields empty.
		if(poiId == -1){
			((EditText)findViewById(R.id.name_et)).setText("");
			((EditText)findViewById(R.id.descr_et)).setText("");
			((EditText)findViewById(R.id.gps_lat_et)).setText("");
			((EditText)findViewById(R.id.gps_lon_et)).setText("");
		}

		// Resets the static sentinel, because the value left by an earlier instance would
		// otherwise carry over.
		lastLocation.setLatitude(-1);
		lastLocation.setLongitude(-1);


        // Prepare DB helper

        dbHelper=new PeerDbHelper(getApplicationContext());

		waitingForGpsSettings=false;

		// Prefilling needs all three extras. For example, "pn" alone keeps the screen open, but
		// the fields stay empty.
		if( (getIntent() != null) && getIntent().hasExtra("pn") &&
									 getIntent().hasExtra("pla") &&
									 getIntent().hasExtra("pln") ) {
			// Setup POI parameters from passed values to new POI
			((EditText)findViewById(R.id.name_et)).setText( getIntent().getStringExtra("pn") );
			((EditText)findViewById(R.id.descr_et)).setText("");
			lastLocation.setLatitude( getIntent().getDoubleExtra("pla", 0.D) );
			lastLocation.setLongitude( getIntent().getDoubleExtra("pln", 0.D) );
			((EditText)findViewById(R.id.gps_lat_et)).setText(String.format("%.6f", lastLocation.getLatitude()));
			((EditText)findViewById(R.id.gps_lon_et)).setText(String.format("%.6f", lastLocation.getLongitude()));
		}


		// Event listeners
		findViewById(R.id.gps_btn_iv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLocationUpdates();
			}
		});

		findViewById(R.id.map_btn_iv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MapOsmSetLocAct_rdr.class);

				// Mode 1 is sent when no position is known (-1, -1), otherwise mode 2 with the
				// current coordinates. The name goes out twice, as "pn" and "lnm".
				int mapMode= lastLocation.getLatitude()==-1 &&  lastLocation.getLongitude()==-1 ? 1 : 2;
				intent.putExtra("md", mapMode);

				intent.putExtra("id", poiId);
				intent.putExtra("la", lastLocation.getLatitude());
				intent.putExtra("ln", lastLocation.getLongitude());
				String lnm = ((EditText)findViewById(R.id.name_et)).getText().toString();
					   lnm = (lnm == null) ? "" : lnm;
				intent.putExtra("pn", lnm );
				lnm = ((EditText)findViewById(R.id.name_et)).getText().toString();
				lnm = (lnm == null) ? "" : lnm;
				String lds = ((EditText)findViewById(R.id.descr_et)).getText().toString();
				lds = (lds == null) ? "" : lds;
				intent.putExtra("lnm", lnm );
				intent.putExtra("lds", lds );

				startActivityForResult(intent, 13452);
			}
		});

		// The delete button exists only for a stored POI and asks for confirmation through
		// deleteCallback.
		if(poiId == -1)
			findViewById(R.id.del_btn).setVisibility(View.GONE);
		else {
				findViewById(R.id.del_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DialogHelper.showConfirmDialog(v, "?", deleteCallback, false);
					}
				});
		}

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePoi();
			}
		});

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});


		// Load POI properties from DB
		if (!waitingForGpsSettings) {
			// Load from DB
			ContentValues vals = PoiTable.getPoi(poiId, getApplicationContext(), dbHelper);
			if (vals == null)
				return;

			vals.getAsInteger(getString(R.string.tc_poi_type));

			((EditText)findViewById(R.id.name_et)).setText( vals.getAsString(getString(R.string.tc_poi_name)) );
			((EditText)findViewById(R.id.descr_et)).setText( vals.getAsString(getString(R.string.tc_poi_desc)) );
			// Stored coordinates fill the fields only if no position came from the "pla"/"pln"
			// extras.
			if(lastLocation.getLatitude()==-1 && lastLocation.getLongitude()==-1) {
				lastLocation.setLatitude( vals.getAsDouble(getString(R.string.tc_poi_gpsLat) ) );
				lastLocation.setLongitude( vals.getAsDouble(getString(R.string.tc_poi_gpsLon) ) );
				((EditText)findViewById(R.id.gps_lat_et)).setText(String.format("%.6f", lastLocation.getLatitude()));
				((EditText)findViewById(R.id.gps_lon_et)).setText(String.format("%.6f", lastLocation.getLongitude()));
			}

		}

		// The dialog is built here but not shown anywhere in this class; onResume and onDestroy
		// only hide it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("...");
		progressDialog.setCancelable(false);
    }

	/**
	 * Unregisters the GPS listener, hides dialogs and closes the database helper.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(locationManager != null)
			locationManager.removeUpdates(locationListener);
        if(progressDialog != null)
        	progressDialog.hide();

		if(activeDialog != null && activeDialog.isShowing())
			activeDialog.dismiss();

        if(dbHelper != null)
        	dbHelper.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(progressDialog != null)
			progressDialog.hide();

		// After returning from location settings, the listener is removed and requested again, so
		// a provider enabled there starts delivering fixes.
		if(waitingForGpsSettings) {
			waitingForGpsSettings=false;
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1f, locationListener);
				} catch (SecurityException exc) {
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The ad container is hidden once the trial period has expired and shown otherwise,
		// rechecked each time the screen starts.
		if(TrialPeriod.isTrialExpired(activity)) {
			findViewById(R.id.adViewContainer).setVisibility(View.GONE);
		} else {
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
		}
	}
}
