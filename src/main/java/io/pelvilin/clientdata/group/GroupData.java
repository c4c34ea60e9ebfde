/*
 * Builds a GroupRecord for a recipient from two queries on the same recipient UUID: whether a
 * group_record row exists, and which member keys group_member holds.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.List;

public class GroupData extends SqlData {
    public GroupData(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    /** Never null: a group with no stored row comes back unknown. */
    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        boolean known = queryOne("SELECT 1 FROM group_record WHERE recipient_key = ?", rs -> true, recipientKey.uuid()) != null;
        List<RecipientKey> members = queryList("SELECT member_key FROM group_member WHERE group_key = ?",
                rs -> new RecipientKey(uuid(rs, 1)), recipientKey.uuid());
        // With no group_record row, isUnknown is true, and the members list holds whatever member
        // rows exist, possibly none.
        return new GroupRecord(recipientKey, members, !known);
    }
}
