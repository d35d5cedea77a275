public class ItemRecord {
    public String label;
    public int total;
    public int value;
    public byte kind;
    public byte flags;
    public byte state;
    public byte level;
    public byte rank;
    public short points;
}
