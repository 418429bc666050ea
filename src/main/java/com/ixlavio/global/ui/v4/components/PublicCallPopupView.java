/*
 * Builds a call-starting popup: a sectioned contact list (Recent, Groups, Friends, Phone contacts,
 * Secret), a letter index beside it, a search bar, and a bottom bar listing the selected people.
 * loadContacts reads the signed-in user's cached contacts by section: "0" is recent, "1" is
 * friends, "2" is rooms and "3" is secret. It also loads the phone contacts and then creates both
 * adapters. Each search term re-runs ContactListAdapter.applyFilter, which rebuilds Recent,
 * Favourites and Groups from the cache and filters the phone contacts in memory. The adapter maps
 * each flat list position to a header or item through sectionStart. Its click handler either
 * toggles people in selectedPeople or reports a call action to popupListener, sometimes after
 * filling the public call fields. A non-empty searchText empties Recent and shifts every position
 * by one, so getView and clicks pass positions through adjustedPosition before calling getItem.
 */
package com.ixlavio.global.ui.v4.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PrivateRoomInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.global.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.global.ui.v4.fragments.SearchCompleteListener;
import com.ixlavio.global.ui.v4.fragments.SearchHandler;
import com.ixlavio.global.ui.v5.fragments.InviteContactDialogFragment;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ContactSyncManager;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.SelectedPeopleAdapter;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as its own SearchView query listener and as a SearchHandler. Both the text listener and
 * external callers end in search(), which stores the term in searchText for the adapter to read.
 */
public class PublicCallPopupView extends LinearLayout implements SearchView.OnQueryTextListener, SearchHandler {

    private static final String TAG = PublicCallPopupView.class.getSimpleName();

    /**
     * Static, so the last followers count taken from otherUserProfile in bindFollowersRow is
     * shared by every instance. That count is still drawn after otherUserProfile is set back to
     * null.
     */
    private static int followersCount;
    private static int pendingCount;

    private static ArrayList<String> recentNames = new ArrayList<>();
    private static ArrayList<String> groupNames = new ArrayList<>();
    public TextView selectedCallersText;
    public ImageView callNowButton;
    public LinearLayout bottomBar;
    public ListView contactListView;
    public ListView sectionListView;

    private TextView titleText;
    /**
     * callId through url are written together by startRoomCall, startRoomLiveCall or
     * startPersonCall just before ACTION_START_CALL is sent with a null list. A listener handling
     * that action reads the call details from these fields.
     */
    public String callId;
    public String moderatorId;
    public String username;
    public String roomName;
    public String callType;
    public String groupId;
    public String url;
    /**
     * Receives every close and call action. The view calls it without a null check, so the host
     * must set it before the user can tap anything.
     */
    public PopupListener popupListener;
    /**
     * Rows of the Recent section. filterRecent leaves it empty while a search term is set, which
     * getCount and adjustedPosition rely on. filterFavorites and filterRooms read it to find live
     * calls, so it must be rebuilt before they run.
     */
    private ArrayList<PeopleInfo> recentPeople = new ArrayList<>();
    private ArrayList<PeopleInfo> favouritePeople = new ArrayList<>();
    /**
     * All friends; their count is shown on the favourites row
     */
    private ArrayList<PeopleInfo> allFriends = new ArrayList<>();
    private ArrayList<PeopleInfo> secretPeople = new ArrayList<>();
    /**
     * Rows of the Groups section. The built-in followers, favourites and, when allowed,
     * pay-per-call rooms come first, followed by the cached rooms.
     */
    private ArrayList<PrivateRoomInfo> roomInfos = new ArrayList<>();
    private ArrayList<ContactInfo> unusedContacts = new ArrayList<>();
    /**
     * Order of the sections in the flat list. Each value is also the number of header rows that
     * come before that section. These are constant variables, so sectionStart can use them as
     * switch case labels.
     */
    private final int recentSection = 0;
    private final int groupsSection = 1;
    private final int friendsSection = 2;
    private final int phoneSection = 3; // raw contacts
    private final int secretSection = 4;
    /**
     * Every section contributes one header row, so getCount starts from this number even when
     * every list is empty.
     */
    private final int sectionCount = 5;
    /**
     * People picked for a multi-person call, in the order they were picked. SelectedItemRemover
     * uses the chip list's tap position as an index into this list, so the chip adapter must keep
     * the same order.
     */
    private final ArrayList<PeopleInfo> selectedPeople = new ArrayList<>();
    /**
     * Phone contacts currently drawn. This is either a filtered subset of allPhoneContacts or the
     * single sync marker when contacts have not been synced.
     */
    private ArrayList<ContactInfo> visiblePhoneContacts = new ArrayList<>();
    /**
     * Every phone contact loaded, kept so that each new search term filters from the full set
     * rather than from the last result.
     */
    private ArrayList<ContactInfo> allPhoneContacts = new ArrayList<ContactInfo>();
    private ContactListAdapter contactAdapter;
    private SectionIndexAdapter sectionAdapter;
    private DisplayImageOptions imageOptions;
    /**
     * Rows of the Secret section. Only loadContacts fills it, so a search term does not narrow it.
     */
    private ArrayList<PeopleInfo> secretList = new ArrayList<PeopleInfo>();
    /**
     * Index titles: Recent, Groups, the friends' initials, and Invite last. SectionIndexAdapter
     * draws them, and getPositionForSection maps an entry back to a contact row.
     */
    private ArrayList<String> sectionTitles = new ArrayList<String>();
    private Context context;
    /**
     * Collapse state per section, flipped by header taps. Collapsing never changes getCount; the
     * item rows keep their positions and only their container is set to GONE.
     */
    private boolean recentExpanded = true;
    private boolean friendsExpanded = true;
    private boolean secretExpanded = true;
    private boolean groupsExpanded = true;
    private boolean showPhoneSection = true;
    private boolean phoneExpanded = true;
    /* selection bar */
    private SelectedPeopleAdapter selectedAdapter;
    private ListView horizontalListView;
    /**
     * Source of the followers count drawn on the followers row. setOtherUserProfile redraws the
     * list so a new count shows at once.
     */
    private OtherUserProfileInfo otherUserProfile;
    private boolean debugFlag = false;
    private View searchPart;
    private View actionPart;
    private SearchView searchView;
    private ImageView searchIcon;
    private ImageView cancelSearchIcon;
    private ImageView closePopupIcon;
    /**
     * Footer row created in loadContacts that opens the full user search. It is visible only while
     * the search bar is open. The null checks cover the search icon or reset being used before
     * loadContacts has run.
     */
    private RelativeLayout searchOncamUsersView;
    /**
     * Read with isEmpty() in adjustedPosition and filterRecent, so it must not be null. A
     * non-empty value shifts every list position by one.
     */
    private String searchText = "";

    /**
     * Used when the view is built in code. Both constructors end in initView, which needs the
     * context before anything else is set up.
     */
    public PublicCallPopupView(Context context) {
        super(context);
        initView(context);
    }

    public PublicCallPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the layout and wires the header, search bar, bottom bar and selection chips. It
     * loads no data: the adapters stay null until loadContacts runs.
     */
    private void initView(final Context context) {

        this.context = context;

        String infService = Context.LAYOUT_INFLATER_SERVICE;

        LayoutInflater li;
        li = (LayoutInflater) getContext().getSystemService(infService);
        // With attachToRoot set to true, the layout's views become children of this LinearLayout,
        // so findViewById on this view finds them below.
        li.inflate(R.layout.public_popupview_layout, this, true);

        // One set of options shared by every avatar. The default avatar shows while loading, for
        // an empty URI and on failure, and images are cached in memory and on disc.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        horizontalListView = (ListView) findViewById(R.id.horizontalListView);
        // Tapping a chip in the selection list removes that person from the selection; see
        // SelectedItemRemover.
        horizontalListView.setOnItemClickListener(new SelectedItemRemover());
        final LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
        selectedAdapter = new SelectedPeopleAdapter(this.context, selectedPeople);
        horizontalListView.setAdapter(selectedAdapter);
        selectedAdapter.attachTo(horizontalListView);
        // The chip list is turned on its side, which needs listLayout's real size, and that is
        // only known after a layout pass.
        listLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                float w = listLayout.getWidth();
                float h = listLayout.getHeight();
                // Before the first layout, both sizes are 0. The listener waits for positive
                // sizes, then removes itself so the turn and offsets are applied only once, not on
                // every later layout.
                if (w > 0 && h > 0) {
                    listLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // -90 + 360 is 270 degrees, the same turn as -90. It turns the vertical
                    // ListView so its rows run across the screen.
                    horizontalListView.setRotation(-90f + 360);

                    LinearLayout.LayoutParams layoutParams
                        = (LinearLayout.LayoutParams) horizontalListView.getLayoutParams();
                    // The list's height becomes the container's width, so after the turn the list
                    // spans the full width.
                    layoutParams.height = (int) w;
                    horizontalListView.setLayoutParams(layoutParams);

                    // The view turns around its centre, so it is moved up and right by half the
                    // difference between width and height to line up with listLayout again.
                    float by = -((w - h) / (float) 2);  // e.g. if width = 360 and height = 100, translate up by 130
                    horizontalListView.setTranslationY(by);
                    float byx = (w - h) / (float) 2;
                    horizontalListView.setTranslationX(byx);
                }
            }
        });

        titleText = (TextView) findViewById(R.id.txt_title);
        contactListView = (ListView) findViewById(R.id.contactlist_view);
        sectionListView = (ListView) findViewById(R.id.contactlist_view_section);
        selectedCallersText = (TextView) findViewById(R.id.v4_selected_callers_txt);
        bottomBar = (LinearLayout) findViewById(R.id.bottombar_layout);
        callNowButton = (ImageView) findViewById(R.id.v4_callnow_btn);

        // Calls everyone in selectedPeople through callSelectedPeople. With nobody selected, no
        // action is sent.
        callNowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.DEBUG(TAG, "user clicked button in bottom bar");
                callSelectedPeople();
            }

        });

        searchPart = findViewById(R.id.view_search_part);
        actionPart = findViewById(R.id.view_action_part);
        searchView = (SearchView) findViewById(R.id.view_search);
        cancelSearchIcon = (ImageView) findViewById(R.id.img_search_cancel);
        searchIcon = (ImageView) findViewById(R.id.img_search);
        closePopupIcon = (ImageView) findViewById(R.id.img_closepopup);
        closePopupIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.DEBUG(TAG, "user clicked button to close popup");
                closePopup();
            }
        });

        searchView.setOnQueryTextListener(this);
        // Opens the search bar: it shows the user-search footer when it exists, hides the title
        // actions, and expands the SearchView. The soft keyboard is shown only when no hardware
        // keyboard is attached.
        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.DEBUG(TAG, "User clicked search icon");

                if (searchOncamUsersView != null) {
                    searchOncamUsersView.setVisibility(VISIBLE);
                }

                actionPart.setVisibility(GONE);
                searchView.onActionViewExpanded();
                UiUtils.showSoftKeyboardIfNoHardwareKeyboard(context, searchView);
                searchPart.setVisibility(VISIBLE);
            }
        });

        cancelSearchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.DEBUG(TAG, "User clicked cancel search icon");
                resetSearch();
            }
        });

        // searchView was just found in the layout. Hiding the keyboard and clearing focus stops
        // the popup from opening in typing mode.
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();

        }

        // remove separation line
        contactListView.setDivider(null);
        contactListView.setDividerHeight(0);

        // The bottom bar stays hidden until updateSelectionBar finds at least one selected person.
        bottomBar.setVisibility(View.GONE);

        if (CommonUtils.isChinaLocaleToKeep(this.context)) {
            showPhoneSection = false;
        }
    }

    /**
     * Clears searchText before notifying, so later adapter calls see no one-row shift. The
     * listener gets ACTION_CLOSE_POPUP with a null list.
     */
    private void closePopup() {

        Log.TRACE(TAG, "");
        searchText = "";
        popupListener.onPopupAction(PopupListener.ACTION_CLOSE_POPUP, null);
    }

    private void callSelectedPeople() {

        Log.TRACE(TAG, "");
        startCallForPeople(selectedPeople);
    }

    /**
     * Builds one id per person in list order: hostId for a live entry, otherwise the user id that
     * UiUtils.getUserIdFromJid takes from userid. The ids go out with
     * ACTION_START_FEW_PEOPLES_CALL; an empty list sends nothing.
     */
    private void startCallForPeople(List<PeopleInfo> people) {

        Log.TRACE(TAG, "");
        if (people.size() > 0) {
            List<String> userIds = new ArrayList<String>();
            for (int i = 0; i < people.size(); i++) {
                PeopleInfo info = people.get(i);
                if (info.isLive) {
                    userIds.add(info.hostId);
                } else {
                    userIds.add(UiUtils.getUserIdFromJid(info.userid));
                }
            }

            popupListener.onPopupAction(PopupListener.ACTION_START_FEW_PEOPLES_CALL, userIds);
        }

    }

    /**
     * Returns the popup to browsing. searchText is cleared before applySearchFilter, so the
     * adapter rebuilds with an empty term: Recent is refilled, the built-in rooms come back and
     * every phone contact shows. The index is rebuilt and shown again because search hides it.
     */
    public void resetSearch() {

        searchText = "";

        if (searchOncamUsersView != null) {
            searchOncamUsersView.setVisibility(GONE);
        }

        actionPart.setVisibility(VISIBLE);
        searchPart.setVisibility(GONE);
        // Passing false does not fire onQueryTextSubmit. The onQueryTextChange call this causes
        // ignores empty text, so the reset is not undone.
        searchView.setQuery("", false);
        searchView.clearFocus();
        applySearchFilter();
        buildSectionTitles();
        sectionListView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int resid) {

        Log.TRACE(TAG, "");
        titleText.setText(resid);
    }

    public void setBottomBarButtonRes(int resid) {

        Log.TRACE(TAG, "");
        callNowButton.setImageResource(resid);
    }

    /**
     * Sorts the list in place by "first last", ignoring case. The raw Comparator casts each
     * element to PeopleInfo, so the list must hold only PeopleInfo.
     */
    private void sortPeopleByName(ArrayList<PeopleInfo> list) {

        Collections.sort(list, new Comparator() {

            public int compare(Object o1, Object o2) {

                return comparePeople((PeopleInfo) o1, (PeopleInfo) o2);
            }

            /**
             * Compares people alphabetically by name
             *
             * @param p1 A person
             * @param p2 Another person
             * @return negative if p1 sorts before p2, positive if after; a person or first name missing sorts first
             */
            public int comparePeople(final PeopleInfo p1, final PeopleInfo p2) {

                // result starts at -1, which stays when only p2 has a first name, so p1 sorts
                // first. When only p1 has one, the result is 1; when neither has one, it is 0.
                // Example: "ann kim" against "Ann Lee" compares negative because k comes before l,
                // so ann kim comes first.
                int result = -1;
                final boolean has1 = (p1 != null) && (p1.getFirstName() != null);
                final boolean has2 = (p2 != null) && (p2.getFirstName() != null);

                if (has1 && has2) {
                    final String name1 = p1.getFirstName() + " " + p1.getLastName();
                    final String name2 = p2.getFirstName() + " " + p2.getLastName();
                    result = name1.trim().compareToIgnoreCase(name2.trim());
                } else if (has1) {
                    result = 1;
                } else if (!has2) {
                    result = 0;
                }

                return result;
            }
        });
    }

    /**
     * Fills every section from the cache rows owned by the signed-in user, then builds the footer,
     * both adapters and the index tap handler. It empties selectedPeople without redrawing the
     * bottom bar. search() uses contactAdapter without a null check, so this must run before any
     * search.
     */
    public void loadContacts() {

        /* open the Contacts table */
        CacheHelper contactsdb = CacheHelper.getInstance(context);
        final UserContactDao dao = contactsdb.getUserContactDao();

        /* Recent: single callers */
        List<UserContact> publicPeople = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("0"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession()
                .getUser().getUserId()))).list();

        selectedPeople.clear();
        this.recentPeople.clear();
        if (publicPeople != null) {
            for (UserContact contact : publicPeople) {
                try {
                    PeopleInfo pInfo = new PeopleInfo(contact);
                    recentPeople.add(pInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.DEBUG(TAG, "PeopleInfo failed on create " + ex);
                }
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }
        // ListSorter decides the order of Recent here. filterRecent later splits live and idle
        // entries, so a filtered Recent can come out in a different order.
        ListSorter.sort(this.recentPeople);

        /* Favourites: the user's friends */
        favouritePeople.clear();
        // Section "1" holds the friends, drawn as the Friends section and sorted by full name.
        List<UserContact> favPeople = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession()
                .getUser().getUserId()))).list();
        if (favPeople != null) {
            for (UserContact contact : favPeople) {
                PeopleInfo pInfo = new PeopleInfo(contact);
                this.favouritePeople.add(pInfo);
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }
        sortPeopleByName(favouritePeople);

        /* Groups: group calls and private rooms */
        roomInfos.clear();
        // The built-in rooms go in first so they head the Groups section. The cached rooms from
        // section "2" follow, sorted by name.
        addPrivateRooms();
        List<UserContact> privateRooms = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("2"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession()
                .getUser().getUserId()))).list();

        List<PrivateRoomInfo> tempInternalRoomInfos = new ArrayList<>();

        if (privateRooms != null) {
            for (UserContact contact : privateRooms) {
                PrivateRoomInfo pInfo = new PrivateRoomInfo(contact);
                tempInternalRoomInfos.add(pInfo);
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        /* sort private rooms by name */
        Collections.sort(tempInternalRoomInfos, new Comparator() {

            public int compare(Object o1, Object o2) {

                return compareRooms((PrivateRoomInfo) o1, (PrivateRoomInfo) o2);
            }

            // Orders rooms by name, ignoring case. It returns -1 whenever either room or its name
            // is missing.
            public int compareRooms(final PrivateRoomInfo r1, final PrivateRoomInfo r2) {

                int result = -1;

                if ((r1 != null) && (r2 != null) && (r1.name != null) && (r2.name != null)) {
                    result = r1.name.compareToIgnoreCase(r2.name);
                }

                return result;
            }
        });
        roomInfos.addAll(tempInternalRoomInfos);

        // Empties both phone lists, then either starts the asynchronous load or inserts the sync
        // marker.
        loadPhoneContacts();

        /* Secret section */
        secretList.clear();
        // Section "3" holds the secret entries, kept in cache order without sorting.
        List<UserContact> secretInfos = dao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("3"), UserContactDao.Properties.ContactOwner
                .eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
        if (secretInfos != null) {
            for (UserContact contact : secretInfos) {
                PeopleInfo pInfo = new PeopleInfo(contact);
                this.secretList.add(pInfo);
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        /* The oncam search point */
        searchOncamUsersView
                = (RelativeLayout) View.inflate(context, R.layout.v4_search_oncam_users_element_popup, null);
        contactListView.addFooterView(searchOncamUsersView);

        /* the adapter attaches itself to contactListView */
        contactAdapter = new ContactListAdapter(contactListView);

        sectionAdapter = new SectionIndexAdapter();
        // Tapping an index entry scrolls the contact list. The last entry, Invite, scrolls to
        // position count, which is the footer. Other entries use getPositionForSection and settle
        // 20 pixels below the top over 100 ms. The index is hidden while a term is set, so these
        // positions never need the search shift.
        sectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int listPos = contactAdapter.getPositionForSection(position);
                int count = contactAdapter.getCount();

                if (contactAdapter.sectionTitles().length - 1 == position) {
                    contactListView.smoothScrollToPosition(count);
                } else {
                    contactListView.smoothScrollToPositionFromTop(listPos, 20, 100);
                }
            }
        });
        sectionListView.setAdapter(sectionAdapter);

        // Hidden until the search icon opens the search bar.
        searchOncamUsersView.setVisibility(GONE);
        // Opens the full user search with the current term as the search_string extra.
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and clears what sits above
        // it.
        searchOncamUsersView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.DEBUG(TAG, "User clicked the Search Oncam Users text after searching for " + searchText);
                context.startActivity(new Intent(context, OncamContactsSearchActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("search_string", searchText));
            }
        });
    }

    /**
     * Appends the built-in rooms in a fixed order: followers call, favourites group, then
     * pay-per-call only when isPpvAllowed. Each is first matched to a live call by
     * resolveRoomLiveState. Callers clear roomInfos beforehand, so these rows come first.
     */
    private void addPrivateRooms() {

        roomInfos.add(resolveRoomLiveState(new PrivateRoomInfo.PublicCallInfo()));

        roomInfos.add(resolveRoomLiveState(new PrivateRoomInfo.FavouriteGroupInfo()));

        if (isPpvAllowed()) {
            roomInfos.add(resolveRoomLiveState(new PrivateRoomInfo.PpvInfo()));
        }

    }

    /**
     * Marks a built-in room live when the cache holds a live recent entry owned by the signed-in
     * user, moderated by the current user, with the room's call type. The first match supplies
     * isLive, moderatorId, the room id (the entry's userId) and the name. Other room types, no
     * match, or null come back unchanged.
     */
    private PrivateRoomInfo resolveRoomLiveState(PrivateRoomInfo info) {

        if (info == null) {
            return info;
        }

        String roomType;

        // These call-type strings are the same ones the recent-row click handler compares against.
        if (info instanceof PrivateRoomInfo.PublicCallInfo) {
            roomType = "publiccall";
        } else if (info instanceof PrivateRoomInfo.FavouriteGroupInfo) {
            roomType = "privategroupcallfav";
        } else if (info instanceof PrivateRoomInfo.PpvInfo) {
            roomType = "ppvpubliccall";
        } else {
            return info;
        }

        String moderatorId = CommonUtils.getCurrentUserId();

        CacheHelper contactsdb = CacheHelper.getInstance(context);
        UserContactDao userContactDao = contactsdb.getUserContactDao();

        List<UserContact> matchingLiveRooms = userContactDao.queryBuilder().where(UserContactDao.Properties.Section.eq("0"),
                UserContactDao.Properties.IsLive.eq(1), UserContactDao.Properties.ContactOwner
                .eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                UserContactDao.Properties.ModeratorId.eq(moderatorId),
                UserContactDao.Properties.CallType.eq(roomType)).list();

        if (matchingLiveRooms == null || matchingLiveRooms.isEmpty()) {
            return info;
        }

        UserContact contact = matchingLiveRooms.get(0);

        info.isLive = contact.isLive();
        info.moderatorId = contact.getModeratorId();
        info.roomId = contact.getUserId();
        info.name = contact.getFullName();

        return info;
    }

    /**
     * Reads the flag from a private preferences file. When the flag was never written the answer
     * is false, so pay-per-call rows stay hidden by default.
     */
    private boolean isPpvAllowed() {

        SharedPreferences ppvPrefs = context.getSharedPreferences("ppv_permission", Context.MODE_PRIVATE);
        return ppvPrefs.getBoolean("is_ppv_call_allowed", false);
    }

    private void noOp() {
    }

    /**
     * Reloads only the phone section. Both phone lists are emptied at once; with synced contacts,
     * they refill and notify again when the loader calls back.
     */
    public void refreshContactList() {

        loadPhoneContacts();

        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the contacts read from the phone, or a sync marker when the contacts have not been synced
     */
    private void loadPhoneContacts() {

        // Both lists are emptied before branching, so the phone section shows just its header
        // until the asynchronous load delivers.
        visiblePhoneContacts.clear();
        allPhoneContacts.clear();

        if (ContactSyncManager.hasSyncedContacts()) {

            /* load the contacts asynchronously */
            ContactSyncManager.ContactsCallback callback = new ContactSyncManager.ContactsCallback() {

                @Override
                public void onContactsLoaded(List<ContactInfo> contactsOnPhone) {

                    // A null result leaves both lists empty, so only the phone header is drawn.
                    if (contactsOnPhone != null) {
                        visiblePhoneContacts.clear();
                        allPhoneContacts.clear();

                        // Both lists are refilled from the new result, and the visible list starts
                        // as the whole set.
                        allPhoneContacts.addAll(contactsOnPhone);
                        visiblePhoneContacts.addAll(allPhoneContacts);

                        contactAdapter.notifyDataSetChanged();
                    } else {

                        Log.DEBUG(TAG, "null phone contacts");
                    }
                }
            };

            ContactSyncManager.INSTANCE.loadContacts(callback, getContext());
        } else {

            /* a marker item that offers to sync the contacts */
            ContactInfo contactsSyncMarker = new ContactInfo.SyncContacts();

            // The marker also goes into allPhoneContacts, so filtering with an empty term puts it
            // back in the visible list.
            allPhoneContacts.add(contactsSyncMarker);

            visiblePhoneContacts.addAll(allPhoneContacts);
        }
    }

    /**
     * Re-runs the adapter's filter with the stored term. It does nothing until loadContacts has
     * created the adapter.
     */
    public void applySearchFilter() {

        /* refresh view */
        if (contactAdapter != null) {
            Log.TRACE(TAG, "");
            contactAdapter.applyFilter(searchText);
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the followers row reads this profile, and the redraw makes it show the new count.
     */
    public void setOtherUserProfile(OtherUserProfileInfo otherUserProfile) {

        this.otherUserProfile = otherUserProfile;

        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the term and redraws with the lists as they are, without requerying them. The index
     * is rebuilt from the cache, and the friends count request is only logged.
     */
    public void refreshAll() {

        searchText = "";

        if (contactAdapter != null) {
            Log.TRACE(TAG, "");
            contactAdapter.notifyDataSetChanged();
        }

        buildSectionTitles();

        Log.TRACE(TAG, "refresh");
        getFriendsCount();
    }

    /**
     * Shows the bottom bar only while someone is selected, listing first names joined by ", ", for
     * example "Ann, Bob" for two picks. The chip list is redrawn in both cases.
     */
    public void updateSelectionBar() {

        if (selectedPeople.size() > 0) {
            bottomBar.setVisibility(View.VISIBLE);

            String selected = "";
            for (int i = 0; i < selectedPeople.size(); i++) {
                selected += selectedPeople.get(i).getFirstName();
                if (i != selectedPeople.size() - 1) {
                    selected += ", ";
                }
            }

            selectedCallersText.setText(selected);
        } else {
            selectedCallersText.setText("");
            bottomBar.setVisibility(View.GONE);
        }

        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by userid, not by object. The same person drawn in another section with the same
     * userid therefore counts as selected too.
     */
    public boolean isPersonSelected(PeopleInfo info) {

        boolean result = false;
        for (int i = 0; i < selectedPeople.size(); i++) {
            if (selectedPeople.get(i).userid.equals(info.userid)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Removes only the first entry with the same userid; no match leaves the list unchanged.
     */
    public void deselectPerson(PeopleInfo info) {

        int deselectIndex = -1;
        for (int i = 0; i < selectedPeople.size(); i++) {
            if (selectedPeople.get(i).userid.equals(info.userid)) {
                deselectIndex = i;
                break;
            }
        }

        if (deselectIndex > -1) {
            selectedPeople.remove(deselectIndex);
        }
    }

    public void clearSelection() {

        Log.TRACE(TAG, "");
        selectedPeople.clear();
        updateSelectionBar();
    }

    /**
     * Adds the person without checking for duplicates. Every click handler checks isPersonSelected
     * first, then redraws through updateSelectionBar.
     */
    public void selectPerson(PeopleInfo info) {

        selectedPeople.add(info);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread. The action reaches popupListener on that thread 500 ms later
     * with a null list.
     */
    private void dispatchDelayed(final int actionId) {

        final Handler handler = new Handler();

        /* dispatches the action after 500 ms */
        final Runnable completeCall = new Runnable() {

            @Override
            public void run() {

                popupListener.onPopupAction(actionId, null);
            }
        };

        handler.postDelayed(completeCall, 500);
    }

    /**
     * Builds the section-list based on contacts
     */
    private void buildSectionTitles() {

        // Rebuilds the index from scratch: Recent and Groups first, then the upper-cased first
        // letter of each friend's full name in sorted order with repeats dropped, then Invite.
        // Example: friends "bob ray", "Anna Lee" and "Al" give Recent, Groups, A, B, Invite.
        this.sectionTitles.clear();

        sectionTitles.add(context.getResources().getString(R.string.recent));
        sectionTitles.add(context.getResources().getString(R.string.groups));

        if (sectionAdapter != null) {
            sectionAdapter.notifyDataSetChanged();
        }

        /* to get the list of beginning letters of the names of our friends */
        /* open the Contacts table */
        CacheHelper contactsdb = CacheHelper.getInstance(context);

        /* retrieve the names */
        final UserContactDao dao = contactsdb.getUserContactDao();
        // The letters come from cache section "1", not from favouritePeople, so they ignore any
        // search term. getPositionForSection later looks each letter up in favouritePeople.
        final List<UserContact> friendsList = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession()
                .getUser().getUserId()))).list();

        /* build a set of the names. TreeSet is sorted, so the letters will be too */
        if (friendsList != null && !friendsList.isEmpty()) {

            Set<String> beginningLetters = new TreeSet<String>();
            for (UserContact contact : friendsList) {
                if (contact != null) {
                    String name = "";
                    if (contact.getFirstName() != null) {
                        name += contact.getFirstName();
                    }
                    if (contact.getLastName() != null) {
                        name += " " + contact.getLastName();
                    }
                    name = name.trim();

                    if (name.length() > 0) {
                        // The trimmed name was checked to be non-empty, so substring(0, 1) always
                        // has a character to take.
                        String letter = name.substring(0, 1).toUpperCase();
                        beginningLetters.add(letter);
                    }
                }
            }

            // only add the letters when there are any
            if (!beginningLetters.isEmpty()) {
                sectionTitles.addAll(beginningLetters);

                if (sectionAdapter != null) {
                    sectionAdapter.notifyDataSetChanged();
                }
            }
        }

        // Invite always comes last; the index tap handler relies on that to scroll to the footer.
        sectionTitles.add(context.getResources().getString(R.string.invite));

        if (sectionAdapter != null) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    public void setPopupType(boolean alias) {

    }

    /**
     * Stores the term first, so the next getCount and adjustedPosition see it. With
     * reactToSearchText set, the lists are filtered; otherwise only the keyboard is hidden and
     * focus cleared. The index is hidden for any non-empty term and shown for an empty or null
     * one. This always returns true.
     */
    @Override
    public boolean search(boolean reactToSearchText, final boolean matchBeginning, String searchText,
            SearchCompleteListener listener) {

        this.searchText = searchText;

        if (reactToSearchText) {
            if (this.contactAdapter.applyFilter(searchText)) {
                contactAdapter.notifyDataSetChanged();
            }
        } else {
            /* hide the keyboard */
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }

        if (searchText != null && searchText.length() > 0) {
            sectionListView.setVisibility(GONE);
        } else {
            sectionListView.setVisibility(VISIBLE);
        }

        return true;
    }

    public void onSectionSelected(String title, int pos) {


    }

    /**
     * Filters with the trimmed text. A blank query is ignored, so deleting the text keeps the last
     * filter until resetSearch runs. Returning false leaves the SearchView's default handling in
     * place.
     */
    @Override
    public boolean onQueryTextChange(String s) {

        Log.DEBUG(TAG, "onQueryTextChange(" + s + ")");
        String searchQuery = s.trim();

        if (searchQuery == null || searchQuery.isEmpty() || searchQuery.equals("")) {
            // Do nothing
        } else {
            search(true, false, searchQuery, null);
        }

        return false;
    }

    /**
     * Submitting does not filter again. search is called with reactToSearchText false, so it
     * stores the untrimmed text and hides the keyboard; its true result marks the submit as
     * handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {

        Log.DEBUG(TAG, "onQueryTextSubmit(" + s + ")");
        boolean result = false;
        result = search(false, false, s, null);
        return result;
    }

    /**
     * Only logs the request; the count is not fetched here
     */
    public void getFriendsCount() {

        UiUtils.logLn(TAG + " -:- getFriendsCount ");
    }

    /* keeps only the distinct entries that follow the given index */
    private void keepDistinctAfter(ArrayList<String> list, int index) {

        // Drops every element up to and including index and removes duplicates from the rest. The
        // HashSet does not keep order. Example: [a, b, c, b] with index 0 becomes b and c, in any
        // order.
        Set<String> distinct = new HashSet<String>();
        for (int i = index + 1; i < list.size(); i++) {
            distinct.add(list.get(i));
        }
        list.clear();
        list.addAll(distinct);
    }

    /* true when the current user moderates a live recent call */
    private boolean hasLiveModeratedCall(UserContactDao dao) {

        // True when the cache has any live recent entry owned by the signed-in user and moderated
        // by the current user. filterRecent uses it to decide whether the user's own idle
        // followers or favourites call is listed.
        return !dao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.IsLive.eq(1),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                        UserContactDao.Properties.ModeratorId.eq(CommonUtils.getCurrentUserId())).list()
                .isEmpty();
    }

    /**
     * Action codes passed to the host. Lists are sent with ACTION_START_FEW_PEOPLES_CALL (user
     * ids), with ACTION_START_PRIVATE_GROUP_CALL (group ids), and with pay-per-call started from
     * Recent (one id). The other codes, and pay-per-call from Groups, send null. ACTION_START_CALL
     * carries its data in the view's public call fields.
     */
    public interface PopupListener {

        final static int ACTION_CLOSE_POPUP = 10005;
        final static int ACTION_START_SINGLE_ALLFOLLOWER_CALL = 10001;
        final static int ACTION_START_SINGLE_FAVORITE_CALL = 10002;
        final static int ACTION_START_FEW_PEOPLES_CALL = 10003;
        final static int ACTION_START_PRIVATE_GROUP_CALL = 10004;
        final static int ACTION_START_PPV_PUBLIC_CALL = 10006;
        final static int ACTION_START_CALL = 10007;

        /**
         * @param actionId   one of the ACTION_ values
         * @param listOfJids ids for the action, or null
         */
        public void onPopupAction(int actionId, List<String> listOfJids);
    }

    /**
     * Caches one row's child views so recycled rows skip findViewById. Every row type shares one
     * layout, so each bind must set the visibility of every widget it relies on; a recycled row
     * keeps whatever the previous bind left.
     */
    private static class ContactRowHolder {

        private TextView titleText;
        private RelativeLayout rowContainer;
        private RelativeLayout titleRow;
        private RoundedImageView avatarImage;
        private TextView nameText;
        private ImageButton checkButton;
        private ImageButton titleIcon;
        private ImageView collapseArrow;
        private ImageView redDotImage;
        private TextView liveLabel;
        private TextView priceLabel;
        private ImageView joinButton;
        private ImageView facebookIcon;
        private ImageView syncIcon;
        private TextView inviteLabel;
        private TextView adminLabel;
    }

    /**
     * Holder class for a row of the section index list
     **/
    class IndexItemHolder {

        TextView indexText;
    }

    // This is the adapter for the list of contacts, including each contact, and headings for the different sections
    // (Recent, Groups, Friends, Phone contacts and Secret)
    class ContactListAdapter extends BaseAdapter implements SectionIndexer, InviteContactDialogFragment.InviteListener  {

        /**
         * Adjusted position of the last phone contact tapped. ResultCallback reads it to mark that
         * contact once the invite result arrives.
         */
        private int clickedPosition;
        
        /**
         * Builds a new array of the index titles on each call.
         */
        @Override
        public Object[] getSections() {

            return sectionTitles();
        }

        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();
        }

        /**
         * Attaches itself to the given list and installs the tap handler. The handler resolves
         * each tap the same way getView does: adjust the position, then find which header or item
         * range holds it. A null list is only logged.
         */
        public ContactListAdapter(ListView listview) {

            if (listview != null) {
                listview.setAdapter(this);

                Log.DEBUG(TAG, "setting onItemClickListener");

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Log.TRACE(TAG, "onItemClick");

                        // Taps arrive as list positions. While searching, they are shifted by one
                        // so they match the section layout without the Recent header.
                        position = adjustedPosition(position);

                        // A header tap flips that section's collapse state. The redraw hides or
                        // shows its rows without changing the count.
                        if (position == sectionStart(recentSection)) {
                            recentExpanded = !recentExpanded;
                            notifyDataSetChanged();
                        } else if (position > sectionStart(recentSection)
                                && !recentPeople.isEmpty()
                                && position < sectionStart(groupsSection)) {

                            // The row's check button changes at once so the tap shows before the
                            // redraw.
                            final ImageButton cbSelected
                                    = (ImageButton) view.findViewById(R.id.button_vedio);

                            final PeopleInfo person = (PeopleInfo) getItem(position);
                            // Entries with a call type start or join a call. Entries without one
                            // are people, who are toggled in the selection.
                            if (person.callType != null) {

                                // A live entry is joined with its own stored call details through
                                // the public fields.
                                if (person.isLive) {

                                    startPersonCall(person);

                                } else if (person.callType.equals("publiccall")) {

                                    popupListener.onPopupAction(PopupListener.ACTION_START_SINGLE_ALLFOLLOWER_CALL, null);

                                } else if (person.callType.equals("privategroupcallfav")) {

                                    popupListener.onPopupAction(PopupListener.ACTION_START_SINGLE_FAVORITE_CALL, null);

                                } else if (person.callType.equals("privategroupcall")) {

                                    popupListener.onPopupAction(PopupListener.ACTION_START_FEW_PEOPLES_CALL, Arrays.asList(person.groupParticipantIds));

                                } else if (person.callType.equals("groupcall")) {

                                    // The group id is the part of userid before the first @, for
                                    // example g42 from g42@host.
                                    List<String> groupIds = new ArrayList<String>();
                                    groupIds.add(person.userid.split("@")[0]);
                                    popupListener.onPopupAction(PopupListener.ACTION_START_PRIVATE_GROUP_CALL, groupIds);

                                } else if (person.callType.equals("ppvpubliccall")) {

                                    List<String> groupIds = new ArrayList<String>();
                                    groupIds.add(person.userid.split("@")[0]);
                                    popupListener.onPopupAction(PopupListener.ACTION_START_PPV_PUBLIC_CALL, groupIds);
                                }

                            } else {
                                if (isPersonSelected(person)) {

                                    Log.TRACE(TAG, "deselecting contact in recent");
                                    deselectPerson(person);
                                    cbSelected.setSelected(false);

                                } else {

                                    Log.TRACE(TAG, "selecting contact in recent");
                                    selectPerson(person);
                                    cbSelected.setSelected(true);

                                }

                                // The bar and the list both redraw so that the chips and the check
                                // marks agree.
                                updateSelectionBar();
                                notifyDataSetChanged();
                            }

                        } /* end recent items */
                        else if (position == sectionStart(friendsSection)) {

                            friendsExpanded = !friendsExpanded;
                            notifyDataSetChanged();

                        } /* favourites items */
                        else if (sectionStart(friendsSection) < position
                                && !favouritePeople.isEmpty()
                                && position < sectionStart(phoneSection)) {

                            // Friends toggle like recent people. isPersonSelected matches by
                            // userid, so the same person in Recent also shows as checked.
                            final ImageButton cbSelected
                                    = (ImageButton) view.findViewById(R.id.button_vedio);

                            final PeopleInfo person
                                    = (PeopleInfo) getItem(position);

                            if (isPersonSelected(person)) {
                                deselectPerson(person);
                                cbSelected.setSelected(false);
                            } else {
                                selectPerson(person);
                                cbSelected.setSelected(true);
                            }

                            updateSelectionBar();
                            notifyDataSetChanged();
                        } /* groups header click */
                        else if (position == sectionStart(groupsSection)) {
                            /* switch from collapsed to expanded or vice versa */
                            groupsExpanded = !groupsExpanded;
                            notifyDataSetChanged();
                        } else if (position > sectionStart(groupsSection)
                                && !roomInfos.isEmpty()
                                && position < sectionStart(friendsSection)) {
                            /* click on a group item */

                            PrivateRoomInfo room = (PrivateRoomInfo) getItem(position);

                            /* case 1: the room is live */
                            if (room.isLive) {
                                // A live built-in room is joined with the call type matching its
                                // kind. Any other live room is joined as a group call.
                                if (room instanceof PrivateRoomInfo.PublicCallInfo
                                        || room instanceof PrivateRoomInfo.FavouriteGroupInfo
                                        || room instanceof PrivateRoomInfo.PpvInfo) {
                                    String callType = room instanceof PrivateRoomInfo.PublicCallInfo
                                            ? "publiccall" : room instanceof PrivateRoomInfo.PpvInfo
                                            ? "ppvpubliccall" : "privategroupcallfav";
                                    startRoomCall(room, callType);
                                } else {
                                    startRoomLiveCall(room);
                                }

                            } else /* case 2: the room is not live */ {

                                // An idle built-in room starts a new call of its kind. Any other
                                // idle room starts a private group call with its room id.
                                if (room instanceof PrivateRoomInfo.PublicCallInfo) {

                                    popupListener.onPopupAction(PopupListener.ACTION_START_SINGLE_ALLFOLLOWER_CALL, null);

                                } else if (room instanceof PrivateRoomInfo.FavouriteGroupInfo) {

                                    popupListener.onPopupAction(PopupListener.ACTION_START_SINGLE_FAVORITE_CALL, null);

                                } else if (room instanceof PrivateRoomInfo.PpvInfo) {

                                    popupListener.onPopupAction(PopupListener.ACTION_START_PPV_PUBLIC_CALL, null);

                                } else {

                                    startRoomGroupCall(position);
                                }
                            }
                        } else if (position == sectionStart(phoneSection)) {

                            phoneExpanded = !phoneExpanded;

                            notifyDataSetChanged();

                        } else if (position > sectionStart(phoneSection)
                                && !visiblePhoneContacts.isEmpty()
                                && position < sectionStart(secretSection)) {

                            final ContactInfo contact = (ContactInfo) getItem(position);

                            // The position is stored before the invite popup opens, so the result
                            // callback can find this contact again.
                            clickedPosition = position;

                            /* contact may actually be a contact section marker */
                            if (contact instanceof ContactInfo.SyncContacts) {

                                /* launch the sync contacts activity */
                                Intent intent = new Intent(getContext(), OncamContactsFavouritesActivity.class);
                                intent.putExtra("start_from_page", 1);
                                getContext().startActivity(intent);

                            } else {
                                /* contact is a phone contact: offer to invite it */
                                SherlockFragmentActivity activity = (SherlockFragmentActivity) context;
                                // The view's context must be a SherlockFragmentActivity, because
                                // its support FragmentManager hosts the popup. This adapter
                                // receives the user's choice through onInviteSelected.
                                ContactSyncManager.INSTANCE
                                        .showContactPopup(activity.getSupportFragmentManager(), ContactListAdapter.this, contact);
                            }
                        } else if (position == sectionStart(secretSection)) {
                            secretExpanded = !secretExpanded;
                            notifyDataSetChanged();
                        } else if (position > sectionStart(secretSection) && !secretList.isEmpty()) {

                            // Secret people toggle in the same way. This branch has no upper bound
                            // because Secret is the last section.
                            final ImageButton cbSelected
                                    = (ImageButton) view.findViewById(R.id.button_vedio);

                            final PeopleInfo person
                                    = (PeopleInfo) getItem(position);

                            if (isPersonSelected(person)) {
                                deselectPerson(person);
                                cbSelected.setSelected(false);
                            } else {
                                selectPerson(person);
                                cbSelected.setSelected(true);
                            }

                            updateSelectionBar();
                            notifyDataSetChanged();
                        }
                    }
                });
            } else {
                Log.ERROR(TAG, "could not set onItemClickListener");
            }
        }

        /* Starts the call of a live followers, favourites or pay-per-call room */
        private void startRoomCall(final PrivateRoomInfo room, final String callType) {

            // Fills the public call fields from the room. callId is the room id, username and
            // groupId are set to null, and callType comes from the caller.
            Log.TRACE(TAG, "");
            PublicCallPopupView.this.callId = room.roomId;
            PublicCallPopupView.this.moderatorId = room.moderatorId;
            PublicCallPopupView.this.url = room.url;
            PublicCallPopupView.this.username = null;
            PublicCallPopupView.this.roomName = room.name;
            PublicCallPopupView.this.callType = callType;
            PublicCallPopupView.this.groupId = null;

            popupListener.onPopupAction(PopupListener.ACTION_START_CALL, null);
        }

        /* Starts the call of a live group room */
        private void startRoomLiveCall(final PrivateRoomInfo room) {

            // For a group room, the room id goes into groupId and callId is null, the reverse of
            // startRoomCall. callType is always groupcall.
            Log.TRACE(TAG, "");
            PublicCallPopupView.this.callId = null;
            PublicCallPopupView.this.moderatorId = room.moderatorId;
            PublicCallPopupView.this.username = room.username;
            PublicCallPopupView.this.roomName = room.name;
            PublicCallPopupView.this.callType = "groupcall";
            PublicCallPopupView.this.groupId = room.roomId;
            PublicCallPopupView.this.url = room.url;

            popupListener.onPopupAction(PopupListener.ACTION_START_CALL, null);
        }

        /* Starts the call of a live recent entry */
        private void startPersonCall(final PeopleInfo person) {

            // url takes the first non-null of url, getUrl1 and getUrl2; when all three are null,
            // the field keeps its earlier value. The other fields come straight from the recent
            // entry.
            Log.TRACE(TAG, "");
            PublicCallPopupView.this.callId = person.callId;
            PublicCallPopupView.this.moderatorId = person.hostId;
            if (person.url != null) {
                PublicCallPopupView.this.url = person.url;
            } else if (person.getUrl1() != null) {
                PublicCallPopupView.this.url = person.getUrl1();
            } else if (person.getUrl2() != null) {
                PublicCallPopupView.this.url = person.getUrl2();
            }
            PublicCallPopupView.this.username = person.username;
            PublicCallPopupView.this.roomName = person.name;
            PublicCallPopupView.this.callType = person.callType;
            PublicCallPopupView.this.groupId = person.groupId;

            popupListener.onPopupAction(PopupListener.ACTION_START_CALL, null);
        }

        /* Starts a call from a non-live private group call */
        private void startRoomGroupCall(int position) {

            // Looks the room up again by the adjusted position and sends its room id as the only
            // group id.
            final List<String> groupIds = new ArrayList<String>();
            final PrivateRoomInfo info = (PrivateRoomInfo) getItem(position);
            groupIds.add(info.roomId);

            popupListener.onPopupAction(PopupListener.ACTION_START_PRIVATE_GROUP_CALL, groupIds);
        }

        /**
         * Counts one header row per section, less the Recent header while a search term shifts
         * positions, plus every item. With 2 recent and 3 rooms, the other lists empty and no
         * search term this gives 5 + 5 = 10.
         */
        @Override
        public int getCount() {

            int count = searchText.isEmpty() ? sectionCount : sectionCount - 1;

            if (!recentPeople.isEmpty()) {
                count += recentPeople.size();
            }

            if (!favouritePeople.isEmpty()) {
                count += favouritePeople.size();
            }

            if (!secretList.isEmpty()) {
                count += secretList.size();
            }

            if (!roomInfos.isEmpty()) {
                count += roomInfos.size();
            }

            if (!visiblePhoneContacts.isEmpty()) {
                count += visiblePhoneContacts.size();
            }

            return count;
        }

        @Override
        public Object getItem(int position) {

            // Expects an adjusted position. Each branch accepts only positions strictly between a
            // section's header and the next header, so headers and positions past the end give
            // null. Example with 2 recent, 3 rooms and no term: the Groups header is at 3 and the
            // Friends header at 7, so position 5 returns roomInfos.get(1).
            Object item = null;

            if ((sectionStart(recentSection) < position)
                    && !recentPeople.isEmpty()
                    && (position < sectionStart(groupsSection))) {
                item = recentPeople.get(position - (sectionStart(recentSection) + 1));
            } else if ((sectionStart(friendsSection) < position)
                    && !favouritePeople.isEmpty()
                    && (position < sectionStart(phoneSection))) {
                item = favouritePeople.get(position - (sectionStart(friendsSection) + 1));
            } else if ((sectionStart(groupsSection) < position)
                    && !roomInfos.isEmpty()
                    && (position < sectionStart(friendsSection))) {
                item = roomInfos.get(position - (sectionStart(groupsSection) + 1));
            } else if ((sectionStart(phoneSection) < position)
                    && !visiblePhoneContacts.isEmpty()
                    && (position < sectionStart(secretSection))) {
                item = visiblePhoneContacts.get(position - (sectionStart(phoneSection) + 1));
            } else if ((sectionStart(secretSection) < position)
                    && !secretList.isEmpty()
                    && (position < sectionStart(sectionCount))) {
                item = secretList.get(position - (sectionStart(secretSection) + 1));
            }

            return item;

        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Invited contacts show the invited label in light gray; the others show the invite label
         * in the phone-contacts blue.
         */
        private void setInviteState(boolean invited, TextView inviteText) {

            if (invited) {
                inviteText.setText(R.string.invited);
                inviteText.setTextColor(getResources().getColor(R.color.lightgray));
            } else {
                inviteText.setText(R.string.invite);
                inviteText.setTextColor(getResources().getColor(R.color.lightblue_phone_contacts));
            }
        }

        /**
         * Draws one row from the shared layout. Common resets come first because rows are recycled
         * across every section. The adjusted position then picks a header or item branch, using
         * the same ranges as getItem.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContactRowHolder holder;


            // Inflated without a parent, so the row gets default layout params until the
            // Secret-header path replaces them.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.v4_basic_popup_contact_list_element, null);

                holder = new ContactRowHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.list_item_title);
                holder.rowContainer = (RelativeLayout) convertView.findViewById(R.id.list_contact_parent);
                holder.titleRow = (RelativeLayout) convertView.findViewById(R.id.rel_item_title);
                holder.avatarImage = (RoundedImageView) convertView.findViewById(R.id.list_item_avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.list_item_text);
                holder.facebookIcon = (ImageView) convertView.findViewById(R.id.invite_facebook_contacts);
                holder.syncIcon = (ImageView) convertView.findViewById(R.id.sync_contacts);
                holder.checkButton = (ImageButton) convertView.findViewById(R.id.button_vedio);
                holder.titleIcon = (ImageButton) convertView.findViewById(R.id.title_icon);
                holder.collapseArrow = (ImageView) convertView.findViewById(R.id.title_collapse);
                holder.joinButton = (ImageView) convertView.findViewById(R.id.btn_join);
                holder.liveLabel = (TextView) convertView.findViewById(R.id.live_text);
                holder.priceLabel = (TextView) convertView.findViewById(R.id.ppv_price_text);
                holder.redDotImage = (ImageView) convertView.findViewById(R.id.ic_red_dot);
                holder.inviteLabel = (TextView) convertView.findViewById(R.id.invite_txt);
                holder.adminLabel = (TextView) convertView.findViewById(R.id.adminTextView);
                convertView.setTag(holder);
            } else {
                holder = (ContactRowHolder) convertView.getTag();
            }

            //set the admin label visibility
            holder.adminLabel.setVisibility(View.GONE);

            // A hidden Secret header is left with a 1-pixel height and GONE. A recycled view from
            // it gets its visibility and wrap-content height back before reuse.
            if (convertView.getVisibility() == View.GONE) {
                convertView.setVisibility(View.VISIBLE);
                convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            // Only the sync marker hides the avatar, so every row shows it again first.
            holder.avatarImage.setVisibility(View.VISIBLE);

            // The same shift the tap handler applies, so a drawn row and its tap resolve to the
            // same item.
            position = adjustedPosition(position);

            //Show/hide recent header
            if (position == sectionStart(recentSection)) {  /* expand/collapse */
                showHeaderRow(holder);
                holder.titleText.setText(R.string.recentsection_title);
                if (recentExpanded) {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
                } else {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
                }
            } else if ((sectionStart(0) < position)
                    && !recentPeople.isEmpty()
                    && (position < sectionStart(groupsSection))) {
                // bindRecentRow resets the row first, and the call type then decides what goes on
                // top. No type means a person with a check box, groupcall means a group entry, and
                // anything else goes through bindPeopleRow.
                final PeopleInfo pinfo = (PeopleInfo) getItem(position);

                if (pinfo != null) {
                    bindRecentRow(holder, pinfo);
                    if (pinfo.callType == null) {
                        bindFriendRow(holder, pinfo);
                    } else if (pinfo.callType.equals("groupcall")) {
                        bindGroupCallRow(holder, pinfo);
                    } else {
                        bindPeopleRow(holder, pinfo);
                    }
                }
            } // end recents
            else if (position == sectionStart(friendsSection)) {
                showHeaderRow(holder);
                holder.titleText.setText(R.string.friendsection_title);
                if (friendsExpanded) {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
                } else {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
                }
            } else if ((sectionStart(friendsSection) < position)
                    && !favouritePeople.isEmpty()
                    && (position < sectionStart(phoneSection))) {

                final PeopleInfo pinfo = (PeopleInfo) getItem(position);

                if (pinfo != null) {
                    // A favourite row hides every call control and shows a check box whose state
                    // comes from selectedPeople.
                    holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
                    holder.titleText.setVisibility(View.GONE);
                    holder.titleRow.setVisibility(View.GONE);
                    holder.redDotImage.setVisibility(View.GONE);
                    holder.facebookIcon.setVisibility(View.GONE);
                    holder.syncIcon.setVisibility(View.GONE);
                    holder.liveLabel.setVisibility(View.GONE);
                    holder.joinButton.setVisibility(View.GONE);
                    holder.inviteLabel.setVisibility(View.GONE);
                    holder.checkButton.setVisibility(View.VISIBLE);
                    holder.checkButton.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);

                    UiUtils.setFullName(holder.nameText, pinfo.firstName, pinfo.lastName);

                    final String imageUri1 = pinfo.getUrl1();
                    String imageUri2 = pinfo.getUrl2();

                    // The first avatar URL is used unless it is null or empty, in which case the
                    // second is used. The Secret and group-call rows use the same rule.
                    final String bestUri
                            = (imageUri1 == null || imageUri1.isEmpty() || imageUri1.equals("")) ? imageUri2 : imageUri1;
                    ImageLoader.getInstance().displayImage(bestUri, holder.avatarImage, imageOptions);

                    holder.checkButton.setSelected(isPersonSelected(pinfo));

                    if (friendsExpanded) {
                        holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
                    } else {
                        holder.rowContainer.setVisibility(View.GONE);
                    }
                }
            }
            // end favourites
            else if (position == sectionStart(groupsSection)) {
                showHeaderRow(holder);
                holder.titleText.setText(R.string.groupsection_title);

                holder.redDotImage.setVisibility(View.GONE);
                holder.liveLabel.setVisibility(View.GONE);
                holder.joinButton.setVisibility(View.GONE);
                holder.facebookIcon.setVisibility(View.GONE);
                holder.inviteLabel.setVisibility(View.GONE);
                holder.syncIcon.setVisibility(View.GONE);

                if (groupsExpanded) {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
                } else {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
                }
            } else if ((sectionStart(groupsSection) < position)
                    && !roomInfos.isEmpty()
                    && (position < sectionStart(friendsSection))) {

                PrivateRoomInfo room = (PrivateRoomInfo) getItem(position);

                // showRowBase applies the Groups collapse state, and the type binder then fills
                // the name and avatar. Live rooms get the live controls on top, which hide the
                // check box again.
                showRowBase(holder);

                if (room instanceof PrivateRoomInfo.PublicCallInfo) {

                    bindFollowersRow(holder);

                } else if (room instanceof PrivateRoomInfo.FavouriteGroupInfo) {

                    bindFavoritesRow(holder);

                } else if (room instanceof PrivateRoomInfo.PpvInfo) {

                    bindPpvItem(holder);
                } else {

                    bindRoomRow(holder, room);
                }

                if (room.isLive) {

                    showLiveControls(holder);
                }

            } else if (position == sectionStart(phoneSection)) {

                showHeaderRow(holder);
                holder.titleText.setText(R.string.phonecontacts_title);

                holder.redDotImage.setVisibility(View.GONE);
                holder.liveLabel.setVisibility(View.GONE);
                holder.joinButton.setVisibility(View.GONE);
                holder.facebookIcon.setVisibility(View.GONE);
                holder.inviteLabel.setVisibility(View.GONE);
                holder.syncIcon.setVisibility(View.GONE);

                /* add the expanded state */
                if (phoneExpanded) {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
                } else {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
                }
            } else if ((sectionStart(phoneSection) < position)
                    && !visiblePhoneContacts.isEmpty()
                    && (position < sectionStart(secretSection))) {


                final ContactInfo rawContact = (ContactInfo) getItem(position);
                if (rawContact != null) {

                    // The sync marker row shows only the sync icon, with no name or avatar.
                    // Tapping it opens the contacts screen.
                    if (rawContact instanceof ContactInfo.SyncContacts) {
                        // hide most of this row
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                        holder.redDotImage.setVisibility(View.GONE);
                        holder.liveLabel.setVisibility(View.GONE);
                        holder.joinButton.setVisibility(View.GONE);
                        holder.checkButton.setVisibility(View.GONE);
                        holder.facebookIcon.setVisibility(View.GONE);

                        holder.nameText.setText("");

                        // only show the sync contacts text
                        holder.syncIcon.setVisibility(View.VISIBLE);

                        //hide the avatarImage
                        holder.avatarImage.setVisibility(View.GONE);

                        /* add the expanded state */
                        if (phoneExpanded) {
                            holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
                        } else {
                            holder.rowContainer.setVisibility(View.GONE);
                        }

                    } else {

                        // Phone contacts have no check box. The label reads invite or invited from
                        // the contact's selected flag, which ResultCallback sets.
                        holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                        holder.redDotImage.setVisibility(View.GONE);
                        holder.facebookIcon.setVisibility(View.GONE);
                        holder.syncIcon.setVisibility(View.GONE);

                        holder.liveLabel.setVisibility(View.GONE);
                        holder.joinButton.setVisibility(View.GONE);
                        holder.checkButton.setVisibility(View.GONE);
                        holder.inviteLabel.setVisibility(View.VISIBLE);

                        // set the text
                        final String fullname =
                                UiUtils.abbreviateFullName(rawContact.firstname, rawContact.lastname);

                        setInviteState(rawContact.isSelected(), holder.inviteLabel);

                        UiUtils.setFullName(holder.nameText, fullname);

                        ImageLoader.getInstance().displayImage(rawContact.photoUri, holder.avatarImage, imageOptions);

                        holder.checkButton.setSelected(false);

                        if (phoneExpanded) {
                            holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
                        } else {
                            holder.rowContainer.setVisibility(View.GONE);
                        }
                    }
                }
                // end phone contacts or sync/invite contacts
            } else if (position == sectionStart(secretSection)) {
                // Set up like the other headers, then possibly hidden. A hidden row cannot leave
                // the list, because getCount still counts it, so it shrinks to 1 pixel and goes
                // GONE instead.
                holder.titleText.setText(R.string.secretsection_title);
                showHeaderRow(holder);
                if (secretExpanded) {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
                } else {
                    holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
                }

                // hide the Secret header if the Secret section is deactivated remotely.
                if (!CommonUtils.isSecretSectionEnabled()) {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
                    convertView.setVisibility(View.GONE);
                }

                // hide the Secret header when the Secret section has entries.
                if (!secretList.isEmpty()) {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
                    convertView.setVisibility(View.GONE);
                }
            } else if ((sectionStart(secretSection) < position)
                    && !secretList.isEmpty()) {
                // Drawn like a favourite, except the name goes through abbreviateFullName first.
                PeopleInfo pInfo = (PeopleInfo) getItem(position);

                if (pInfo != null) {
                    holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
                    holder.titleText.setVisibility(View.GONE);
                    holder.titleRow.setVisibility(View.GONE);
                    holder.redDotImage.setVisibility(View.GONE);
                    holder.facebookIcon.setVisibility(View.GONE);
                    holder.syncIcon.setVisibility(View.GONE);
                    holder.liveLabel.setVisibility(View.GONE);
                    holder.joinButton.setVisibility(View.GONE);
                    holder.inviteLabel.setVisibility(View.GONE);
                    holder.checkButton.setVisibility(View.VISIBLE);
                    holder.checkButton.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);

                    final String fullname =
                            UiUtils.abbreviateFullName(pInfo.firstName, pInfo.lastName);

                    UiUtils.setFullName(holder.nameText, fullname);

                    final String imageUri1 = pInfo.getUrl1();
                    String imageUri2 = pInfo.getUrl2();

                    final String bestUri
                            = (imageUri1 == null || imageUri1.isEmpty() || imageUri1.equals("")) ? imageUri2 : imageUri1;

                    ImageLoader.getInstance().displayImage(bestUri, holder.avatarImage, imageOptions);

                    holder.checkButton.setSelected(isPersonSelected(pInfo));

                    if (secretExpanded) {
                        holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
                    } else {
                        holder.rowContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                convertView = null;
            }

            return convertView;
        }

        /**
         * Returns the list position of a section's header: the offset counts one row per earlier
         * header, plus the size of every earlier section's list. Example with 2 recent, 3 rooms
         * and 4 friends: sectionStart(friendsSection) is 2 + 2 + 3 = 7, and
         * sectionStart(phoneSection) is 3 + 2 + 3 + 4 = 12. Positions are unshifted, so callers
         * pass adjusted positions.
         */
        private int sectionStart(int offset) {

            int start = offset;

            for (int i = 0; i < offset; ++i) {
                switch (i) {
                    case recentSection:
                        start += recentPeople.size();
                        break;
                    case groupsSection:
                        start += roomInfos.size();
                        break;
                    case friendsSection:
                        start += favouritePeople.size();
                        break;
                    case phoneSection:
                        start += visiblePhoneContacts.size();
                        break;
                    case secretSection:
                        start += secretList.size();
                        break;
                }
            }

            return start;
        }

        /**
         * Picks the binder by call type. A type outside these four leaves the row as bindRecentRow
         * set it.
         */
        private void bindPeopleRow(ContactRowHolder holder, PeopleInfo person) {

            if (person.callType.equals("privategroupcall")) {
                bindGroupRow(holder, person);
            } else if (person.callType.equals("privategroupcallfav")) {
                bindPrivateFavRow(holder, person);
            } else if (person.callType.equals("publiccall")) {
                bindPublicCallRow(holder, person);
            } else if (person.callType.equals("ppvpubliccall")) {
                bindPpvRow(holder, person);
            }
        }

        /**
         * While a search term is set, Recent is always empty because filterRecent only fills it
         * for an empty term. So its header is the row skipped here: list position 0 becomes 1, the
         * Groups header, and every later position moves by one. With no term, or a negative
         * position, the position is returned unchanged. Clicks and getView both go through this,
         * so they must stay in step.
         */
        private int adjustedPosition(int position) {

            if (!searchText.isEmpty() && position >= 0) {
                position = position + 1;
            }

            return position;
        }

        /**
         * Bind the text-only header row to a list item
         *
         * @param holder The UI holder for the row.
         */
        private void showHeaderRow(final ContactRowHolder holder) {

            /* switch from a checkbox row to a title row. */
            holder.rowContainer.setVisibility(View.GONE);
            // Header rows hide the person container and the title icon and show the collapse
            // arrow. The caller sets the title text and the arrow image.
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleRow.setVisibility(View.VISIBLE);
            holder.titleIcon.setVisibility(View.GONE);
            holder.collapseArrow.setVisibility(View.VISIBLE);
        }

        /**
         * Bind the icon + text header row to a list item
         *
         * @param holder The UI holder for the row.
         */
        private void showHeaderIconRow(final ContactRowHolder holder) {

            /* switch from a checkbox row to a title row. */
            holder.rowContainer.setVisibility(View.GONE);
            // This variant shows the title icon and hides the collapse arrow, so a header drawn
            // this way shows no collapse state.
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleRow.setVisibility(View.VISIBLE);
            holder.titleIcon.setVisibility(View.VISIBLE);
            holder.collapseArrow.setVisibility(View.GONE);
        }

        /**
         * A live pay-per-call entry shows the host's abbreviated name, the live controls and the
         * price label. An idle one is drawn as the generic pay-per-call row.
         */
        private void bindPpvRow(ContactRowHolder holder, PeopleInfo person) {

            if (person.isLive) {

                final String fullname
                        = UiUtils.abbreviateFullName(person.getFirstName(), person.getLastName());

                UiUtils.setFullName(holder.nameText, fullname);
                showLiveControls(holder);
                holder.priceLabel.setVisibility(View.VISIBLE);

            } else {
                bindPpvItem(holder);
            }
        }

        /**
         * Generic pay-per-call row: a fixed icon and title with the plain, unselected video check
         * box.
         */
        private void bindPpvItem(final ContactRowHolder holder) {

            holder.avatarImage.setImageResource(R.drawable.ic_ppv);
            holder.nameText.setText(getResources().getString(R.string.paypercall_title_lowercase));

            hideControlsShowCheck(holder);
        }

        /**
         * A live followers call shows the host's name with the live controls. An idle one is drawn
         * as the generic followers row.
         */
        private void bindPublicCallRow(ContactRowHolder holder, PeopleInfo person) {

            /* a live public followers call */
            if (person.isLive) {

                final String fullname
                        = UiUtils.abbreviateFullName(person.getFirstName(), person.getLastName());

                UiUtils.setFullName(holder.nameText, fullname);
                showLiveControls(holder);

            } else {
                bindFollowersRow(holder);
            }
        }

        /**
         * Takes the count from otherUserProfile when it is set, otherwise from the last value in
         * the static field. The count is appended in parentheses only when positive, so 12
         * followers gives the title followed by " (12)".
         */
        private void bindFollowersRow(final ContactRowHolder holder) {

            holder.avatarImage.setImageResource(R.drawable.ic_followers);

            if (otherUserProfile != null) {
                followersCount = otherUserProfile.followersCount;
            }
            holder.nameText.setText(
                    getResources().getString(R.string.allfollowers_title_lowercase)
                            + (followersCount > 0 ? " (" + followersCount + ")" : ""));

            hideControlsShowCheck(holder);
        }

        /**
         * A live favourites call shows the host's name with the live controls. An idle one is
         * drawn as the generic favourites row.
         */
        private void bindPrivateFavRow(ContactRowHolder holder, PeopleInfo person) {

            if (person.isLive) {

                final String fullname
                        = UiUtils.abbreviateFullName(person.getFirstName(), person.getLastName());

                UiUtils.setFullName(holder.nameText, fullname);
                showLiveControls(holder);

            } else {

                bindFavoritesRow(holder);
            }
        }

        /**
         * The count is the size of allFriends, which only filterAllFriends fills during
         * applyFilter. Until a filter has run, the row therefore shows no count.
         */
        private void bindFavoritesRow(final ContactRowHolder holder) {

            holder.avatarImage.setImageResource(R.drawable.ic_star);
            holder.nameText.setText(
                    getResources().getString(R.string.allfavorites_title_lowercase)
                            + (!allFriends.isEmpty() ? " (" + allFriends.size() + ")" : ""));

            hideControlsShowCheck(holder);
        }

        /**
         * An idle private group call shows its name with the plain check box. A live one puts the
         * localized group-call label before the full name and shows the live controls.
         */
        private void bindGroupRow(ContactRowHolder holder, PeopleInfo person) {

            UiUtils.setFullName(holder.nameText, person.name);

            if (person.isLive) {

                final String name = UiUtils.getFullName(person.name);
                final String liveLabel
                        = getResources().getString(R.string.group_call);
                holder.nameText.setText(
                        UiUtils.abbreviateFullName(liveLabel + " " + name));
                showLiveControls(holder);

            } else {

                hideControlsShowCheck(holder);
            }
        }

        /**
         * Live rows swap the check box for the live label, the join button and the red dot.
         */
        private void showLiveControls(final ContactRowHolder holder) {

            holder.liveLabel.setVisibility(View.VISIBLE);
            holder.joinButton.setVisibility(View.VISIBLE);
            holder.checkButton.setVisibility(View.GONE);
            holder.redDotImage.setVisibility(View.VISIBLE);
        }

        /**
         * @param userId id of the contact to check
         * @return true if the current user is its moderator
         */
        private boolean isModeratorOf(String userId) {

            // True when the cache has any entry owned by the signed-in user, moderated by that
            // user, whose userId equals the given id. A null id becomes the text "null" through
            // the concatenation and matches only such an entry.
            final CacheHelper contactsdb = CacheHelper.getInstance(context);
            final UserContactDao userContactDao = contactsdb.getUserContactDao();
            List<UserContact> userContactList = userContactDao.queryBuilder()
                    .where(UserContactDao.Properties.ModeratorId.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))
                            , UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())), UserContactDao.Properties.UserId.eq("" + userId)).list();
            if (userContactList != null && !userContactList.isEmpty()) {
                return true;
            }

            return false;
        }

        /**
         * A live group call shows the admin label when the current user moderates the group,
         * checked in the cache by groupId. An idle one shows the group avatar, and shows the admin
         * label when hostId is the signed-in user.
         */
        private void bindGroupCallRow(ContactRowHolder holder, PeopleInfo person) {

            /* is the group live now? */
            if (person.isLive) {

                UiUtils.setFullName(holder.nameText, UiUtils.abbreviateFullName(person.name));
                showLiveControls(holder);

                if (isModeratorOf(person.groupId)) {
                    holder.adminLabel.setVisibility(View.VISIBLE);
                }

            } else {
                UiUtils.setFullName(holder.nameText, UiUtils.abbreviateFullName(person.name));



                final String imageUri1 = person.getUrl1();
                String imageUri2 = person.getUrl2();

                final String bestUri
                        = (imageUri1 == null || imageUri1.isEmpty() || imageUri1.equals("")) ? imageUri2 : imageUri1;
                ImageLoader.getInstance().displayImage(bestUri, holder.avatarImage, imageOptions);

                if (person.hostId != null && person.hostId.equals("" + OncamApplication.getInstance().getSession().getUser().getUserId())) {
                    holder.adminLabel.setVisibility(View.VISIBLE);
                }
                hideControlsShowCheck(holder);
            }
        }

        /**
         * Group rows show the person container and hide the title parts, then apply the Groups
         * collapse state.
         */
        private void showRowBase(final ContactRowHolder holder) {

            holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
            holder.titleText.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.GONE);

            if (groupsExpanded) {
                holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
            } else {
                holder.rowContainer.setVisibility(View.GONE);
            }
        }

        /**
         * A cached room shows its name and the avatar from room.url. The admin label appears when
         * the signed-in user is its moderator. A null item leaves the row as showRowBase set it.
         */
        private void bindRoomRow(ContactRowHolder holder, Object item) {

            PrivateRoomInfo room = (PrivateRoomInfo) item;

            if (room != null) {

                UiUtils.setFullName(holder.nameText, room.name);

                ImageLoader.getInstance().displayImage(room.url, holder.avatarImage, imageOptions);

                if (room.moderatorId != null && room.moderatorId.equals("" + OncamApplication.getInstance().getSession().getUser().getUserId())) {
                    holder.adminLabel.setVisibility(View.VISIBLE);
                }

                hideControlsShowCheck(holder);
            }
        }

        /**
         * Idle rows drop every live, invite and sync control and show the video check box, always
         * unselected. Rooms and calls are never added to selectedPeople.
         */
        private void hideControlsShowCheck(final ContactRowHolder holder) {

            holder.redDotImage.setVisibility(View.GONE);
            holder.liveLabel.setVisibility(View.GONE);
            holder.joinButton.setVisibility(View.GONE);
            holder.facebookIcon.setVisibility(View.GONE);
            holder.inviteLabel.setVisibility(View.GONE);
            holder.syncIcon.setVisibility(View.GONE);
            holder.checkButton.setVisibility(View.VISIBLE);
            holder.checkButton.setSelected(false);
            holder.checkButton.setBackgroundResource(R.drawable.ic_video_selector);
        }

        /**
         * Adds the name and the check state on top of bindRecentRow's reset.
         */
        private void bindFriendRow(ContactRowHolder holder, PeopleInfo pinfo) {

            final String fullname = UiUtils.abbreviateFullName(pinfo.firstName, pinfo.lastName);

            UiUtils.setFullName(holder.nameText, fullname);

            holder.checkButton.setSelected(isPersonSelected(pinfo));
        }

        /**
         * Resets every widget for a recent row and shows the selectable check box; the type binder
         * called next may override some of this. Group calls use the first URL as it is. Other
         * entries fall back to the second URL when the first is null or empty.
         */
        private void bindRecentRow(ContactRowHolder holder, PeopleInfo pinfo) {



            /* people rows take precedence */
            holder.rowContainer.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.GONE);
            holder.joinButton.setVisibility(View.GONE);

            holder.redDotImage.setVisibility(View.GONE);
            holder.liveLabel.setVisibility(View.GONE);
            holder.priceLabel.setVisibility(View.GONE);
            holder.checkButton.setVisibility(View.VISIBLE);
            holder.checkButton.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);

            holder.facebookIcon.setVisibility(View.GONE);
            holder.syncIcon.setVisibility(View.GONE);
            holder.inviteLabel.setVisibility(View.GONE);

            String imageUri1 = null;
            if (pinfo.callType != null && pinfo.callType.equals("groupcall")) {
                imageUri1 = pinfo.getUrl1();

                ImageLoader.getInstance().displayImage(imageUri1, holder.avatarImage, imageOptions);
            } else {

                imageUri1 = pinfo.getUrl1();

                if (imageUri1 != null && !imageUri1.isEmpty()) {

                    ImageLoader.getInstance().displayImage(imageUri1, holder.avatarImage, imageOptions);
                } else {
                    String imageUri2 = pinfo.getUrl2();

                    ImageLoader.getInstance().displayImage(imageUri2, holder.avatarImage, imageOptions);
                }
            }
            if (recentExpanded) {
                holder.rowContainer.setVisibility(View.VISIBLE);/* people rows take precedence */
            } else {
                holder.rowContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Using the search term, filter the contacts
         *
         * @param filterStr: The string from the search term to use to filter out results
         * @return always true
         */
        public boolean applyFilter(String filterStr) {

            Log.TRACE(TAG, "performFilter(" + filterStr + ")");

            /* open the Contacts table */
            CacheHelper contactsdb = CacheHelper.getInstance(context);

            final UserContactDao dao = contactsdb.getUserContactDao();
            // Order matters: filterFavorites and filterRooms look for live calls in recentPeople,
            // so filterRecent must run first. With a term, Recent is empty, so favourites and
            // rooms then pick up no live state from it.
            filterRecent(filterStr, dao);

            filterFavorites(filterStr, dao);

            // allFriends ignores the term, so the favourites count always covers every friend.
            filterAllFriends(dao);

            filterRooms(filterStr, dao);

            filterPhoneContacts(filterStr);
            return true;
        }

        /**
         * Keeps the contacts whose abbreviated full name contains the term, ignoring case in the
         * current locale. An empty or null term keeps all of them. Order follows allPhoneContacts.
         */
        private void filterPhoneContacts(String filterStr) {

            if (allPhoneContacts != null) {

                visiblePhoneContacts.clear();

                if (filterStr != null && !filterStr.isEmpty()) {
                    for (final ContactInfo contact : allPhoneContacts) {
                        String name = UiUtils.abbreviateFullName(contact.firstname, contact.lastname);
                        filterStr = filterStr.toLowerCase(getResources().getConfiguration().locale);
                        if (name.toLowerCase(getResources().getConfiguration().locale).contains(filterStr)) {
                            visiblePhoneContacts.add(contact);
                        }
                    }
                } else {
                    visiblePhoneContacts.addAll(allPhoneContacts);
                }
            }
        }

        /* Rebuilds the recent list; it is only filled when there is no search term.
         * Live entries come first, then the other entries that no live entry covers.
         */
        private void filterRecent(final String filterStr, final UserContactDao dao) {

            Log.TRACE(TAG, "filterRecent(" + filterStr + ")");

            // Only an empty term refills Recent. Any other term leaves it empty, which getCount
            // and adjustedPosition depend on.
            recentPeople.clear();

            if (filterStr.isEmpty()) {
                final Set<String> liveIds = new HashSet<String>();

                final boolean hasModeratedCall = hasLiveModeratedCall(dao);

                    // Live entries go first. The term is empty in this branch, so the FullName
                    // LIKE pattern becomes %% and drops only rows with no name. Each userId is
                    // added once and recorded in liveIds so that no later entry repeats it.
                    List<UserContact> peopleInfosLive = dao.queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.IsLive.eq(1),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                                    UserContactDao.Properties.FullName.like("%" + filterStr + "%")).list();
                    if (peopleInfosLive != null) {
                        final ArrayList<PeopleInfo> tempPeopleInfos = new ArrayList<PeopleInfo>();

                        for (final UserContact contact : peopleInfosLive) {

                            if (!liveIds.contains("" + contact.getUserId())) {
                                liveIds.add("" + contact.getUserId());

                                PeopleInfo pInfo = new PeopleInfo(contact);

                                tempPeopleInfos.add(pInfo);
                            }
                        }
                        ListSorter.sort(tempPeopleInfos);
                        recentPeople.addAll(tempPeopleInfos);
                    } else {

                        Log.DEBUG(TAG, "null recentLiveList");
                    }

                    // Then the idle entries, which are checked against the live list fetched
                    // above.
                    List<UserContact> peopleInfosSorted = dao.queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.IsLive.eq(0),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                                    UserContactDao.Properties.FullName.like("%" + filterStr + "%")).list();

                    if (peopleInfosSorted != null) {

                        final ArrayList<PeopleInfo> tempPeopleInfos = new ArrayList<PeopleInfo>();

                        for (final UserContact contact : peopleInfosSorted) {
                            /* skip entries covered by a live entry and media entries */
                            if (!isDuplicateRecent(contact, peopleInfosLive) && !contact.getContactType().equals("media")) {

                                /* the current user's followers/favourites call, when none of their calls is live */
                                if (!hasModeratedCall
                                        && (contact.getCalltype() != null && contact.getModeratorId() != null && (contact.getCalltype().equals("publiccall")
                                        || contact.getCalltype().equals("privategroupcallfav")) && contact.getModeratorId().equals(CommonUtils.getCurrentUserId()))) {

                                    // Such an entry is added here and recorded in liveIds. The
                                    // skip check below then finds the id and does not add it a
                                    // second time.
                                    if (!liveIds.contains("" + contact.getUserId())) {
                                        liveIds.add("" + contact.getUserId());

                                        tempPeopleInfos.add(new PeopleInfo(contact));
                                    }
                                }

                                /* private group calls and entries already added are skipped */
                                if ((contact.getCalltype() != null && contact.getCalltype().equals("privategroupcall"))
                                        || liveIds.contains("" + contact.getUserId())) {
                                    continue;
                                }

                                liveIds.add("" + contact.getUserId());

                                tempPeopleInfos.add(new PeopleInfo(contact));
                            }
                        }

                        ListSorter.sort(tempPeopleInfos);
                        // Appended after the live block, so live entries always lead Recent.
                        recentPeople.addAll(recentPeople.size(), tempPeopleInfos);
                    } else {
                        Log.DEBUG(TAG, "null recentNotLiveList");
                    }
            }
        }

        /**
         * Loads and sorts the list of all friends
         *
         * @param dao query contacts db
         */
        private void filterAllFriends(final UserContactDao dao) {

            // Keeps each friend once by userId and skips any entry whose name equals the fixed
            // team name, ignoring case. The result is sorted by name, and only its size is drawn.
            Log.TRACE(TAG, "filterAllFriends(" + ")");

            allFriends.clear();

            final Set<String> ids = new HashSet<String>();

            List<UserContact> resultContacts = dao.queryBuilder()
                    .where(UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.ContactOwner
                            .eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();

            if (resultContacts != null) {
                for (final UserContact contact : resultContacts) {
                    final PeopleInfo pinfo = new PeopleInfo(contact);

                    if ("OnSupport Team".equalsIgnoreCase(pinfo.name) || ids.contains(contact.getUserId())) {
                        continue;
                    }

                    ids.add(contact.getUserId());
                    allFriends.add(pinfo);
                }
            } else {
                Log.DEBUG(TAG, "null all friends");
            }

            sortPeopleByName(allFriends);
        }

        /**
         * Lists the friends whose full name matches the term. When a live, non-group recent entry
         * is hosted by that friend, that recent entry is listed instead, so the row carries its
         * call details. The list is then sorted by name.
         */
        private void filterFavorites(final String filterStr, final UserContactDao dao) {

            Log.TRACE(TAG, "filterFavorites(" + filterStr + ")");

            favouritePeople.clear();

            List<UserContact> peopleInfos = dao.queryBuilder()
                    .where(UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))
                            , UserContactDao.Properties.FullName.like("%" + filterStr + "%")).list();
            if (peopleInfos != null) {

                for (final UserContact contact : peopleInfos) {
                    PeopleInfo pInfo = new PeopleInfo(contact);
                    // Because recentPeople is empty during a search, this lookup finds a live host
                    // only when no term is set.
                    final PeopleInfo liveHost = findLiveHostPerson(contact);
                    if (liveHost == null) {
                        favouritePeople.add(pInfo);
                    } else {
                        favouritePeople.add(liveHost);
                    }
                }
            } else {
                Log.DEBUG(TAG, "null peopleInfos");
            }

            sortPeopleByName(favouritePeople);
        }

        /**
         * Filters the Groups section
         *
         * @param filterStr The string from the search term to use to filter out results
         * @param dao query contacts db
         */
        private void filterRooms(final String filterStr, final UserContactDao dao) {

            // Cached rooms matching the term are marked live when a live recent entry names them
            // as its group. With a term, a built-in room joins only if its localized title
            // contains the trimmed, lower-cased term, and everything is sorted together by name.
            // With no term, the built-ins come first in fixed order, followed by the sorted cached
            // rooms.
            Log.TRACE(TAG, "filterRoom(" + filterStr + ")");

            roomInfos.clear();

            List<UserContact> peopleInfos = dao.queryBuilder()
                    .where(UserContactDao.Properties.Section.eq("2"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))
                            , UserContactDao.Properties.FullName.like("%" + filterStr + "%")).list();

            List<PrivateRoomInfo> tempInfos = new ArrayList<PrivateRoomInfo>();

            if (peopleInfos != null) {

                for (final UserContact contact : peopleInfos) {
                    PrivateRoomInfo pInfo = new PrivateRoomInfo(contact);
                    if (isLiveGroupMember(contact)) {
                        pInfo.isLive = true;
                    }
                    tempInfos.add(pInfo);
                }
            } else {

                Log.DEBUG(TAG, "null peopleInfos");
            }

            // A term made only of spaces counts as empty here, so the built-ins come back in their
            // fixed order.
            if (filterStr != null && filterStr.trim().length() >= 1) {

                /* a filter is in place so add some system rooms if they match the filter */
                final String lowerfilter = filterStr.trim().toLowerCase(getResources().getConfiguration().locale);

                if (getResources().getString(R.string.allfollowers_title_lowercase)
                        .toLowerCase(getResources().getConfiguration().locale).contains(lowerfilter)) {
                    tempInfos.add(resolveRoomLiveState(new PrivateRoomInfo.PublicCallInfo()));
                }

                if (getResources().getString(R.string.allfavorites_title_lowercase)
                        .toLowerCase(getResources().getConfiguration().locale).contains(lowerfilter)) {
                    tempInfos.add(resolveRoomLiveState(new PrivateRoomInfo.FavouriteGroupInfo()));
                }

                if (isPpvAllowed()) {

                    if (getResources().getString(R.string.paypercall_title_lowercase)
                            .toLowerCase(getResources().getConfiguration().locale).contains(lowerfilter)) {
                        tempInfos.add(resolveRoomLiveState(new PrivateRoomInfo.PpvInfo()));
                    }
                }

                /* sort based on names, case-insensitive */
                Collections.sort(tempInfos, new Comparator() {

                    public int compare(Object o1, Object o2) {

                        return compareRoomNames((PrivateRoomInfo) o1, (PrivateRoomInfo) o2);
                    }

                    public int compareRoomNames(final PrivateRoomInfo r1, final PrivateRoomInfo r2) {

                        // A missing room or name compares as empty text, so it sorts before named
                        // rooms.
                        String name1 = r1 != null ? (r1.name != null ? r1.name : "") : "";
                        String name2 = r2 != null ? (r2.name != null ? r2.name : "") : "";

                        return name1.compareToIgnoreCase(name2);
                    }
                });

                roomInfos.addAll(tempInfos);

            } else {
                /* re-add the defaults */
                addPrivateRooms();

                Collections.sort(tempInfos, new Comparator() {

                    public int compare(Object o1, Object o2) {

                        return compareRooms((PrivateRoomInfo) o1, (PrivateRoomInfo) o2);
                    }

                    public int compareRooms(final PrivateRoomInfo r1, final PrivateRoomInfo r2) {

                        int result = -1;

                        if ((r1 != null) && (r2 != null) && (r1.name != null) && (r2.name != null)) {
                            result = r1.name.compareToIgnoreCase(r2.name);
                        }

                        return result;
                    }
                });

                roomInfos.addAll(tempInfos);
            }

        }

        /**
         * True when any recent entry, live or not, has this contact's userId as its groupId.
         */
        private boolean hasGroupMember(UserContact contact) {

            for (final PeopleInfo pinfo : recentPeople) {

                if (pinfo.groupId != null && pinfo.groupId.equals(contact.getUserId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Like hasGroupMember, but only live entries count. filterRooms uses it to mark rooms
         * live, and since recentPeople is empty during a search, no room is marked live then.
         */
        private boolean isLiveGroupMember(UserContact contact) {

            for (final PeopleInfo pinfo : recentPeople) {

                if (pinfo.isLive && pinfo.groupId != null && pinfo.groupId.equals(contact.getUserId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks an idle recent entry against each live one. A live private group call covers its
         * participants, any other live call covers its moderator, and a live groupcall covers the
         * idle groupcall entry of the same group. Example: a live call moderated by u7 hides u7's
         * idle entry.
         */
        private boolean isDuplicateRecent(UserContact testContact, List<UserContact> contacts2) {

            /* true when one of the live entries already covers testContact */
            for (UserContact contact : contacts2) {
                if (contact.getCalltype() != null && contact.getCalltype().equals("privategroupcall")) {

                    /* a live private group call with testContact as participant */
                    final String[] groupMemberIds = contact.getGroupParticipantsIdsAsArray();
                    for (final String groupMemberId : groupMemberIds) {

                        if (groupMemberId.equals(testContact.getUserId())) {

                            return true;
                        }
                    }
                } else {
                    /* a live call moderated by testContact */
                    if (contact.getModeratorId() != null && (contact.getModeratorId().equals(testContact.getUserId()))) {

                        return true;
                    }

                    /* a live group call of the same group */
                    if (contact.getCalltype() != null && testContact.getCalltype() != null
                            && contact.getCalltype().equals("groupcall") && contact.getCalltype().equals(testContact.getCalltype())) {


                        if (contact.getGroupId() != null && testContact.getUserId().equals(contact.getGroupId())) {

                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Returns the first live recent entry, other than group and private group calls, whose
         * hostId equals the contact's userId. It returns null when there is none.
         */
        private PeopleInfo findLiveHostPerson(UserContact pInfo) {

            for (final PeopleInfo recentPinfo : recentPeople) {

                if (!recentPinfo.isLive
                        || (recentPinfo.callType != null && (recentPinfo.callType.equals("groupcall") || recentPinfo.callType.equals("privategroupcall")))) {
                    continue;
                }

                if (recentPinfo.hostId != null && recentPinfo.hostId.equals(pInfo.getUserId())) {
                    return recentPinfo;
                }
            }

            return null;
        }

        /**
         * Fills secretPeople, a list separate from secretList, from section "3" using the term.
         * The Secret rows are drawn from secretList.
         */
        private void filterSecret(final String filterStr, final UserContactDao dao) {

            Log.TRACE(TAG, "filterSecret(" + filterStr + ")");
            secretPeople.clear();

            List<UserContact> peopleInfos = dao.queryBuilder().where(UserContactDao.Properties.Section.eq("3"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))
                    , UserContactDao.Properties.FullName.like("%" + filterStr + "%")).list();

            if (peopleInfos != null) {

                for (final UserContact contact : peopleInfos) {
                    PeopleInfo pInfo = new PeopleInfo(contact);
                    secretPeople.add(pInfo);
                }
            } else {

                Log.DEBUG(TAG, "null peopleInfos");
            }
        }

        /**
         * Copies the titles into a new array, which both the SectionIndexer and the index tap
         * handler read.
         */
        public String[] sectionTitles() {

            String[] titles = new String[sectionTitles.size()];
            for (int i = 0; i < sectionTitles.size(); ++i) {
                titles[i] = sectionTitles.get(i);
            }
            return titles;
        }

        /**
         * Recent maps to row 0 and Groups to its header. A letter maps to the first favourite
         * whose name starts with it, one past the Friends header. Example: 2 recent, 3 rooms and
         * favourites Anna and Bob put the Friends header at 7, so B maps to 9. Invite, an
         * out-of-range index, or an unmatched letter gives 0.
         */
        @Override
        public int getPositionForSection(int section) {

            int listPos = 0;

            if (section == 0) {
                return 0;
            }
            if (section == 1) {
                return sectionStart(groupsSection);
            }

            // skip Recent, Groups, and Invite (last)
            if (section < sectionTitles.size() - 1) {
                for (int i = 0; i < favouritePeople.size(); i++) {
                    if (favouritePeople.get(i) != null) {
                        final PeopleInfo pinfo = favouritePeople.get(i);
                        String item = "";
                        if (pinfo.getFirstName() != null) {
                            item += pinfo.getFirstName();
                        }
                        if (pinfo.getLastName() != null) {
                            item += " " + pinfo.getLastName();
                        }
                        item = item.trim();

                        if (item.length() > 0) {
                            item = item.substring(0, 1).toUpperCase();
                            if (item.equalsIgnoreCase(sectionTitles.get(section))) {
                                final int adjustedI = i + 1;
                                return (sectionStart(friendsSection) + adjustedI);
                            }
                        }
                    }
                }
            }

            return listPos;
        }

        @Override
        public int getSectionForPosition(int pos) {

            return pos == 0 ? 1 : 0;
        }

        /**
         * Called by the invite popup. It hands the result to ContactSyncManager together with a
         * callback that marks the tapped contact.
         */
        @Override
        public void onInviteSelected(int clickedIndex, Intent intent) {

            ContactSyncManager.INSTANCE.
                    handleInviteResult(PublicCallPopupView.this.context, new ResultCallback(), clickedIndex, intent);
        }

        /**
         * Receives the outcome of the invite request through the response interface's Stub. Only
         * onResult changes what the list shows.
         */
        private class ResultCallback extends IOncamHTTPResponse.Stub {

            @Override
            public void onResult(boolean success, final HTTPObject httpObject, Bundle extras)
                    throws RemoteException {

                Log.TRACE(TAG, "onResult");

                Log.TRACE(TAG, "run");
                // Finds the contact by the position stored at tap time and flags it as selected,
                // which getView draws as invited.
                final ContactInfo contact = (ContactInfo) getItem(clickedPosition);
                /* mark the clicked contact as invited */
                contact.setSelected(true);

                notifyDataSetChanged();

            }

            @Override
            public void onBulkResult(boolean success, HTTPObject[] httpObjects, Bundle extras)
                    throws RemoteException {

            }

            /**
             * Failures are logged and passed to the application's exception trap. The contact
             * keeps its earlier invite state.
             */
            @Override
            public void onError(ParcelableException e) throws RemoteException {

                Log.ERROR(TAG, "onError");
                e.getException().printStackTrace();
                OncamApplication.exceptionTrap(e.getException());
            }

        }
    }

    // Adapter for the section index list beside the contacts
    class SectionIndexAdapter extends BaseAdapter {

        /**
         * One row per title in sectionTitles. getItem returns null and every id is 0; the index
         * tap handler works from positions alone.
         */
        public SectionIndexAdapter() {
        }

        @Override
        public int getCount() {

            return sectionTitles.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0L;
        }

        /**
         * Reuses the row's holder, and each row shows only its title text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            IndexItemHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_index_item, null);
                holder = new IndexItemHolder();
                holder.indexText = (TextView) convertView.findViewById(R.id.indexItemTextView);
                convertView.setTag(holder);
            } else {
                holder = (IndexItemHolder) convertView.getTag();
            }

            holder.indexText.setText(sectionTitles.get(position));
            return convertView;
        }
    }

    /**
     * Handles taps on the chip list. The tap position indexes selectedPeople directly, so the chip
     * adapter must draw that list in order.
     */
    private class SelectedItemRemover implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // After this entry is removed, deselectPerson drops one more entry with the same
            // userid if one exists. Both lists then redraw so that the check marks clear.
            PeopleInfo person = selectedPeople.remove(position);
            deselectPerson(person);
            contactAdapter.notifyDataSetChanged();
            updateSelectionBar();
        }
    }

}
