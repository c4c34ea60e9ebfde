package io.pelvilin.clientdata.message;

import java.util.UUID;

/**
 * Wraps a receipt row's UUID; the no-argument constructor draws a random one.
 */
public record ReceiptKey(UUID uuid) {
    public ReceiptKey() {
        this(UUID.randomUUID());
    }
}
