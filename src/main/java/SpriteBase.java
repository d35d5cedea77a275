/*
 * Base holder for a sprite's id, image, position and height, and its constructors only record the
 * owning screen.
 */
import javax.microedition.lcdui.Image;

public class SpriteBase {
    public short id;
    public Image image;
    public int x;
    public int y;
    public int height;
    private final WorldScreen owner;

    private SpriteBase(WorldScreen screen) {
        this.owner = screen;
    }

    public SpriteBase(WorldScreen screen, WorldScreenTag tag) {
        this(screen);
    }
}
