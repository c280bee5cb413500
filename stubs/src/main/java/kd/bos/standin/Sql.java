// Stand-in of the host platform: the embedded H2 database behind DB and HRDBUtil.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * One in-memory H2 database. A table t_x is created from the resource schema/t_x.sql the first time SQL
 * names it or an object of entity x is saved; saved objects are written to their table (columns
 * f&lt;field&gt;, per-language texts in t_x_l).
 */
public final class Sql {
    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_[a-z0-9_]+");
    private static final Map<String, Boolean> LOADED = new ConcurrentHashMap<>();
    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:haos;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the tables that the SQL names and that have a schema file. */
    public static void prepare(String sql) {
        Matcher matcher = TABLE.matcher(sql);
        while (matcher.find()) {
            table(matcher.group().toLowerCase());
        }
    }

    private static boolean table(String table) {
        return LOADED.computeIfAbsent(table, name -> {
            try (InputStream in = Sql.class.getClassLoader().getResourceAsStream("schema/" + name + ".sql")) {
                if (in == null) {
                    return false;
                }
                try (Statement statement = connection().createStatement()) {
                    statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                return true;
            } catch (IOException | SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Empties every table made so far (a run that clears the store clears its tables with this). */
    public static synchronized void clear() {
        for (Map.Entry<String, Boolean> table : LOADED.entrySet()) {
            if (table.getValue()) {
                execute("DELETE FROM " + table.getKey());
            }
        }
    }

    /** Runs a query with parameters and returns its rows as column label (lower case) to value. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        prepare(sql);
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                int count = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new java.util.LinkedHashMap<>();
                    for (int i = 1; i <= count; i++) {
                        row.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int execute(String sql, Object... params) {
        prepare(sql);
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> columns(String table) {
        Set<String> columns = new java.util.LinkedHashSet<>();
        for (Map<String, Object> row : query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE LOWER(TABLE_NAME) = ?", table)) {
            columns.add(row.get("column_name").toString().toLowerCase());
        }
        return columns;
    }

    static void write(String entity, DynamicObject object) {
        String table = "t_" + entity;
        if (!table(table)) {
            return;
        }
        long id = object.getLong("id");
        delete(entity, id);
        insert(table, object, null);
        if (table(table + "_l")) {
            Set<String> locales = new java.util.TreeSet<>();
            for (String key : object.keys()) {
                if (object.get(key) instanceof LocaleString) {
                    locales.addAll(((LocaleString) object.get(key)).keySet());
                }
            }
            for (String locale : locales) {
                insert(table + "_l", object, locale);
            }
        }
    }

    private static void insert(String table, DynamicObject object, String locale) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns(table)) {
            Object value = column.equals("flocaleid") ? locale : object.get(column.substring(1));
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = locale == null ? value.toString() : ((LocaleString) value).get(locale);
            } else if (value instanceof java.util.Collection) {
                continue;
            }
            names.add(column);
            values.add(value instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
        }
        String marks = String.join(", ", java.util.Collections.nCopies(names.size(), "?"));
        execute("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks + ")", values.toArray());
    }

    static void delete(String entity, long id) {
        String table = "t_" + entity;
        if (table(table)) {
            execute("DELETE FROM " + table + " WHERE fid = ?", id);
            if (table(table + "_l")) {
                execute("DELETE FROM " + table + "_l WHERE fid = ?", id);
            }
        }
    }
}
