/**
 * Position and movement of one ship in WorldScene, starting with heading 4, speed 0 and max speed
 * 1.
 */
public class PlayerState {
    public int x;
    public int y;
    public int direction;
    public byte speed;
    public byte maxSpeed;
    public PlayerProfile unit;

    public PlayerState() {
        direction = 4;
        speed = 0;
        maxSpeed = 1;
    }
}
