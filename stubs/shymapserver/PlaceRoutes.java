/*
 * Part of the server replacement (see ShymapServer).
 */
package shymapserver;

class PlaceRoutes {
    private final ShymapServer server;

    PlaceRoutes(ShymapServer server) {
        this.server = server;
    }

    void register() {
    }
}
