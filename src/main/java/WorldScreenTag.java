/**
 * Empty marker type, passed to constructors that ignore it.
 */
public class WorldScreenTag {}
