/**
 * Holds an id, name, row, column and menu value, and its constructors only record the owning
 * screen.
 */
public class RoleEntry {
    public short id;
    public byte col;
    public String name;
    public byte row;
    public byte menu;
    private final WorldScreen owner;

    private RoleEntry(WorldScreen screen) {
        this.owner = screen;
    }

    public RoleEntry(WorldScreen screen, WorldScreenTag tag) {
        this(screen);
    }
}
