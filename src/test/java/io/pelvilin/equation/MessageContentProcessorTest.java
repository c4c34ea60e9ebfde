/*
 * Checks MessageContentProcessor against a fresh Fixture for each test. The shouldIgnore tests
 * vary the block flags on sender and channel and the stored group state: unknown, known with no
 * members, or known with members. The other tests send typing and read receipts and inspect the
 * rows written and the client calls the fixture's proxy recorded. Helpers seed groups, users and
 * sent messages through the fixture's SQL connection.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.protobuf.ByteString;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;

class MessageContentProcessorTest {
    /**
     * A plain text body.
     */
    private static final Content TEXT = data(DataMessage.newBuilder().setBody("hi"));
    /**
     * Carries a v2 group context with a group change, the shape
     * SignalServiceProtoUtil.isGroupV2Update accepts.
     */
    private static final Content GROUP_UPDATE = data(DataMessage.newBuilder()
            .setGroupV2(GroupContextV2.newBuilder().setGroupChange(ByteString.copyFromUtf8("change"))));
    /**
     * Sets the expiration timer update flag on an otherwise empty data message.
     */
    private static final Content TIMER_UPDATE = data(DataMessage.newBuilder().setFlags(DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE));

    /**
     * New random keys for every test, since JUnit builds a new instance per test.
     */
    private final RecipientKey self = new RecipientKey(), contact = new RecipientKey(), group = new RecipientKey();
    private final RecipientRecord sender = new RecipientRecord(contact, false, false);
    /**
     * The same contact as sender, but blocked.
     */
    private final RecipientRecord blockedSender = new RecipientRecord(contact, false, true);
    /**
     * A group channel that is not blocked.
     */
    private final RecipientRecord groupChannel = new RecipientRecord(group, true, false);
    private Fixture fixture;
    private MessageContentProcessor processor;

    /**
     * Each test gets its own temporary directory and so an empty database.
     */
    @BeforeEach
    void setUp(@TempDir Path dir) throws Exception {
        fixture = new Fixture(dir);
        processor = new MessageContentProcessor(fixture.storage, fixture.wave);
    }

    private static Content data(DataMessage.Builder message) {
        return Content.newBuilder().setDataMessage(message).build();
    }

    private void storeGroup(RecipientKey... members) throws Exception {
        // The group_record row makes GroupData report the group as known; each member adds one
        // group_member row keyed by the group's recipient UUID.
        fixture.sql("INSERT INTO group_record (recipient_key) VALUES (?)", group.uuid());
        for (RecipientKey member : members) {
            fixture.sql("INSERT INTO group_member (group_key, member_key) VALUES (?, ?)", group.uuid(), member.uuid());
        }
    }

    @Test
    void blockedGroupDropsDataAndStoriesFromAnySender() throws Exception {
        storeGroup(contact);
        // The channel itself is blocked, while the sender is not.
        RecipientRecord blockedGroup = new RecipientRecord(group, true, true);
        assertTrue(processor.shouldIgnore(TEXT, sender, blockedGroup));
        // A story is dropped in the blocked group too.
        assertTrue(processor.shouldIgnore(Content.newBuilder().setStoryMessage(StoryMessage.getDefaultInstance()).build(), sender, blockedGroup));
    }

    @Test
    void unknownGroupDropsOnlyABlockedSender() {
        // No group rows are stored, so the group is unknown and only the sender's block decides.
        assertTrue(processor.shouldIgnore(TEXT, blockedSender, groupChannel));
        assertFalse(processor.shouldIgnore(TEXT, sender, groupChannel));
    }

    @Test
    void groupWithNoMembersDropsContentButNotUpdates() throws Exception {
        // Known group with no members: ordinary text is dropped, but a group change and a timer
        // update still pass.
        storeGroup();
        assertTrue(processor.shouldIgnore(TEXT, sender, groupChannel));
        assertFalse(processor.shouldIgnore(GROUP_UPDATE, sender, groupChannel));
        assertFalse(processor.shouldIgnore(TIMER_UPDATE, sender, groupChannel));
    }

    @Test
    void activeGroupDropsOnlyABlockedSendersContent() throws Exception {
        // Members are self and contact.
        storeGroup(self, contact);
        assertFalse(processor.shouldIgnore(TEXT, sender, groupChannel));
        assertTrue(processor.shouldIgnore(TEXT, blockedSender, groupChannel));
        // A group change passes even from a blocked sender.
        assertFalse(processor.shouldIgnore(GROUP_UPDATE, blockedSender, groupChannel));
    }

    @Test
    void callTypingAndStoryFollowTheSendersBlock() {
        // Call, typing and story content each use one record as both sender and channel, so only
        // that record's block decides.
        for (Content content : List.of(
                Content.newBuilder().setCallMessage(CallMessage.getDefaultInstance()).build(),
                Content.newBuilder().setTypingMessage(TypingMessage.getDefaultInstance()).build(),
                Content.newBuilder().setStoryMessage(StoryMessage.getDefaultInstance()).build())) {
            assertTrue(processor.shouldIgnore(content, blockedSender, blockedSender));
            assertFalse(processor.shouldIgnore(content, sender, sender));
        }
        Content receipt = Content.newBuilder().setReceiptMessage(ReceiptMessage.getDefaultInstance()).build();
        // A receipt is not dropped even when its sender is blocked.
        assertFalse(processor.shouldIgnore(receipt, blockedSender, blockedSender));
    }

    @Test
    void typingCreatesTheChannelOnceAndTellsTheClient() throws Exception {
        // STARTED then STOPPED from contact in the group channel.
        processor.processTypingMessage(TypingMessage.newBuilder().setAction(TypingMessage.Action.STARTED).build(), contact, group);
        processor.processTypingMessage(TypingMessage.newBuilder().setAction(TypingMessage.Action.STOPPED).build(), contact, group);
        // The recorded arguments end in (true, false) for STARTED and (false, true) for STOPPED.
        assertEquals(List.of(List.of("gotTypingAction", contact, group, true, false),
                List.of("gotTypingAction", contact, group, false, true)), fixture.calls);
        // Two typing messages leave exactly one channel row, the one for the group.
        assertEquals(List.of(fixture.storage.getChannelData().getChannelKeyFor(group).uuid().toString()),
                fixture.sql("SELECT key FROM channel"));
    }

    private ReceiptMessage read(long... timestamps) {
        // A READ receipt listing the given timestamps in order.
        ReceiptMessage.Builder receipt = ReceiptMessage.newBuilder().setType(ReceiptMessage.Type.READ);
        for (long timestamp : timestamps) {
            receipt.addTimestamp(timestamp);
        }
        return receipt.build();
    }

    private void storeUsersAndSentMessages() throws Exception {
        // The local user row, marked is_self.
        fixture.sql("INSERT INTO user (key, recipient_key, is_self) VALUES (?, ?, 1)", UUID.randomUUID(), self.uuid());
        fixture.sql("INSERT INTO user (key, recipient_key) VALUES (?, ?)", UUID.randomUUID(), contact.uuid());
        // Two messages from self to contact, sent at 100 and 200.
        for (long sent : new long[]{100, 200}) {
            fixture.sql("INSERT INTO message (key, sender_key, receiver_key, date_sent) VALUES (?, ?, ?, ?)",
                    UUID.randomUUID(), self.uuid(), contact.uuid(), sent);
        }
    }

    @Test
    void readReceiptMarksEachNamedMessage() throws Exception {
        storeUsersAndSentMessages();
        // Contact reads both messages, received at 5000.
        processor.processReceiptMessage(read(100, 200), 5000, contact);
        // Each message row gets type 2, READ's stored value, and time 5000.
        assertEquals(List.of(2, 2), fixture.sql("SELECT receipt_type FROM message WHERE receipt_time = 5000"));
        // The joins confirm that both receipt rows belong to the contact's user and point at
        // stored messages.
        assertEquals(List.of(2, 2), fixture.sql("SELECT r.type FROM receipt r JOIN user u ON u.key = r.user_key "
                + "JOIN message m ON m.key = r.message_key WHERE u.recipient_key = ? AND r.timestamp = 5000", contact.uuid()));
        // One client call, with contact as both recipients, type 2, the timestamps as longs and
        // receipt time 5000.
        assertEquals(List.of(List.of("gotReceiptMessage", contact, contact, 2, List.of(100L, 200L), 5000L)), fixture.calls);
    }

    @Test
    void receiptSkipsUnknownTimestampsAndIsDroppedWhenTheFirstIsUnknown() throws Exception {
        storeUsersAndSentMessages();
        // The first timestamp, 999, matches no message, so nothing is stored and the client is not
        // called, even though 100 would match.
        processor.processReceiptMessage(read(999, 100), 5000, contact);
        assertEquals(List.of(), fixture.sql("SELECT key FROM receipt"));
        assertEquals(List.of(), fixture.calls);

        // With the known timestamp first, only the message sent at 100 gets a receipt row, at
        // 6000, and the client is called once.
        processor.processReceiptMessage(read(100, 999), 6000, contact);
        assertEquals(List.of(6000), fixture.sql("SELECT timestamp FROM receipt"));
        assertEquals(1, fixture.calls.size());
    }
}
