/*
 * Sets the contract a connection owner must meet: supply the connection, send presence and request
 * roster pages. Every subclass constructor first registers the packet providers. registerProviders
 * maps each XML element name and namespace pair to its parser in smack's process-wide
 * ProviderManager, so incoming IQs and the one presence extension are read into their packet
 * classes. A static flag lets the registration body run once, however many connections are built
 * or however often it is called.
 */
package com.ixlavio.global.util;

import com.ixlavio.global.util.xmpp.RosterProfile;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.CallResponse;
import org.jivesoftware.smack.packet.OncamSearchPacket;
import org.jivesoftware.smack.packet.PermNotfPacket;
import org.jivesoftware.smack.packet.PublicNotificationPacket;
import org.jivesoftware.smack.packet.RoomType;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.AutoRecordingItems;
import org.jivesoftware.smackx.packet.DropinBlockFavouritePermission;
import org.jivesoftware.smackx.packet.MuteRoomResponse;
import org.jivesoftware.smackx.packet.PPVPermission;
import org.jivesoftware.smackx.packet.PublicCallMuteResponse;
import org.jivesoftware.smackx.packet.RoomMembers;
import org.jivesoftware.smackx.packet.UserActiveResponse;
import org.jivesoftware.smackx.provider.AdHocCommandItemsProvider;
import org.jivesoftware.smackx.provider.DropinBlockUnBlockPermissionProvider;
import org.jivesoftware.smackx.provider.PPVPermissionProvider;

/**
 * What RosterPaginationManager needs from a connection owner (XmppManager in SDK mode,
 * OncamXmppConnection in application mode). Creating either registers the readers of the
 * server's own IQs and presence extensions with smack's ProviderManager.
 */
public abstract class BaseXmppConnection {

    /**
     * Read and written only inside the synchronized registerProviders, so the class lock guards
     * it.
     */
    private static boolean providersRegistered;

    protected BaseXmppConnection() {
        // Runs in the base constructor, so the providers are in place before any subclass
        // constructor body runs and before it can open a connection.
        registerProviders();
    }

    /** The logged-in connection, or null. */
    public abstract XMPPConnection getConnection();

    /** Announces the user as available once the roster is complete. */
    public abstract void sendPresence();

    /** Requests the roster page that starts at offset; returns the request's packet id. */
    public abstract String sendXmppToGetRoster(int offset);

    /**
     * Public and static so it can also run with no connection object; synchronized on the class,
     * so concurrent callers wait and only the first one registers.
     */
    public static synchronized void registerProviders() {
        if (providersRegistered) {
            return;
        }
        // Set before the registrations below, so a later call returns at once even if one of them
        // threw.
        providersRegistered = true;
        ProviderManager pm = ProviderManager.getInstance();
        // The "command" element in the ad-hoc command namespace is parsed by
        // AdHocCommandItemsProvider.
        pm.addIQProvider("command", AdHocCommandData.NAMESPACE, new AdHocCommandItemsProvider());
        pm.addIQProvider(TopUsers.ELEMENT, TopUsers.NAMESPACE, new TopUsers.Provider());
        pm.addIQProvider(TopRoom.ELEMENT, TopRoom.NAMESPACE, new TopRoom.Provider());
        pm.addIQProvider(CallHistory.ELEMENT, CallHistory.NAMESPACE, new CallHistory.Provider());
        pm.addIQProvider(CallResponse.ELEMENT, CallResponse.NAMESPACE, new CallResponse.Provider());
        pm.addIQProvider(PermNotfPacket.ELEMENT, PermNotfPacket.NAMESPACE, new PermNotfPacket.Provider());
        pm.addIQProvider(PublicNotificationPacket.ELEMENT, PublicNotificationPacket.NAMESPACE,
                new PublicNotificationPacket.Provider());
        pm.addIQProvider(OncamSearchPacket.ELEMENT, OncamSearchPacket.NAMESPACE, new OncamSearchPacket.Provider());
        pm.addIQProvider(MuteRoomResponse.ELEMENT, MuteRoomResponse.NAMESPACE, new MuteRoomResponse.Provider());
        pm.addIQProvider(PublicCallMuteResponse.ELEMENT, PublicCallMuteResponse.NAMESPACE,
                new PublicCallMuteResponse.Provider());
        pm.addIQProvider(RoomMembers.ELEMENT, RoomMembers.NAMESPACE, new RoomMembers.Provider());
        pm.addIQProvider(RoomType.ELEMENT, RoomType.NAMESPACE, new RoomType.Provider());
        pm.addIQProvider(UserActiveResponse.ELEMENT, UserActiveResponse.NAMESPACE, new UserActiveResponse.Provider());
        pm.addIQProvider(AutoRecordingItems.ELEMENT, AutoRecordingItems.NAMESPACE, new AutoRecordingItems.Provider());
        // For these two IQs the parser is a separate provider class rather than a nested Provider.
        pm.addIQProvider(PPVPermission.ELEMENT, PPVPermission.NAMESPACE, new PPVPermissionProvider());
        pm.addIQProvider(DropinBlockFavouritePermission.ELEMENT, DropinBlockFavouritePermission.NAMESPACE,
                new DropinBlockUnBlockPermissionProvider());
        pm.addIQProvider(RosterProfile.ELEMENT, RosterProfile.NAMESPACE, new RosterProfile.Provider());
        // This one is an extension provider, not an IQ provider: CallHistoryPresence is parsed as
        // a child element carried inside other stanzas.
        pm.addExtensionProvider(CallHistoryPresence.ELEMENT, CallHistoryPresence.NAMESPACE,
                new CallHistoryPresence.Provider());
    }
}
