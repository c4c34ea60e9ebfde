/*
 * Filters and applies incoming Signal content for the local client: shouldIgnore decides from the
 * blocked flags of sender and group channel whether content is dropped, processTypingMessage turns
 * typing notifications into listener events, and processReceiptMessage applies delivery or read
 * receipts to stored messages. Receipts are matched against messages the local user sent, by their
 * sent timestamp. The first timestamp picks the channel, then every timestamp that matches a
 * stored message updates its status and adds a receipt row before the listener is told. All state
 * lives in the shared storage bean and the wave manager given to the constructor.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.ReceiptKey;
import io.pelvilin.clientdata.message.ReceiptProtocol;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

public class MessageContentProcessor {
    private final static Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());
    private final SqliteStorageBean storageBean;
    private final WaveManager waveManager;

    public MessageContentProcessor(SqliteStorageBean storageBean, WaveManager waveManager) {
        this.storageBean = storageBean;
        this.waveManager = waveManager;
    }
    
    /**
     * Returns true when the content should be dropped; it checks data, call, typing and story
     * parts in that order, and content with none of them, or a typing message from an unblocked
     * sender, is kept.
     */
    public boolean shouldIgnore(SignalServiceProtos.Content content, RecipientRecord senderRecipient, RecipientRecord channelRecipient) {
        if (content.hasDataMessage()) {
            SignalServiceProtos.DataMessage message = content.getDataMessage();
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            // we need the group info to see if it was add - but what if we havent got that
            if (channelRecipient.isGroup()) {
                // When the group's details are not known yet, the sender's blocked flag alone
                // decides.
                final GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(channelRecipient.key());
                if (group.isUnknown()) {
                    return senderRecipient.blocked();
                }

                boolean isTextMessage = message.hasBody(); 
                boolean isMediaMessage = message.getAttachmentsCount() > 0 || message.hasQuote() ||
                        message.getContactCount() > 0 || message.hasSticker() 
                        || message.getBodyRangesCount() > 0 || message.getPreviewCount() > 0;
                boolean isExpireMessage = (message.getFlags() & SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE)!= 0;
                boolean isGv2Update = SignalServiceProtoUtil.isGroupV2Update(message);
                // Group v2 updates and expiration timer updates never count as content, so they
                // pass even for a group with no members.
                final boolean isContentMessage = !isGv2Update && !isExpireMessage && (isTextMessage || isMediaMessage);
                boolean isGroupActive = group.members().size() > 0;

                // Since && binds tighter than ||, this is (content and no members) or (blocked
                // sender and not a v2 update); for example a v2 update with no body from a blocked
                // sender gives false or false, so it is kept and the group change still applies.
                return isContentMessage && !isGroupActive || senderRecipient.blocked() && !isGv2Update;
            }
            if (senderRecipient.blocked()) {
                LOG.info("Will ignore this messge due to senderBlocked");
            }
            return senderRecipient.blocked();
        } else if (content.hasCallMessage()) {
            return senderRecipient.blocked();
        } else if (content.hasTypingMessage()) {
            // should check if typing messages can be switched off
            if (senderRecipient.blocked()) {
                return true;
            }
        } else if (content.hasStoryMessage()) {
            // if channel is a group and blocked we won't see it
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            return senderRecipient.blocked();
        }
        return false;
    }

    public void processTypingMessage(SignalServiceProtos.TypingMessage typingMessage, RecipientKey senderRecipientKey, RecipientKey channelRecipientKey) {
        SignalServiceProtos.TypingMessage.Action action = typingMessage.getAction();
        // Every action other than STARTED counts as stopped, so the last two listener arguments
        // are always opposite.
        boolean typing = action == SignalServiceProtos.TypingMessage.Action.STARTED;
        LOG.info("Process typing message for sender = " + senderRecipientKey + " and channel = " + channelRecipientKey);
        // A missing channel is created so that later lookups find it; the listener still gets the
        // recipient keys, not this channel key.
        ChannelKey channelKey = storageBean.getChannelData().getChannelKeyFor(channelRecipientKey);
        if (channelKey == null) {
            LOG.info("Got a typingMessage for an unknown channel. Create it now");
            channelKey = storageBean.getChannelData().getOrCreateChannelKeyFor(channelRecipientKey);
            LOG.info("Created new channel with key " + channelKey);
        }
        waveManager.messageListener.gotTypingAction(senderRecipientKey, channelRecipientKey, typing, !typing);
    }

    public void processReceiptMessage(SignalServiceProtos.ReceiptMessage receiptMessage, long timeStamp, RecipientKey senderRecipient) {
        SignalServiceProtos.ReceiptMessage.Type rtype = receiptMessage.getType();
        // ReceiptType values are the proto type numbers shifted by one
        int typeValue = rtype.getNumber()+1;
        // For example, proto type number 0 becomes ReceiptType value 1; the shifted typeValue is
        // also what the listener gets.
        ReceiptType type = ReceiptType.valueOf(typeValue);

        // Only the first timestamp locates the channel; with an empty timestamp list the protobuf
        // getter throws instead of returning.
        long origTimestamp = receiptMessage.getTimestamp(0);
        // Sender is YOU, i.e. local user
        final UserDbRecord self = storageBean.getUserCache().getSelf();
        // origTimeStamp refers to message sent by you, i.e. local user
        RecipientKey channelRecipientKey = findChannelRecipientBySenderAndTimeStamp(self, origTimestamp);
        // If the first referenced message is not stored locally, the whole receipt is dropped,
        // including the other timestamps and the listener call.
        if (channelRecipientKey == null) {
            return;
        }

        // Timestamps with no stored message are skipped here but still reach the listener in the
        // full list.
        for (long target: receiptMessage.getTimestampList()) {
            final MessageDbRecord record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(self.recipientKey(), target);
            if (record != null) {
                LOG.info("Got record from " + record.senderKey() + ", to = " + record.receiverKey());
                storageBean.getMessageData().updateReceiptStatus(record.key(), type, timeStamp);
                UserRecord userRecord = waveManager.getUserByRecipientKey(senderRecipient);
                // The receipt row records the user who sent the receipt, not the local user,
                // against the local user's message.
                ReceiptDbRecord rdr = new ReceiptDbRecord(new ReceiptKey(), userRecord.key(), record.key(), type, timeStamp, ReceiptProtocol.DEFAULT);
                storageBean.getReceiptData().addReceipt(rdr);
            }
        }
        waveManager.messageListener.gotReceiptMessage(senderRecipient, channelRecipientKey, typeValue, receiptMessage.getTimestampList(), timeStamp);
    }
    
    /**
     * Looks up the message the local user sent at that timestamp and returns its receiver, which
     * in a one-to-one chat is the other party; returns null when no such message is stored.
     */
    private RecipientKey findChannelRecipientBySenderAndTimeStamp(UserDbRecord sender, long timestamp) {
        LOG.log(Level.INFO, "Find message for senderKey {0} and timestamp {1}", new Object[]{sender.key(), timestamp});
        MessageDbRecord message = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(), timestamp);
        if (message != null) {
            LOG.log(Level.INFO, "senderKey = {0}, timestamp = {1}", new Object[]{sender.key(), timestamp});
            return message.receiverKey(); // FOR NOW. For 1-on-1 usage
        } else {
            LOG.log(Level.WARNING, "Could not find message with timestamp {0}, maybe too old?", timestamp);
            return null;
        }

    }
}
