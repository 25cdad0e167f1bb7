/*
 * Rotates each bitmap it is given by one fixed bearing before showing it, so a north-pointing
 * image ends up pointing along that bearing.
 */
package app.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * A marker image turned by a bearing, so getDrawable() gives the map a marker pointing that way.
 */
public class BearingMarker extends ImageView
{
	private final float bearing;

	/**
	 * bearing is in degrees clockwise from north; the bitmaps given later point north.
	 */
	public BearingMarker(Context ctx, float bearing)
	{
		super(ctx);
		this.bearing = bearing;
	}

	/**
	 * Shows bm turned clockwise by the bearing about its centre. The result is the turned
	 * image's bounding box, so its centre stays the marker's centre.
	 */
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		Matrix m = new Matrix();
		// postRotate turns about the origin, and createBitmap then shifts the result into a new
		// bitmap that just holds it, so the pivot does not matter here.
		m.postRotate(bearing);
		// Example: a 100x40 bitmap at bearing 90 becomes 40x100, and at 45 it grows to about
		// 99x99. The last argument smooths the turned pixels.
		super.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true));
	}
}
