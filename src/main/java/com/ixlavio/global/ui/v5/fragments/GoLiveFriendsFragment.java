/*
 * Shows a sectioned contact list for the go-live screen: a row for the signed-in user, then live
 * public calls to join, people recently together with the user, and followed people who can be
 * invited, each group under a title row. applyFilter rebuilds the three lists from the cached
 * contact table when the fragment is built, when the search text changes, when a refresh broadcast
 * arrives and one second after resume. FriendsAdapter maps flat list rows onto those lists through
 * getSectionOffset and toDataPosition. A tap first asks the go-live activity to go back, then
 * toggles a selection, joins a call or does nothing, depending on the section.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.model.v5.PokeMessage;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.signin.ResultCallback;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.TimeUtils;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.packet.Message;

/**
 * The fragment in the friends screen of the go-live flow.
 */
public class GoLiveFriendsFragment extends BaseFragment {
    private static final String TAG = GoLiveFriendsFragment.class
            .getSimpleName();


    /**
     * The header label written by setHeaderText and its container, which the search listeners hide
     * while the search view is open.
     */
    private TextView videoChatWithTextView;
    private View videoChatWithLayout;

    private ListView listView;
    private DisplayImageOptions avatarOptions;

    /**
     * Section indexes double as the number of fixed rows before each section: getSectionOffset
     * adds them to the item counts, and SECTION_END marks the row just past the last favorite.
     */
    private final int SECTION_SELF = 0;

    private final int SECTION_RECENT = 1;

    private final int SECTION_TOGETHER = 2;

    private final int SECTION_FAVORITES = 3;

    private final int SECTION_END = 4;

    /**
     * People ticked in the recent or favorite sections, matched by userid in isSelected and
     * deselectPerson; selectPerson appends with no duplicate check of its own, so callers test
     * isSelected first.
     */
    private final ArrayList<PeopleInfo> selectedPeople = new ArrayList<>();

    private SearchListener searchListener;

    private SearchView searchView;
    private TextView searchTextView;

    private FriendsAdapter adapter;

    private View closeLayout;

    private ItemClickListener itemClickListener;

    /**
     * Keeps the last header text so onResume can apply it again after the view is recreated; it
     * stays null until setHeaderText receives a non-null value.
     */
    private final HeaderState headerState = new HeaderState();

    private RefreshReceiver refreshReceiver;

    /**
     * Both registered actions lead to the same full refresh; the receiver is only registered
     * between onResume and onPause.
     */
    class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "RefreshRecentList":
                    refreshList();
                    break;
                case "Profile_PhotoFilter":
                    refreshList();
                    break;

                default:
                    break;
            } // end switch

        }// onReceive

    }// class RefreshReceiver

    /**
     * Section lists that the filter methods clear and refill in place; the adapter reads these
     * fields directly, so it sees the new contents on the next notifyDataSetChanged.
     */
    private ArrayList<PeopleInfo> recentList = new ArrayList<>();
    private ArrayList<PeopleInfo> togetherList = new ArrayList<>();

    private ArrayList<PeopleInfo> favoritesList = new ArrayList<>();
    /**
     * Current search text; any non-empty value makes toDataPosition shift rows by one.
     * onQueryTextChange passes it trimmed, onQueryTextSubmit untrimmed.
     */
    private String searchQuery = "";

    protected AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");

    /**
     * Set by requestRefresh and consumed by handleBackPressed, which starts a new call only while
     * it is true; onItemClick and onDestroy clear it.
     */
    private boolean needsRefresh = false;

    /**
     * Receives the close layout's touches; built in setupGestureDetector once closeLayout has been
     * looked up.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Fills the lists before any view exists. Field initializers have already run, so searchQuery
     * is empty and all three queries run unfiltered; the contact cache and the session's user info
     * must be ready when the fragment is constructed.
     */
    public GoLiveFriendsFragment() {
        applyFilter(searchQuery);
    }

    /**
     * Only sets the flag; the new call it leads to is started on a later back press in
     * handleBackPressed.
     */
    public void requestRefresh() {
        needsRefresh = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.TRACE(TAG, "");

        // Reuses a view from BaseFragment when it supplies one and inflates the friends layout
        // otherwise; with a null parent the root's layout attributes are not resolved against the
        // container.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container,
                savedInstanceState);

        if (view == null) {
            view = (ViewGroup) inflater.inflate(
                    R.layout.v5_oncam_golive_friends, null);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");

        // One options object for every avatar load: the default avatar shows while loading, for an
        // empty URI and on failure, and images are cached in memory and on disc.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                .cacheOnDisc(true).build();

        // The adapter's inflater is taken from the application context, not the activity.
        adapter = new FriendsAdapter(getActivity().getApplicationContext());

        refreshReceiver = new RefreshReceiver();

        itemClickListener = new ItemClickListener();

        searchListener = new SearchListener();
    }// onCreate

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.TRACE(TAG, "");

        // Views are looked up here rather than in onCreateView, so every listener below is
        // attached only after the view hierarchy exists.
        closeLayout = getView().findViewById(R.id.closeLinearLayout);
        listView = (ListView) getView().findViewById(R.id.listView);

        listView.setDivider(null);
        listView.setDividerHeight(0);

        searchView = (SearchView) getView().findViewById(R.id.searchView);
        searchTextView = (TextView) getView().findViewById(
                R.id.searchTextView);

        videoChatWithLayout = getView().findViewById(
                R.id.videoChatWithLayout);

        videoChatWithTextView = (TextView) getView().findViewById(
                R.id.videoChatWithTextView);

        // BackClickListener is the close layout's click handler; setupGestureDetector reaches it
        // through performClick.
        closeLayout.setOnClickListener(new BackClickListener());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        // One SearchListener handles query changes, taps on the placeholder text, the search icon
        // tap and closing.
        searchView.setOnQueryTextListener(searchListener);
        searchTextView.setOnClickListener(searchListener);

        searchView.setOnSearchClickListener(searchListener);
        searchView.setOnCloseListener(searchListener);

        // Must follow the closeLayout lookup above, because the gesture code calls closeLayout
        // directly.
        setupGestureDetector();
    }// onActivityCreated

    @Override
    public void onResume() {
        Log.TRACE(TAG, "");
        super.onResume();

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onPause removes both registrations.
        getActivity().registerReceiver(refreshReceiver,
                new IntentFilter("Profile_PhotoFilter"));

        getActivity().registerReceiver(refreshReceiver,
                new IntentFilter("RefreshRecentList"));

        // One second after resuming, the search is reset and the lists reloaded; isAdded skips the
        // work if the fragment was removed during that second.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    searchQuery = "";
                    searchView.clearFocus();
                    searchView.setQuery("", false);
                    refreshList();
                }
            }

        }, 1000);
        // Applies text stored by setHeaderText; setHeaderText ignores a null stored text.
        setHeaderText(headerState.text);

        // Turns the activity's shadow off while this list is shown; onPause turns it back on.
        if (OncamGoLive.getInstance2() != null
                && OncamGoLive.getInstance2().getShadowView() != null) {
            OncamGoLive.getInstance2().getShadowView().toggleShadow(false);
        }
    }// onResume

    @Override
    public void onPause() {
        Log.TRACE(TAG, "");
        super.onPause();

        // Removes every filter registered for this receiver in onResume.
        getActivity().unregisterReceiver(refreshReceiver);

        if (OncamGoLive.getInstance2() != null
                && OncamGoLive.getInstance2().getShadowView() != null) {
            OncamGoLive.getInstance2().getShadowView().toggleShadow(true);
        }
    }// onPause

    @Override
    public void onDestroy() {
        Log.TRACE(TAG, "");

        //Don't interact with refreshes if we're outta here.
        needsRefresh = false;

        super.onDestroy();

    }// onDestroy

    @Override
    public int getEnterAnimation() {
        Log.TRACE(TAG, "");
        // Enters by sliding from the top downwards and exits by sliding back up.
        return R.anim.translate_top_down;
    }

    @Override
    public int getExitAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_bottom_up;
    }

    @Override
    public boolean handleBackPressed() {
            // A pending refresh becomes at most one new call: the flag is cleared first, so
            // repeated back presses start only one, and no call starts when the activity is gone
            // or finishing.
            if (needsRefresh) {
                needsRefresh = false;
                if (OncamGoLive.getInstance2() != null && !(OncamGoLive.getInstance2().isFinishing())) {
                    String callType = OncamGoLive.getInstance2().getCallType();

                    // The call type is compared with these two literal texts; any other value,
                    // null included, lets the new call start as long as CallManager exists.
                    if (!("com.ixlavio.global.util.Constants.WATCH_RECORDINGS".equals(callType) ||
                            "com.ixlavio.global.util.Constants.GHOST_MODE".equals(callType))
                            && CallManager.getInstance() != null) {
                        CallManager.getInstance().startNewCall(null);
                    }
                }

            }

        // The base class still decides what the back press does after this.
        return super.handleBackPressed();
    }// handleBackPressed

    /**
     * Set the contact name in the "Video Chat With: _______".
     */
    public void setHeaderText(String text) {

        // Null is ignored so an existing header is never blanked; the text is stored in
        // headerState even when the fragment is not added, for onResume to apply later.
        if (text != null) {
            headerState.text = text;

            if (isAdded())
                videoChatWithTextView.setText(text);
        }

    }

    private void refreshList() {
        Log.TRACE(TAG, "");
        // Does nothing before onCreate has built the adapter; after that the lists are refiltered
        // with the current query, and the list is redrawn only while the fragment is added.
        if (adapter != null) {
            Log.TRACE(TAG, "");
            applyFilter(searchQuery);

            if (isAdded())
                adapter.notifyDataSetChanged();
        }
    }

    private boolean applyFilter(String inputText) {
        Log.TRACE(TAG, "performFilter(" + inputText + ")");

        // All three sections read the same cached contact DAO, and each filter clears and refills
        // only its own list. The method returns true in every case, and runSearch takes that as
        // the signal to redraw.
        UserContactDao cachedContactsDao = CacheHelper.getInstance(
                OncamApplication.getContext()).getUserContactDao();

        filterRecent(inputText, cachedContactsDao);
        filterTogether(inputText, cachedContactsDao);
        filterFavorites(inputText, cachedContactsDao);

        return true;
    }// applyFilter

    private void filterRecent(String inputText, UserContactDao cachedContactsDao) {
        Log.TRACE(TAG, "filterRecent(" + inputText + ")");

        // Cleared first, so a non-empty query leaves this section empty: recent live calls are
        // listed only when there is no search text.
        this.recentList.clear();

        // The query keeps section 0 rows that are live public calls owned by the signed-in user
        // and not moderated by the current user; inputText is empty in this branch, so the LIKE
        // pattern is %% and matches any non-null name.
        if (inputText.isEmpty()) {

            // Tracks user ids already added so a contact stored in several cached rows appears
            // once; the first row returned wins.
            Set<String> namesSet = new HashSet<>();
            //get live records from cached contacts where section=0
            List<UserContact> recentLiveList = cachedContactsDao
                    .queryBuilder()
                    .where(UserContactDao.Properties.Section.eq("0"),
                            UserContactDao.Properties.IsLive.eq(1),
                            UserContactDao.Properties.CallType
                                    .eq("publiccall"),
                            UserContactDao.Properties.ModeratorId.notEq(CommonUtils
                                    .getCurrentUserId()),
                            UserContactDao.Properties.ContactOwner.eq(String
                                    .valueOf(OncamApplication.getInstance()
                                            .getSession().getUserInfo().getUserId())),
                            UserContactDao.Properties.FullName.like("%"
                                    + inputText + "%")).list();

            // A null result is only logged and the section stays empty.
            if (recentLiveList != null) {

                ArrayList<PeopleInfo> recentContacts = new ArrayList<>();

                for (UserContact userContact : recentLiveList) {
                    if (!namesSet.contains("" + userContact.getUserId())) {
                        namesSet.add("" + userContact.getUserId());
                        PeopleInfo recentContact = new PeopleInfo(userContact);
                        recentContacts.add(recentContact);
                    }
                }
                // Sorted by ListSorter before being copied into the field, so the field never
                // holds unsorted entries.
                ListSorter.sortPeople(recentContacts);
                this.recentList.addAll(recentContacts);
            } else {
                Log.DEBUG(TAG, "" + "null recentLiveList");
            }
        }
    }

    private void filterTogether(String inputText, UserContactDao cachedContactsDao) {
        Log.TRACE(TAG, "filterRecent(" + inputText + ")");

        // As with the recent section, this one is filled only when the query is empty.
        this.togetherList.clear();

        if (inputText.isEmpty()) {

            // Rows kept: section 4, contact type together, not live, public call, owned by the
            // signed-in user and not moderated by the current user; each user id appears once.
            Set<String> namesSet = new HashSet<>();

            List<UserContact> togetherList = cachedContactsDao
                    .queryBuilder()
                    .where(UserContactDao.Properties.CallType
                                    .eq("publiccall"),
                            UserContactDao.Properties.ModeratorId.notEq(CommonUtils
                                    .getCurrentUserId()),
                            UserContactDao.Properties.Section.eq("4"),
                            UserContactDao.Properties.ContactType.eq("together"),
                            UserContactDao.Properties.IsLive.eq(0),
                            UserContactDao.Properties.ContactOwner.eq(String
                                    .valueOf(OncamApplication.getInstance()
                                            .getSession().getUserInfo().getUserId())),
                            UserContactDao.Properties.FullName.like("%"
                                    + inputText + "%")).list();

            // The local togetherList shadows the field, which is reached here only through
            // this.togetherList.
            if (togetherList != null) {

                ArrayList<PeopleInfo> togetherContacts = new ArrayList<>();

                for (UserContact userContact : togetherList) {
                    if (!namesSet.contains("" + userContact.getUserId())) {
                        namesSet.add("" + userContact.getUserId());
                        PeopleInfo togetherContact = new PeopleInfo(userContact);
                        // A contact is marked followed when the XMPP connection's people list
                        // contains a PeopleInfo whose id is the parsed hostId; contains relies on
                        // PeopleInfo's equals. A non-numeric hostId throws inside the try, is
                        // printed and leaves isFollow unchanged, and the contact is still added.
                        if (OncamXmppConnection.getInstance() != null) {
                            try {
                                PeopleInfo info = new PeopleInfo();
                                info.id = Integer.parseInt(togetherContact.hostId);

                                if (OncamXmppConnection.getInstance().getPeopleInfos().contains(info)) {
                                    togetherContact.isFollow = true;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        togetherContacts.add(togetherContact);
                    }
                }
                ListSorter.sortPeople(togetherContacts);
                this.togetherList.addAll(togetherContacts);
            } else {
                Log.DEBUG(TAG, "" + "null recentLiveList");
            }

        }
    }

    private void sortByName(ArrayList<PeopleInfo> list) {
        // Collections.sort is stable, so entries that compare equal keep the order the query
        // returned them in.
        Collections.sort(list, new Comparator<PeopleInfo>() {

            @Override
            public int compare(PeopleInfo lhs, PeopleInfo rhs) {

                // Orders by "first last", trimmed and compared without case, so " Ann Lee" and
                // "ann lee" compare equal. A side without a first name sorts before one with it.
                int result = -1;
                // A null PeopleInfo is treated like one without a first name.
                boolean hasLhs = lhs != null && lhs.getFirstName() != null;
                boolean hasRhs = rhs != null && rhs.getFirstName() != null;

                if (hasLhs && hasRhs) {

                    // A null last name is concatenated as the text null, so Ann with no last name
                    // compares as Ann null.
                    String lhsName = lhs.getFirstName() + " "
                            + lhs.getLastName();

                    String rhsName = rhs.getFirstName() + " "
                            + rhs.getLastName();

                    result = lhsName.trim().compareToIgnoreCase(rhsName.trim());

                } else if (hasLhs) {
                    // Only the left side has a first name, so it sorts after the right.
                    result = 1;
                } else if (!hasRhs) {
                    result = 0;
                }

                return result;
            }// compare

        });
    }// sortByName

    /**
     * Favorites are people you are following.
     */
    private void filterFavorites(String inputText, UserContactDao cachedContactsDao) {
        Log.TRACE(TAG, "filterFavorites(" + inputText + ")");

        favoritesList.clear();

        // Unlike the other two sections, favorites are filtered by the query: section 1 rows owned
        // by the signed-in user whose full name contains inputText, e.g. nn keeps Ann Lee.
        List<UserContact> peopleInfos = cachedContactsDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1"),
                        UserContactDao.Properties.ContactOwner.eq(String
                                .valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())),
                        UserContactDao.Properties.FullName.like("%" + inputText + "%"))
                .list();

        if (peopleInfos != null) {

            // Every favorite is marked followed, and no user-id deduplication is done here, unlike
            // the other two sections.
            for (UserContact userContact : peopleInfos) {
                PeopleInfo peopleInfo = new PeopleInfo(userContact);
                peopleInfo.isFollow = true;
                this.favoritesList.add(peopleInfo);
            }
        } else {
            Log.DEBUG(TAG, "" + "null peopleInfos");
        }

        // Runs even when the query returned null, which leaves an empty list to sort.
        sortByName(favoritesList);

    }

    /**
     * Returns the data row of a section's title: the section index counts the fixed rows before it
     * (self and earlier titles), and the loop adds the item counts of earlier sections. With 2
     * recent, 1 together and 3 favorites: RECENT 1, TOGETHER 2+2=4, FAVORITES 3+2+1=6, END 4+6=10,
     * which equals getCount, so END is one past the last row.
     */
    private int getSectionOffset(int sectionPosition) {

        int count = sectionPosition;

        for (int x = 0; x < sectionPosition; x++) {

            // x equal to SECTION_SELF adds nothing, since the starting value already counts the
            // self row.
            switch (x) {

                case SECTION_RECENT:
                    count += recentList.size();
                    break;

                case SECTION_TOGETHER:
                    count += togetherList.size();
                    break;

                case SECTION_FAVORITES:
                    count += favoritesList.size();
                    break;
            }
        }

        return count;
    }

    /**
     * Maps a ListView row to the adapter's data row. With a query set, rows from 1 upwards shift
     * by one, so the recent title (data row 1) is skipped: e.g. with 3 favorites and a query
     * getCount is 7, and list rows 0 to 6 map to data rows 0, 2, 3, 4, 5, 6, 7, where 7 equals the
     * END offset and is drawn by getView's last branch as a one-pixel row.
     */
    private int toDataPosition(int listPosition) {

        int result = listPosition;

        if (!searchQuery.isEmpty()) {

            if (listPosition >= SECTION_RECENT) {
                result++;
            }
        }
        return result;
    }

    /**
     * Identity is the userid string, not the object, so a new PeopleInfo built by a later refilter
     * still counts as selected.
     */
    private boolean isSelected(PeopleInfo peopleInfo) {

        boolean result = false;

        for (int x = 0; x < selectedPeople.size(); x++) {

            if (selectedPeople.get(x).userid.equals(peopleInfo.userid)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Removes only the first entry with a matching userid; nothing changes when none matches.
     */
    private void deselectPerson(PeopleInfo peopleInfo) {

        int index = -1;

        for (int x = 0; x < selectedPeople.size(); x++) {

            if (selectedPeople.get(x).userid.equals(peopleInfo.userid)) {
                index = x;
                break;
            }
        }

        if (index > -1) {
            selectedPeople.remove(index);
        }
    }

    private void selectPerson(PeopleInfo peopleInfo) {
        selectedPeople.add(peopleInfo);
    }

    private void sendHiMessage(final String userContactId, final String fullName, final String firstName, final String lastName) {
        String userContactName = userContactId + "@chatweb.example";
        final String textToSend = getResources().getString(R.string.v5_iv_other_user_hi_icon);

        if (textToSend == null || textToSend.length() == 0) {
            return;
        } else {
            ConversationMessage msg = new ConversationMessage();

            msg.setFromUserId(OncamApplication.getInstance().getSession().getUserId());
            msg.setToUserId(CommonUtils.toInt(userContactName));
            msg.setMessage(textToSend);
            msg.setDate(new Date());
            msg.setMsgId(CommonUtils.generateUniqueMsgId());

            OncamXmppConnection.getInstance().getConversationList().add(msg);

            Log.INFO(TAG, "Sending text " + textToSend + " to "
                    + userContactName);

            final Message packet = new Message(userContactName, Message.Type.chat);
            packet.setBody(textToSend);
            packet.setFrom(OncamXmppConnection.getInstance().getConnection()
                    .getUser());

            packet.setPacketID(msg.getMsgId());

            networkThread.post(new AsyncNetworkThread.NetworkTask<Void>() {
                @Override
                public Void call() throws Exception {
                    if (OncamXmppConnection.getInstance().getConnection() != null) {
                        OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String name = fullName != null && !fullName.isEmpty() ?
                                    UiUtils.getLocalizedFullName(fullName) :
                                    UiUtils.getLocalizedFullName(firstName, lastName);
                            Toast.makeText(getActivity(), String.format(Locale.getDefault(),
                                    getResources().getString(R.string.v5_tv_other_user_hi_msg_sent), name), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                    return null;
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String name = fullName != null && !fullName.isEmpty() ?
                                    UiUtils.getLocalizedFullName(fullName) :
                                    UiUtils.getLocalizedFullName(firstName, lastName);
                            Toast.makeText(getActivity(), String.format(Locale.getDefault(),
                                    getResources().getString(R.string.v5_tv_other_user_hi_msg_send_error), name), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            });

        }
    }

    private void setupGestureDetector() {

        // onDown returns true so the detector keeps receiving the rest of each gesture; a single
        // tap or a downward fling then calls performClick, which runs BackClickListener.
        gestureDetector = new GestureDetectorCompat(getActivity(),
                new GestureDetector.OnGestureListener() {

                    // Both limits must be exceeded on the dominant axis: travel in pixels between
                    // the two events and velocity in pixels per second.
                    private static final int SWIPE_DISTANCE = 70;
                    private static final int SWIPE_VELOCITY = 70;

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Disabling the layout stops later touches from reaching this detector,
                        // because a disabled view does not call its touch listener, so the close
                        // runs once.
                        closeLayout.performClick();
                        closeLayout.setEnabled(false);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onFling(MotionEvent event1,
                                           MotionEvent event2, float velocityX, float velocityY) {

                        // The axis with the larger travel decides the direction; e.g. a fling with
                        // diffX 20, diffY 150 and velocityY 800 is vertical and downward, so
                        // swipeBottom closes the screen. Only a downward fling has an effect.
                        float diffY = event2.getY() - event1.getY();
                        float diffX = event2.getX() - event1.getX();
                        if (Math.abs(diffX) > Math.abs(diffY)) {

                            if (Math.abs(diffX) > SWIPE_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_VELOCITY) {

                                if (diffX > 0) {
                                    swipeRight();
                                } else {
                                    swipeLeft();
                                }
                            }
                        } else {

                            if (Math.abs(diffY) > SWIPE_DISTANCE
                                    && Math.abs(velocityY) > SWIPE_VELOCITY) {

                                if (diffY > 0) {
                                    swipeBottom();
                                } else {
                                    swipeTop();
                                }
                            }
                        }

                        // Returns true whether or not a swipe was recognised, so every fling
                        // counts as consumed.
                        return true;
                    }// onFling

                    @SuppressWarnings("unused")
                    private void swipeTop() {
                    }

                    @SuppressWarnings("unused")
                    private void swipeLeft() {
                    }

                    @SuppressWarnings("unused")
                    private void swipeRight() {
                    }

                    // Closes the screen the same way as a single tap.
                    private void swipeBottom() {
                        UiUtils.logLn("PM : onSwipeBottom");
                        closeLayout.performClick();
                        closeLayout.setEnabled(false);
                    }
                });

        closeLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

    }// setupGestureDetector

    /**
     * Works on data positions from toDataPosition; taps on the self row, title rows other than the
     * recent one and together rows do nothing beyond the back press.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            Log.TRACE(TAG, "onItemClick");

            position = toDataPosition(position);

            // A tap on a recent row that has a call type clears needsRefresh before the back press
            // below, so handleBackPressed, if that press reaches it, starts no new call for a row
            // that joins an existing one.
            if (position > getSectionOffset(SECTION_RECENT)
                    && recentList.size() > 0
                    && position < getSectionOffset(SECTION_TOGETHER)) {
                PeopleInfo peopleInfo = (PeopleInfo) adapter
                        .getItem(position);

                if (peopleInfo.callType != null) {
                    needsRefresh = false;
                }
            }

            // Runs for every tap, before any of the section handling below.
            if (OncamGoLive.getInstance2() != null) {
                OncamGoLive.getInstance2().onBackPressed();
            }

            // A tap on the recent title only redraws the list.
            if (position == getSectionOffset(SECTION_RECENT)) {
                adapter.notifyDataSetChanged();
            } else if (position > getSectionOffset(SECTION_RECENT)
                    && recentList.size() > 0
                    && position < getSectionOffset(SECTION_TOGETHER)) {

                PeopleInfo peopleInfo = (PeopleInfo) adapter
                        .getItem(position);

                // Rows without a call type toggle selection and update the radio icon directly on
                // the tapped view before the whole list is redrawn; rows with a call type join
                // that call instead.
                if (peopleInfo.callType == null) {
                    ImageView radioImageView = (ImageView) view
                            .findViewById(R.id.radioImageView);

                    if (isSelected(peopleInfo)) {
                        Log.TRACE(TAG, "deselecting contact in recent");
                        deselectPerson(peopleInfo);
                        radioImageView.setSelected(false);
                    } else {
                        Log.TRACE(TAG, "selecting contact in recent");
                        selectPerson(peopleInfo);
                        radioImageView.setSelected(true);
                    }

                    adapter.notifyDataSetChanged();

                } else {
                    // join the live call of peopleInfo

                    CallManager callManager = CallManager.getInstance();
                    if (callManager != null) {
                        // hostId must be numeric; otherwise Integer.parseInt throws
                        // NumberFormatException, which nothing here catches.
                        CallManager.getInstance().joinCall(
                                Integer.parseInt(peopleInfo.hostId),
                                peopleInfo.username, peopleInfo.callId);

                    }
                }
            } else if (position != getSectionOffset(SECTION_FAVORITES)
                    && getSectionOffset(SECTION_FAVORITES) < position
                    && favoritesList.size() > 0
                    && position < getSectionOffset(SECTION_END)) {

                // Favorite rows always toggle selection; the conditions exclude the favorites
                // title and anything past the last favorite, e.g. with a FAVORITES offset of 6 and
                // an END offset of 10 only rows 7 to 9 get here.
                ImageView radioImageView = (ImageView) view
                        .findViewById(R.id.radioImageView);

                PeopleInfo peopleInfo = (PeopleInfo) adapter
                        .getItem(position);

                if (isSelected(peopleInfo)) {
                    deselectPerson(peopleInfo);
                    radioImageView.setSelected(false);
                } else {
                    selectPerson(peopleInfo);
                    radioImageView.setSelected(true);
                }

                adapter.notifyDataSetChanged();
            }

        }// onItemClick

    }// class ItemClickListener

    /**
     * A mutable holder, so the final headerState field can carry text from setHeaderText until the
     * view exists.
     */
    private class HeaderState {
        public String text;
    }

    /**
     * getItem takes a data position; getView and onItemClick pass it one already mapped by
     * toDataPosition.
     */
    class FriendsAdapter extends BaseAdapter {
        final LayoutInflater inflater;

        FriendsAdapter(Context context) {
            Log.TRACE(TAG, "");
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // Four fixed rows, the self row and three titles, appear even when every section is
            // empty; e.g. 2, 1 and 3 items give 10 rows.
            int count = 4;
            if (!recentList.isEmpty()) {
                count += recentList.size();
            }
            if (!togetherList.isEmpty()) {
                count += togetherList.size();
            }
            if (!favoritesList.isEmpty()) {
                count += favoritesList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {

            // Returns the list entry for an item row and null for the self, title and END rows.
            // The recent test compares with SECTION_RECENT (1), which equals that section's
            // offset; e.g. with 2 recent items, rows 2 and 3 map to recentList indexes 0 and 1.
            if (SECTION_RECENT < position && recentList.size() > 0
                    && position < getSectionOffset(SECTION_TOGETHER)) {
                return recentList
                        .get(position - (getSectionOffset(SECTION_RECENT) + 1));
            } else if (getSectionOffset(SECTION_TOGETHER) < position && togetherList.size() > 0
                    && position < getSectionOffset(SECTION_FAVORITES)) {
                return togetherList
                        .get(position - (getSectionOffset(SECTION_TOGETHER) + 1));
            } else if (getSectionOffset(SECTION_FAVORITES) < position
                    && favoritesList.size() > 0
                    && position < getSectionOffset(SECTION_END)) {
                return favoritesList
                        .get(position - (getSectionOffset(SECTION_FAVORITES) + 1));
            }

            return null;
        }// getItem

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the lists are refiltered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            // Row views are recycled and carry an ItemViewHolder as their tag, so each child
            // lookup runs once per inflated view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v5_item_friends, null);
                holder = new ItemViewHolder();

                holder.rowLayout = convertView
                        .findViewById(R.id.callItemLayout);
                holder.titleTextView = (TextView) convertView
                        .findViewById(R.id.titleTextView);

                holder.fullNameTextView = (TextView) convertView
                        .findViewById(R.id.fullNameTextView);

                holder.avatarImageView = (ImageView) convertView
                        .findViewById(R.id.userAvatarImageView);

                holder.radioImageView = (ImageView) convertView
                        .findViewById(R.id.radioImageView);

                holder.joinTextView = (TextView) convertView
                        .findViewById(R.id.joinTextView);

                holder.hiIconTextView = (TextView) convertView
                        .findViewById(R.id.v5_iv_other_user_hi_icon);

                holder.hiMessageTextView = (TextView) convertView
                        .findViewById(R.id.v5_tv_other_user_hi_msg);

                holder.hiTimeTextView = (TextView) convertView
                        .findViewById(R.id.v5_tv_hi_time_message);

                holder.peaceImageView = (ImageView) convertView
                        .findViewById(R.id.peace_image_view);

                // New rows start with the radio icon hidden; showJoinRow and showJoinButton hide
                // it again on recycled rows.
                holder.radioImageView.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {

                holder = (ItemViewHolder) convertView.getTag();
                // A recycled view may still carry the one-pixel height set by the last branch
                // below, so full layout params are restored before it is reused.
                convertView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
            }

            // From here on every branch compares data positions, not list rows.
            position = toDataPosition(position);

            // Cleared because a recycled together or favorite row still carries a listener that
            // opens a profile; only those two branches set one again.
            holder.avatarImageView.setOnClickListener(null);
            holder.avatarImageView.setClickable(false);

            // The first row is self
            if (position == SECTION_SELF) {
                // The self row shows the signed-in user's name and avatar with a white label and
                // no hi widgets.
                showJoinRow(holder);
                holder.joinTextView.setText(getString(R.string.here));
                holder.joinTextView.setTextColor(Color.WHITE);

                UserInfo userProfile = OncamApplication.getInstance()
                        .getSession().getUserInfo();

                UiUtils.setFullName(holder.fullNameTextView,
                        userProfile.getFirstName(), userProfile.getLastName());

                ImageLoader.getInstance().displayImage(
                        userProfile.getProfilePictureUrl(),
                        holder.avatarImageView, avatarOptions);

                holder.hiIconTextView.setVisibility(View.GONE);
                holder.peaceImageView.setVisibility(View.GONE);
                holder.hiMessageTextView.setVisibility(View.GONE);
                holder.hiTimeTextView.setVisibility(View.GONE);

            } else if (position == getSectionOffset(SECTION_RECENT)) {
                // Title rows hide the row layout and show only titleTextView.
                showTitleRow(holder);
                holder.titleTextView.setText(R.string.join_live_call);

            } else if (position > getSectionOffset(SECTION_RECENT)
                    && recentList.size() > 0
                    && position < getSectionOffset(SECTION_TOGETHER)) {

                // Recent rows show the Join text and hide the hi widgets; for live calls of the
                // four known types, bindCallType sets the displayed name.
                showJoinRow(holder);

                holder.joinTextView.setText(getString(R.string.join));

                PeopleInfo peopleInfo = (PeopleInfo) getItem(position);

                if (peopleInfo != null) {
                    loadAvatar(holder, peopleInfo);
                    bindCallType(holder, peopleInfo);
                }

                holder.hiIconTextView.setVisibility(View.GONE);
                holder.peaceImageView.setVisibility(View.GONE);
                holder.hiMessageTextView.setVisibility(View.GONE);
                holder.hiTimeTextView.setVisibility(View.GONE);

            } else if (position == getSectionOffset(SECTION_TOGETHER)) {
                showTitleRow(holder);
                holder.titleTextView.setText(R.string.recently_together);

            } else if (getSectionOffset(SECTION_TOGETHER) < position
                    && togetherList.size() > 0
                    && position < getSectionOffset(SECTION_FAVORITES)) {

                // Together rows use the content layout: the Join text is hidden, the hi icon
                // invites the person, and the last poke comes from the session's poke cache,
                // looked up by hostId.
                holder.rowLayout.setVisibility(View.VISIBLE);
                holder.peaceImageView.setVisibility(View.VISIBLE);

                holder.titleTextView.setVisibility(View.GONE);

                showContentRow(holder);
                final PeopleInfo peopleInfo = (PeopleInfo) getItem(position);
                if (peopleInfo != null) {
                    bindRecentItem(holder, peopleInfo, OncamApplication
                                    .getInstance().getSession().getPokeCache()
                                    .getRecentPoke(peopleInfo.hostId),
                            peopleInfo.name, peopleInfo.firstName,
                            peopleInfo.lastName
                    );

                    UiUtils.setFullName(holder.fullNameTextView,
                            peopleInfo.firstName, peopleInfo.lastName);

                    // Falls back to the second URL when the first is null or empty.
                    String avatarURL = peopleInfo.getUrl1();

                    if (avatarURL == null || avatarURL.isEmpty() || avatarURL.equals(""))
                        avatarURL = peopleInfo.getUrl2();

                    ImageLoader.getInstance().displayImage(avatarURL,
                            holder.avatarImageView, avatarOptions);

                    // Copied into a final local so the click listener can pass the chosen URL to
                    // the profile screen.
                    final String profileAvatarURL = avatarURL;
                    holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OtherUserProfileFragment2 otherUserProfileFragment2 = OtherUserProfileFragment2.newInstance(peopleInfo.id, peopleInfo.firstName, peopleInfo.lastName, peopleInfo.name, peopleInfo.username, profileAvatarURL, peopleInfo.isFollow);
                            otherUserProfileFragment2.setPendingFragment(GoLiveFriendsFragment.this);
                            // The profile screen replaces the content of gotoliveFrameLayout using
                            // its own animations, with no back stack entry added; this fragment is
                            // handed over through setPendingFragment.
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(otherUserProfileFragment2.getEnterAnimation(), otherUserProfileFragment2.getExitAnimation());
                            transaction.replace(R.id.gotoliveFrameLayout, otherUserProfileFragment2);
                            transaction.commit();
                        }
                    });
                }
            } else if (position == getSectionOffset(SECTION_FAVORITES)) {
                showTitleRow(holder);
                holder.titleTextView.setText(R.string.add_friends_to_your_room);

            } else if (getSectionOffset(SECTION_FAVORITES) < position
                    && favoritesList.size() > 0
                    && position < getSectionOffset(SECTION_END)) {

                holder.rowLayout.setVisibility(View.VISIBLE);

                holder.titleTextView.setVisibility(View.GONE);
                holder.peaceImageView.setVisibility(View.VISIBLE);

                showContentRow(holder);

                final PeopleInfo peopleInfo = (PeopleInfo) getItem(position);
                if (peopleInfo != null) {
                    // Favorites look up the poke cache by userid, while together rows use hostId.
                    bindFavoriteItem(holder, peopleInfo, OncamApplication
                                    .getInstance().getSession().getPokeCache()
                                    .getRecentPoke(peopleInfo.userid),
                            peopleInfo.name, peopleInfo.firstName,
                            peopleInfo.lastName
                    );

                    UiUtils.setFullName(holder.fullNameTextView,
                            peopleInfo.firstName, peopleInfo.lastName);

                    String avatarURL = peopleInfo.getUrl1();

                    if (avatarURL == null || avatarURL.isEmpty() || avatarURL.equals(""))
                        avatarURL = peopleInfo.getUrl2();

                    ImageLoader.getInstance().displayImage(avatarURL,
                            holder.avatarImageView, avatarOptions);

                    final String profileAvatarURL = avatarURL;
                    holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OtherUserProfileFragment2 otherUserProfileFragment2 = OtherUserProfileFragment2.newInstance(peopleInfo.id, peopleInfo.firstName, peopleInfo.lastName, peopleInfo.name, peopleInfo.username, profileAvatarURL, peopleInfo.isFollow);
                            otherUserProfileFragment2.setPendingFragment(GoLiveFriendsFragment.this);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(otherUserProfileFragment2.getEnterAnimation(), otherUserProfileFragment2.getExitAnimation());
                            transaction.replace(R.id.gotoliveFrameLayout, otherUserProfileFragment2);
                            transaction.commit();
                        }
                    });
                }
            } else {
                // Rows that fall in no section, such as the END row reached while a query shifts
                // positions, are shrunk to one pixel high instead of being drawn.
                convertView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1));
            }

            return convertView;
        }// getView

        /**
         * Resets the hi widgets for recycled views, then shows the poke time when a poke exists,
         * adding the sent label only for outgoing pokes; without a poke only the hi icon and peace
         * image show.
         */
        private void bindRecentItem(ItemViewHolder holder, final PeopleInfo peopleInfo, PokeMessage pokeMessage, final String fullName, final String firstName, final String lastName) {
            holder.hiIconTextView.setVisibility(View.VISIBLE);
            holder.peaceImageView.setVisibility(View.VISIBLE);
            holder.hiMessageTextView.setVisibility(View.GONE);
            holder.hiTimeTextView.setVisibility(View.GONE);
            if (pokeMessage != null) {
                String dateTime = formatHiTime(pokeMessage.mIsOutgoing, pokeMessage.mTimeStamp);
                holder.hiTimeTextView.setText(dateTime);
                if (pokeMessage.mIsOutgoing) {
                    holder.hiMessageTextView.setText(getResources().getString(R.string.v5_tv_golive_friends_hi_status_sent));
                    holder.hiMessageTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.hiMessageTextView.setVisibility(View.GONE);
                }
                holder.hiTimeTextView.setVisibility(View.VISIBLE);
            }

            // Tapping hi invites the person by numeric hostId and refreshes the lists when XMPP is
            // connected and authenticated, and otherwise only shows a toast; any exception, such
            // as a non-numeric hostId, is printed and swallowed.
            holder.hiIconTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int userId = Integer.parseInt(peopleInfo.hostId);
                        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                            CallManager.getInstance().inviteUsers(new int[]{userId});
                            refreshList();
                        } else {
                            UiUtils.showToast(OncamApplication.getContext(), OncamApplication.getContext().getResources().getString(R.string.unable_to_send_invitation));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Displays exactly as bindRecentItem does; only the tap differs, taking the user id from
         * userid.
         */
        private void bindFavoriteItem(ItemViewHolder holder, final PeopleInfo peopleInfo, PokeMessage pokeMessage, final String fullName, final String firstName, final String lastName) {
            holder.hiIconTextView.setVisibility(View.VISIBLE);
            holder.peaceImageView.setVisibility(View.VISIBLE);
            holder.hiMessageTextView.setVisibility(View.GONE);
            holder.hiTimeTextView.setVisibility(View.GONE);
            if (pokeMessage != null) {
                String dateTime = formatHiTime(pokeMessage.mIsOutgoing, pokeMessage.mTimeStamp);
                holder.hiTimeTextView.setText(dateTime);
                if (pokeMessage.mIsOutgoing) {
                    holder.hiMessageTextView.setText(getResources().getString(R.string.v5_tv_golive_friends_hi_status_sent));
                    holder.hiMessageTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.hiMessageTextView.setVisibility(View.GONE);
                }
                holder.hiTimeTextView.setVisibility(View.VISIBLE);
            }

            holder.hiIconTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The text before the first @ is parsed as the id; a userid without @ is
                        // parsed whole.
                        int userId = Integer.parseInt(peopleInfo.userid.split("@")[0]);
                        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                            CallManager.getInstance().inviteUsers(new int[]{userId});
                            refreshList();
                        } else {
                            UiUtils.showToast(OncamApplication.getContext(), OncamApplication.getContext().getResources().getString(R.string.unable_to_send_invitation));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Picks one of three templates by age: under one hour the clock time, under a day the
         * whole hours, otherwise month and day; outgoing pokes use the sent strings and others the
         * received ones.
         */
        private String formatHiTime(boolean isOutGoing, long pokeTimeStamp) {
            long diff = System.currentTimeMillis() - pokeTimeStamp;
            // Whole hours by integer division by 3,600,000 ms, e.g. 5 h 59 min gives 5. A
            // timestamp in the future makes diff negative, so diffHours is below 1 and the
            // clock-time branch is used.
            long diffHours = diff / (60000 * 60);
            String dateTime = "";
            // The templates are filled with the configuration locale, while TimeUtils formats the
            // times themselves.
            Locale locale = OncamApplication.getInstance().getResources().getConfiguration().locale;
            if (diffHours < 1) {
                //if less than an hour do this:
                String strPattern = "hh:mm aa";
                String tempDateTime = TimeUtils.formatTime(pokeTimeStamp, strPattern);
                // Drops a leading zero from the hour, e.g. 09:05 PM becomes 9:05 PM, while 10:05
                // PM is left as it is.
                if (tempDateTime.charAt(0) == '0' && tempDateTime.charAt(1) != '0') {
                    tempDateTime = tempDateTime.substring(1, tempDateTime.length());
                }
                if (isOutGoing) {
                    dateTime = String.format(locale, getResources().getString(R.string.v5_tv_golive_friends_hi_msg_sent_at), tempDateTime);
                } else {
                    dateTime = String.format(locale, getResources().getString(R.string.v5_tv_golive_friends_hi_msg_receive_at), tempDateTime);
                }
            } else if (diffHours < 24) {
                //if less than a day do this:
                if (isOutGoing) {
                    dateTime = String.format(locale, getResources().getString(R.string.v5_tv_golive_friends_hi_msg_sent_hrs), String.valueOf(diffHours));
                } else {
                    dateTime = String.format(locale, getResources().getString(R.string.v5_tv_golive_friends_hi_msg_receive_hrs), String.valueOf(diffHours));
                }
            } else {
                //if a day or more do this:
                if (isOutGoing) {
                    // Older pokes show only the date, formatted with the pattern MMM dd.
                    dateTime = String.format(locale, getResources().getString(R.string.v5_tv_golive_friends_hi_msg_sent_on), TimeUtils.formatTime(pokeTimeStamp, "MMM dd"));
                } else {
                    dateTime = String.format(locale, getResources().getString(R.string.v5_tv_golive_friends_hi_msg_receive_on), TimeUtils.formatTime(pokeTimeStamp, "MMM dd"));
                }
            }

            return dateTime;
        }

        /**
         * Dispatches on the four known call types; any other type leaves the row as showJoinRow
         * set it, and a null callType throws because equals is called on it.
         */
        private void bindCallType(ItemViewHolder holder, PeopleInfo peopleInfo) {
            if (peopleInfo.callType
                    .equals("privategroupcall")) {
                bindPrivateGroupCall(holder, peopleInfo);

            } else if (peopleInfo.callType
                    .equals("privategroupcallfav")) {
                bindPrivateFavCall(holder, peopleInfo);

            } else if (peopleInfo.callType
                    .equals("publiccall")) {
                bindPublicCall(holder, peopleInfo);

            } else if (peopleInfo.callType
                    .equals("ppvpubliccall")) {
                bindPpvCall(holder, peopleInfo);

            }

        }// bindCallType

        /**
         * Header row: hides the content layout and shows only the title.
         */
        private void showTitleRow(ItemViewHolder holder) {
            holder.rowLayout.setVisibility(View.GONE);
            holder.titleTextView.setVisibility(View.VISIBLE);
        }

        /**
         * Content row without the Join text, used by the together and favorite sections.
         */
        private void showContentRow(ItemViewHolder holder) {
            holder.titleTextView.setVisibility(View.GONE);
            holder.joinTextView.setVisibility(View.GONE);
            holder.rowLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Row with the Join text and no radio icon, used by the self row and recent calls.
         */
        private void showJoinRow(ItemViewHolder holder) {
            holder.titleTextView.setVisibility(View.GONE);
            holder.radioImageView.setVisibility(View.GONE);
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.joinTextView.setVisibility(View.VISIBLE);
        }

        /**
         * This binder and the next two behave the same: only a live call gets the abbreviated name
         * and the Join text, and otherwise the row is left unchanged.
         */
        private void bindPpvCall(ItemViewHolder holder,
                                 final PeopleInfo peopleInfo) {

            if (peopleInfo.isLive) {
                String localizedName = UiUtils.abbreviateFullName(
                        peopleInfo.getFirstName(), peopleInfo.getLastName());

                UiUtils.setFullName(holder.fullNameTextView, localizedName);

                showJoinButton(holder);
            }
        }

        private void bindPublicCall(ItemViewHolder holder,
                                    final PeopleInfo peopleInfo) {

            if (peopleInfo.isLive) {
                String localizedName = UiUtils.abbreviateFullName(
                        peopleInfo.getFirstName(), peopleInfo.getLastName());

                UiUtils.setFullName(holder.fullNameTextView, localizedName);

                showJoinButton(holder);
            }
        }

        private void bindPrivateFavCall(ItemViewHolder holder,
                                        final PeopleInfo peopleInfo) {

            if (peopleInfo.isLive) {
                String localizedName = UiUtils.abbreviateFullName(
                        peopleInfo.getFirstName(), peopleInfo.getLastName());

                UiUtils.setFullName(holder.fullNameTextView, localizedName);

                showJoinButton(holder);
            }
        }

        /**
         * The group name is set first, so a group that is not live still shows it; for a live one
         * it is replaced by the group-call label plus the name, abbreviated as a whole.
         */
        private void bindPrivateGroupCall(ItemViewHolder holder,
                                          final PeopleInfo peopleInfo) {

            UiUtils.setFullName(holder.fullNameTextView, peopleInfo.name);

            if (peopleInfo.isLive) {

                String localizedName = UiUtils
                        .getFullName(peopleInfo.name);

                localizedName = getResources().getString(R.string.group_call)
                        + " " + localizedName;

                localizedName = UiUtils.abbreviateFullName(localizedName);

                holder.fullNameTextView.setText(localizedName);

                showJoinButton(holder);
            }

        }//bindPrivateGroupCall

        /**
         * The Join text and the radio icon are exclusive, so a row offering Join never shows a
         * selection.
         */
        private void showJoinButton(ItemViewHolder holder) {
            holder.joinTextView.setVisibility(View.VISIBLE);
            holder.radioImageView.setVisibility(View.GONE);
        }

        /**
         * Group calls always load the first URL, leaving an empty one to the empty-URI avatar;
         * other rows use the first URL when present and the second otherwise.
         */
        private void loadAvatar(ItemViewHolder holder,
                                final PeopleInfo peopleInfo) {

            if (peopleInfo.callType != null && peopleInfo.callType.equals("groupcall")) {
                ImageLoader.getInstance().displayImage(peopleInfo.getUrl1(),
                        holder.avatarImageView, avatarOptions);
            } else if (peopleInfo.getUrl1() != null && !peopleInfo.getUrl1().isEmpty()) {
                ImageLoader.getInstance().displayImage(peopleInfo.getUrl1(),
                        holder.avatarImageView, avatarOptions);
            } else {
                ImageLoader.getInstance().displayImage(peopleInfo.getUrl2(),
                        holder.avatarImageView, avatarOptions);
            }
        }

        /**
         * Child views of one row, looked up once and kept in the row's tag.
         */
        private class ItemViewHolder {
            private View rowLayout;
            private TextView titleTextView;
            private TextView fullNameTextView;
            private TextView joinTextView;
            private TextView hiIconTextView;
            private TextView hiMessageTextView;
            private TextView hiTimeTextView;
            private ImageView avatarImageView;
            private ImageView radioImageView;
            private ImageView peaceImageView;

        }
    }

    private class SearchListener implements View.OnClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener
    {
        /**
         * Each change refilters with the trimmed text, and emptying the field calls clearSearch;
         * returning false leaves SearchView's default handling in place.
         */
        @Override
        public boolean onQueryTextChange(String query) {
            Log.DEBUG(TAG, "onQueryTextChange(" + query + ")");

            query = query.trim();

            if (query != null && !query.isEmpty() && !query.equals("")) {
                runSearch(true, false, query, null);
            } else if (query != null && query.isEmpty()) {
                clearSearch();
            }
            return false;
        }

        /**
         * Submitting does not refilter: it records the untrimmed text as searchQuery, hides the
         * keyboard and clears focus, and the true result marks the submit as handled.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.DEBUG(TAG, "onQueryTextSubmit(" + query + ")");

            return runSearch(false, false, query, null);
        }

        /**
         * searchQuery is set first in both modes, so toDataPosition's row shift follows it even
         * when no refilter happens.
         */
        private boolean runSearch(boolean isFilterSearch, boolean isLocalOrOncam, String inputText, ResultCallback callback) {

            Log.DEBUG(TAG, "");

            searchQuery = inputText;
            if (isFilterSearch) {

                if (applyFilter(inputText)) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (searchView != null) {

                    InputMethodManager imm = (InputMethodManager) OncamApplication.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            searchView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    searchView.clearFocus();

                } // search != null

            } // not filter search

            return true;
        }// runSearch

        /**
         * Tapping the placeholder text opens the SearchView in place and gives it focus; tapping
         * the SearchView's own icon only hides the placeholder and the header.
         */
        @Override
        public void onClick(View view) {

            int id = view.getId();

            if (id == R.id.searchTextView) {
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
                searchTextView.setVisibility(View.GONE);
                videoChatWithLayout.setVisibility(View.GONE);
            } else if (id == R.id.searchView) {
                videoChatWithLayout.setVisibility(View.GONE);
                searchTextView.setVisibility(View.GONE);
            }
        }

        /**
         * Resets the query and lists, hides the keyboard and restores the header and placeholder;
         * returning false lets SearchView collapse as usual.
         */
        @Override
        public boolean onClose() {
            searchQuery = "";
            applyFilter(searchQuery);
            adapter.notifyDataSetChanged();
            searchView.clearFocus();
            InputMethodManager imm = (InputMethodManager) OncamApplication.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            videoChatWithLayout.setVisibility(View.VISIBLE);
            searchTextView.setVisibility(View.VISIBLE);

            return false;
        }

        /**
         * Like onClose, but the SearchView stays open: the header stays hidden and the placeholder
         * is not restored, because only the field was emptied.
         */
        public void clearSearch() {
            searchQuery = "";
            applyFilter(searchQuery);
            adapter.notifyDataSetChanged();
            searchView.clearFocus();
            InputMethodManager imm = (InputMethodManager) OncamApplication.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            videoChatWithLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard and clears search focus before asking the activity to go back.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {

            Log.TRACE(TAG, "");

            InputMethodManager imm = (InputMethodManager) OncamApplication.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(
                    searchView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            searchView.clearFocus();
            getActivity().onBackPressed();
        }

    }
}// end class GoLiveFriendsFragment
