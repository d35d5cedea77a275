/**
 * A unit on the map, a character in the list or a member row. blockId is the block or map id,
 * shipType the ship's row in its image, and redName 1 draws the name in red.
 */
public class PlayerProfile {
    public int id;
    public String name;
    public byte gender;
    public byte job;
    public byte level;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public int x;
    public int y;
    public int blockId;
    public byte shipType;
    public String guild;
    public byte redName;
    public String caption;
    public boolean flagged;
}
