// Stand-in of the host platform: raw SQL, handed to the in-memory H2 database whose tables
// src/main/resources/schema.sql creates.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;

/**
 * The algoKey and route arguments are never used, and every statement runs one at a time under the
 * class lock on a single shared H2 connection; the platform's DB instead sends each statement to
 * the database that the given DBRoute names.
 */
public class DB {

    private static Connection connection;

    /** The one connection; the tables of schema.sql are created on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1", "sa", "");
                createTables();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and creates them anew, empty. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables() throws SQLException {
        try (InputStream in = DB.class.getResourceAsStream("/schema.sql"); Statement st = connection.createStatement()) {
            if (in == null) {
                return;
            }
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new ListDataSet(rows(sql, params));
    }

    /** The rows of a query, each a map of column label (any case) to value; a large text is read as a string. */
    public static synchronized List<Map<String, Object>> rows(String sql, Object... params) {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= columns; i++) {
                    Object value = rs.getObject(i);
                    row.put(rs.getMetaData().getColumnLabel(i), value instanceof Clob ? rs.getString(i) : value);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized int update(DBRoute route, String sql) {
        try (PreparedStatement st = prepare(sql, new Object[0])) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized int update(DBRoute route, SqlBuilder sql) {
        try (PreparedStatement st = prepare(sql.getSql(), sql.getParams())) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql.getSql(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(st, params);
                st.addBatch();
            }
            return st.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement st = connection().prepareStatement(sql);
        bind(st, params);
        return st;
    }

    private static void bind(PreparedStatement st, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            Object value = param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)
                ? new java.sql.Timestamp(((java.util.Date) param).getTime()) : param;
            st.setObject(i + 1, value);
        }
    }
}
