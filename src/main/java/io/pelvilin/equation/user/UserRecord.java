package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

/**
 * Pairs a user's key with its recipient key for the messaging client.
 */
public record UserRecord(UserKey key, RecipientKey recipientKey) {
}
