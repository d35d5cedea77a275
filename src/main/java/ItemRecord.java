/**
 * Plain holder for one item's label, price, id, small byte attributes and quantity.
 */
public class ItemRecord {
    public String label;
    public int price;
    public int id;
    public byte kind;
    public byte category;
    public byte durability;
    public byte flags;
    public byte grade;
    public short quantity;
}
