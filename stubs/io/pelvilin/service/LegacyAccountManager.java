/*
 * Stand-in for the messaging service's account manager and its socket: no service can be reached
 * here. It serves the profiles that a folder holds, <aci>.json, and the avatar files beside them.
 */
package io.pelvilin.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.internal.util.JsonUtil;
import org.whispersystems.signalservice.internal.util.concurrent.ListenableFuture;
import org.whispersystems.signalservice.internal.util.concurrent.SettableFuture;

public class LegacyAccountManager {
    private final Socket socket;

    public LegacyAccountManager(Path profileFolder) {
        this.socket = new Socket(profileFolder);
    }

    public Socket getSocket() {
        return socket;
    }

    public static class Socket {
        private final Path folder;

        Socket(Path folder) {
            this.folder = folder;
        }

        /** Completes from another thread, as the network would; fails with 404 when there is no profile. */
        public ListenableFuture<SignalServiceProfile> retrieveVersionedProfile(ServiceId.ACI aci, ProfileKey profileKey,
                Optional<UnidentifiedAccess> unidentifiedAccess) {
            SettableFuture<SignalServiceProfile> future = new SettableFuture<>();
            new Thread(() -> {
                Path file = folder.resolve(aci + ".json");
                try {
                    if (!Files.isRegularFile(file)) {
                        throw new NonSuccessfulResponseCodeException(404, "No profile for " + aci);
                    }
                    future.set(JsonUtil.fromJson(Files.readString(file), SignalServiceProfile.class));
                } catch (IOException ex) {
                    future.setException(ex);
                }
            }, "service-stand-in").start();
            return future;
        }

        public void retrieveProfileAvatar(String path, File destination, long maxSizeBytes) throws IOException {
            Path avatar = folder.resolve(path);
            if (Files.size(avatar) > maxSizeBytes) {
                throw new IOException("Avatar " + path + " is larger than " + maxSizeBytes + " bytes");
            }
            Files.copy(avatar, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
