/*
 * Part of the server replacement (see ShymapServer).
 */
package shymapserver;

class UserRoutes {
    private final ShymapServer server;

    UserRoutes(ShymapServer server) {
        this.server = server;
    }

    void register() {
    }
}
