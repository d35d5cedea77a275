/**
 * One 30x30-tile map block: its server block id, its 900 decoded tile codes, and its cities' ids.
 */
public class MapBlock
{
    public int blockId;
    public byte[] tileData;
    public short[] cityIds;
    private final NavMapScreen owner;

    private MapBlock(NavMapScreen owner)
    {
        this.owner = owner;
    }

    public MapBlock(NavMapScreen owner, AccessToken unused)
    {
        this(owner);
    }
}
