// Stand-in for the host platform: DB over one embedded H2 database (URL from system property license.db.url).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.stub.data.Meta;

public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:license;DB_CLOSE_DELAY=-1";
    // One connection per URL stays open, so that an in-memory database lives as long as the JVM.
    private static final Map<String, Connection> KEEPERS = new ConcurrentHashMap<>();

    /** Work on a connection; the caller must not close it. */
    public interface Work<T> {
        T run(Connection c) throws Exception;
    }

    public static String url() {
        String url = System.getProperty("license.db.url", DEFAULT_URL);
        return url.toUpperCase().contains("LOCK_TIMEOUT") ? url : url + ";LOCK_TIMEOUT=10000";
    }

    /** A new connection (auto-commit); the first one to a URL creates every table of the metadata. */
    public static Connection open() {
        String url = url();
        try {
            if (!KEEPERS.containsKey(url)) {
                synchronized (KEEPERS) {
                    if (!KEEPERS.containsKey(url)) {
                        Connection keeper = DriverManager.getConnection(url);
                        try (Statement st = keeper.createStatement()) {
                            for (String ddl : Meta.ddl()) {
                                st.execute(ddl);
                            }
                        }
                        KEEPERS.put(url, keeper);
                    }
                }
            }
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs work on the connection of the open transaction, or on a connection of its own. */
    public static <T> T run(Work<T> work) {
        Connection tx = TX.getConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = ((Boolean) v) ? "1" : "0";
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * The route argument is ignored, so every query and execute here reaches the one H2 database;
     * the platform's DB uses the DBRoute to choose which database a statement runs on.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSQL(), builder.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                if (paramsList == null || paramsList.isEmpty()) {
                    return new int[0];
                }
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, null, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }
}
