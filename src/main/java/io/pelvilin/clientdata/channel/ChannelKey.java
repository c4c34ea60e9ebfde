/*
 * Wraps a channel row's UUID; the no-argument constructor draws a random one.
 */
package io.pelvilin.clientdata.channel;

import java.util.UUID;

public record ChannelKey(UUID uuid) {
    public ChannelKey() {
        this(UUID.randomUUID());
    }
}
