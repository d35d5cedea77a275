import java.io.DataInputStream;
import java.io.IOException;

/** Stand-in server: the handlers of the city (WorldScreen): post office, business, guild, skills, craft, shop, warehouse, port, activities. */
class CityArea {
    final StandInServer server;

    CityArea(StandInServer server) {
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
