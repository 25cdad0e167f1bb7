/*
 * An osmdroid tile overlay whose colour filter is swapped by update. After each call, the overlay
 * draws every tile through the chosen filter until the next call.
 */
package app.map.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Draws the map tiles through the colour filter of the stored colour mode.
 */
public class TileColorOverlay extends TilesOverlay
{
	public TileColorOverlay(MapTileProviderBase tileProvider, Context ctx)
	{
		super(tileProvider, ctx);
	}

	/**
	 * colorMode 1 (day) shows the tiles as they are and 2 (day) in grey; 3 (night) inverts them
	 * and 4 (night) inverts them at half brightness; 5, the print mode, and any other value show
	 * them as they are. The filter depends on colorMode alone: mode and zoomLevel leave it as it
	 * is.
	 */
	public void update(int mode, int colorMode, int zoomLevel)
	{
		// The filter stays null for modes 1 and 5 and for unknown modes, and setColorFilter(null)
		// clears any earlier filter.
		ColorFilter filter = null;
		switch (colorMode)
		{
			case 2:
				ColorMatrix grey = new ColorMatrix();
				grey.setSaturation(0);
				filter = new ColorMatrixColorFilter(grey);
				break;
			case 3:
				// INVERT_COLORS is osmdroid's ready-made inverting filter.
				filter = INVERT_COLORS;
				break;
			// Example: a channel of 200 gives 27.5, 0 gives 127.5 and 255 gives 0. The last row
			// keeps alpha unchanged.
			case 4:
				// each channel becomes (255 - c) / 2
				filter = new ColorMatrixColorFilter(new float[] {
						-0.5f, 0, 0, 0, 127.5f,
						0, -0.5f, 0, 0, 127.5f,
						0, 0, -0.5f, 0, 127.5f,
						0, 0, 0, 1, 0 });
				break;
		}
		setColorFilter(filter);
	}
}
