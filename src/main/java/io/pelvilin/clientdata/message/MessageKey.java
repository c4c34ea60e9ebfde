package io.pelvilin.clientdata.message;

import java.util.UUID;

/**
 * Wraps a message row's UUID; the no-argument constructor draws a random one.
 */
public record MessageKey(UUID uuid) {
    public MessageKey() {
        this(UUID.randomUUID());
    }
}
