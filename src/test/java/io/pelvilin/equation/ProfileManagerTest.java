/*
 * Tests ProfileManager against a Fixture built over a fresh temporary folder for each test. setUp
 * skips a test when the native library cannot load, then builds a new Fixture and ProfileManager,
 * so database rows and recorded calls never carry over between tests. The tests write the profile
 * JSON and the encrypted avatar into that folder, and retrieveAndStoreProfile reads them back from
 * there. Results are checked through fixture.sql queries and through the notifications recorded in
 * fixture.calls.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserRecord;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.ProfileCipher;
import org.whispersystems.signalservice.api.crypto.ProfileCipherOutputStream;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.util.JsonUtil;

/** Needs libsignal's native library, which ships for x86-64 only: skipped where it doesn't load. */
class ProfileManagerTest {
    /**
     * One random UUID string serves as the contact's ACI, as the identity table's name and, with
     * ".json" added, as the profile file's name.
     */
    private static final String CONTACT = UUID.randomUUID().toString();
    private Path dir;
    private Fixture fixture;
    private ProfileManager profiles;

    @BeforeEach
    void setUp(@TempDir Path dir) throws Exception {
        // Generating a key pair is enough to force the native library to load. A LinkageError
        // becomes a failed assumption, so the test is reported as skipped rather than failed.
        try {
            IdentityKeyPair.generate();
        } catch (LinkageError ex) {
            assumeTrue(false, "libsignal's native library doesn't load here: " + ex);
        }
        this.dir = dir;
        fixture = new Fixture(dir);
        profiles = new ProfileManager(fixture.wave, fixture.storage);
    }

    /**
     * Callers read element 0 as a byte array, so they expect exactly one identity row for CONTACT.
     */
    private List<Object> storedIdentity() throws Exception {
        return fixture.sql("SELECT identity_key FROM identity WHERE name = ?", CONTACT);
    }

    @Test
    void storesProfileIdentityBadgesAndAvatarOnce() throws Exception {
        RecipientKey contact = new RecipientKey();
        UUID userKey = UUID.randomUUID();
        // This row links the ACI to the recipient key given to retrieveAndStoreProfile. Badges are
        // later checked against userKey.
        fixture.sql("INSERT INTO user (key, recipient_key, aci) VALUES (?, ?, ?)", userKey, contact.uuid(), CONTACT);
        // The same profile key encrypts both the name and the avatar, and its serialized form is
        // what the manager receives. Both decrypt only if the manager uses the key it is given.
        ProfileKey profileKey = new ProfileKey(new byte[32]);
        byte[] identityKey = IdentityKeyPair.generate().getPublicKey().serialize();
        byte[] avatar = "avatar image".getBytes();
        // The avatar is stored encrypted under "avatar-1", the path named in the JSON. The stream
        // is flushed and closed before the fetch, so the file is complete when it is read.
        try (OutputStream out = new ProfileCipherOutputStream(Files.newOutputStream(dir.resolve("avatar-1")), profileKey)) {
            out.write(avatar);
            out.flush();
        }
        // The encrypted name is padded to 53 bytes, and the profile's binary fields are Base64
        // text, as the JSON form expects.
        String json = JsonUtil.toJson(Map.of(
                "identityKey", Base64.getEncoder().encodeToString(identityKey),
                "name", Base64.getEncoder().encodeToString(new ProfileCipher(profileKey).encryptString("Alice", 53)),
                "avatar", "avatar-1",
                "badges", List.of(Map.of("id", "b1", "name", "One", "description", "First"),
                        Map.of("id", "b2", "name", "Two", "description", "Second"))));
        // Reading once first keeps the job within its 10 s wait under x86-64 emulation, where the first read is slow.
        JsonUtil.fromJson(json, SignalServiceProfile.class);
        // The file name must match the name that the account manager derives from the ACI.
        Files.writeString(dir.resolve(CONTACT + ".json"), json);
        ServiceId.ACI aci = ServiceId.ACI.parseOrThrow(CONTACT);

        // get() blocks until the background thread delivers the profile. The checks below show
        // that the identity key, the decrypted name, the avatar path, the decrypted avatar bytes
        // and both badges were stored.
        assertNotNull(profiles.retrieveAndStoreProfile(aci, profileKey.serialize(), contact).get());
        assertArrayEquals(identityKey, (byte[]) storedIdentity().get(0));
        assertEquals(List.of("Alice"), fixture.sql("SELECT profile_name FROM user"));
        assertEquals(List.of("avatar-1"), fixture.sql("SELECT profile_avatar_url FROM user"));
        assertArrayEquals(avatar, (byte[]) fixture.sql("SELECT avatar FROM user").get(0));
        assertEquals(List.of("b1 One First", "b2 Two Second"),
                fixture.sql("SELECT id || ' ' || name || ' ' || description FROM badge WHERE user_key = ? ORDER BY id", userKey));
        // Exactly one avatar notification is expected, carrying the user found by this recipient
        // key.
        List<Object> updateAvatar = List.of("updateAvatar", fixture.wave.getUserByRecipientKey(contact));
        assertEquals(List.of(updateAvatar), fixture.calls);

        // Fetching the identical profile again leaves the calls unchanged and keeps two badges.
        // The avatar is not announced twice and the badges are not duplicated.
        assertNotNull(profiles.retrieveAndStoreProfile(aci, profileKey.serialize(), contact).get());
        assertEquals(List.of(updateAvatar), fixture.calls);
        assertEquals(2, fixture.sql("SELECT id FROM badge").size());
    }

    @Test
    void profileMissingFromTheServiceCompletesWithNull() throws Exception {
        // This test's folder has no JSON file, so the fetch fails with 404. The manager turns that
        // into a null result rather than an exceptional completion.
        assertNull(profiles.retrieveAndStoreProfile(ServiceId.ACI.parseOrThrow(CONTACT), new byte[32], new RecipientKey()).get());
    }

    @Test
    void identityKeyIsStoredWhenNewOrChangedAndArchivesTheSession() throws Exception {
        IdentityKeyPair contactIdentity = IdentityKeyPair.generate();
        byte[] key = contactIdentity.getPublicKey().serialize();
        // This returns true because no identity row exists for CONTACT yet.
        assertTrue(profiles.storeIdentityKeyIfDifferent(CONTACT, key));
        assertArrayEquals(key, (byte[]) storedIdentity().get(0));

        SignalProtocolAddress address = new SignalProtocolAddress(CONTACT, SignalServiceAddress.DEFAULT_DEVICE_ID);
        // A real session is built: a local store processes a bundle whose signed pre-key is signed
        // by contactIdentity, the key that was just stored. The resulting session has a sender
        // chain.
        InMemorySignalProtocolStore local = new InMemorySignalProtocolStore(IdentityKeyPair.generate(), 1);
        ECKeyPair preKey = Curve.generateKeyPair(), signedPreKey = Curve.generateKeyPair();
        byte[] signature = Curve.calculateSignature(contactIdentity.getPrivateKey(), signedPreKey.getPublicKey().serialize());
        new SessionBuilder(local, address).process(new PreKeyBundle(2, 1, 1, preKey.getPublicKey(), 2,
                signedPreKey.getPublicKey(), signature, contactIdentity.getPublicKey()));
        WaveStore store = fixture.wave.getWaveStore();
        // The session is copied into the WaveStore under the address that the manager archives.
        store.storeSession(address, local.loadSession(address));
        // Storing the same key again returns false and leaves the session untouched, as the next
        // check shows.
        assertFalse(profiles.storeIdentityKeyIfDifferent(CONTACT, key));
        assertTrue(store.loadSession(address).hasSenderChain());

        byte[] other = IdentityKeyPair.generate().getPublicKey().serialize();
        // A different key replaces the stored one and archives the session, which then has no
        // sender chain.
        assertTrue(profiles.storeIdentityKeyIfDifferent(CONTACT, other));
        assertArrayEquals(other, (byte[]) storedIdentity().get(0));
        assertFalse(store.loadSession(address).hasSenderChain());

        // Three bytes are not a serialized public key, so storeIdentityKey throws instead of
        // storing them.
        assertThrows(IllegalArgumentException.class, () -> profiles.storeIdentityKey(CONTACT, new byte[]{1, 2, 3}));
    }
}
