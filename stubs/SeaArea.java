import java.io.DataInputStream;
import java.io.IOException;

/** Stand-in server: the handlers of the sea (NavMapScreen) and the dungeon (WorldScene). */
class SeaArea {
    final StandInServer server;

    SeaArea(StandInServer server) {
        this.server = server;
    }

    /** Answers op when it is this area's; false otherwise. */
    boolean handle(int op, String key, DataInputStream in, StandInServer.Reply r) throws IOException {
        switch (op) {
        default:
            return false;
        }
    }
}
