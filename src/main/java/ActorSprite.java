/**
 * Map unit sprite. Its target, current and base positions all begin at unit.x/y.
 */
public class ActorSprite extends SpriteBase {
    public int targetX;
    public int targetY;
    public int curX;
    public int curY;
    public PlayerProfile unit;
    public int walkFrame;
    public int stuck;
    public final byte kind;
    public byte direction;
    private final WorldScreen owner;

    public ActorSprite(WorldScreen screen, PlayerProfile unit) {
        super(screen, null);
        this.owner = screen;
        this.walkFrame = 0;
        this.stuck = 0;
        this.kind = 4;
        this.direction = 0;
        this.unit = unit;
        this.x = unit.x;
        this.y = unit.y;
        this.targetX = this.x;
        this.targetY = this.y;
        this.curX = this.x;
        this.curY = this.y;
        // Fixed height 40, the sort key added to y. Both kind and id are 4 for every actor sprite.
        this.height = 40;
        this.id = 4;
    }
}
