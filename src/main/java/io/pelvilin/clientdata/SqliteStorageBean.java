/*
 * Opens a JDBC SQLite connection to the given file and runs the bundled schema.sql on it, on every
 * open, whether the file is new or already holds data. After that it only makes data objects: each
 * getter returns a new instance bound to this one connection, so all of them read and write
 * through the same connection.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.user.BadgeData;
import io.pelvilin.clientdata.user.UserCache;
import io.pelvilin.clientdata.user.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens, or creates, the client's SQLite database and hands out the data objects that work on it.
 */
public class SqliteStorageBean {
    /**
     * Package-private so SqlData, in the same package, can prepare statements on it.
     */
    final Connection connection;

    public SqliteStorageBean(String databaseFile) {
        // The schema is loaded as a resource next to this class.
        try (InputStream schema = SqliteStorageBean.class.getResourceAsStream("schema.sql")) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
            try (Statement statement = connection.createStatement()) {
                // The script is cut at each semicolon and each non-blank piece is run as its own
                // statement, so statements must be separated by semicolons.
                for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            }
        } catch (SQLException | IOException ex) {
            // Both failure kinds become one unchecked exception naming the file.
            throw new IllegalStateException("Can't open the database " + databaseFile, ex);
        }
    }

    public GroupData getGroupData() {
        return new GroupData(this);
    }

    public ChannelData getChannelData() {
        return new ChannelData(this);
    }

    public UserCache getUserCache() {
        return new UserCache(this);
    }

    public MessageData getMessageData() {
        return new MessageData(this);
    }

    public ReceiptData getReceiptData() {
        return new ReceiptData(this);
    }

    public UserData getUserData() {
        return new UserData(this);
    }

    public BadgeData getBadgeData() {
        return new BadgeData(this);
    }
}
