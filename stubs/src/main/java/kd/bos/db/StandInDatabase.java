// Stand-in for the platform's database: one H2 database per JVM, opened on first use. It runs the
// schema scripts and GL's metadata, then the data scripts named by the system property kd.data (comma-separated
// paths or class-path names; default: the sample data). kd.db.url may point at another H2 database.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class StandInDatabase {

    private static final String[] SCHEMA_SCRIPTS = {"schema/platform.sql", "schema/gl.sql", "metadata/gl.sql"};

    private static final String SAMPLE_DATA = "sampledata.sql";

    private static final Map<String, Map<String, String>> TABLE_COLUMNS = new HashMap<>();

    private static Connection connection;

    private StandInDatabase() {
    }

    public static synchronized Connection getConnection() {
        if (connection == null) {
            String url = System.getProperty("kd.db.url");
            try {
                connection = DriverManager.getConnection(url == null ? "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1" : url, "sa", "");
                for (String script : SCHEMA_SCRIPTS) {
                    runScript(script);
                }
                for (String script : System.getProperty("kd.data", url == null ? SAMPLE_DATA : "").split(",")) {
                    if (!script.isBlank()) {
                        runScript(script.trim());
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("Cannot open the stand-in database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    private static void runScript(String script) throws SQLException, IOException {
        Path path = Path.of(script);
        InputStream in = Files.exists(path) ? Files.newInputStream(path) : StandInDatabase.class.getClassLoader().getResourceAsStream(script);
        if (in == null) {
            throw new IOException("no script " + script);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(connection, reader);
        }
    }

    /** Runs a query with its parameters; the data set's fields are the column labels. */
    public static DataSet query(String sql, List<Object> params) {
        return query(sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1), DataType.of(Class.forName(meta.getColumnClassName(i + 1))));
            }
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    /** Runs a query with its parameters and hands its result set to the handler. */
    public static synchronized <T> T query(String sql, List<Object> params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs an insert or update with its parameters; returns the count of rows written. */
    public static synchronized int execute(String sql, List<Object> params) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs the work as one transaction: kept when it answers true, else, or on an error, undone. */
    public static synchronized void transaction(BooleanSupplier work) {
        Connection connection = getConnection();
        try {
            connection.setAutoCommit(false);
            try {
                if (work.getAsBoolean()) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } catch (RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The names of all tables and views, in lower case. */
    public static synchronized List<String> getTables() {
        List<String> tables = new ArrayList<>();
        for (Row row : query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'", new ArrayList<>())) {
            tables.add(row.getString("TABLE_NAME").toLowerCase());
        }
        return tables;
    }

    /**
     * The columns of a table or view, in lower case, each with the entity that its comment
     * "ref:entity" names ("" for a plain column); empty when there is no such table.
     */
    public static synchronized Map<String, String> getColumns(String table) {
        return TABLE_COLUMNS.computeIfAbsent(table.toLowerCase(), name -> {
            Map<String, String> columns = new LinkedHashMap<>();
            List<Object> params = new ArrayList<>();
            params.add(name);
            for (Row row : query("SELECT COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = 'PUBLIC' AND LOWER(TABLE_NAME) = ?", params)) {
                String remarks = row.getString("REMARKS");
                columns.put(row.getString("COLUMN_NAME").toLowerCase(),
                        remarks != null && remarks.startsWith("ref:") ? remarks.substring(4).trim() : "");
            }
            return columns;
        });
    }
}
