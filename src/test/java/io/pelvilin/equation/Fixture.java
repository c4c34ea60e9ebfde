package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.service.LegacyAccountManager;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A new database with the library joined as a caller joins it, a client that records each call as
 * its method name followed by its arguments, and SQL for the rows that the rest of a client writes.
 */
class Fixture {
    /**
     * A copy-on-write list, so a call from another thread can be added while a test reads the
     * list.
     */
    final List<List<Object>> calls = new CopyOnWriteArrayList<>();
    final SqliteStorageBean storage;
    final WaveManager wave;
    private final Connection connection;

    Fixture(Path dir) throws SQLException {
        String db = dir.resolve("client.db").toString();
        storage = new SqliteStorageBean(db);
        // A second connection writes the way the rest of a client would, apart from the library's
        // data objects.
        connection = DriverManager.getConnection("jdbc:sqlite:" + db);
        MessagingClient client = (MessagingClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MessagingClient.class}, (proxy, method, values) -> {
                    List<Object> call = new ArrayList<>(List.of(method.getName()));
                    // values is null for a method with no arguments, so such a call is recorded as
                    // its name alone.
                    call.addAll(Arrays.asList(values == null ? new Object[0] : values));
                    calls.add(call);
                    return null;
                });
        wave = new WaveManager(storage, client, new LegacyAccountManager(dir));
    }

    /** Runs the SQL; a query returns its rows' first columns. */
    List<Object> sql(String sql, Object... values) throws SQLException {
        List<Object> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // UUIDs are bound as text, as SqlData binds them, so test rows match the library's
                // lookups.
                statement.setObject(i + 1, values[i] instanceof UUID ? values[i].toString() : values[i]);
            }
            // execute() returns true only for a query; an update leaves the list empty.
            if (statement.execute()) {
                // The result set is closed along with the statement.
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    rows.add(rs.getObject(1));
                }
            }
        }
        return rows;
    }
}
