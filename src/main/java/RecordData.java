/**
 * Plain data record. Fields start as zero or null until filled in.
 */
public class RecordData {
    public int id;
    public byte type;
    public String name;
    public String description;
    public int price;
    public byte level;
    public byte quality;
    public String iconName;
    public int attack;
    public String extra;
    public int defense;
    public String text;
}
