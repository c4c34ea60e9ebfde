package io.pelvilin.equation.util;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

/**
 * Static helpers only; the private constructor stops instances.
 */
public class SignalServiceProtoUtil {
    private SignalServiceProtoUtil() {
    }

    /** True when the message carries a group v2 context with a group change. */
    public static boolean isGroupV2Update(SignalServiceProtos.DataMessage message) {
        // A group v2 context with no group change gives false.
        return message.hasGroupV2() && message.getGroupV2().hasGroupChange();
    }
}
