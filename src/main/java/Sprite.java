/*
 * Abstract base for drawable game objects that share the engine, network thread, images and
 * graphics contexts; subclasses supply key handling, painting, data loading and reset.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    public GameEngine game;
    public NetworkThread network;
    public Image image;
    public String[] labels;
    public Image bufferImage;
    public Graphics imageGraphics;
    public Graphics bufferGraphics;
    public int width;
    public int height;
    public short flags = 0;
    public int frame = 0;
    public int timer = 0;
    public int posX;
    public int posY;
    public int speed;

    public Sprite(GameEngine game, NetworkThread network, Image image,
                  Image bufferImage, Graphics imageGraphics, Graphics bufferGraphics) {
        this.game = game;
        this.network = network;
        this.image = image;
        this.bufferImage = bufferImage;
        this.imageGraphics = imageGraphics;
        this.bufferGraphics = bufferGraphics;
        // Size is read once from the image here, so a later change to image does not update width
        // or height; a null image throws NullPointerException.
        this.width = image.getWidth();
        this.height = image.getHeight();
    }
    /**
     * Both setters do nothing unless a subclass overrides them.
     */
    public void setDelay(long delay) {}
    public void setFrame(int index) {}

    public abstract void handleKey(int key);
    public abstract void paint(Graphics g);
    public abstract boolean loadData(byte type, DataInputStream in);
    public abstract void reset();

    // Requests a repaint of the canvas
    public final void requestRepaint() {
        // The flag is static, so every sprite sets the same one; nothing is painted here.
        GameCanvas.needsRepaint = true;
    }
}
