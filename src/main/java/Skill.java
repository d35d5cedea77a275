/**
 * Holds one skill's id, price, texts and level for a WorldScreen.
 */
public class Skill {
    public int id;
    public int price;
    public String name;
    public String description;
    public byte level;
    private final WorldScreen owner;

    public Skill(WorldScreen screen) {
        this.owner = screen;
    }
}
