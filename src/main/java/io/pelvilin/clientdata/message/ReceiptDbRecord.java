package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.user.UserKey;

/**
 * A receipt by one user for one message: its type and when it came.
 */
public record ReceiptDbRecord(ReceiptKey key, UserKey userKey, MessageKey messageKey, ReceiptType type, long timestamp, ReceiptProtocol protocol) {
}
