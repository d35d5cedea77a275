public class PlayerState {
    public int x;
    public int y;
    public int state;
    public byte speed;
    public byte maxSpeed;
    public PlayerProfile mapObject;

    public PlayerState() {
        // New ships face direction 4, at rest, with top speed 1.
        state = 4;
        speed = 0;
        maxSpeed = 1;
    }
}
