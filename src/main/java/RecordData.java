/**
 * Plain holder of record fields, with no behaviour of its own.
 */
public class RecordData {
    public int id;
    public byte type;
    public String name;
    public String magicAttribute;
    public int price;
    public byte level;
    public byte speed;
    public String figurehead;
    public int cargoUsed;
    public String banner;
    public int cargoCapacity;
    public String sail;
}
