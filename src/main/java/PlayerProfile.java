/**
 * A unit on the map, a character in the list or a member row. count = id, label = name,
 * kind = gender, mode = job, posX/posY/sizeX/sizeY = hp/maxHp/mp/maxMp, rank/score = x/y,
 * serial = block or map id, slot = ship row, title = guild, tier 1 = red name.
 */
public class PlayerProfile {
    public int count;
    public String label;
    public byte kind;
    public byte mode;
    public byte level;
    public short posX;
    public short posY;
    public short sizeX;
    public short sizeY;
    public int rank;
    public int score;
    public int serial;
    public byte slot;
    public String title;
    public byte tier;
    public String caption;
    public boolean flagged;
}
