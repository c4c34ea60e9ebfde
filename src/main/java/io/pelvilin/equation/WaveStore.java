package io.pelvilin.equation;

import io.pelvilin.clientdata.SqlData;
import io.pelvilin.clientdata.SqliteStorageBean;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.SessionRecord;

/**
 * Keeps contacts' identity keys and sessions in the client's database, keyed by address name and
 * device id, so that they outlast a restart.
 */
public class WaveStore extends SqlData {
    public WaveStore(SqliteStorageBean storageBean) {
        super(storageBean);
    }

    /**
     * INSERT OR REPLACE overwrites a row that conflicts instead of failing.
     */
    public void saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        update("INSERT OR REPLACE INTO identity (name, device_id, identity_key) VALUES (?, ?, ?)",
                address.getName(), address.getDeviceId(), identityKey.serialize());
    }

    /**
     * The only way to tell a stored session from a new one, since loadSession never returns null.
     */
    public boolean containsSession(SignalProtocolAddress address) {
        return loadRecord(address) != null;
    }

    /** Returns the stored session, or a new, empty one when there is none. */
    public SessionRecord loadSession(SignalProtocolAddress address) {
        byte[] record = loadRecord(address);
        try {
            // Stored bytes that don't parse become an IllegalStateException instead of a checked
            // exception.
            return record == null ? new SessionRecord() : new SessionRecord(record);
        } catch (InvalidMessageException ex) {
            throw new IllegalStateException("Stored session for " + address + " is corrupt", ex);
        }
    }

    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        update("INSERT OR REPLACE INTO session (name, device_id, record) VALUES (?, ?, ?)",
                address.getName(), address.getDeviceId(), record.serialize());
    }

    /**
     * Returns null when the address has no session row.
     */
    private byte[] loadRecord(SignalProtocolAddress address) {
        return queryOne("SELECT record FROM session WHERE name = ? AND device_id = ?", rs -> rs.getBytes(1),
                address.getName(), address.getDeviceId());
    }
}
