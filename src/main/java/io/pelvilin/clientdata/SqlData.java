/*
 * Gives data subclasses three helpers over the storage bean's single shared connection: update
 * returns the changed row count, queryList maps every row through a Row reader, and queryOne takes
 * the first of that list. Each helper prepares a fresh statement through prepare, binds values to
 * the ? marks in order, and closes the statement when done.
 */
package io.pelvilin.clientdata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the data objects: runs SQL on the storage bean's connection, with every value as a
 * parameter, and turns SQLException into IllegalStateException.
 */
public abstract class SqlData {
    private final SqliteStorageBean storageBean;

    protected SqlData(SqliteStorageBean storageBean) {
        this.storageBean = storageBean;
    }

    public interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    protected int update(String sql, Object... values) {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed: " + sql, ex);
        }
    }

    /** Returns the first row read, or null when there is none. */
    protected <T> T queryOne(String sql, Row<T> row, Object... values) {
        // Every matching row is read and mapped before the first is taken, so a query matching
        // many rows maps them all.
        List<T> rows = queryList(sql, row, values);
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected <T> List<T> queryList(String sql, Row<T> row, Object... values) {
        try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(row.read(rs));
            }
            return rows;
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed: " + sql, ex);
        }
    }

    protected static UUID uuid(ResultSet rs, int column) throws SQLException {
        // Assumes the column holds UUID text; a null column makes UUID.fromString throw.
        return UUID.fromString(rs.getString(column));
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        // The connection is the package-private field of SqliteStorageBean, shared by every data
        // object made from it.
        PreparedStatement statement = storageBean.connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // UUIDs are bound as their string form so they compare equal to the UUID text stored
            // in the key columns.
            statement.setObject(i + 1, values[i] instanceof UUID ? values[i].toString() : values[i]);
        }
        return statement;
    }
}
