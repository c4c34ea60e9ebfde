/*
 * Seeds a fresh SQLite file in a temporary directory with the user and message rows the rest of a
 * client would own, then wires the library as a caller does. A printing MessagingClient proxy goes
 * into WaveManager, and a MessageContentProcessor shares the same storage. The run checks a
 * blocked contact's text, sends a typing start, and applies a read receipt whose stored columns it
 * prints. Last, it places a profile JSON named by the contact's ACI in the directory given to
 * LegacyAccountManager and asks ProfileManager for that profile.
 */
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.ProfileManager;
import io.pelvilin.equation.WaveManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.service.LegacyAccountManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.ReceiptMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.TypingMessage;

/** A caller's use of the library: each job once, on a new database. */
public class Example {
    public static void main(String[] args) throws Exception {
        // A new directory per run means SqliteStorageBean opens an empty file, and its constructor
        // creates the tables from schema.sql before the SQL below runs.
        Path dir = Files.createTempDirectory("pelvilin-example");
        String db = dir.resolve("client.db").toString();
        SqliteStorageBean storage = new SqliteStorageBean(db);
        // The no-argument constructor draws a random UUID for each key.
        RecipientKey self = new RecipientKey(), contact = new RecipientKey();
        UUID aci = UUID.randomUUID();
        // The rest of a client program writes these rows; SQL on a connection of its own stands in for it.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
        // is_self = 1 marks the local user row, which UserCache.getSelf selects.
        sql(connection, "INSERT INTO user (key, recipient_key, is_self) VALUES (?, ?, 1)", UUID.randomUUID(), self.uuid());
        // Only the contact row carries the aci, so the lookups and updates in UserData that match
        // on aci can find this user.
        sql(connection, "INSERT INTO user (key, recipient_key, aci) VALUES (?, ?, ?)", UUID.randomUUID(), contact.uuid(), aci);
        // A message from self to contact with date_sent 1000; the read receipt below names
        // timestamp 1000.
        sql(connection, "INSERT INTO message (key, sender_key, receiver_key, date_sent) VALUES (?, ?, ?, 1000)",
                UUID.randomUUID(), self.uuid(), contact.uuid());

        // Every MessagingClient method is answered by printing its name and arguments and
        // returning null.
        MessagingClient client = (MessagingClient) Proxy.newProxyInstance(Example.class.getClassLoader(),
                new Class<?>[]{MessagingClient.class}, (proxy, method, values) -> {
                    System.out.println("  client: " + method.getName() + " " + Arrays.toString(values));
                    return null;
                });
        Path profiles = Files.createDirectories(dir.resolve("profiles"));
        // The profiles directory is the one the JSON file is written into below.
        WaveManager wave = new WaveManager(storage, client, new LegacyAccountManager(profiles));
        MessageContentProcessor processor = new MessageContentProcessor(storage, wave);

        Content text = Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("hello")).build();
        // Not a group and blocked; it is passed as both sender and channel.
        RecipientRecord blocked = new RecipientRecord(contact, false, true);
        System.out.println("Text from a blocked contact: ignore = " + processor.shouldIgnore(text, blocked, blocked));

        System.out.println("Typing started:");
        processor.processTypingMessage(TypingMessage.newBuilder().setAction(TypingMessage.Action.STARTED).build(), contact, contact);

        System.out.println("Read receipt for the message sent at 1000:");
        // A READ receipt naming the message sent at 1000, received at time 2000.
        processor.processReceiptMessage(ReceiptMessage.newBuilder().setType(ReceiptMessage.Type.READ).addTimestamp(1000).build(), 2000, contact);
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT receipt_type, receipt_time FROM message")) {
            // READ is stored as 2, the value ReceiptType gives it, so this prints type 2 at 2000.
            System.out.println("  stored receipt type " + rs.getInt(1) + " at " + rs.getLong(2));
        }

        System.out.println("Profile of the contact:");
        // 33 random bytes, base64-encoded into the identityKey field of the JSON.
        byte[] identityKey = new byte[33];
        new SecureRandom().nextBytes(identityKey);
        identityKey[0] = 5;
        // The file name is the contact's ACI followed by .json, and the profile carries one badge,
        // so the badge count printed below comes from this list.
        Files.writeString(profiles.resolve(aci + ".json"), "{\"identityKey\":\"" + Base64.getEncoder().encodeToString(identityKey)
                + "\",\"badges\":[{\"id\":\"early\",\"name\":\"Early\"}]}");
        try {
            // get() waits for the result of retrieveAndStoreProfile before the badge table is
            // counted.
            System.out.println("  got " + new ProfileManager(wave, storage).retrieveAndStoreProfile(ServiceId.ACI.from(aci), new byte[32], contact).get());
            try (ResultSet rs = connection.createStatement().executeQuery("SELECT count(*) FROM badge")) {
                System.out.println("  badges stored: " + rs.getInt(1));
            }
        } catch (LinkageError ex) {
            System.out.println("  libsignal's native library is missing (it ships for x86-64 only): " + ex);
        }
    }

    /**
     * Binds each value as its toString text to the ? marks in order, so UUIDs go in as text; a
     * null value throws NullPointerException from toString.
     */
    private static void sql(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i].toString());
            }
            statement.executeUpdate();
        }
    }
}
