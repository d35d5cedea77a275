/*
 * Holds one frame image with its index and offset.
 */
import javax.microedition.lcdui.Image;

public class SpriteFrame {
    public Image frameImage;
    public short frameIndex;
    public short frameX;
    public short frameY;
}
