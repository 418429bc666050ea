/*
 * Keeps one ContactDataSet per Context and routes each data request to a loader that calls the
 * bound IOncamService, taking the session, a paging flag and the current page from the caller's
 * DataCallback. Most public methods hand execute a request ID, the service, the callback and a
 * positional argument list that the matching loader reads by index, so the order of values here
 * must match the indexes each loader reads. Service replies reach a response stub made for that
 * request, which converts the items and calls its loader's deliver or deliverError; these run the
 * callback inline or post it to the callback thread depending on isAsync. The fake loaders,
 * loadConversations and IPC failures during the call call the callback directly on the calling
 * thread. SimpleDataCallback and BaseDataSetAdapter supply paging defaults for one-shot callers
 * and list adapters.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.Conversation;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.EventInfo;
import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.model.FriendUserInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.ProfileGrid;
import com.ixlavio.global.model.SearchFilteredData;
import com.ixlavio.global.model.SearchTopData;
import com.ixlavio.global.model.TopPeopleInfo;
import com.ixlavio.global.model.VideoInfo;
import com.ixlavio.global.service.IOncamService;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.OncamXmppConnection;

import java.util.WeakHashMap;
import java.util.Map;

/**
 * Loads data sets from the Oncam service over IPC and hands them to callbacks.
 */
public final class ContactDataSet {

    private static final String
        TAG = ContactDataSet.class.getSimpleName();
    /**
     * One data set per Context, created on first request. The map is a WeakHashMap, which is not
     * synchronized, so it is read and written only inside the lock in getInstance.
     */
    private static Map<Context, ContactDataSet>
        instances = new WeakHashMap<Context, ContactDataSet>();

    /**
     * Returns the data set mapped to context, creating and storing one on the first call for that
     * key. The lookup and insert run under the class lock, so two threads asking for the same new
     * Context get the same instance. The map holds its keys weakly, so the entry can vanish once
     * the Context is no longer strongly reachable elsewhere. A later call then creates a fresh
     * data set with fresh loaders.
     */
    public static ContactDataSet getInstance(Context context) {
        synchronized (ContactDataSet.class) {
            if (instances.get(context) == null) {
                instances.put(context, new ContactDataSet());
            }
            return instances.get(context);
        }
    }

    /** The application's data set. */
    public static ContactDataSet create(OncamApplication app) {
        // Keys the instance by the application object, so callers passing the same app share the
        // data set that getInstance(app) returns.
        return getInstance(app);
    }

    /**
     * Each loader below is an inner instance bound to this data set and is reused for every
     * request of its kind. The loaders hold no fields, so overlapping requests are told apart only
     * by the request ID, callback and arguments passed through execute.
     */
    private DataLoader<TopPeopleInfo>
        topEvents = new TopEventsLoader(this),
        liveEvents = new LiveEventsLoader(this),
        liveHashtagEvents = new LiveHashtagEventsLoader(this),
        upcomingHashtagEvents = new UpcomingHashtagEventsLoader(this),
        upcomingEvents = new UpcomingEventsLoader(this);
    private DataLoader<VideoInfo>
        replayVideos = new ReplayVideosLoader(this),
        findReplayVideos = new FindReplayVideosLoader(this);
    private DataLoader<PeopleInfo>
        fakePeople = new FakePeopleLoader(this);
    private DataLoader<FollowerInfo>
        followers = new FollowersLoader(this);
    private DataLoader<FriendUserInfo>
        friendUsers = new FriendUsersLoader(this);
    private DataLoader<TopPeopleInfo>
        people = new PeopleLoader(this);
    private DataLoader<Conversation>
        conversations = new FakeConversationsLoader(this);
    private DataLoader<EventInfo>
        fakeEvents = new FakeEventsLoader(this);
    private DataLoader<TopPeopleInfo>
        friendsLiveEvents = new FriendsLiveEventsLoader(this);
    private DataLoader<ProfileGrid>
        profileGrid = new ProfileGridLoader(this);
    private DataLoader<SearchTopData>
        searchTop = new SearchTopLoader(this);
    private DataLoader<EventInfo>
        liveSearch = new LiveSearchLoader(this),
        upcomingSearch = new UpcomingSearchLoader(this);
    private DataLoader<SearchFilteredData>
        searchFiltered = new SearchFilteredLoader(this);

    // filter values passed along with the top events request
    private final class DataSetTypes {
        /**
         * Filter strings placed into the argument lists. Only TopEventsResponse reads one back,
         * from args[1], to choose which items to keep. The live, upcoming, replay and hashtag
         * requests carry theirs without their loaders reading it.
         */
        private static final String
            ALL = "",
            LIVE = "live",
            REPLAYS = "replays",
            UPCOMING = "upcoming";
    }

    /**
     * Loads top events
     */
    public void getTopEvents(DataCallback<TopPeopleInfo> callback, int requestID, String timezoneID, int currentPage) {
        // Layout read by TopEventsLoader and TopEventsResponse: args[0] is the request ID sent to
        // the service and args[1] is the filter, followed by the timezone and the page. The page
        // actually sent comes from callback.getCurrentPage().
        topEvents.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID, DataSetTypes.ALL, timezoneID, currentPage);
    }

    /**
     * Loads live events
     */
    public void getLiveEvents(DataCallback<TopPeopleInfo> callback, int requestID, int hasMorePages, String timezoneID, int currentPage) {
        // LiveEventsLoader reads args[0] as the request ID, args[3] as timezoneID and args[4] as
        // currentPage, so these five values must keep this order. The paging flag the loader sends
        // comes from the callback, not from the hasMorePages value at args[2].
        liveEvents.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID, DataSetTypes.LIVE, hasMorePages, timezoneID, currentPage);
    }

    /**
     * Loads upcoming events
     */
    public void getUpcomingEvents(DataCallback<TopPeopleInfo> callback, int requestID, String timezoneID, int currentPage) {
        // UpcomingEventsLoader reads args[2] as timezoneID and args[3] as currentPage. This list
        // has four entries, so both are present and the callback's own current page is not used.
        upcomingEvents.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID, DataSetTypes.UPCOMING, timezoneID, currentPage);
    }

    /**
     * Loads replay videos
     */
    public void getReplayVideos(DataCallback<VideoInfo> callback, int requestID, String timezoneID, int currentPage) {
        // ReplayVideosLoader sends only the session and the callback's current page. The whole
        // argument list comes back to the callback unchanged as onResult's trailing args.
        replayVideos.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID, DataSetTypes.REPLAYS, timezoneID, currentPage);
    }

    /**
     * Loads live events by hashtag
     */
    public void getLiveHashtagEvents(DataCallback<TopPeopleInfo> callback, int requestID, String hashTag) {
        // LiveHashtagEventsLoader reads args[0] as the request ID and args[1] as the hashtag.
        // args[2] is carried into the response and handed back to the callback.
        liveHashtagEvents.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID, hashTag, DataSetTypes.LIVE);
    }

    /**
     * Loads upcoming events by hashtag
     */
    public void getUpcomingHashtagEvents(DataCallback<TopPeopleInfo> callback, int requestID, String hashTag) {
        // Same layout as getLiveHashtagEvents: args[1] is the hashtag. UpcomingHashtagEventsLoader
        // does not read args[2]; it only returns to the callback.
        upcomingHashtagEvents.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID, hashTag, DataSetTypes.LIVE);
    }

    /**
     * Searches replay videos
     */
    public void findReplayVideos(DataCallback<VideoInfo> callback, int requestID, String hashTag) {
        // hashTag comes first here because FindReplayVideosLoader reads args[0] as the search
        // string. The request ID sits at args[1].
        findReplayVideos.execute(requestID, OncamApplication.getInstance().getService(), callback, hashTag, requestID, DataSetTypes.REPLAYS);
    }

    /**
     * Delivers a fixed list of fake people
     */
    public void getFakePeople(DataCallback<PeopleInfo> callback, int requestID) {
        // FakePeopleLoader builds its entries locally and calls the callback before execute
        // returns. execute still skips the call when the service is not bound.
        fakePeople.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID);
    }

    public void getFollowers(DataCallback<FollowerInfo> callback, int requestID) {
        // FollowersLoader casts args[0] to Integer, so requestID doubles as the ID sent to
        // getFollowersList. The profile grid request that follows passes a null timezone, a start
        // of 0, and requestID as both maxRecords and its request ID.
        followers.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID);

        // also loads the profile grid and alerts once it arrives
        getProfileGrid(
            new SimpleDataCallback<ProfileGrid>() {
                @Override
                public void onError(Exception ex) {

                }

                // SimpleDataCallback delivers inline, so this alert runs on whichever thread calls
                // ProfileGridResponse.
                @Override
                public void onResult(int requestID, ProfileGrid[] results, Object... args) {
                    OncamApplication.alert("got it!");
                }
            },
            null, 0, requestID
        );
    }

    /**
     * FriendUsersLoader sends the session user's ID and nothing from the argument list; args only
     * travel back to the callback.
     */
    public void getFriendUsers(DataCallback<FriendUserInfo> callback, int requestID) {
        friendUsers.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID);
    }

    /** Loads the friend list of userId for a paged adapter. */
    public void requestData(DataCallback<FriendUserInfo> callback, int userId) {
        // userId serves as both the request ID and the only argument. The service call itself
        // sends the session user's ID, so calls with different userId values differ only in what
        // the callback receives back.
        friendUsers.execute(userId, OncamApplication.getInstance().getService(), callback, userId);
    }

    /**
     * Conversation with userId from the connection's conversation list, delivered on the calling
     * thread: one Conversation when the list holds messages from that user, else none.
     */
    public void loadConversations(ResultCallback<Conversation> callback, int userId) {
        // Builds the result synchronously from the connection's conversation list, with no service
        // or loader involved.
        try {
            // Copies the list into a new ArrayList, so the scan and the Conversation use one
            // snapshot and later changes to the connection's list do not alter them.
            java.util.List<ConversationMessage> messages = new java.util.ArrayList<ConversationMessage>(OncamXmppConnection.getInstance().getConversationList());
            boolean withUser = false;
            // Scans every message without stopping early; withUser ends true if any message came
            // from userId. Example: senders 5, 42, 5 with userId 42 give true.
            for (ConversationMessage m : messages) withUser |= m.getFromUserId() == userId;
            // On a match, the one Conversation holds the whole snapshot, including messages from
            // other senders. Otherwise an empty array is delivered. userId is the request ID in
            // both cases.
            callback.onResult(userId, withUser ? new Conversation[] { new Conversation(userId, messages) } : new Conversation[0]);
        } catch (Exception ex) {
            callback.onError(ex);
        }
    }

    public void getPeople(DataCallback<TopPeopleInfo> callback, int requestID, String searchKey) {
        // PeopleLoader reads args[1] as the search key and uses an empty string when the list has
        // only one entry.
        people.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID, searchKey);
    }

    public void getConversations(DataCallback<Conversation> callback, int requestID) {
        // FakeConversationsLoader uses requestID as the other party's user ID in the generated
        // messages.
        conversations.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID);
    }

    public void getFakeEvents(DataCallback<EventInfo> callback, int requestID) {
        // Returns the same six generated events for every requestID, inline.
        fakeEvents.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID);
    }

    public void getFriendsLiveEvents(DataCallback<TopPeopleInfo> callback, int requestID) {
        // FriendsLiveEventsLoader sends only the session and the callback's paging values; args[0]
        // comes back to the callback with the results.
        friendsLiveEvents.execute(requestID, OncamApplication.getInstance().getService(), callback, requestID);
    }

    public void getProfileGrid(DataCallback<ProfileGrid> callback, String timezoneID, int startFrom, int maxRecords) {
        // maxRecords also serves as the request ID. ProfileGridLoader reads the args in order as
        // timezoneID (cast to String, may be null), startFrom and maxRecords.
        profileGrid.execute(maxRecords, OncamApplication.getInstance().getService(), callback, timezoneID, startFrom, maxRecords);
    }

    public void getSearchTop(DataCallback<SearchTopData> callback) {
        // No argument list is passed. The session user's ID becomes the request ID, and
        // SearchTopLoader sends only the session.
        searchTop.execute(OncamApplication.getInstance().getSession().getUserId(), OncamApplication.getInstance().getService(), callback);
    }

    public void searchLiveEvents(DataCallback<EventInfo> callback, String searchKey) {
        // The three search methods call the same service search and differ in their response
        // class; this one keeps liveSection as EventInfo items. args[0] is the search key, and the
        // session user's ID is the request ID.
        liveSearch.execute(
            OncamApplication.getInstance().getSession().getUserId(), OncamApplication.getInstance().getService(),
            callback, searchKey
        );
    }

    public void searchUpcomingEvents(DataCallback<EventInfo> callback, String searchKey) {
        // Same service search as searchLiveEvents; UpcomingSearchResponse keeps upcomingSection
        // instead.
        upcomingSearch.execute(
            OncamApplication.getInstance().getSession().getUserId(), OncamApplication.getInstance().getService(),
            callback, searchKey
        );
    }

    public void searchFilteredEvents(DataCallback<SearchFilteredData> callback, String searchKey) {
        // Same search again, delivered as the whole SearchFilteredData object rather than one
        // section.
        searchFiltered.execute(
            OncamApplication.getInstance().getSession().getUserId(), OncamApplication.getInstance().getService(),
            callback, searchKey
        );
    }

    /**
     * Base of every loader: subclasses implement fetch to start one request. Their response stubs
     * report back through deliver and deliverError, so the callback's isAsync choice is applied.
     */
    protected abstract class DataLoader<V extends HTTPObject> {
        public abstract void fetch(int requestID, IOncamService service, DataCallback<V> callback, Object... args);
        /**
         * Entry point used by ContactDataSet. When the service is not bound or no callback is
         * given, nothing is fetched and the callback is never called.
         */
        public void execute(int requestID, IOncamService service, DataCallback<V> callback, Object... args) {
            if (service != null && callback != null) {
                fetch(requestID, service, callback, args);
            }
        }
        /**
         * Wraps the result in a Runnable so the same delivery can run inline or be posted. args
         * become onResult's trailing arguments. results may be null where a response passes null
         * through.
         */
        protected void deliver(final int requestID, final DataCallback<V> callback, final V[] results, final Object... args) {
            final Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    callback.onResult(requestID, results, args);
                }
            };
            // Async callbacks such as BaseDataSetAdapter get results on AsyncNetworkThread's
            // CALLBACK thread. Others, such as SimpleDataCallback, run on whichever thread invoked
            // the response stub.
            if (callback.isAsync()) {
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(delivery);
            } else {
                delivery.run();
            }
        }
        /**
         * Error counterpart of deliver, with the same thread choice. ex may be null:
         * LiveSearchResponse and UpcomingSearchResponse pass null when the reply is null.
         */
        protected void deliverError(final int requestID, final DataCallback<V> callback, final Exception ex) {
            final Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    callback.onError(ex);
                }
            };
            if (callback.isAsync()) {
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(delivery);
            } else {
                delivery.run();
            }
        }
    }

    /** Callback with a single page that delivers results on the calling thread. */
    public static abstract class SimpleDataCallback<V extends HTTPObject> implements DataCallback<V> {
        /**
         * The one page this callback reports as both current and maximum.
         */
        public static final int DEFAULT_PAGE = 1;
        @Override
        public boolean hasMorePages() {
            // With the defaults this is 1 < 1, so false, and loaders that send !hasMorePages()
            // send true. A subclass that returns a current page below getMaxPage makes it true.
            return getCurrentPage() < getMaxPage();
        }
        @Override
        public int getCurrentPage() {
            // Tied to getMaxPage, so overriding only getMaxPage still leaves current equal to max
            // and hasMorePages false.
            return getMaxPage();
        }
        @Override
        public int getMaxPage() {
            return DEFAULT_PAGE;
        }
        @Override
        public boolean isAsync() {
            return false;
        }
    }

    /**
     * Contract every loader relies on: the page methods are read before the request is sent, and
     * isAsync decides where deliver runs. onResult receives the request ID given to execute plus
     * trailing args that depend on the loader.
     */
    public static interface DataCallback<V extends HTTPObject> {
        public void onResult(int requestID, V[] results, Object... args);
        public void onError(Exception ex);
        public boolean isAsync();
        public boolean hasMorePages();
        public int getCurrentPage();
        public int getMaxPage();
    }

    /**
     * Adapter base that receives its own data: isAsync returns true, so deliver posts onto the
     * CALLBACK thread. onResult and onError forward to onDataLoaded and onDataError, so subclasses
     * implement only those two. The paging answers derive from hasMoreData and getStartPage.
     */
    public static abstract class BaseDataSetAdapter<V extends HTTPObject> extends BaseAdapter implements DataCallback<V> {
        @Override
        public boolean isAsync() {
            return true;
        }
        public abstract void onDataLoaded(int token, V[] results, Object... args);
        public abstract void onDataError(Exception ex);
        @Override
        public void onResult(int requestID, V[] results, Object... args) { onDataLoaded(requestID, results, args); }
        @Override
        public void onError(Exception ex) { onDataError(ex); }
        /** Paging defaults: one page starting at 1. */
        public boolean hasMoreData() { return false; }
        public int getStartPage() { return 1; }
        public int getPageSize() { return 1; }
        @Override
        public boolean hasMorePages() { return hasMoreData(); }
        @Override
        public int getCurrentPage() { return getStartPage(); }
        @Override
        public int getMaxPage() { return getStartPage() + (hasMoreData() ? 1 : 0); }
        public int getDisplayModeCount() { return 1; }
        public int getItemTypeCount() { return 1; }
        /** Releases what the adapter holds; true when something was released. */
        public boolean close() { return false; }
    }

    /** Result of a one-off load. */
    public static interface ResultCallback<V> {
        public void onResult(int requestId, V[] result, Object... rest);
        public void onError(Exception ex);
    }

    /**
     * Expandable variant that keeps async delivery and leaves ExpandableListAdapter's methods to
     * subclasses.
     */
    public static abstract class ExpandableDataSetAdapter<V extends HTTPObject> extends BaseDataSetAdapter<V> implements ExpandableListAdapter {
        @Override
        public boolean isAsync() {
            return true;
        }
    }

}
