/*
 * Holds a user row's key, recipient key and stored avatar path.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record UserDbRecord(UserKey key, RecipientKey recipientKey, String profileAvatarUrl) {
}
