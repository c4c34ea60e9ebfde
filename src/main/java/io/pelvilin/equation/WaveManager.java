package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.service.LegacyAccountManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.ProfileCipherInputStream;

/**
 * Joins the library's parts: the storage, the caller's MessagingClient and the service.
 */
public class WaveManager {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the most the avatar download may fetch.
     */
    private static final long MAX_AVATAR_BYTES = 10 * 1024 * 1024;
    public final MessagingClient messageListener;
    public final LegacyAccountManager legacyAccountManager;
    /** One thread for database writes; a daemon, so it doesn't keep a finished program alive. */
    public final ExecutorService dbExecutorService = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "db-executor");
        thread.setDaemon(true);
        return thread;
    });
    private final SqliteStorageBean storageBean;
    private final WaveStore waveStore;

    /**
     * The WaveStore works on the same storage bean, so it shares the one connection.
     */
    public WaveManager(SqliteStorageBean storageBean, MessagingClient messageListener, LegacyAccountManager legacyAccountManager) {
        this.storageBean = storageBean;
        this.messageListener = messageListener;
        this.legacyAccountManager = legacyAccountManager;
        this.waveStore = new WaveStore(storageBean);
    }

    public WaveStore getWaveStore() {
        return waveStore;
    }

    /** Returns the stored user with that recipient key, or null. */
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        UserDbRecord user = storageBean.getUserData().findByRecipientKey(recipientKey);
        return user == null ? null : new UserRecord(user.key(), user.recipientKey());
    }

    /**
     * Fetches the avatar at the service's path, decrypts it with the profile key, stores it on the
     * user's row and tells the caller.
     */
    public void storeAvatar(String path, ProfileKey profileKey, RecipientKey recipientKey) throws InvalidInputException, IOException {
        // The download goes to a temporary file, which the finally block deletes even when the
        // fetch or the decryption throws.
        File encrypted = File.createTempFile("avatar", ".enc");
        try {
            legacyAccountManager.getSocket().retrieveProfileAvatar(path, encrypted, MAX_AVATAR_BYTES);
            byte[] avatar;
            // The whole decrypted avatar is held in memory, bounded by the download limit.
            try (InputStream in = new ProfileCipherInputStream(new FileInputStream(encrypted), profileKey)) {
                avatar = in.readAllBytes();
            }
            // The row is written before the client is told; with no user row, nothing changes and
            // the client gets null.
            storageBean.getUserData().storeAvatar(recipientKey, avatar);
            messageListener.updateAvatar(getUserByRecipientKey(recipientKey));
        } finally {
            encrypted.delete();
        }
    }
}
