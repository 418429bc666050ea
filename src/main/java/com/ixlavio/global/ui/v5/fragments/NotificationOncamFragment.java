/*
 * Shows the signed-in user's contacts, each row with a ghost toggle and a mute toggle, plus one
 * switch for the owner's own ghost mode. When the activity is created the fragment fetches the
 * blocked users from the service and the ghost ids from a session cache or the server. Each result
 * passes through applyCachedData, which stores the ids in shared sets and posts loadContacts to
 * the main thread. loadContacts rebuilds and reorders the rows from the local contact database.
 * The row toggles change those sets at once, call the service, and undo the change on failure. A
 * second adapter, grouping of aggregated notifications, an XMPP feed request, a broadcast receiver
 * and a scroll pager also live here, coordinated through notificationItems and the feedLoading and
 * pendingRequest flags.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.AggregatedNotification;
import com.ixlavio.global.model.AggregatedNotificationType;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.NewsFeedActionPair;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ListSorter;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.TimeUtils;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.AdHocCommandData;

/**
 * Notification settings screen: ghost and mute state per contact.
 */
public class NotificationOncamFragment extends BaseFragment
{

    /** The Constant TAG. */
    private static final String TAG = NotificationOncamFragment.class.getSimpleName();

    /** The back click listener. */
    private BackClickListener clickListener;

    /** The close button. */
    private View closeButton;

    /** The back button. */
    private View backButton;

    /** The progress layout. */
    private View progressLayout;

    /** The list view. */
    private ListView listView;

    /** The notification adapter. */
    private NotificationAdapter notificationAdapter;

    /** The contact adapter. */
    private ContactAdapter contactAdapter;

    /**
     * Counts scroll-triggered page loads; InfiniteScrollListener increments it together with
     * pageOffset.
     */
    private int loadCount = 1;
    /**
     * 1-based page number that sendFeedRequest turns into the feed's start and last index;
     * InfiniteScrollListener advances it by one for each further page.
     */
    private int pageOffset = 1;
    /**
     * Feed items per page; with pageOffset 3 the request covers indexes 20 to 29.
     */
    private final static int PAGE_SIZE = 10;
    /**
     * True while aggregated notifications are outstanding; handleNotifications clears it. It
     * starts true, so refreshList does nothing before the first result.
     */
    private boolean feedLoading = true;
    /**
     * True while an XMPP feed page is outstanding; the broadcast receiver clears it. refreshList
     * sorts and redraws only once this flag and feedLoading are both false.
     */
    private boolean pendingRequest = true;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so feed broadcasts
     * are handled only while the fragment is resumed.
     */
    private PostListBroadCastReceiver receiver;
    /**
     * Built once in onCreate and shared by every avatar load in NotificationAdapter.
     */
    private DisplayImageOptions imageOptions;

    /** The Notification group request dropin. */
    private AggregatedNotificationType requestDropinGroup;
    /** The Notification group grant txt. */
    private AggregatedNotificationType grantTxtGroup;
    /** The Notification group grant txt priv. */
    private AggregatedNotificationType grantTxtPrivGroup;
    /** The Notification group grant txt priv dropin. */
    private AggregatedNotificationType grantTxtPrivDropinGroup;
    /** The Notification group follow. */
    private AggregatedNotificationType followGroup;

    /** The notification items. */
    private ArrayList<Object> notificationItems = new ArrayList<Object>();

    /**
     * Named worker that sendFeedRequest posts its packet sends to.
     */
    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

    /** The contacts. */
    private ArrayList<UserItem> contacts = new ArrayList<>();

    /**
     * Owner-wide ghost switch. Its starting state comes from UiUtils, and each change is written
     * straight back there.
     */
    private ToggleButton ghostModeToggle;
    /**
     * Ids of contacts in the owner's ghost list, compared against UserItem ids that have
     * everything from "@" stripped. applyCachedData replaces the whole set, and
     * GhostToggleListener adds or removes one id at a time. The synchronized wrapper makes single
     * calls atomic, and applyCachedData locks on the set so that clearing and refilling happen as
     * one step.
     */
    private Set<String> ghostUserIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Ids of blocked users as decimal strings. applyCachedData fills it from "BlockedUser" or
     * "CachedBlockedUser" bundles, and MuteToggleListener edits it and writes it to the
     * blocked-list cache.
     */
    private Set<String> blockedUserIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Blocked users as built from the server list in loadBlockedUsers. loadContacts uses this set
     * both to mark rows as muted and to place blocked users at the top. UserItem equality uses the
     * id only, so contains and removeAll match a contact row that has the same id.
     */
    private Set<UserItem> blockedUsers = Collections.synchronizedSet(new HashSet<UserItem>());

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Log.TRACE( TAG, "" );
        // The listener, receiver and adapters are created before any view exists, so onViewCreated
        // and onActivityCreated can attach them.
        clickListener = new BackClickListener();
        receiver = new PostListBroadCastReceiver();
        notificationAdapter = new NotificationAdapter();

        // The default avatar drawable is shown both for an empty URI and for a failed load; images
        // are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri( R.drawable.avatar )
            .showImageOnFail( R.drawable.avatar )
            .cacheInMemory( true )
            .cacheOnDisc( true )
            .considerExifParams( true )
            .displayer( new SimpleBitmapDisplayer() )
            .build();

        // The adapter's inflater comes from the application context; getActivity() is already
        // attached while onCreate runs.
        contactAdapter = new ContactAdapter(getActivity().getApplicationContext());
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        Log.TRACE( TAG, "" );
        // Reuses the view from BaseFragment when it provides one; the notification layout is
        // inflated, with no parent, only when that call returns null.
        ViewGroup viewGroup = ( ViewGroup ) super.onCreateView( inflater, container, savedInstanceState );
        return ( viewGroup == null ) ?
                ( ( ViewGroup ) inflater.inflate( R.layout.v5_new_notification_layout, null ) ) :
                ( viewGroup );

    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        Log.TRACE( TAG, "" );
        closeButton = view.findViewById( R.id.closeImageView );
        backButton = view.findViewById( R.id.backTextView );
        progressLayout = view.findViewById( R.id.progressBarLayout );
        listView = ( ListView ) view.findViewById( R.id.listView);
        // Both calls are needed to hide row separators: a null divider and a zero divider height.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        ghostModeToggle = (ToggleButton) view.findViewById( R.id.device_owner_mode );
        TextView ghostInstruction = (TextView) view.findViewById( R.id.ghost_ins_text_view );
        ghostInstruction.setText( Html.fromHtml( getString( R.string.ghost_instruction ) ) );
        TextView muteInstruction = (TextView) view.findViewById( R.id.mute_ins_text_view );
        muteInstruction.setText( Html.fromHtml( getString( R.string.mute_instruction ) ) );

        // The switch state is set before the listener is attached below, so this first setChecked
        // does not call setOwnerGhostMode.
        if( UiUtils.isOwnerInGhostMode() )
        {
            ghostModeToggle.setChecked( true );
        }
        else
        {
            ghostModeToggle.setChecked( false );
        }
        // CompoundButton calls this only when the checked state actually changes, so each flip by
        // the user writes the new mode once.
        ghostModeToggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                UiUtils.setOwnerGhostMode( isChecked );
            }
        } );
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        Log.TRACE( TAG, "" );
        // The contact list starts empty; rows appear once loadContacts runs after a load
        // completes.
        listView.setAdapter( contactAdapter );
        closeButton.setOnClickListener( clickListener );
        backButton.setOnClickListener( clickListener );
        // Stays visible until a load callback or a failed request calls hideProgress.
        progressLayout.setVisibility( View.VISIBLE );
        // Both loads are started without waiting for each other and can finish in either order.
        // Each result goes through applyCachedData, which rebuilds the whole list, so the rows are
        // rebuilt once for every completed load. The rebuild after the second load shows both the
        // ghost and the mute state.
        loadBlockedUsers(this);
        loadGhostList(this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        Log.TRACE( TAG, "" );
        super.onResume();
        // Paired with unregisterReceiver in onPause; a broadcast sent while the fragment is paused
        // is never seen here.
        getActivity().registerReceiver(receiver, new IntentFilter( "FetchedProfilePostList" ) );
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        Log.TRACE( TAG, "" );
        // Must match the registration in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        Log.TRACE( TAG, "" );
        super.onDestroy();
    }

    /**
     * Mark all notifications read.
     *
     */
    static private void markAllNotificationsRead()
    {
        try
        {
            OncamApplication appl = OncamApplication.getInstance();
            OncamSession session = appl.getSession();
            // Passes the session and its device id with a null callback, so the outcome is never
            // reported here, and a RemoteException is swallowed.
            appl.getService().markAllNotificationsAsRead
            (
                    session,
                    session.getDeviceId(),
                    null
            );
        }
        catch ( RemoteException ignore )
        {

        }
    }

    private void hideProgress()
    {
        // Posting to the main-thread worker allows hideProgress to be called from service
        // callbacks and from catch blocks alike. progressLayout must already have been set by
        // onViewCreated.
        AsyncNetworkThread
                .getInstance( AsyncNetworkThread.ThreadKeys.MAIN )
                .post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressLayout.setVisibility( View.GONE );
                    }
                });
    }

    /**
     * Static, and holds the fragment only through a WeakReference, so a pending callback does not
     * keep a finished fragment alive. onBulkResult and onError check the reference, and also
     * isAdded, before touching the fragment.
     */
    public static void loadBlockedUsers( NotificationOncamFragment fragment )
    {

        final WeakReference<NotificationOncamFragment> fragmentRef = new WeakReference<NotificationOncamFragment>( fragment );

        Log.INFO( TAG, "");

        IOncamHTTPResponse.Stub iOncamHTTPResponse = new IOncamHTTPResponse.Stub()
        {
            @Override
            public void onResult( boolean showProgress, HTTPObject result, final Bundle extraData ) throws RemoteException
            {
                // The single-result callback only logs; the blocked list arrives through
                // onBulkResult.
                Log.INFO(TAG, "Aggregated list was retrieved.");
            }

            @Override
            public void onBulkResult( boolean showProgress, HTTPObject[] results, final Bundle extraData ) throws RemoteException
            {
//              close progress
                if( fragmentRef.get() == null || !fragmentRef.get().isAdded() )
                {
                    return;
                }
                // The spinner is closed as soon as any answer arrives, even an empty one.
                fragmentRef.get().hideProgress();

                // With no results the method returns before blockedUsers is cleared, so the
                // previous list stays and no rebuild is started from here.
                if( ( results == null ) || ( results.length == 0 ) )
                {
                    return;
                }

                // Collects the same ids as strings, for blockedUserIds.
                ArrayList<String> blocked = new ArrayList( results.length );

                // Cleared before the refill so that the set mirrors this response exactly.
                fragmentRef.get().blockedUsers.clear();
                for( HTTPObject obj : results )
                {
                    // Every result must be a BlockedUserInfo, because the cast throws
                    // ClassCastException otherwise.
                    BlockedUserInfo userInfo = ( BlockedUserInfo ) obj;

                    // Blocked users start with ghost false and muted true. The id is user_id as
                    // text, so 42 becomes "42" and equals a contact row whose stored id "42@x" is
                    // cut to "42" by fromContact.
                    UserItem userItem = new UserItem(String.valueOf(userInfo.user_id), userInfo.username, UiUtils.getLocalizedFullName(userInfo.firstName, userInfo.lastName)
                            , false, true);

                    fragmentRef.get().blockedUsers.add( userItem );
                    blocked.add( String.valueOf( userInfo.user_id ) );

                }

                // The "BlockedUser" key selects the branch of applyCachedData that replaces
                // blockedUserIds and then rebuilds the list.
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("BlockedUser", blocked );

                if( fragmentRef.get()!=null )
                {
                    fragmentRef.get().hideProgress();

                    // applyCachedData posts loadContacts to the main thread itself, so this
                    // callback does not need to.
                    fragmentRef.get().applyCachedData( bundle );
                }
            }

            @Override
            public void onError( ParcelableException error ) throws RemoteException
            {
                Log.ERROR(TAG, "Error retrieving aggregated list.");
                // The error goes to the application trap and only the spinner is closed; the
                // blocked state stays as it was.
                OncamApplication.exceptionTrap( error.getException() );
//              close progress
                if( fragmentRef.get() != null && fragmentRef.get().isAdded() )
                {
                    fragmentRef.get().hideProgress();
                }
            }
        };

        try
        {
            Log.INFO(TAG, "Calling web service to retrieve aggregated list.");
            // Results come back only through the stub above; a call that throws is handled by the
            // catch blocks below.
            OncamApplication.getInstance().getService().v4_getBlockedUsersList( false, CommonUtils.getCurrentUserIdInt(), 1, iOncamHTTPResponse );
        }
        catch ( RemoteException e )
        {
            // Whatever exception is thrown, it is trapped and the spinner is closed. This uses the
            // strong parameter, not the weak reference.
            OncamApplication.exceptionTrap(e);
//            close progress
            fragment.hideProgress();
        }
        catch ( Exception e )
        {
            OncamApplication.exceptionTrap(e);
//            close progress
            fragment.hideProgress();
        }
    }

    /**
     * Uses the same WeakReference pattern as loadBlockedUsers. The session cache is tried first: a
     * non-empty cached id list is applied at once and no request is made. A null or empty cache
     * falls through to the server.
     */
    private static void loadGhostList( final NotificationOncamFragment fragment )
    {
        final WeakReference<NotificationOncamFragment> fragmentRef = new WeakReference<NotificationOncamFragment>( fragment );
        final ArrayList<String> cachedData = OncamApplication
                .getInstance()
                .getSession()
                .getClientApi()
                .getGhostListFromCache();

        if (cachedData != null && !cachedData.isEmpty())
        {
            Bundle data = new Bundle();
            // "CachedData" selects the applyCachedData branch that replaces ghostUserIds with
            // these ids.
            data.putStringArrayList("CachedData", cachedData);
            if( fragmentRef.get() != null )
            {
                // Runs on the caller's thread; applyCachedData posts the list rebuild to the main
                // thread.
                fragmentRef.get().applyCachedData( data );
            }
        }
        else
        {
            Log.INFO(TAG, "");

            IOncamHTTPResponse.Stub iOncamHTTPResponse = new IOncamHTTPResponse.Stub()
            {
                @Override
                public void onResult( boolean showProgress, HTTPObject result, final Bundle extraData ) throws RemoteException
                {
                    Log.INFO(TAG, "Aggregated list was retrieved.");
                    // extraData is expected to carry the ghost ids under "response" as
                    // comma-separated text, which applyCachedData parses.
                    UiUtils.printBundle("PG: GHOST: loadListData: ", extraData);

                    // Both the spinner and the data are applied on the main-thread worker, after a
                    // check that the fragment is still added.
                    AsyncNetworkThread.getInstance( AsyncNetworkThread.ThreadKeys.MAIN )
                            .post( new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    if( fragmentRef.get() != null && fragmentRef.get().isAdded() )
                                    {
                                        fragmentRef.get().hideProgress();
                                        fragmentRef.get().applyCachedData( extraData );
                                    }
                                }
                            });
                }

                @Override
                public void onBulkResult( boolean showProgress, HTTPObject[] results, final Bundle extraData ) throws RemoteException
                {
                    // No data is read from a bulk result for this call; only the spinner is
                    // closed.
                    if( fragmentRef.get() != null && fragmentRef.get().isAdded() )
                    {
                        //  close progress
                        fragmentRef.get().hideProgress();
                    }
                }

                @Override
                public void onError( ParcelableException error ) throws RemoteException
                {
                    Log.ERROR(TAG, "Error retrieving aggregated list.");
                    OncamApplication.exceptionTrap( error.getException() );
//              close progress
                    if( fragmentRef.get() != null && fragmentRef.get().isAdded() )
                    {
                        fragmentRef.get().hideProgress();
                    }
                }
            };

            try
            {
                Log.INFO(TAG, "Calling web service to retrieve aggregated list.");
                // The user id is sent as a string built by concatenation, so 42 becomes "42".
                OncamApplication.getInstance().getService().gHostGetAll(
                        ""+ OncamApplication.getInstance().getSession().getUserIdValue(),
                        iOncamHTTPResponse
                );
            }
            catch ( RemoteException e )
            {
                // Uses the same trap-and-close handling as loadBlockedUsers.
                OncamApplication.exceptionTrap(e);
//            close progress
                fragment.hideProgress();
            }
            catch ( Exception e )
            {
                OncamApplication.exceptionTrap(e);
//            close progress
                fragment.hideProgress();
            }
        }


    }

    /**
     * Rebuilds contacts from the local contact rows whose section is "1" and whose owner is the
     * signed-in user, marking each row from ghostUserIds and blockedUsers. It must run on the main
     * thread because it ends with notifyDataSetChanged; applyCachedData posts it there.
     */
    public void loadContacts(final String query)
    {
        UserContactDao contactDao = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao();

        // Cleared before the query, so a null query result leaves the list empty.
        contacts.clear();
        List<UserContact> peopleInfos = contactDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1")
                        , UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                .list();

        if( peopleInfos != null )
        {

            // Blocked users are added first, including those who are not in the contact table;
            // rows that are also contacts are merged further down.
            if(!blockedUsers.isEmpty())
            {
                contacts.addAll( blockedUsers);
            }

            // Rows are split into groups so that ghost-and-muted, muted-only and ghost-only rows
            // can be moved to the top. These are HashSets, so the order inside each group is not
            // fixed.
            Set<UserItem> ghostAndMuted = new HashSet<>();
            Set<UserItem> ghost = new HashSet<>();
            Set<UserItem> muted = new HashSet<>();

            for( UserContact info : peopleInfos )
            {
                UserItem item = UserItem.fromContact(info);

                // Ghost state is tested against the contact's id with "@..." stripped, matching
                // the ids in ghostUserIds.
                if (ghostUserIds.contains(item.getUserId()))
                {
                    item.setGhost(true);
                }
                else
                {
                    item.setGhost(false);
                }

                // Matching is by id only, so a contact is muted whenever any blocked entry has the
                // same stripped id.
                if (blockedUsers.contains(item))
                {
                    item.setMuted(true);
                }
                else
                {
                    item.setMuted(false);
                }

                // The branches are exclusive; a row that is neither ghost nor muted joins no group
                // and keeps its query order.
                if (item.isGhost() && item.isMuted())
                {
                    ghostAndMuted.add(item);
                }
                else if (item.isMuted())
                {
                    muted.add(item);
                }
                else if (item.isGhost())
                {
                    ghost.add(item);
                }

                contacts.add( item );
            }

            // Reordering happens only when someone is blocked; with no blocked users the rows stay
            // in query order, ghosts included.
            if(!blockedUsers.isEmpty())
            {
                // removeAll drops every equal element, including the blocked entries added at the
                // start. Example: blockedUsers {A, D}, contacts A, B, C, ghost ids {B}. The list
                // starts [A, D, A, B, C], muted is {A} and ghost is {B}. After the removals it is
                // [D, C]; inserting at 0 gives [B, D, C], then [A, B, D, C].
                contacts.removeAll( muted );
                contacts.removeAll( ghost );
                contacts.removeAll( ghostAndMuted );

                // Each group is inserted at index 0 in reverse order, which leaves ghost-and-muted
                // first, then muted, then ghost.
                contacts.addAll(0, ghost);
                contacts.addAll(0, muted);
                contacts.addAll(0, ghostAndMuted);
            }
        }
        else
        {
            Log.DEBUG( TAG, "null peopleInfos" );
        }
        // Runs even when the query returned null, so the adapter then shows the emptied list.
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Builds an XMPP IQ get for the "tagged" post feed page named by pageOffset and sends it on
     * the "_xmpp" worker; no reply is read in this method.
     */
    private void sendFeedRequest()
    {
        Log.INFO( TAG, "" );
        IQ iq = new IQ()
        {
            @Override
            public String getChildElementXML()
            {
                // pageOffset is the 1-based page number.
                // Worked example: page 1 gives start 0 and offset 9; page 2 gives start 10 and
                // offset 19. "offset" is the inclusive last index, not a count.
                int start = (pageOffset - 1) * PAGE_SIZE;
                int offset = (pageOffset * PAGE_SIZE) - 1;

                return "<command xmlns='http://jabber.org/protocol/commands' node='feeds' action='execute'>"
                    + "<x xmlns='jabber:x:data' type='submit'><field var='post_type'><value>tagged</value>"
                    + "</field><field var='start'><value>" + start + "</value></field>"
                    + "<field var='offset'><value>" + offset + "</value></field></x></command>";
            }
        };
        // Called on the IQ class, so it sets state shared by IQ packets rather than anything on
        // this packet alone.
        IQ.setDefaultXmlns( "jabber:client" );
        iq.setTo( "feeds@storage.messaging.example" );
        iq.setType( IQ.Type.GET );
        // toXML calls getChildElementXML, so the logged text shows the start and offset for the
        // current pageOffset.
        Log.INFO( TAG, "IQ xml : " + iq.toXML() );
        xmppThread.post( new AsyncNetworkThread.NetworkTask()
        {
            @Override
            public Object call() throws Exception
            {
                return sendIq();
            }

            public Void sendIq() throws Exception
            {
                // Without a connection the packet is skipped and the task returns null; nothing
                // retries it.
                if( OncamXmppConnection.getInstance().getConnection() != null )
                {
                    OncamXmppConnection.getInstance().getConnection().sendPacket( iq );
                }
                return null;
            }

            @Override
            public void onException( Exception e )
            {
                // Only logs; pendingRequest stays true after a failed send, so refreshList then
                // does not redraw the notification list.
                Log.ERROR( TAG, "Exception thrown while sending xmpp packet." );
                e.printStackTrace();
            }

        } );
    }

    /**
     * Acts on the first key found, checked in the order "response", "CachedData", "BlockedUser",
     * "CachedBlockedUser". The matching set is replaced, not merged, and the list is always
     * rebuilt afterwards, even for a null bundle or one with none of these keys.
     */
    private void applyCachedData(Bundle result)
    {
        Set<String> responses = new HashSet<>();

        if( ( result != null ) && ( result.getString( "response" ) != null ) )
        {
            String response = result.getString("response");

            // Example: "12, 34, ,56" yields {"12", "34", "56"}; each token is trimmed and blank
            // tokens are skipped.
            StringTokenizer tz = new StringTokenizer( response, "," );
            while ( tz.hasMoreTokens() )
            {
                String token = tz.nextToken().trim();
                if( !token.isEmpty() )
                    responses.add(token);
            }

            // The lock is the one the synchronized wrapper uses, so other synchronized access
            // never sees the set halfway between clear and refill.
            synchronized( ghostUserIds )
            {
                ghostUserIds.clear();
                ghostUserIds.addAll( responses );

            }
        }
        else if( ( result != null ) && ( result.getStringArrayList( "CachedData" ) != null ))
        {
            responses.addAll( result.getStringArrayList( "CachedData" ));

            synchronized( ghostUserIds )
            {
                ghostUserIds.clear();
                ghostUserIds.addAll( responses );
            }
        }
        else if( ( result != null ) && ( result.getStringArrayList( "BlockedUser" ) != null ))
        {
            responses.addAll( result.getStringArrayList( "BlockedUser" ) );

            synchronized( blockedUserIds )
            {
                blockedUserIds.clear();
                blockedUserIds.addAll( responses );
            }
        }
        else if( ( result != null ) && ( result.getStringArrayList( "CachedBlockedUser" ) != null ))
        {
            responses.addAll( result.getStringArrayList( "CachedBlockedUser" ) );

            synchronized( blockedUserIds )
            {
                blockedUserIds.clear();
                blockedUserIds.addAll( responses );
            }
        }

        // The rebuild is posted to the main-thread worker because loadContacts updates the
        // adapter, and callers here include service callbacks.
        AsyncNetworkThread.getInstance( AsyncNetworkThread.ThreadKeys.MAIN ).post( new AsyncNetworkThread.NetworkTask<Object>()
        {
            @Override
            public Object call() throws Exception
            {

                loadContacts("");
                return null;
            }
        } );


    }

    /**
     * The Class GhostToggleListener.
     */
    private class GhostToggleListener implements CompoundButton.OnCheckedChangeListener
    {

        /**
         * The button's tag holds the row position set by getView, which selects the contact.
         * getView sets the tag before setChecked, so the toggle of a recycled row reaches its new
         * contact.
         */
        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
        {
            // Ignores any button other than a row's ghost toggle.
            if( buttonView.getId() != R.id.ghost_toggle_button )
            {
                return;
            }

            int idx = ( Integer ) buttonView.getTag();
            UserItem contact = contacts.get( idx );

            // The row flag follows the button at once. When getView restores a row, the state
            // already matches ghostUserIds and the checks below return without a request.
            contact.setGhost( buttonView.isChecked() );

            // user is already in ghost list, button is on, so do nothing
            if ( ghostUserIds.contains( contact.getUserId() ) && isChecked )
            {
                return;
            }

            // user is already NOT in ghost list, button is off, so do nothing
            if ( !ghostUserIds.contains( contact.getUserId() ) && !isChecked )
            {
                return;
            }

            // ghostUserIds is changed before the request is sent and is changed back if the
            // request fails.
            if ( isChecked )
            {
                ghostUserIds.add( contact.getUserId() );
            }
            else
            {
                ghostUserIds.remove( contact.getUserId() );
            }

            final String userId = contact.getUserId();
            final boolean checked = isChecked;
            // Undoes only the set change made above, by moving the id in the direction opposite to
            // the requested state.
            final Runnable revert = new Runnable()
            {
                @Override
                public void run()
                {
                    if ( checked )
                    {
                        ghostUserIds.remove( userId );
                    }
                    else
                    {
                        ghostUserIds.add( userId );
                    }
                }
            };

            IOncamHTTPResponse.Stub iHttpResponse = new IOncamHTTPResponse.Stub()
            {

                @Override
                public void onResult( boolean showProgress, HTTPObject result, final Bundle extraData ) throws RemoteException
                {
                    Log.INFO(TAG, "onResult." );
                    UiUtils.logLn("PG: GhostClickListenerImpl: onResult ");
                    UiUtils.printBundle("PG: GhostClickListenerImpl: ", extraData);

                    // check if response is ok
                    if( ( extraData != null ) && ( extraData.getString( "response" ) != null ) &&
                            ( "Ok".equalsIgnoreCase( extraData.getString("response") ) ) )
                    {
                        // On "Ok", in any letter case, the whole current ghostUserIds is written
                        // to the client cache, which loadGhostList reads first next time.
                        OncamApplication.getInstance().getSession().getClientApi().updateGhostListCache( ghostUserIds );
                    }
                    else
                    {
                        // Any other reply, including a missing bundle or response, counts as a
                        // failure.
                        revert.run();
                    }
                }

                @Override
                public void onBulkResult( boolean showProgress, HTTPObject[] results, final Bundle extraData ) throws RemoteException
                {
                    Log.INFO(TAG, "onBulkResult." );
                    UiUtils.logLn("PG: GhostClickListenerImpl: onBulkResult");
                }

                @Override
                public void onError( ParcelableException error ) throws RemoteException
                {
                    Log.ERROR(TAG, "onError." );
                    UiUtils.logLn("PG: GhostClickListenerImpl: onError");
                    OncamApplication.exceptionTrap( error.getException() );
                    // Service errors are trapped and the set change is undone.
                    revert.run();
                }
            };

            try
            {
                Log.INFO(TAG, "Calling web service to retrieve aggregated list.");
                String currentUserId = CommonUtils.getCurrentUserId();
                // Sends the owner id, the contact id and the new state. An exception thrown here
                // reverts at once; otherwise the callbacks decide.
                OncamApplication.getInstance().getService().gHostSetStatus(currentUserId, userId, isChecked, iHttpResponse);
            }
            catch ( RemoteException e )
            {
                OncamApplication.exceptionTrap(e);
                revert.run();
            }
            catch ( Exception e )
            {
                OncamApplication.exceptionTrap(e);
                revert.run();
            }
        }

    }

    /**
     * Follows the same flow as GhostToggleListener for the mute toggle, but uses blockedUserIds
     * and the block and unblock calls, and writes the blocked-list cache when the call is
     * dispatched.
     */
    private class MuteToggleListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
        {
            if( buttonView.getId() != R.id.mute_toggle_button )
            {
                return;
            }

            // Position comes from the tag that getView sets before setChecked, as in the ghost
            // listener.
            int idx = ( Integer ) buttonView.getTag();
            final UserItem contact = contacts.get( idx );

            // The row flag follows the button at once; a row restored by getView matches
            // blockedUserIds and returns below without a request.
            contact.setMuted( buttonView.isChecked() );

            // user is already in blocked list, button is on, so do nothing
            if ( blockedUserIds.contains( contact.getUserId() ) && isChecked )
            {
                return;
            }

            // user is already NOT in blocked list, button is off, so do nothing
            if ( !blockedUserIds.contains( contact.getUserId() ) && !isChecked )
            {
                return;
            }

            if ( isChecked )
            {
                blockedUserIds.add( contact.getUserId() );
            }
            else
            {
                blockedUserIds.remove( contact.getUserId() );
            }

            // The id must be decimal text: "42" gives 42, and a non-numeric id throws
            // NumberFormatException out of the listener.
            final int userId = Integer.parseInt( contact.getUserId() );
            final boolean checked = isChecked;

            IOncamHTTPResponse.Stub blockListener = new IOncamHTTPResponse.Stub()
            {
                // Both success callbacks do nothing, so the state set before the call stays in
                // place.
                @Override
                public void onResult(boolean showProgress, HTTPObject result, Bundle extraData) throws RemoteException
                {
                }

                @Override
                public void onBulkResult(boolean showProgress, HTTPObject[] results, Bundle extraData) throws RemoteException
                {
                }

                @Override
                public void onError(ParcelableException error) throws RemoteException
                {
                    OncamApplication.exceptionTrap( error.getException() );
                    // On failure the row flag, the set entry and the cache are all returned to
                    // their state before the toggle.
                    contact.setMuted( !checked );
                    if ( checked )
                    {
                        blockedUserIds.remove( contact.getUserId() );
                    }
                    else
                    {
                        blockedUserIds.add( contact.getUserId() );
                    }
                    OncamApplication.getInstance().getSession().getClientApi().updateBlockedListCache( blockedUserIds );
                }
            };

            // Checked calls v4_blockUser and unchecked calls v4_unblockUser; both take the session
            // and the numeric id.
            if( isChecked )
            {
                try
                {
                    // The cache is updated as soon as the call is dispatched; blockListener
                    // changes it back if the request fails.
                    OncamApplication.getInstance().getService().v4_blockUser(true, OncamApplication.getInstance().getSession(), userId, blockListener);
                    OncamApplication.getInstance().getSession().getClientApi().updateBlockedListCache( blockedUserIds );
                }
                catch ( Exception e )
                {
                    // An exception from the call is only printed.
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    OncamApplication.getInstance().getService().v4_unblockUser(true, OncamApplication.getInstance().getSession(), userId, blockListener);
                    OncamApplication.getInstance().getSession().getClientApi().updateBlockedListCache( blockedUserIds );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A callback whose three methods all do nothing.
     */
    IOncamHTTPResponse blockResponseListener =  new IOncamHTTPResponse.Stub()
    {

        @Override
        public void onResult(boolean showProgress, HTTPObject result, Bundle extraData) throws RemoteException
        {

        }

        @Override
        public void onBulkResult(boolean showProgress, HTTPObject[] results, Bundle extraData) throws RemoteException
        {

        }

        @Override
        public void onError(ParcelableException error) throws RemoteException
        {
        }
    };


    private class ContactAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;

        public ContactAdapter( Context context )
        {
            inflater = LayoutInflater.from( context );
        }

        @Override
        public void notifyDataSetChanged(){
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return contacts.size();
        }

        @Override
        public Object getItem( int position )
        {
            return contacts.get(position);
        }

        @Override
        public long getItemId( int position )
        {
            // The position doubles as the id, so ids are not stable across a rebuild.
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            ContactViewHolder viewHolder;

            // Each newly inflated row gets its own pair of listeners once. Recycled rows keep
            // those listeners and rely on the position tags updated below.
            if ( convertView == null )
            {
                convertView = inflater.inflate( R.layout.v5_notification_item, null);
                viewHolder = new ContactViewHolder();

                viewHolder.fullNameText  = ( TextView )convertView.findViewById( R.id.fullNameTextView  );
                viewHolder.usernameText  = ( TextView )convertView.findViewById( R.id.usernameTextView );

                viewHolder.ghostToggle  = ( ToggleButton )convertView.findViewById( R.id.ghost_toggle_button );
                viewHolder.muteToggle = ( ToggleButton )convertView.findViewById( R.id.mute_toggle_button );

                viewHolder.muteToggle.setOnCheckedChangeListener( new MuteToggleListener() );

                viewHolder.ghostToggle.setOnCheckedChangeListener( new GhostToggleListener() );

                convertView.setTag( viewHolder );
            }
            else
            {
                viewHolder = ( ContactViewHolder )convertView.getTag();
            }

            UserItem item = ( UserItem ) getItem( position );

            UiUtils.setFullName( viewHolder.fullNameText, item.getFullName() );
            // The tag must be set before setChecked, because setChecked fires the listener when
            // the state changes and the listener reads the tag to find the contact.
            viewHolder.ghostToggle.setTag(position);
            viewHolder.ghostToggle.setChecked( contacts.get( position  ).isGhost() );

            viewHolder.muteToggle.setTag( position );
            viewHolder.muteToggle.setChecked( contacts.get( position ).isMuted() );

            // A null username is shown as "@null" by string concatenation.
            viewHolder.usernameText.setText( "@" + item.getUsername() );

            return convertView;
        }

        /**
         * Caches a row's four views, created once for each inflated row and stored as the row's
         * tag.
         */
        private class ContactViewHolder
        {
            @SuppressWarnings("unused") private TextView fullNameText;
            @SuppressWarnings("unused") private TextView usernameText;
            @SuppressWarnings("unused") private ToggleButton ghostToggle;
            @SuppressWarnings("unused") private ToggleButton muteToggle;
        }

    }


    /**
     * The Class NotificationAdapter.
     */
    private class NotificationAdapter extends BaseAdapter
    {

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount()
        {
            // Backed by notificationItems, which mixes grouped AggregatedNotificationType entries
            // and XMPP ItemForFeedPost entries.
            return notificationItems.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem( int location )
        {
            return notificationItems.get( location );
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId( int position )
        {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            NotificationViewHolder holder ;

            if ( convertView == null )
            {
                // Inflates with the fragment's layout inflater for its current arguments.
                convertView = getLayoutInflater( getArguments() ).inflate( R.layout.v5_item_notifications, null );

                holder = new NotificationViewHolder();
                holder.avatar = ( RoundedImageView ) convertView.findViewById( R.id.rimg_profile_avatar );
                holder.fullNameText = ( TextView ) convertView.findViewById( R.id.txt_fullname );
                holder.usernameText = ( TextView ) convertView.findViewById( R.id.txt_username );
                holder.descText = ( TextView ) convertView.findViewById( R.id.txt_desc );
                holder.timeText = ( TextView ) convertView.findViewById( R.id.txt_time );
                holder.nicknameText = ( TextView ) convertView.findViewById( R.id.txt_nickname );

                convertView.setTag( holder );

            }
            else
            {
                holder = ( NotificationViewHolder ) convertView.getTag();
            }

            Object object = getItem( position );

            // Grouped entries show the first user's avatar, name and username. handleNotifications
            // creates a group only when it adds at least one user, so index 0 exists.
            if( object instanceof AggregatedNotificationType )
            {
                Log.INFO(TAG, "getView() : AggregatedNotificationType");

                holder.usernameText.setVisibility(View.VISIBLE);
                holder.nicknameText.setVisibility(View.GONE);

                final AggregatedNotificationType notificationType = ( AggregatedNotificationType ) object;

                ImageLoader.getInstance().displayImage(
                        notificationType.userList.get(0).image_url,
                        holder.avatar,
                        imageOptions
                );

                String descText = "";
                UiUtils.setFullName( holder.fullNameText, notificationType.userList.get(0).firstname, notificationType.userList.get(0).lastname );
                holder.usernameText.setText( "@" + notificationType.userList.get(0).username );

                // Index_Type picks the text; the values 111 to 115 are the ones
                // handleNotifications assigns. Single-user text uses the first name, and
                // multi-user text adds the count of others, so three users give the first name and
                // 2. An unmatched type leaves the text empty.
                switch ( notificationType.Index_Type )
                {
                    case 111:
                        descText = notificationType.userList.size() == 1 ? getString( R.string.notification_requested_dropin_single, notificationType.userList.get(0).firstname ) :
                                getString( R.string.notification_requested_dropin_multi, notificationType.userList.get(0).firstname, ( notificationType.userList.size()-1 ) );
                        break;
                    case 112:
                        descText = notificationType.userList.size() == 1 ? getString( R.string.notification_granted_txt_single, notificationType.userList.get(0).firstname ) :
                                getString( R.string.notification_granted_txt_multi, notificationType.userList.get(0).firstname, ( notificationType.userList.size()-1 ) );
                        break;
                    case 113:
                        descText = notificationType.userList.size() == 1 ? getString( R.string.notification_granted_txt_privcall_single, notificationType.userList.get(0).firstname ) :
                            getString( R.string.notification_granted_txt_privcall_multi, notificationType.userList.get(0).firstname, ( notificationType.userList.size()-1 ) );
                        break;
                    case 114:
                        descText = notificationType.userList.size() == 1 ? getString( R.string.notification_granted_txt_privcall_dropin_single, notificationType.userList.get(0).firstname ) :
                                getString( R.string.notification_granted_txt_privcall_dropin_multi, notificationType.userList.get(0).firstname, ( notificationType.userList.size()-1 ) );
                        break;
                    case 115:
                        descText = notificationType.userList.size() == 1 ? getString( R.string.notification_follow_single, notificationType.userList.get(0).firstname ) :
                                getString( R.string.notification_follow_multi, notificationType.userList.get(0).firstname, ( notificationType.userList.size()-1 ) );
                        break;
                }
                holder.descText.setText( descText );
                // The time shown is the first user's updated_at.
                holder.timeText.setText( NewsFeedActionPair.getDateRight( OncamApplication.getContext(), notificationType.userList.get(0).updated_at) );

                // Tapping the avatar replaces the gotoliveFrameLayout content with the first
                // user's profile and registers this fragment as its pending fragment.
                holder.avatar.setOnClickListener( new View.OnClickListener()
                {

                    @Override
                    public void onClick( View v )
                    {
                        // go to other user profile
                        OtherUserProfileFragment2 otherUserProfileFragment = OtherUserProfileFragment2.newInstance(
                                notificationType.userList.get(0).caller_id,
                                notificationType.userList.get(0).firstname,
                                notificationType.userList.get(0).lastname,
                                null,
                                notificationType.userList.get(0).username,
                                notificationType.userList.get(0).image_url,
                                false
                        );
                        otherUserProfileFragment.setPendingFragment( NotificationOncamFragment.this );

                        FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragTransaction.setCustomAnimations( otherUserProfileFragment.getEnterAnimation(), otherUserProfileFragment.getExitAnimation() );
                        fragTransaction.replace( R.id.gotoliveFrameLayout, otherUserProfileFragment );
                        fragTransaction.commit();

                    }
                });

            }
            else if( object instanceof AdHocCommandData.ItemForFeedPost )
            {
                Log.INFO(TAG, "getView() : ItemForFeedPost");

                // Feed posts show the nickname view in place of the username view.
                holder.usernameText.setVisibility(View.GONE);
                holder.nicknameText.setVisibility(View.VISIBLE);

                final AdHocCommandData.ItemForFeedPost notificationType = ( AdHocCommandData.ItemForFeedPost ) object;

                ImageLoader.getInstance().displayImage(
                        notificationType._url2,
                        holder.avatar,
                        imageOptions
                );
                // Null name parts are shown as empty strings, so the labels never read "null".
                String fname = notificationType._fname == null? "" : notificationType._fname;
                String lname = notificationType._lname == null? "" : notificationType._lname;
                String username = notificationType._username == null? "" : notificationType._username;

                UiUtils.setFullName( holder.fullNameText, fname, lname );
                holder.nicknameText.setText( "@" + username );
                holder.descText.setText( notificationType._body );

                // _ts must be in "yyyy-MM-dd HH:mm:ss" form to be parsed.
                holder.timeText.setText( NewsFeedActionPair.getDateRight( OncamApplication.getContext(), TimeUtils.parseDate(notificationType._ts, "yyyy-MM-dd HH:mm:ss")) );

                // If any of username, first name, last name or avatar URL is null or empty, the
                // poster's profile is fetched. This check runs on every bind until those fields
                // are filled.
                if( (notificationType._username == null || notificationType._username.equals("") ) ||
                        ( notificationType._fname == null || notificationType._fname.equals("") ) ||
                        ( notificationType._lname == null || notificationType._lname.equals("") ) ||
                        ( notificationType._url2 == null || notificationType._url2.equals("") ) )
                {

                    try
                    {
                        final NotificationViewHolder viewHolder = holder;

                        IOncamHTTPResponse.Stub iHttpResponse = new IOncamHTTPResponse.Stub()
                        {
                            @Override
                            public void onResult(boolean showProgress, final HTTPObject result, Bundle extraData) throws RemoteException
                            {
                                // The result is applied on the main thread. It fills the post's
                                // fields, so later binds skip the fetch, and it writes into the
                                // holder captured when the request was made.
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadKeys.MAIN).post(new AsyncNetworkThread.NetworkTask<Object>()
                                {
                                    @Override
                                    public Object call() throws Exception
                                    {
                                        Log.TRACE(TAG, "State_SyncUserInfo : call()");
                                        UserInfo userInfo = (UserInfo) result;
                                        notificationType._username = userInfo.getUserName();
                                        notificationType._fname = userInfo.getFirstName();
                                        notificationType._lname = userInfo.getLastName();
                                        notificationType._url1 = userInfo.getProfileUrl();
                                        notificationType._url2 = userInfo.getProfileUrl();



                                        viewHolder.fullNameText.setText(notificationType._fname + notificationType._lname);
                                        viewHolder.nicknameText.setText("@" + notificationType._username);

                                        return null;
                                    }

                                });
                            }

                            @Override
                            public void onError(ParcelableException error) throws RemoteException
                            {
                                Log.ERROR(TAG, "getProfileUserInfo : onError");
                                // A failed fetch is only printed; the post keeps its missing
                                // fields and the next bind asks again.
                                error.getException().printStackTrace();
                            }

                            @Override
                            public void onBulkResult(boolean showProgress, HTTPObject[] results, Bundle extraData) throws RemoteException
                            {
                                Log.TRACE(TAG, "getProfileUserInfo : onBulkResult");
                            }
                        };

                        // fetch the missing profile data of the poster
                        OncamApplication.getInstance().getService().getProfileUserInfo
                            (
                                    false,
                                    CommonUtils.toInt( notificationType._userid ),
                                    iHttpResponse
                            );
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }

                }

                holder.avatar.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // The tap opens the profile only when all four fields are non-empty, which
                        // may depend on the fetch above having finished.
                        if( (notificationType._username != null && !notificationType._username.equals("") ) &&
                                ( notificationType._fname != null && !notificationType._fname.equals("") ) &&
                                ( notificationType._lname != null && !notificationType._lname.equals("") ) &&
                                ( notificationType._url2 != null &&  !notificationType._url2.equals("") ) )
                        {
                            // go to other user profile
                            OtherUserProfileFragment2 otherUserProfileFragment = OtherUserProfileFragment2.newInstance(
                                    CommonUtils.toInt(notificationType._userid),
                                    notificationType._fname,
                                    notificationType._lname,
                                    null,
                                    notificationType._username,
                                    notificationType._url2,
                                    false
                            );
                            otherUserProfileFragment.setPendingFragment(NotificationOncamFragment.this);

                            FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragTransaction.setCustomAnimations(otherUserProfileFragment.getEnterAnimation(), otherUserProfileFragment.getExitAnimation());
                            fragTransaction.replace(R.id.gotoliveFrameLayout, otherUserProfileFragment);
                            fragTransaction.commit();
                        }

                    }
                });
            }
            return convertView;
        }

        private class NotificationViewHolder
        {
            RoundedImageView avatar;
            TextView fullNameText,descText ,timeText, usernameText, nicknameText;
        }

    }


    /**
     * Moves the posts held by the XMPP connection into notificationItems and clears that source,
     * so the same posts are not added twice. It then marks the feed request done and refreshes.
     */
    public class PostListBroadCastReceiver extends BroadcastReceiver
    {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            Log.INFO( TAG, "PostListBroadCastReceiver action is : " + action );
            // The receiver is registered only for this action, so the check matches every
            // broadcast it gets.
            if ( action.equals( "FetchedProfilePostList" ) )
            {
                notificationItems.addAll( OncamXmppConnection.getInstance().getProfilePostList() );
                OncamXmppConnection.getInstance().getProfilePostList().clear();
                // Clearing pendingRequest lets refreshList proceed once feedLoading is also false.
                pendingRequest = false;
                refreshList();
            }


        }

    }

    /**
     * Merges one aggregated response into at most five group entries, one per category. Each group
     * is created on first use with its Index_Type code and added to notificationItems once; later
     * responses append their users to the same group. Categories with a null or empty user list
     * are skipped.
     */
    private void handleNotifications( HTTPObject result )
    {
        // A result of another HTTPObject type throws ClassCastException here; a null result skips
        // merging but still clears feedLoading.
        AggregatedNotification notification = ( AggregatedNotification )result;

        if( notification != null )
        {
            //----------------Process for notification.typeRequestDropin-------------------
            if(  (notification.typeRequestDropin != null) && (notification.typeRequestDropin.userList.size() > 0) )
            {
                if(requestDropinGroup == null )
                {
                    requestDropinGroup = new AggregatedNotificationType();
                    requestDropinGroup.Index_Type = 111;
                    notificationItems.add( requestDropinGroup );
                }

                requestDropinGroup.userList.addAll(notification.typeRequestDropin.userList);
            }

            //----------------Process for notification.typeGrantTxt-------------------
            if( (notification.typeGrantTxt != null) && (notification.typeGrantTxt.userList.size() > 0) )
            {
                if( grantTxtGroup == null )
                {
                    grantTxtGroup = new AggregatedNotificationType();
                    grantTxtGroup.Index_Type = 112;
                    notificationItems.add( grantTxtGroup );
                }
                grantTxtGroup.userList.addAll( notification.typeGrantTxt.userList);
            }

            //----------------Process for notification.typeGrantTxtPriv-------------------
            if( (notification.typeGrantTxtPriv != null) && (notification.typeGrantTxtPriv.userList.size() > 0) )
            {
                if( grantTxtPrivGroup == null )
                {
                    grantTxtPrivGroup = new AggregatedNotificationType();
                    grantTxtPrivGroup.Index_Type = 113;
                    notificationItems.add(grantTxtPrivGroup);
                }

                grantTxtPrivGroup.userList.addAll( notification.typeGrantTxtPriv.userList );
            }

            //----------------Process for notification.typeGrantTxtPrivDropin-------------------
            if( (notification.typeGrantTxtPrivDropin != null)  && (notification.typeGrantTxtPrivDropin.userList.size() > 0) )
            {
                if( grantTxtPrivDropinGroup == null )
                {
                    grantTxtPrivDropinGroup = new AggregatedNotificationType();
                    grantTxtPrivDropinGroup.Index_Type = 114;
                    notificationItems.add(grantTxtPrivDropinGroup);
                }

                grantTxtPrivDropinGroup.userList.addAll( notification.typeGrantTxtPrivDropin.userList );
            }

            //----------------Process for notification.typePnFollow-------------------
            if( (notification.typePnFollow != null) && ( notification.typePnFollow.userList.size() > 0 ) )
            {
                if( followGroup == null )
                {
                    followGroup = new AggregatedNotificationType();
                    followGroup.Index_Type = 115;
                    notificationItems.add( followGroup );
                }

                followGroup.userList.addAll( notification.typePnFollow.userList );
            }
        }

        // feedLoading is cleared before the refresh, so the list is redrawn if the feed reply has
        // also arrived.
        feedLoading = false;
        refreshList();
        hideProgress();

    }

    private void refreshList()
    {
        Log.INFO( TAG, "" );
        // The redraw waits until both sources are done: handleNotifications clears feedLoading and
        // the receiver clears pendingRequest. ListSorter orders the mixed items before the adapter
        // is told.
        if( !feedLoading && !pendingRequest )
        {
            ListSorter.sort(notificationItems);
            notificationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the next page when the user scrolls near the end of the list, one page at a time.
     */
    private class InfiniteScrollListener implements AbsListView.OnScrollListener
    {
        /**
         * Lookahead in rows, separate from PAGE_SIZE.
         */
        private int pageSize = 25;
        private int previousTotal = 0;
        /**
         * True from a page request until the list grows. It starts true, so the first growth only
         * records the count.
         */
        private boolean loadingMore = true;

        @Override
        public void onScrollStateChanged( AbsListView view, int scrollState )
        {

        }

        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount,
                              int totalItemCount )
        {
            if ( loadingMore )
            {
                // Example: previousTotal 20 and totalItemCount 30 mean the requested page arrived,
                // so loading ends and 30 becomes the new baseline.
                if ( totalItemCount > previousTotal )
                {
                    loadingMore = false;
                    previousTotal = totalItemCount;
                }
            }
            // Example: total 40, visible 8, first 10 gives 32 <= 35, so a page is requested. All
            // three flags must be clear, so only one load runs at a time.
            if ( !loadingMore && !feedLoading && !pendingRequest && ( totalItemCount - visibleItemCount ) <= ( firstVisibleItem + pageSize ) )
            {
                Log.INFO( TAG, "" );
                loadCount++;
                // The increment makes sendFeedRequest ask for the next block, so page 2 covers
                // indexes 10 to 19; the ghost list is also reloaded.
                pageOffset++;
                feedLoading = true;
                pendingRequest = true;
                loadGhostList( NotificationOncamFragment.this );
                sendFeedRequest();
                loadingMore = true;
            }

        }
    }

    /**
     * Handles clicks on the close and back buttons.
     */
    private class BackClickListener implements View.OnClickListener
    {

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick( View v )
        {
            Log.TRACE( TAG, "" );
            MyProfileFragment fragment = null;

            // Close goes back through the activity's back handling; back replaces the container
            // with a new MyProfileFragment; any other view id does nothing.
            switch ( v.getId() )
            {

                case R.id.closeImageView:
                    getActivity().onBackPressed();
                    break;

                case R.id.backTextView:
                    fragment = new MyProfileFragment();
                    break;
            }

            if ( fragment != null )
            {
                FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Fades the new fragment in while the old one slides and fades out.
                fragTransaction.setCustomAnimations( R.anim.fade_in, R.anim.translate_fade_out );
                fragTransaction.replace( R.id.gotoliveFrameLayout, fragment );
                fragTransaction.commit();
            }
        }

    }

    /**
     * Row model holding the id, username, full name and the ghost and mute flags. Equality and
     * hash use only userId, so HashSet and removeAll treat items with the same id as one, whatever
     * their flags.
     */
    private static class UserItem
    {
        private String userId;
        private String username;
        private String fullName;
        private boolean ghost;
        private boolean muted;

        /**
         * Used by fromContact; both flags start false and are set later by loadContacts.
         */
        public UserItem() {}

        public UserItem(String userId, String username, String fullName, boolean ghost, boolean muted)
        {
            this.userId = userId;
            this.username = username;
            this.fullName = fullName;
            this.ghost = ghost;
            this.muted = muted;
        }

        public String getUserId()
        {
            return userId;
        }

        public void setUserId(String userId)
        {
            this.userId = userId;
        }

        public String getUsername()
        {
            return username;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public String getFullName()
        {
            return fullName;
        }

        public void setFullName(String fullName)
        {
            this.fullName = fullName;
        }

        public boolean isGhost()
        {
            return ghost;
        }

        public void setGhost(boolean ghost)
        {
            this.ghost = ghost;
        }

        public boolean isMuted()
        {
            return muted;
        }

        public void setMuted(boolean muted)
        {
            this.muted = muted;
        }

        public static UserItem fromContact(final UserContact contact)
        {
            UserItem item = new UserItem();

            item.setFullName( UiUtils.getLocalizedFullName( contact.getFirstName(), contact.getLastName() ) );
            // Keeps the part before the first "@", so "42@x" becomes "42" and an id without "@" is
            // kept whole; a null id throws NullPointerException.
            item.setUserId( contact.getUserId().split("@")[0] );
            item.setUsername( contact.getUserName() );

            return item;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UserItem userItem = (UserItem) o;

            // Compares ids only; two items that both have a null id are equal.
            return userId != null ? userId.equals(userItem.userId) : userItem.userId == null;

        }

        @Override
        public int hashCode() {
            // Matches equals: a null id hashes to 0, and equal ids give equal hashes.
            return userId != null ? userId.hashCode() : 0;
        }
    }

}
