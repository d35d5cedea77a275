/**
 * Holds an id, a text and a detail string, and its constructors only record the owning screen.
 */
public class ItemEntry {
    public int id;
    public String text;
    public String detail;
    private final WorldScreen owner;

    private ItemEntry(WorldScreen screen) {
        this.owner = screen;
    }

    public ItemEntry(WorldScreen screen, WorldScreenTag tag) {

        this(screen);
    }
}
