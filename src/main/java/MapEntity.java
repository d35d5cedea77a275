/*
 * Holds one map object that WorldScene fills from an entity packet, with its kind, label, tile
 * position in pixels and image looked up by imageId.
 */
import javax.microedition.lcdui.Image;

public class MapEntity {
    public int id;
    public byte kind;
    public String label;
    public Image image;
    public int x;
    public int y;
    public short imageId;
    private final WorldScene owner;

    private MapEntity(WorldScene screen) {
        this.owner = screen;
    }

    public MapEntity(WorldScene screen, WorldScreenTag tag) {
        this(screen);
    }
}
