/*
 * Read-only numbers the map screen asks for through three getters.
 */
package app.map.view;

/**
 * Fixed numbers of the map screen: zoom limits and the tile overlay mode (DefaultRadarSettings
 * gives them).

 */
public interface RadarSettings
{
	int getMaxZoomLevel();

	int getMinZoomLevel();

	int getOverlayMode();
}
