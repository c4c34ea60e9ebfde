package io.pelvilin.clientdata.recipient;

/**
 * A sender or channel of incoming content, as the library's caller knows it.
 */
public record RecipientRecord(RecipientKey key, boolean isGroup, boolean blocked) {
}
