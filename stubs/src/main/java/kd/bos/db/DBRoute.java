// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.db;

/** The database a statement runs on; the stand-in has one. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
