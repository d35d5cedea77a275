/*
 * Holds one city marker: the server's city id, block id, icon id, label and block-local position,
 * plus the loaded icon and the area-pixel position that NavMapScreen computes from the local
 * position.
 */
import javax.microedition.lcdui.Image;

public class CityMarker
{
    public short cityId;
    public int blockId;
    public short iconId;
    public Image icon;
    public String label;
    /**
     * localX and localY are relative to the marker's block; updateCityPositions shifts them by -20
     * and -10 when converting.
     */
    public short localX;
    public short localY;
    public int screenX;
    public int screenY;
    private final NavMapScreen owner;

    private CityMarker(NavMapScreen owner)
    {
        this.owner = owner;
        // -1 means the marker has not been placed yet, and drawCityNames skips it.
        screenX = -1;
        screenY = -1;
    }

    public CityMarker(NavMapScreen owner, AccessToken unused)
    {
        this(owner);
    }
}
