/*
 * Maps a recipient to its channel row. getOrCreateChannelKeyFor reuses getChannelKeyFor and
 * inserts a random key only when the lookup returns null.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;

public class ChannelData extends SqlData {
    public ChannelData(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    /** Returns the key of the channel stored for the recipient, or null. */
    public ChannelKey getChannelKeyFor(RecipientKey recipientKey) {
        // If several rows match, the first one read wins.
        return queryOne("SELECT key FROM channel WHERE recipient_key = ?", rs -> new ChannelKey(uuid(rs, 1)), recipientKey.uuid());
    }

    public ChannelKey getOrCreateChannelKeyFor(RecipientKey recipientKey) {
        ChannelKey channelKey = getChannelKeyFor(recipientKey);
        if (channelKey == null) {
            channelKey = new ChannelKey();
            // A later call for the same recipient finds this row and returns its key.
            update("INSERT INTO channel (key, recipient_key) VALUES (?, ?)", channelKey.uuid(), recipientKey.uuid());
        }
        return channelKey;
    }
}
