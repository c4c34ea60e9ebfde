package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;

public class UserCache extends SqlData {
    public UserCache(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    /** Returns the local user's row, or null when none is stored. */
    public UserDbRecord getSelf() {
        // If more than one row has is_self = 1, the first one read is returned.
        return queryOne(UserData.SELECT + "is_self = 1", UserData.ROW);
    }
}
