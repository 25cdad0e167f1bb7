/*
 * A Canvas subclass that records each drawCircle centre, each drawText string and the first rotate
 * angle, and still draws onto a square bitmap. drawRadarOf sizes that bitmap from the radar view's
 * layout width and calls onDraw directly, with no layout pass.
 */
package gmin.app.personalradar.free.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.map.view.RadarView;
import gmin.app.personalradar.free.R;

/**
 * Test helper: draws the radar the radar screen shows and notes what it drew (circle centres in
 * the radar's own coordinates, texts, and the first turn, which is the heading).
 */
class RadarCanvas extends Canvas
{
	final List<float[]> circles = new ArrayList<>();
	final List<String> texts = new ArrayList<>();
	/**
	 * Stays null until the first rotate. Later rotations are drawn but not recorded.
	 */
	Float turn;
	final int size;

	private RadarCanvas(int size)
	{
		super(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
		this.size = size;
	}

	/** Draws the RadarView that LocTrackerAct put into its radar container. */
	static RadarCanvas drawRadarOf(Activity act)
	{
		RadarView radar = (RadarView) ((ViewGroup) act.findViewById(R.id.rdrCircle_ll)).getChildAt(0);
		// The layout width must be a fixed pixel size; MATCH_PARENT or WRAP_CONTENT are negative
		// and Bitmap.createBitmap would throw.
		RadarCanvas canvas = new RadarCanvas(radar.getLayoutParams().width);
		radar.onDraw(canvas);
		return canvas;
	}

	float[] lastCircle()
	{
		// Throws if nothing was drawn.
		return circles.get(circles.size() - 1);
	}

	@Override
	public void drawCircle(float cx, float cy, float radius, Paint paint)
	{
		circles.add(new float[] {cx, cy});
		super.drawCircle(cx, cy, radius, paint);
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint)
	{
		texts.add(text);
		super.drawText(text, x, y, paint);
	}

	@Override
	public void rotate(float degrees)
	{
		if (turn == null) turn = degrees;
		super.rotate(degrees);
	}
}
