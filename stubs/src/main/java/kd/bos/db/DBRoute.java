// Stand-in for the host platform: DBRoute (every route leads to the one embedded H2 database).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");

    public DBRoute(String routeKey) {
        // one database behind every route
    }
}
