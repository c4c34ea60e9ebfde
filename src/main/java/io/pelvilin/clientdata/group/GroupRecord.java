package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.List;

/**
 * A group and its member recipients; isUnknown is true when no details are stored for the group.
 */
public record GroupRecord(RecipientKey recipientKey, List<RecipientKey> members, boolean isUnknown) {
}
