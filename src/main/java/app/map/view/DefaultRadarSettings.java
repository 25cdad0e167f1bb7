/*
 * Supplies fixed radar settings: zoom levels 2 to 18 and overlay mode 1.
 */
package app.map.view;

public class DefaultRadarSettings implements RadarSettings {
    public DefaultRadarSettings(){}

    @Override
    public int getMaxZoomLevel() { return 18;}

    @Override
    public int getMinZoomLevel() { return 2;}

    @Override
    public int getOverlayMode() { return 1;}

}
