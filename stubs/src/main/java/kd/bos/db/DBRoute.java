// Stand-in for the platform's database routes: every route leads to the one stand-in database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
