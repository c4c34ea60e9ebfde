/*
 * Fetches a contact's versioned profile from the service and stores what it carries: identity key,
 * profile fields, badges and, when changed, the avatar. retrieveAndStoreProfile runs on the common
 * pool, starts the network request and waits on a latch while the success callback compares the
 * identity key with the current session, hands profile and badge writes to the database executor
 * and downloads a new avatar. The wait is bounded to ten seconds before the fetched profile is
 * returned. storeIdentityKey saves a key and archives any current session state for that address.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.util.concurrent.ListenableFuture;

public class ProfileManager {
    private final static Logger LOG = Logger.getLogger(ProfileManager.class.getName());
    private final WaveManager wave;
    private final SqliteStorageBean sqliteStorageBean;
    private final WaveStore store;

    public ProfileManager(WaveManager wave, SqliteStorageBean sqliteStorageBean) {
        this.wave = wave;
        this.sqliteStorageBean = sqliteStorageBean;
        // The store is read once here, so the manager keeps using this instance.
        this.store = wave.getWaveStore();
    }

    
    /**
     * The returned future completes with the fetched profile, or with null when any exception
     * occurs in the lookup, the wait or the get. A null recipientKey only skips avatar handling;
     * the stack dump just logs where such a call came from.
     */
    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.ACI aci, byte[] profileKeyBytes, RecipientKey recipientKey) {
        LOG.info("Retrieve profile for " + aci + " with recipientKey " + recipientKey);
        if (recipientKey == null) {
            Thread.dumpStack();
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                final UserDbRecord oldRecord = sqliteStorageBean.getUserData().findByAci(aci);
                // A success yields two countdowns, one from the database task and one at the end
                // of the callback, so the wait ends once both the profile write and the avatar
                // step are done, or after ten seconds.
                CountDownLatch cdl = new CountDownLatch(2);
                ListenableFuture<SignalServiceProfile> fut = wave.legacyAccountManager.getSocket().retrieveVersionedProfile(aci, new ProfileKey(profileKeyBytes), Optional.empty());
                fut.addListener(new ListenableFuture.Listener<SignalServiceProfile>() {
                    @Override
                    public void onSuccess(SignalServiceProfile profile) {
                        LOG.info("Got callbacked with our request profile.");
                        String identityKeyString = profile.getIdentityKey();
                        // The service sends the identity key as Base64 text; the decoded bytes are
                        // what get compared with the session's remote identity.
                        byte[] identityKeyBytes = Base64.getDecoder().decode(identityKeyString);
                        storeIdentityKeyIfDifferent(aci.toString(), identityKeyBytes);
                        // Profile and badge writes run on the database executor, not on the
                        // callback thread.
                        wave.dbExecutorService.submit(() -> {
                            LOG.info("Will now ask dbexecutor to store profile for " + aci);
                            sqliteStorageBean.getUserData().storeProfile(aci, profile, profileKeyBytes);
                            // Badges are replaced, not merged: all rows for the user are deleted
                            // before each badge in the profile is created again.
                            sqliteStorageBean.getBadgeData().deleteByUserKey(oldRecord.key());
                            profile.getBadges().forEach((signalBadge) -> {
                                sqliteStorageBean.getBadgeData().createBadge(oldRecord.key(), signalBadge);
                            });
                            LOG.info("Stored profile for " + aci);
                            cdl.countDown();
                        });
                        if (recipientKey != null) {
                            final String avatarProfilePath = profile.getAvatar();
                            if (avatarProfilePath != null) {
                                LOG.info("AvatarProfilePath = " + avatarProfilePath + ", oldpath = " + oldRecord.profileAvatarUrl());
                                // The avatar is downloaded only when its path differs from the
                                // stored URL.
                                if (avatarProfilePath.equals(oldRecord.profileAvatarUrl())) {
                                    LOG.info("Avatar not changed");
                                } else {
                                    try {
                                        wave.storeAvatar(avatarProfilePath, new ProfileKey(profileKeyBytes), recipientKey);
                                    } catch (InvalidInputException | IOException ex) {
                                        LOG.log(Level.SEVERE, null, ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        cdl.countDown();
                    }

                    @Override
                    public void onFailure(ExecutionException e) {
                        LOG.severe("Failure retrieve profile with aci " + aci + ": " + e);
                        // After this single countdown the latch still holds one, so the waiting
                        // thread runs out the ten-second limit before get reports the failure.
                        cdl.countDown();
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                });
                // The result of await is not checked; after a timeout, get still blocks until the
                // request itself finishes or fails.
                cdl.await(10, TimeUnit.SECONDS);
                LOG.info("Ready to complete");
                return fut.get();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            return null;
        });
    }

    /**
     * Returns false only when a session exists for the user's default device and its remote
     * identity serializes to exactly these bytes; with no session, or a different key, the key is
     * stored and true returned.
     */
    public boolean storeIdentityKeyIfDifferent(String user, byte[] key) {
        LOG.info("Compare and maybe store IdentityKey for " + user);
        //TODO: reduce everything that goes on here to a single and simple boolean check.
        SignalProtocolAddress address = new SignalProtocolAddress(user, SignalServiceAddress.DEFAULT_DEVICE_ID);
        if (store.containsSession(address)) {
            SessionRecord sessionRecord = store.loadSession(address);
            IdentityKey remoteIdentity = sessionRecord.getRemoteIdentityKey();
            if (remoteIdentity != null && Arrays.equals(remoteIdentity.serialize(), key)) {
                LOG.info("keys are equal, don't store");
                return false;
            }
        }
        storeIdentityKey(user, key);
        return true;
    }

    public void storeIdentityKey(String user, byte[] key) {
        LOG.info("Do store new identityKey for " + user);
        try {
            SignalProtocolAddress address = new SignalProtocolAddress(user, SignalServiceAddress.DEFAULT_DEVICE_ID);
            IdentityKey identityKey = new IdentityKey(key);
            store.saveIdentity(address, identityKey);
            LOG.info("Saved new key");
            if (store.containsSession(address)) {
                SessionRecord sessionRecord = store.loadSession(address);
                // Archiving the current state after saving the new identity makes the next
                // exchange set up a new session under the new key.
                sessionRecord.archiveCurrentState();
                store.storeSession(address, sessionRecord);
            }
            // TODO: consider if we need to remove old sessionRecords that may have been left around. Should we delete a session?
        } catch (InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
            // Invalid key bytes surface as an unchecked IllegalArgumentException, so callers such
            // as the success callback need not catch a checked exception.
            throw new IllegalArgumentException("Can't store an illegal key! ", ex);
        }
    }
}
