public class PlayerEntry {
    public int id;
    public String name;
    public String title;
    public String guild;
    public int level;
    public int power;
    private final WorldScreen owner;

    private PlayerEntry(WorldScreen screen) {
        this.owner = screen;
    }

    /**
     * The tag is ignored; it only selects this public constructor.
     */
    public PlayerEntry(WorldScreen screen, WorldScreenTag tag) {
        this(screen);
    }
}
