/**
 * Map unit sprite. Its start, current and base positions all begin at unit.x/y.
 */
public class ActorSprite extends SpriteBase {
    public int startX;
    public int startY;
    public int curX;
    public int curY;
    public PlayerProfile mapObject;
    public int moveX;
    public int moveY;
    public final byte kind;
    public byte state;
    private final WorldScreen owner;

    public ActorSprite(WorldScreen screen, PlayerProfile unit) {
        super(screen, null);
        this.owner = screen;
        this.moveX = 0;
        this.moveY = 0;
        this.kind = 4;
        this.state = 0;
        this.mapObject = unit;
        this.x = unit.x;
        this.y = unit.y;
        this.startX = this.x;
        this.startY = this.y;
        this.curX = this.x;
        this.curY = this.y;
        // Fixed z-order 40. Both kind and id are 4 for every actor sprite.
        this.z = 40;
        this.id = 4;
    }
}
