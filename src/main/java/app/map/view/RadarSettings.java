package app.map.view;

/**
 * Fixed numbers of the map and radar screens (DefaultRadarSettings gives them).
 */
public interface RadarSettings
{
	int getSectorCount();

	int getStrokeWidth();

	int getDefaultMode();
}
