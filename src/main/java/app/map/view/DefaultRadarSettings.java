package app.map.view;

/**
 * Fixed settings; each getter returns a constant and nothing can be configured.
 */
public class DefaultRadarSettings implements RadarSettings {
    public DefaultRadarSettings(){}

    @Override
    public int getSectorCount() { return 18;}

    @Override
    public int getStrokeWidth() { return 2;}

    @Override
    public int getDefaultMode() { return 1;}

}
