/*
 * Builds a persistent, members-only, non-public XMPP room from a typed name and the contacts
 * checked in a list, then makes those contacts members and invites them. createGroup stores the
 * room id, the chosen member ids and the configuration IQ's packet id. Each callback goes on only
 * when the id it receives matches the one the step before stored, so other answers are ignored.
 * Every packet goes out through send, which queues it on the shared "_xmpp" network thread. The
 * completed flag keeps the final step to one run per createGroup.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MUCUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for a new private group: its name and the contacts to add. createGroup creates the room
 * (presence, then the owner's configuration IQ); the server's answer arrives as onRoomAdded with
 * that IQ's id, which sets the room private; onRoomSetPrivate with that id completes creation:
 * the chosen contacts become members and are invited, and the screen closes.
 */
public class OncamAddPrivateGroupFragment extends Fragment {

	private static final String TAG = OncamAddPrivateGroupFragment.class.getSimpleName();
	/**
	 * Service name joined to every room id as roomId@MUC_DOMAIN; each step rebuilds the room JID
	 * from it.
	 */
	private static final String MUC_DOMAIN = "conference.chatweb.example";

	private EditText nameInput;
	private ListView memberList;
	/**
	 * Row i of the list shows contacts.get(i), and createGroup relies on this when it maps checked
	 * rows back to contacts.
	 */
	private final List<PeopleInfo> contacts = new ArrayList<PeopleInfo>();
	private final List<String> memberIds = new ArrayList<String>();

	/**
	 * Local part of the room JID; createGroup sets it, and onRoomSetPrivate may replace it with
	 * the id the server answered.
	 */
	private String roomId;
	private String groupName;
	/**
	 * Packet ids awaited by onRoomAdded and onRoomSetPrivate; each stays null until its request
	 * has been built.
	 */
	private String pendingAddId;
	private String pendingPrivateId;
	/**
	 * Set by completeGroupCreation and cleared by each createGroup, so members are added and
	 * invited once per room.
	 */
	private boolean completed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		nameInput = new EditText(getActivity());
		nameInput.setHint(R.string.create_an_privategroup);
		nameInput.setSingleLine(true);
		root.addView(nameInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		memberList = new ListView(getActivity());
		// Multiple choice lets isItemChecked report every ticked row when the group is created.
		memberList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Height 0 with weight 1 makes the list fill the space left below the name field.
		root.addView(memberList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		loadContacts();
		return root;
	}

	private void loadContacts() {
		contacts.clear();
		List<String> names = new ArrayList<String>();
		try {
			// Reads the contacts in cache section "1" owned by the session user; a failure is
			// logged and keeps any rows read before it.
			List<UserContact> list = CacheHelper.getInstance(getActivity()).getUserContactDao().queryBuilder().where(
					UserContactDao.Properties.Section.eq("1"),
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId()))).list();
			for (UserContact c : list) {
				PeopleInfo p = new PeopleInfo(c);
				contacts.add(p);
				// A missing first or last name becomes empty and trim drops the leftover space, so
				// first "Ana" with no last name shows "Ana".
				names.add(((p.getFirstName() == null ? "" : p.getFirstName()) + " " + (p.getLastName() == null ? "" : p.getLastName())).trim());
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "loading contacts failed", e);
		}
		// The adapter is set even after a failure, with whatever names were collected, possibly
		// none.
		memberList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
	}

	/** Starts creating the room with the name and the checked contacts. */
	public void createGroup() {
		groupName = nameInput.getText().toString().trim();
		memberIds.clear();
		for (int i = 0; i < contacts.size(); i++) {
			if (memberList.isItemChecked(i)) memberIds.add(String.valueOf(contacts.get(i).getId()));
		}
		// A name and at least one checked contact are both needed; otherwise only a toast is shown
		// and no packet is sent.
		if (groupName.length() == 0 || memberIds.isEmpty()) {
			Toast.makeText(getActivity(), R.string.none_selected_contacts, Toast.LENGTH_SHORT).show();
			return;
		}
		final int me = OncamApplication.getInstance().getSession().getUserId();
		// The room id joins the user id and the current time in milliseconds, so user 42 at time
		// 5000 gives "grp42_5000".
		roomId = "grp" + me + "_" + System.currentTimeMillis();
		final String roomJid = roomId + "@" + MUC_DOMAIN;

		// Owner configuration form: the hidden FORM_TYPE, the room name, persistent, members-only
		// and not public.
		final MUCOwner config = new MUCOwner();
		config.setTo(roomJid);
		config.setType(IQ.Type.SET);
		DataForm form = new DataForm("submit");
		form.addField(field("FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig", FormField.TYPE_HIDDEN));
		form.addField(field("muc#roomconfig_roomname", groupName, null));
		form.addField(field("muc#roomconfig_persistentroom", "1", null));
		form.addField(field("muc#roomconfig_membersonly", "1", null));
		form.addField(field("muc#roomconfig_publicroom", "0", null));
		config.addExtension(form);
		// onRoomAdded must receive this packet id; completed is reset so this new room can
		// complete later.
		pendingAddId = config.getPacketID();
		completed = false;
		Log.DEBUG(TAG, "creating room " + roomJid + " pending " + pendingAddId);

		final Presence join = new Presence(Presence.Type.available);
		// The nickname in the room is the user's own id.
		join.setTo(roomJid + "/" + me);
		// a room is made by a presence that speaks MUC
		join.addExtension(new MUCInitialPresence());
		// Presence and configuration go in one send, which writes them in argument order, so the
		// room is joined before it is configured.
		send(join, config);
	}

	/**
	 * Builds a one-value form field; a null type leaves the field's type unset.
	 */
	private static FormField field(String var, String value, String type) {
		FormField f = new FormField(var);
		if (type != null) f.setType(type);
		f.addValue(value);
		return f;
	}

	/** The room exists: sets it private. */
	public void onRoomAdded(String pendingId) {
		// Answers with any other id, or arriving before createGroup has built a request, are
		// ignored.
		if (pendingAddId == null || !pendingAddId.equals(pendingId)) return;
		Log.DEBUG(TAG, "room added " + roomId);
		// The name is copied to a final local, so the anonymous IQ's XML uses the name from this
		// moment.
		final String name = groupName;
		IQ setPrivate = new IQ() {
			@Override
			public String getChildElementXML() {
				// escapeForXML keeps characters such as & or < in the group name from breaking the
				// element.
				return "<query xmlns='http://jabber.org/protocol/muc#roomtype'><type>private</type><name>"
						+ org.jivesoftware.smack.util.StringUtils.escapeForXML(name) + "</name></query>";
			}
		};
		setPrivate.setTo(roomId + "@" + MUC_DOMAIN);
		setPrivate.setType(IQ.Type.SET);
		// onRoomSetPrivate proceeds only for this packet id.
		pendingPrivateId = setPrivate.getPacketID();
		send(setPrivate);
	}

	/** The room is private: creation can complete. */
	public void onRoomSetPrivate(String pendingId, String roomId) {
		if (pendingPrivateId == null || !pendingPrivateId.equals(pendingId)) return;
		// A room id from the answer replaces the one createGroup built; null keeps the old one.
		if (roomId != null) this.roomId = roomId;
		completeGroupCreation();
	}

	/** Makes the chosen contacts members, invites them and closes the editor. */
	public void completeGroupCreation() {
		// Does nothing once it has run for this room, or when no room id exists yet.
		if (completed || roomId == null) return;
		completed = true;
		String roomJid = roomId + "@" + MUC_DOMAIN;
		// One admin IQ carries a member item for each chosen contact and is sent first, then one
		// invitation message per contact.
		MUCAdmin admin = new MUCAdmin();
		admin.setTo(roomJid);
		admin.setType(IQ.Type.SET);
		List<Packet> packets = new ArrayList<Packet>();
		packets.add(admin);
		// the members are the users themselves, at the server's name
		XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
		// Member JIDs use the connection's service name; without a connection a fixed server name
		// is used instead.
		String domain = connection == null ? "chatweb.example" : connection.getServiceName();
		for (String id : memberIds) {
			MUCAdmin.Item item = new MUCAdmin.Item("member", null);
			item.setJid(id + "@" + domain);
			admin.addItem(item);
			Message invite = new Message(roomJid);
			MUCUser user = new MUCUser();
			MUCUser.Invite inv = new MUCUser.Invite();
			inv.setTo(id + "@" + domain);
			// The invitation's reason carries the group name.
			inv.setReason(groupName);
			user.setInvite(inv);
			invite.addExtension(user);
			packets.add(invite);
		}
		send(packets.toArray(new Packet[packets.size()]));
		Log.DEBUG(TAG, "group " + roomId + " created with " + memberIds.size() + " members");
		// While detached, getActivity is null, so no refresh broadcast is sent and nothing is
		// finished, though the packets are still queued.
		if (getActivity() != null) {
			getActivity().sendBroadcast(new android.content.Intent("RefreshRecentList"));
			getActivity().finish();
		}
	}

	/**
	 * The packets go out in one task on the "_xmpp" thread. The connection is looked up when the
	 * task runs; without one nothing is sent and an error is logged. A sendPacket that throws
	 * skips the packets after it.
	 */
	private void send(final Packet... packets) {
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
				if (connection == null) {
					Log.ERROR(TAG, "no xmpp connection");
					return null;
				}
				for (Packet p : packets) connection.sendPacket(p);
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "sending room packets failed", e);
			}
		});
	}
}
