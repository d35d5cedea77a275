/**
 * Holds an id, sender, subject, content and gold and gem amounts, and its constructors only record
 * the owning screen.
 */
public class PlayerEntry {
    public int id;
    public String sender;
    public String subject;
    public String content;
    public int gold;
    public int gems;
    private final WorldScreen owner;

    private PlayerEntry(WorldScreen screen) {
        this.owner = screen;
    }

    public PlayerEntry(WorldScreen screen, WorldScreenTag tag) {
        this(screen);
    }
}
