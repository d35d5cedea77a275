import java.io.DataInputStream;
import java.io.IOException;

/** Stand-in server: the handlers of the in-game menus (GameScreen): player info, bag, pets, team, diamond shop, friends, chat, forum, recharge. */
class OverlayArea {
    final StandInServer server;

    OverlayArea(StandInServer server) {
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
