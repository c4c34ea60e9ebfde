package io.pelvilin.equation.message;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.FullReactionRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.SignalEvent;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.model.StoryDistributionList;
import io.pelvilin.equation.user.UserRecord;

import java.util.List;

import org.whispersystems.signalservice.api.storage.SignalStorageManifest;

/**
 * Callback interface for data changes. Default methods are no-ops, so an implementation overrides
 * only the events it handles; methods without a default, including the deprecated
 * gotSyncReadMessage, must always be implemented.
 */
public interface MessagingClient {
    /**
     * Do something with a new or modified message received for a recipient.
     *
     * @param msg the message
     * @deprecated use gotMessageRecord instead
     */
    @Deprecated
    default void gotMessage(Message msg) {
    }

    /**
     * Record-based replacement for the deprecated gotMessage. Neither default forwards to the
     * other, so an implementation that overrides only gotMessage does nothing when this method is
     * called.
     */
    default void gotMessageRecord(MessageRecord msg) {
    }

    default void clearedDraft(ChannelKey channelKey) {
    }

    /**
     * Updates a draft for a channel.
     *
     * @param msg a draft record to update or set
     */
    default void updatedDraft(DraftRecord msg) {
    }

    /**
     * Add or update a reaction.
     *
     * @param rec the reaction record
     */
    default void gotReactionRecord(FullReactionRecord rec) {
    }

    /**
     * No FullReactionRecord is passed, so the stored reaction has to be found from the channel,
     * message and sender keys alone.
     */
    default void gotReactionRemoved(ChannelKey channelKey, MessageKey messageKey,
                                    RecipientKey senderRecipientKey) {
    }

    /**
     * Delete a message.
     *
     * @param msg the message
     * @deprecated
     */
    @Deprecated
    default void deleteMessage(Message msg) {
    }

    /**
     * Takes a MessageRecord, whereas the deprecated deleteMessage takes a Message; the defaults do
     * not forward between them.
     */
    default void messageRemotelyDeleted(MessageRecord msg) {
    }

    default void messageExpired(MessageRecord msg) {
    }

    /**
     * Receives a full RecipientRecord, unlike the key-based callbacks, together with a separate
     * timestamp.
     */
    default void gotInfoMessage(RecipientRecord s, long ts, InfoMessage infoMessage) {
    }

    /**
     * Do something with Is Typing action
     *
     * @param senderKey    the sender
     * @param recipientKey the recipient
     * @param isTyping     whether the sender is typing
     * @param isRemote     whether the action came from a remote device
     */
    void gotTypingAction(RecipientKey senderKey, RecipientKey recipientKey, boolean isTyping, boolean isRemote);

    /**
     * Do something with a receipt.
     *
     * @param senderKey           the sender
     * @param channelRecipientKey the channel's recipient
     * @param timestamp           the timestamps
     * @param when                when it was delivered
     */
    void gotReceiptMessage(RecipientKey senderKey, RecipientKey channelRecipientKey, int type, List<Long> timestamp, long when);

    /**
     * Do something with a read receipt that was synced from another device.
     *
     * @param c         the recipient
     * @param timestamp the timestamp
     * @deprecated
     */
    @Deprecated
    void gotSyncReadMessage(RecipientKey c, long timestamp);

    /**
     * Update that messages have been read up to and including {@code upToTimestamp}.
     *
     * @param channelKey       Channel key of channel read.
     * @param upToTimestamp    Messages with timestamp less than or equal to this one should be marked as read.
     * @param readAtTimestamp Timestamp at which the read marker was received. This may be different from the current time if we are
     *                         getting a sync record of what's been read on another device.
     */
    void gotReadUpdate(ChannelKey channelKey, long upToTimestamp, long readAtTimestamp);

    /**
     * Set the disappearing message expiration timer for a recipient.
     *
     * @param recipientKey the recipient
     * @param expiresIn    the expiration timer
     */
    default void gotRecipientExpirationUpdate(RecipientKey recipientKey, int expiresIn) {
    }

    /**
     * Mark a view-once message as having been viewed.
     *
     * @param senderUuid Sender UUID
     * @param timestamp  Timestamp
     */
    default void gotViewOnceMessageViewed(String senderUuid, long timestamp) {
    }

    /**
     * Update account details.
     *
     * @param ourData account data for our own account.
     */
    void updateAccount(Account ourData);

    /**
     * Update a profile name.
     *
     * @param data the recipient
     */
    void updateProfile(UserRecord data);

    /**
     * Update contact details.
     *
     * @param data the contact
     */
    void updateUser(UserRecord data);

    /**
     * Update system user details. A system user is a recipient record that is not an individual person.
     *
     * @param systemData system user details
     */
    void updateSystemUser(UserRecord systemData);

    /**
     * Update group details.
     *
     * @param data the group
     */
    void updateGroup(GroupRecord data);

    /**
     * Separate from the abstract updateGroup even though both take a GroupRecord; implementing
     * updateGroup leaves this one a no-op unless it is overridden too.
     */
    default void updateGroupRecord(GroupRecord data) {
    }

    /**
     * Same GroupRecord parameter as deleteGroup, but neither default calls the other, so each must
     * be overridden on its own.
     */
    default void deleteGroupRecord(GroupRecord data) {
    }

    default void deleteGroup(GroupRecord group) {
    }

    default void gotCallUpdate(Call call) {
    }

    /**
     * Takes a CallRecord while gotCallUpdate takes a Call; the two are independent no-ops by
     * default.
     */
    default void gotCallRecord(CallRecord callRecord) {
    }

    /**
     * Add a configuration property.
     *
     * @param name  the name
     * @param value the value
     */
    default void setConfigProperty(String name, String value) {
    }

    /**
     * Update a user's avatar.
     *
     * @param details the user details
     */
    default void updateAvatar(UserRecord details) {
    }

    default void gotStory(Story story) {
    }

    default void gotStoryDistributionList(StoryDistributionList sdl) {
    }

    default void gotSignalEvent(SignalEvent signalEvent) {
    }

    /**
     * Stores our new local manifest.
     * @param manifest the local storage manifest
     */
    default void storeLocalManifest(SignalStorageManifest manifest) {
    }

    /**
     * This is a call for generic key/value pairs. Use specific callbacks when they exist.
     *
     * @param key   the key
     * @param value the value
     */
    default void gotKeyValueElement(String key, byte[] value) {
    }

    /**
     * No parameters and no return value, so any token has to reach the caller by some path other
     * than this method's result.
     */
    default void requestCaptchaToken() {
    }
}
