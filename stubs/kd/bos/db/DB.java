/* Stand-in for the host platform's DB: runs the project's SQL on one embedded in-memory H2 database per JVM
   (jdbc:h2:mem:fpm, MSSQLServer mode), whose tables are created on first use from the classpath resource
   fpm-schema.sql. Inside a TX scope the SQL runs on that transaction's connection. The tables that hold
   entities are kept one with the entity store (StoreTables). Also hands out ids. */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.orm.Store;

public class DB {

    public static final String URL = "jdbc:h2:mem:fpm;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
    public static final String SCHEMA = "fpm-schema.sql";

    private static volatile boolean initialized;

    /** A new connection to the database, creating the schema on first call. */
    public static Connection getConnection() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            if (!initialized) {
                synchronized (DB.class) {
                    if (!initialized) {
                        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(SCHEMA)) {
                            if (in == null) {
                                throw new IllegalStateException(SCHEMA + " is not on the classpath");
                            }
                            RunScript.execute(c, new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                        initialized = true;
                    }
                }
            }
            return c;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs the work on the transaction's connection, or on a fresh auto-commit connection outside one. SQL that
        names tables holding entities (StoreTables) runs outside any transaction, one statement at a time, on those
        tables filled from the entity store; after a writing statement their changes go back into the store, where a
        rollback of the current transaction undoes them. */
    private static <T> T withConnection(String sql, boolean writes, Work<T> work) {
        List<String> storeTables = StoreTables.named(sql);
        Connection txConnection = storeTables.isEmpty() ? TX.currentConnection(DB::getConnection) : null;
        try {
            if (!storeTables.isEmpty()) {
                synchronized (StoreTables.class) {
                    try (Connection c = getConnection()) {
                        Map<String, Map<Object, Map<String, Object>>> before = StoreTables.fill(c, storeTables);
                        T result = work.run(c);
                        if (writes) {
                            StoreTables.writeBack(c, before);
                        }
                        return result;
                    }
                }
            }
            if (txConnection != null) {
                return work.run(txConnection);
            }
            try (Connection c = getConnection()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** The rows of the query, read at once; field names are the column labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.AnyType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(new RowMeta(fields), rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** The number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** Runs the statement once per parameter row; the rows changed by each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return withConnection("", false, c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, tableName.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }

    /** Teaches an entity's type the entries and fields of its tables here (see StoreTables.declare). */
    public static void declareFields(DynamicObjectType type) {
        if (!StoreTables.holdsEntries(type.getName())) {
            return;
        }
        try (Connection c = getConnection()) {
            StoreTables.declare(c, type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return genGlobalLongIds(count);
    }
}
