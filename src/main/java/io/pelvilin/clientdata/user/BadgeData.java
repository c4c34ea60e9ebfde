/*
 * Writes a user's badge rows: deleteByUserKey removes every badge of that user, and createBadge
 * adds one row holding a profile badge's id, name and description.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;

import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;

public class BadgeData extends SqlData {
    public BadgeData(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    public void deleteByUserKey(UserKey userKey) {
        update("DELETE FROM badge WHERE user_key = ?", userKey.uuid());
    }

    public void createBadge(UserKey userKey, SignalServiceProfile.Badge badge) {
        // No uniqueness is enforced here, so calling this twice for the same badge adds two rows.
        update("INSERT INTO badge (user_key, id, name, description) VALUES (?, ?, ?, ?)",
                userKey.uuid(), badge.getId(), badge.getName(), badge.getDescription());
    }
}
