public class ItemEntry {
    public int value;
    public String text1;
    public String text2;
    private final WorldScreen owner;

    private ItemEntry(WorldScreen screen) {
        this.owner = screen;
    }

    /**
     * The tag is ignored; it only selects this public constructor.
     */
    public ItemEntry(WorldScreen screen, WorldScreenTag tag) {

        this(screen);
    }
}
