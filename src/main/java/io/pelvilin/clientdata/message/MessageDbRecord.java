/*
 * Holds a stored message's key and its sender and receiver recipients.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record MessageDbRecord(MessageKey key, RecipientKey senderKey, RecipientKey receiverKey) {
}
