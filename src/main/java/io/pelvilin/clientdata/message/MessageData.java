/*
 * Finds a stored message by its sender and send time, and records a receipt's kind and time on a
 * message row.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;

public class MessageData extends SqlData {
    public MessageData(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    /** Returns the message that the sender sent at dateSent, or null. */
    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey sender, long dateSent) {
        // Both the sender and the send time must match; if several rows do, the first one read is
        // returned.
        return queryOne("SELECT key, sender_key, receiver_key FROM message WHERE sender_key = ? AND date_sent = ?",
                rs -> new MessageDbRecord(new MessageKey(uuid(rs, 1)), new RecipientKey(uuid(rs, 2)), new RecipientKey(uuid(rs, 3))),
                sender.uuid(), dateSent);
    }

    public void updateReceiptStatus(MessageKey messageKey, ReceiptType type, long timestamp) {
        // Overwrites any earlier receipt on the row; the type is stored as its number, e.g. READ
        // as 2.
        update("UPDATE message SET receipt_type = ?, receipt_time = ? WHERE key = ?", type.value(), timestamp, messageKey.uuid());
    }
}
