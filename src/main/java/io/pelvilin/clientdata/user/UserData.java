/*
 * Reads user rows by ACI or by recipient key through the shared SELECT prefix and ROW reader, and
 * writes profile fields and avatar bytes onto the matching row. The name is decrypted before it is
 * stored in storeProfile. Both writers match rows by a key, so when no row matches, nothing
 * changes and no error is raised.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.InvalidCiphertextException;
import org.whispersystems.signalservice.api.crypto.ProfileCipher;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;

public class UserData extends SqlData {
    private final static Logger LOG = Logger.getLogger(UserData.class.getName());
    /**
     * Ends in WHERE so each caller, UserCache included, appends exactly one condition.
     */
    static final String SELECT = "SELECT key, recipient_key, profile_avatar_url FROM user WHERE ";
    /**
     * Reads the columns in SELECT's order: key, recipient key, then the avatar path.
     */
    static final Row<UserDbRecord> ROW = rs -> new UserDbRecord(new UserKey(uuid(rs, 1)), new RecipientKey(uuid(rs, 2)), rs.getString(3));

    public UserData(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    public UserDbRecord findByAci(ServiceId.ACI aci) {
        // The ACI is matched as its string form.
        return queryOne(SELECT + "aci = ?", ROW, aci.toString());
    }

    public UserDbRecord findByRecipientKey(RecipientKey recipientKey) {
        return queryOne(SELECT + "recipient_key = ?", ROW, recipientKey.uuid());
    }

    /**
     * Stores the profile key, the profile's name decrypted with it, and the avatar path.
     */
    public void storeProfile(ServiceId.ACI aci, SignalServiceProfile profile, byte[] profileKeyBytes) {
        // The name stays null when the profile has none or decryption fails, and the update below
        // then stores that null over any earlier name.
        String name = null;
        if (profile.getName() != null) {
            try {
                // The name arrives base64-encoded; it is decoded, then decrypted with a ProfileKey
                // built from the given bytes, and invalid base64 throws IllegalArgumentException,
                // which is not caught here.
                name = new ProfileCipher(new ProfileKey(profileKeyBytes)).decryptString(Base64.getDecoder().decode(profile.getName()));
            } catch (InvalidInputException | InvalidCiphertextException ex) {
                LOG.log(Level.WARNING, "Can't decrypt the profile name of " + aci, ex);
            }
        }
        // The raw key bytes and the avatar path from the profile are stored on the row with that
        // ACI.
        update("UPDATE user SET profile_key = ?, profile_name = ?, profile_avatar_url = ? WHERE aci = ?",
                profileKeyBytes, name, profile.getAvatar(), aci.toString());
    }

    public void storeAvatar(RecipientKey recipientKey, byte[] avatar) {
        // The avatar is stored as a byte value on the row with this recipient key.
        update("UPDATE user SET avatar = ? WHERE recipient_key = ?", avatar, recipientKey.uuid());
    }
}
