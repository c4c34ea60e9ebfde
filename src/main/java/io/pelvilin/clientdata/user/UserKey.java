package io.pelvilin.clientdata.user;

import java.util.UUID;

/**
 * Wraps a user row's UUID; the no-argument constructor draws a random one.
 */
public record UserKey(UUID uuid) {
    public UserKey() {
        this(UUID.randomUUID());
    }
}
