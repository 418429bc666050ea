package com.ixlavio.global.usercache;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.base.Lifecycle;
import com.ixlavio.global.base.RecordListener;
import com.ixlavio.global.base.StringRecord;
import com.ixlavio.global.model.ContactDaoProvider;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The writer of the signed-in user's contact cache (USER_CONTACT), which the people lists read.
 * Section "1" holds the friends as the XMPP roster brings them (XmppManager's people list);
 * section "0" the friends' live calls as the server's live-call presence announces them
 * (userId = call id, moderatorId = host, isLive 1), kept with isLive 0 once ended (recent calls).
 * As XmppManager's call listener it also hands the live calls to the hub's pager, and as its status
 * listener it tells the hub's call when the connection logged in (stop) or closed (live calls
 * wiped). Every change is broadcast as "RefreshRecentList".
 */
public class ContactCache implements RecordListener, Lifecycle {

	private static final String TAG = ContactCache.class.getSimpleName();
	private static ContactCache instance;
	private final Context context;

	public static synchronized ContactCache getInstance(Context context) {
		if (instance == null) {
			instance = new ContactCache(context.getApplicationContext());
		}
		return instance;
	}

	private ContactCache(Context context) {
		this.context = context;
	}

	private UserContactDao dao() {
		return CacheHelper.getInstance(context).getUserContactDao();
	}

	private static String owner() {
		return String.valueOf(OncamApplication.getInstance().getSession().getUserId());
	}

	/** Replaces the user's friends (section "1") with these, in one transaction: a reader sees the old list or the new. */
	public synchronized void storeFriends(List<? extends ContactDaoProvider> friends) {
		UserContactDao dao = dao();
		dao.getDatabase().beginTransaction();
		try {
			dao.deleteInTx(dao.queryBuilder().where(UserContactDao.Properties.ContactOwner.eq(owner()),
					UserContactDao.Properties.Section.eq("1")).list());
			List<UserContact> rows = new ArrayList<UserContact>();
			for (ContactDaoProvider friend : friends) {
				rows.add(friend.getDao());
			}
			dao.insertInTx(rows);
			dao.getDatabase().setTransactionSuccessful();
		} finally {
			dao.getDatabase().endTransaction();
		}
		refresh();
	}

	/** The cached rows of a call (section "0"). */
	private List<UserContact> callRows(String callId) {
		return dao().queryBuilder().where(UserContactDao.Properties.ContactOwner.eq(owner()),
				UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.UserId.eq(callId)).list();
	}

	/**
	 * A friend's call went live: label = host's user name, summary and detail = first and last
	 * name, extra = call id, priority = host's user id.
	 */
	@Override
	public synchronized void onRecordAdded(StringRecord record) {
		String callId = record.getExtra(), hostId = String.valueOf(record.getPriority());
		String fullName = ((record.getSummary() == null ? "" : record.getSummary()) + " "
				+ (record.getDetail() == null ? "" : record.getDetail())).trim();
		dao().deleteInTx(callRows(callId));
		dao().insert(new UserContact(null, owner(), "0", callId, record.getLabel(), record.getSummary(), record.getDetail(),
				fullName, null, null, 1, hostId, "publiccall", null, null, null, null, null, System.currentTimeMillis(), null));
		if (CallManager.getInstance() != null) {
			CallManager.getInstance().addLiveCallId(hostId, callId);
		}
		refresh();
	}

	/** The call ended: it stays as a recent call. */
	@Override
	public synchronized void onRecordUpdated(StringRecord record) {
		ended(callRows(record.getExtra()));
		refresh();
	}

	@Override
	public synchronized void onRecordRemoved(StringRecord record) {
		dao().deleteInTx(callRows(record.getExtra()));
		if (CallManager.getInstance() != null) {
			CallManager.getInstance().removeLiveCallId(String.valueOf(record.getPriority()), record.getExtra());
		}
		refresh();
	}

	private void ended(List<UserContact> rows) {
		for (UserContact c : rows) {
			c.setIsLive(0);
			dao().update(c);
			if (CallManager.getInstance() != null) {
				CallManager.getInstance().removeLiveCallId(c.getModeratorId(), c.getUserId());
			}
		}
	}

	// The user's own calls, told to an app that embeds the call screen: nothing to keep here.
	@Override
	public void onCallJoined(StringRecord record) {
	}

	@Override
	public void onCallEnded(StringRecord record) {
	}

	@Override
	public void start() {
	}

	/** The connection logged in (connecting stopped). */
	@Override
	public void stop() {
		connectionChanged();
	}

	/** The connection closed: no call is known live until the server tells again. */
	@Override
	public synchronized void onLiveRoomsWiped() {
		ended(dao().queryBuilder().where(UserContactDao.Properties.ContactOwner.eq(owner()),
				UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.IsLive.eq(1)).list());
		refresh();
		connectionChanged();
	}

	private void connectionChanged() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (CallManager.getInstance() != null) {
					CallManager.getInstance().onXmppConnectionChanged();
				}
			}
		});
	}

	private void refresh() {
		Log.DEBUG(TAG, "contact cache changed");
		context.sendBroadcast(new Intent("RefreshRecentList"));
	}
}
