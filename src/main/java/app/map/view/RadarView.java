/*
 * Draws a round radar disc with range rings, a crosshair, the user's own dot, and markers for
 * selected peers and stored points of interest, each placed by its distance and bearing from the
 * last known location. The constructor fixes the size, heading, display rotation, range and label
 * setting, and prepares the paints and crosshair path. onDraw rebuilds the whole picture on each
 * call, reading peers and POIs from the database every time. The canvas is turned by the heading,
 * so markers turn with it, while labels are turned back about their own marker to stay level.
 */
package app.map.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader.TileMode;
import android.location.Location;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import android.widget.ImageView;

import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;
import app.db.PoiTable;

import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.map.LocationTracker;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends ImageView implements View.OnTouchListener{

    /**
     * Holds no path segments here; onDraw draws only crossPath.
     */
    Path radarPath = new Path();
    /**
     * Two full-size lines through the centre, built once in the constructor from the width and
     * height passed in.
     */
    Path crossPath = new Path();
    CornerPathEffect cornerEffect;
	Context context;
	PeerDbHelper dataSource;
	int app_mode = 0;
	List<Point> listPoints = new ArrayList<Point>();
	/**
	 * One of the Surface.ROTATION_* values; onDraw subtracts the matching angle from the heading.
	 */
	int screenRotation = 0;
	/**
	 * Metres shown at a scale distance of wd/2 pixels from the centre.
	 */
	int radarRange = 150;
	/**
	 * Height and width in pixels, fixed at construction; every centre, radius and scale in onDraw
	 * comes from these rather than the view's measured size.
	 */
	int ht = 0;
	int wd = 0;
	/**
	 * Heading in degrees that onDraw turns the canvas by.
	 */
	float rotation = 0;
	//
	boolean showName = true;
	int circleColor = Color.argb(255, 60, 60, 60);  // round circles
	//
	Paint backgroundPaint = new Paint();
	/**
	 * Its colour and stroke width are changed during onDraw and set back before the next use, so
	 * the next call starts from the same state.
	 */
	Paint circlePaint = new Paint();
	Paint dotPaint = new Paint();
	/**
	 * Reused for every demo, peer and POI marker; each marker gets a new shader centred on its own
	 * position before drawing.
	 */
	Paint markerPaint = new Paint();
	
	/**
	 * screenRotation is the display rotation (Surface.ROTATION_*), radarRange the distance in metres
	 * that reaches the disc edge. Width and height are fixed here, so the crosshair path does not
	 * follow later size changes.
	 */
	public RadarView(Context context, PeerDbHelper dataSource, int width, int height, float rotationData, int screenRotation,int radarRange, boolean bShowName,int appMode)
	{
		super(context);
		this.app_mode = appMode;
		this.context = context;
		this.dataSource=dataSource;
		this.wd = width;
		this.ht = height;
		this.rotation = rotationData;
		this.screenRotation = screenRotation;
		this.radarRange = radarRange;
		this.showName = bShowName;
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);
		cornerEffect = new CornerPathEffect(30);
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setStrokeCap(Cap.ROUND);
		backgroundPaint.setStrokeWidth(0);
		backgroundPaint.setStrokeJoin(Join.ROUND);
		backgroundPaint.setStrokeCap(Cap.ROUND);
		backgroundPaint.setAntiAlias(true);
		//
		circlePaint.setStyle(Style.STROKE);
		circlePaint.setStrokeCap(Cap.ROUND);
		circlePaint.setStrokeWidth(1);
		circlePaint.setColor(circleColor);
		circlePaint.setStrokeJoin(Join.ROUND);
		circlePaint.setStrokeCap(Cap.ROUND);
		circlePaint.setAntiAlias(true);
		//
		dotPaint.setStyle(Style.FILL);
		dotPaint.setStrokeWidth(0);
		dotPaint.setStrokeJoin(Join.ROUND);
		dotPaint.setStrokeCap(Cap.ROUND);
		dotPaint.setAntiAlias(true);
		dotPaint.setColor(0xFFAAAAAA);
		markerPaint.setStyle(Style.FILL);
		markerPaint.setStrokeWidth(0);
		markerPaint.setStrokeJoin(Join.ROUND);
		markerPaint.setStrokeCap(Cap.ROUND);
		markerPaint.setAntiAlias(true);
		//
		crossPath.moveTo(0, height/2);
		crossPath.lineTo(width, height/2);
		crossPath.moveTo(width/2,0 );
		crossPath.lineTo(width/2, height);
		// Closing the path joins the end of the vertical line back to the start of the last
		// subpath.
		crossPath.close();
	}
	@Override
	public void onDraw(Canvas canvas)
	{
		 super.onDraw(canvas);
		// Only the size bits of screenLayout are kept, so the XLARGE test ignores the other layout
		// flags.
		int screenSize =context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean bXLarge=false;
		if(screenSize ==  Configuration.SCREENLAYOUT_SIZE_XLARGE)
			bXLarge=true;

		// rotation corrected by the screen orientation
    	float orientationFactor = rotation;
		// ROTATION_0 and any other value leave the heading unchanged. With a heading of 30 and
		// ROTATION_90, the canvas turns by -60 degrees.
		switch(screenRotation)
		{
		case Surface.ROTATION_90:
			orientationFactor = rotation - 90;
			break;
		case Surface.ROTATION_180:
			orientationFactor = rotation - 180;
			break;
		case Surface.ROTATION_270:
			orientationFactor = rotation - 270;
			break;
		}

		// Everything drawn after this point is rotated about the centre, including the crosshair
		// and all markers.
		canvas.rotate(orientationFactor,wd/2,ht/2);
		//
		int margin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		int x = wd / 2 - margin;
		// The gradient spreads over half the height, while the filled disc has radius wd/2 minus
		// the margin.
		backgroundPaint.setShader(new RadialGradient(wd / 2, ht / 2, ht / 2, Color.argb(255, 12, 70, 10), Color.argb(255, 2, 23, 6), TileMode.MIRROR));
		canvas.drawCircle(wd / 2, ht / 2, x, backgroundPaint);
		//
		x = wd / 6 - margin;
		// inner ring drawn in a shifted color, restored afterwards
		int v = circlePaint.getColor()-15658735;
		
		// The offset is taken off before the innermost ring and added back straight after, so the
		// middle and outer rings use the original circleColor.
		circlePaint.setColor(v);
		canvas.drawCircle(wd / 2, ht / 2, x, circlePaint);
		circlePaint.setColor(v+15658735);
		x = wd / 3 - margin;
		canvas.drawCircle(wd / 2, ht / 2, x, circlePaint);
 
		x = wd / 2 - margin;
		// The outer ring is stroked as wide as the margin over the disc edge; the width goes back
		// to 1 before the crosshair is drawn.
		circlePaint.setStrokeWidth(margin);
		canvas.drawCircle(wd / 2, ht / 2, x, circlePaint);
		//
		// put crosshair
		circlePaint.setStrokeWidth(1);
	    canvas.drawPath(crossPath, circlePaint);
	    int radius=0;
	    if(bXLarge==true)
	    {
	    	// Extra-large screens get a smaller share of the width; with wd 800 the top dot is 8
	    	// pixels against 10 on other screens.
	    	radius =wd/100;
	    	
	    }
		else
	    {
		  radius =wd/80;
	    }
		dotPaint.setShader(new RadialGradient(wd / 2, 0+margin, radius, Color.argb(255, 20, 200, 240), Color.argb(255, 10, 180, 200), TileMode.MIRROR));
		  // Sits at the top edge of the disc, so it turns with the canvas rotation.
		  canvas.drawCircle(wd / 2,0+margin, radius, dotPaint);
		// add user circle - dot
		  radius = wd / 50;
		  if(bXLarge==true)
			  radius =wd/65;
		  
		// if you have no coordinate
		  Location currentLocation = LocationTracker.getLastLocation();
		// A latitude and longitude of exactly 0 counts as having no fix, and the user dot turns
		// grey; demo mode always gets the yellow dot.
		if(

				currentLocation.getLatitude() == 0 &&
				currentLocation.getLongitude() == 0 &&
				app_mode!=1

				)
		{
			dotPaint.setShader(new RadialGradient(wd / 2, ht / 2, radius, Color.argb(255, 220, 220, 220), Color.argb(255, 170, 170, 170), TileMode.MIRROR));
		}
		else
		{
			dotPaint.setShader(new RadialGradient(wd / 2, ht / 2, radius, Color.argb(255, 220, 220, 17), Color.argb(255, 180, 180, 12), TileMode.MIRROR));
		}
        canvas.drawCircle(wd / 2, ht / 2, radius, dotPaint);
		//
		radius = wd / 40;
		if(bXLarge==true)
			radius =wd/65;
		
		// Label text size follows the marker radius, for example radius 20 gives 36-pixel text.
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Style.FILL);
		p.setTextSize(radius*1.8f);
		// Demo mode adds two markers at fixed screen fractions, drawn whatever the database holds.
		if(app_mode==1)// demo mode
		  {

			int x1 = wd/3;
			int y1 = ht/3;
			markerPaint.setShader(new RadialGradient(x1, y1, radius, Color.argb(255, 10, 255, 10), Color.argb(255, 5, 170, 5), TileMode.MIRROR));
			canvas.drawCircle(x1, y1, radius, markerPaint);

			if(showName==true)
			  {
				  // The rotation is undone about the marker itself, so the label stays level, and
				  // restore drops it before the next marker.
				  canvas.save();
				  canvas.rotate(-orientationFactor,x1,y1);
				  canvas.drawText("H.S",x1-radius*1,y1+radius*3, p);
				  canvas.restore();
			  }
			x1 = (int)(wd*0.80f);

			y1 = (int)(ht*0.5);
			markerPaint.setShader(new RadialGradient(x1, y1, radius, Color.argb(255, 255, 10, 10), Color.argb(255, 170, 7, 7), TileMode.MIRROR));
			canvas.drawCircle(x1, y1, radius, markerPaint);

			if(showName==true)
			  {
				  canvas.save();
				  canvas.rotate(-orientationFactor,x1,y1);
				  canvas.drawText("D.V",x1-radius*1,y1+radius*3, p);
				  canvas.restore();
			  }
		 }
  		// One Location is reused as scratch for all peers and POIs, so each step below must set
  		// both coordinates again before measuring.
  		Location loc2 = new Location("gps");
	    ArrayList<PeerRecord> peers = PeerTable.getSelectedPeers(context, dataSource);
	    if(peers!=null)
	    {
		 for (PeerRecord peerRecord : peers) 
		  {
			 ContentValues cv = peerRecord.getValues();

				// Peers whose found flag is 0 are skipped and never drawn.
				if(cv.getAsInteger( context.getString(R.string.tc_peer_found_flag))==0)
					continue;
				
				float peerLon = cv.getAsFloat(context.getString(R.string.tc_peer_gpsLon));
				float peerLat = cv.getAsFloat(context.getString(R.string.tc_peer_gpsLat));
				
				long peerUpdtTS = cv.getAsLong(context.getString(R.string.tc_peer_gpsUpdtTs));

				String peerName = cv.getAsString(context.getString(R.string.tc_peer_name));

				peerName = peerName.trim();
				
				loc2.setAltitude(0);
				loc2.setLongitude(peerLon);
				loc2.setLatitude(peerLat);
				
				// keep longitude same as your and find in NS direction
				loc2.setLongitude(currentLocation.getLongitude());
				float distTargetNS = currentLocation.distanceTo(loc2);
				
				// keep latitude same as your and find in EW direction
				loc2.setLongitude(peerLon);
				loc2.setLatitude(peerLat);
				
				// With the user's latitude and the peer's longitude, the distance is the east-west
				// part alone.
				loc2.setLatitude(currentLocation.getLatitude());
				float distTargetEW = currentLocation.distanceTo(loc2);
				// 
				float mew = (distTargetEW / radarRange) * (wd / 2.0f);
				float mns = (distTargetNS / radarRange) * (wd / 2.0f);
				//
				int peerX=wd / 2; // center point/init;
				int peerY= ht / 2; // center point/init;
				// correct the sign;
				//
				loc2.setLongitude(peerLon);
				// Both real coordinates are restored so the bearing points at the peer itself; the
				// bearing only picks the signs for mew and mns.
				loc2.setLatitude(peerLat);
				float bearing = currentLocation.bearingTo(loc2); // +bearing - loc on right side and -ve - loc on left side
				// bearingTo gives degrees east of north in (-180, 180]. Screen y grows downward,
				// so north subtracts. A bearing of exactly 0 (due north) goes with the north-east quarter.
				if(bearing >= 0 && bearing <= 90)
				{
					peerX = (int) (peerX + mew);
					peerY = (int) (peerY - mns);
				}
				else if(bearing > 90 && bearing <= 180)
				{
					peerX = (int) (peerX + mew);
					peerY = (int) (peerY + mns);
				}
				else if(bearing < 0 && bearing >= -90)
				{
					peerX = (int) (peerX - mew);
					peerY = (int) (peerY - mns);
				}
				else if(bearing < -90 && bearing >= -180)
				{
					peerX = (int) (peerX - mew);
					peerY = (int) (peerY + mns);
				}
				// add peer circle
				if( cv.getAsInteger(context.getString(R.string.tc_peer_found_flag)) > 0)
				{
				   markerPaint.setShader(new RadialGradient(peerX, peerY, radius, Color.argb(255, 10, 255, 10), Color.argb(255, 5, 170, 5), TileMode.MIRROR));
				}
				else
				{
					markerPaint.setShader(new RadialGradient(peerX, peerY, radius, Color.argb(255, 255, 10, 10), Color.argb(255, 170, 7, 7), TileMode.MIRROR));
				}
				canvas.drawCircle(peerX, peerY, radius, markerPaint);
				// Names of five or more characters are cut down: "Alpha Bravo" becomes "A.B" from
				// the first letters of its first two words, and a one-word name such as "Charlie"
				// becomes "Char". Shorter names are shown in full.
				if(peerName.length() >= 5)
				{
					String[] names = peerName.split(" ");
					if(names.length>1)
					 peerName=names[0].substring(0,1)+"."+names[1].substring(0,1);
					else
					 peerName=peerName.substring(0,4);
					
				}
				//
				if(showName==true)
				{
				  canvas.save();
				  canvas.rotate(-orientationFactor,peerX,peerY);
				  // The label starts one radius left of the marker and three radii below it.
				  canvas.drawText(peerName,peerX-radius*1,peerY+radius*3, p);
				  canvas.restore();
				}

		  }
	    
	    }
	    
		// POIs are drawn after the peers, so they cover any peer at the same spot.
		ArrayList<PeerRecord> poiList = PoiTable.listAll(context, dataSource);
	    if(poiList==null)
		 return;
	    
	    for(PeerRecord pr:poiList)
	    {
	    	ContentValues cv = pr.getValues();
	    	float poiLon =cv.getAsFloat(context.getString(R.string.tc_poi_gpsLon));
	    	float poiLat =cv.getAsFloat(context.getString(R.string.tc_poi_gpsLat));
	    	String poiName= cv.getAsString(context.getString(R.string.tc_poi_name)).trim();
	    	
	    	loc2.setLongitude(poiLon);
			loc2.setLatitude(poiLat);
			// keep longitude same as your and find in NS direction
			loc2.setLongitude(currentLocation.getLongitude());	
			loc2.setAltitude(0);
  			//
  			float distTargetNS = currentLocation.distanceTo(loc2);
			// keep latitude same as your and find in EW direction
			loc2.setLongitude(poiLon);
			loc2.setLatitude(poiLat);
			
			loc2.setLatitude(currentLocation.getLatitude());
			loc2.setAltitude(0);
			//
			float distTargetEW = currentLocation.distanceTo(loc2);// left/right
			//
			float mew = (distTargetEW / radarRange) * (wd / 2);
			float mns = (distTargetNS / radarRange) * (wd / 2);
			// show POI or location;
			int peerX=wd / 2; // center point/init;
			int peerY= ht / 2; // center point/init;
			// correct the sign
			loc2.setLongitude(poiLon);
			loc2.setLatitude(poiLat);
			
			float bearing = currentLocation.bearingTo(loc2); // +bearing - loc on right side and -ve - loc on left side

			// Same quarter rule as for peers: north raises the marker on screen, east moves it
			// right.
			if(bearing >= 0 && bearing <= 90)
			{
				peerX=(int) (peerX + mew);
				peerY=(int) (peerY - mns);
			}
			else if(bearing > 90 && bearing <= 180)
			{
				peerX=(int) (peerX + mew);
				peerY=(int) (peerY + mns);
			}			 
			else if(bearing < 0 && bearing >= -90)
			{
				peerX=(int) (peerX - mew);
				peerY=(int) (peerY - mns);
			}
			else if(bearing < -90 && bearing >= -180)
			{
				peerX=(int) (peerX - mew);
				peerY=(int) (peerY + mns);
			}
			// 
			markerPaint.setShader(new RadialGradient(peerX, peerY, radius, Color.argb(255, 255, 10, 255), Color.argb(255, 170, 5, 160), TileMode.MIRROR));
			canvas.drawCircle(peerX, peerY, radius, markerPaint);
			//
			if(showName==true)
			  {
				  canvas.save();
				  canvas.rotate(-orientationFactor,peerX,peerY);
				  canvas.drawText(poiName,peerX-radius*1 , peerY+radius*3, p);
				
				  canvas.restore();
			  }
			
	    } //end for            
	
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves every touch event unconsumed, so it passes on to other handlers.
		return false;
	}

}
