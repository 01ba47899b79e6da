// Stand-in for the platform's raw SQL access, on the stand-in database.
package kd.bos.db;

import java.util.Arrays;

import kd.bos.algo.DataSet;

/**
 * Ignores algoKey and route; the platform picks the database by the route.
 */
public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return StandInDatabase.query(sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return StandInDatabase.query(sql, Arrays.asList(params));
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return StandInDatabase.query(sql.getSql(), sql.getParams(), handler);
    }
}
