/*
 * Appends one receipt row per call, storing keys as UUID text, the type as its number and the
 * protocol by its enum name.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;

public class ReceiptData extends SqlData {
    public ReceiptData(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    public void addReceipt(ReceiptDbRecord receipt) {
        update("INSERT INTO receipt (key, user_key, message_key, type, timestamp, protocol) VALUES (?, ?, ?, ?, ?, ?)",
                receipt.key().uuid(), receipt.userKey().uuid(), receipt.messageKey().uuid(), receipt.type().value(),
                receipt.timestamp(), receipt.protocol().name());
    }
}
