/*
 * Content provider for search suggestions under com.ixlavio.global.search. Only lookup URIs return
 * rows: when selectionArgs[0] holds at least three characters, it asks the session's client API
 * for cached hashtag completions and returns each one as a row with a view intent. Every other
 * registered path returns an empty MatrixCursor whose columns depend on whether an item segment
 * was given. Nested classes supply each path name and its column sets, and the static block maps
 * those paths to match codes. Insert, update and delete change nothing.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.HashtagData;

import java.util.List;

public class OncamSearchProvider extends OncamContentProvider {

    public static final String TAG = OncamSearchProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.ixlavio.global.search";
    /**
     * These literal paths must stay equal to the nested classes' PATH values, which the matcher
     * actually uses.
     */
    public static final Uri LOOKUP_URI = Uri.parse("content://com.ixlavio.global.search/lookup");
    public static final Uri UPCOMING_URI = Uri.parse("content://com.ixlavio.global.search/upcoming");
    public static final Uri LIVE_URI = Uri.parse("content://com.ixlavio.global.search/live");
    public static final Uri REPLAYS_URI = Uri.parse("content://com.ixlavio.global.search/replays");
    public static final Uri PEOPLE_URI = Uri.parse("content://com.ixlavio.global.search/people");
    private static final int CODE_LOOKUP = 200;
    private static final int CODE_UPCOMING = 201;
    private static final int CODE_UPCOMING_ITEM = 202;
    private static final int CODE_LIVE = 203;
    private static final int CODE_LIVE_ITEM = 204;
    private static final int CODE_REPLAYS = 205;
    private static final int CODE_REPLAYS_ITEM = 206;
    private static final int CODE_PEOPLE = 207;
    private static final int CODE_PEOPLE_ITEM = 208;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SEARCH_VERSION = 3;


    // The lower-cased simple class name is used as the URI path.
    @SuppressWarnings("unused")
    public static class Replays {
        /**
         * Renaming a nested class changes its PATH and therefore the URIs it matches; toLowerCase
         * here uses the default locale, and the annotation silences the lint warning about that.
         */
        @SuppressLint("DefaultLocale")
        public static final String PATH = Replays.class.getSimpleName().toLowerCase();

        /**
         * Full suggestion columns for item URIs; addRow values must follow this order: id, shown
         * text, intent action, intent data.
         */
        public static final String[] COLUMNS = new String[]{
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1, // 1
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION, // 2
                SearchManager.SUGGEST_COLUMN_INTENT_DATA // 3
        };
        /**
         * Used for the bare list path, giving an empty cursor whose only column is _id.
         */
        public static final String[] ID_COLUMNS = new String[]{
                "_id"
        };
    }

    @SuppressWarnings("unused")
    public static class Live {
        @SuppressLint("DefaultLocale")
        public static final String PATH = Live.class.getSimpleName().toLowerCase();

        public static final String[] COLUMNS = new String[]{
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1, // 1
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION, // 2
                SearchManager.SUGGEST_COLUMN_INTENT_DATA // 3
        };
        public static final String[] ID_COLUMNS = new String[]{
                "_id"
        };
    }

    @SuppressWarnings("unused")
    public static class Upcoming {
        @SuppressLint("DefaultLocale")
        public static final String PATH = Upcoming.class.getSimpleName().toLowerCase();

        public static final String[] COLUMNS = new String[]{
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1, // 1
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION, // 2
                SearchManager.SUGGEST_COLUMN_INTENT_DATA // 3
        };
        public static final String[] ID_COLUMNS = new String[]{
                "_id"
        };
    }

    @SuppressWarnings("unused")
    public static class People {
        @SuppressLint("DefaultLocale")
        public static final String PATH = People.class.getSimpleName().toLowerCase();

        public static final String[] COLUMNS = new String[]{
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1, // 1
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION, // 2
                SearchManager.SUGGEST_COLUMN_INTENT_DATA // 3
        };
        public static final String[] ID_COLUMNS = new String[]{
                "_id"
        };
    }

    public static class Lookup {
        @SuppressLint("DefaultLocale")
        public static final String PATH = Lookup.class.getSimpleName().toLowerCase();

        /**
         * The only column set that query fills with rows, one per hashtag.
         */
        public static final String[] COLUMNS = new String[]{
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1, // 1
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION, // 2
                SearchManager.SUGGEST_COLUMN_INTENT_DATA // 3
        };
        public static final String[] ID_COLUMNS = new String[]{
                "_id"
        };
    }

    static {
        // lookup and lookup/<term> both give CODE_LOOKUP; the term in the path is ignored and the
        // search text comes from selectionArgs.
        URI_MATCHER.addURI(AUTHORITY, Lookup.PATH, CODE_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, Lookup.PATH + "/*", CODE_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, Upcoming.PATH, CODE_UPCOMING);
        URI_MATCHER.addURI(AUTHORITY, Upcoming.PATH + "/*", CODE_UPCOMING_ITEM);
        URI_MATCHER.addURI(AUTHORITY, Live.PATH, CODE_LIVE);
        URI_MATCHER.addURI(AUTHORITY, Live.PATH + "/*", CODE_LIVE_ITEM);
        URI_MATCHER.addURI(AUTHORITY, Replays.PATH, CODE_REPLAYS);
        URI_MATCHER.addURI(AUTHORITY, Replays.PATH + "/*", CODE_REPLAYS_ITEM);
        URI_MATCHER.addURI(AUTHORITY, People.PATH, CODE_PEOPLE);
        URI_MATCHER.addURI(AUTHORITY, People.PATH + "/*", CODE_PEOPLE_ITEM);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Stays null for a lookup with no usable query or no hashtags, so the caller receives null
        // rather than an empty cursor.
        MatrixCursor cursor = null;
        String[] columns = null;
        String query;
        switch (URI_MATCHER.match(uri)) {
            case CODE_LOOKUP:
                columns = Lookup.COLUMNS;
                query = null;
                // Only the first selection argument is read; the selection string itself is
                // ignored.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    query = selectionArgs[0];
                }
                // Shorter text skips the API call: "ca" returns null, while "cat" is sent along
                // with the session's user id.
                if (query != null && query.length() >= 3) {
                    List<HashtagData> hashtags = OncamApplication.getInstance().getSession().getClientApi()
                            .getAutocompleteHashtagCached(OncamApplication.getInstance().getSession().getUserId(), query);

                    if (hashtags != null && hashtags.size() > 0) {
                        cursor = new MatrixCursor(columns);
                        for (HashtagData hashtag : hashtags) {
                            // Puts the hashtag value in both the shown text and the intent data,
                            // with ACTION_VIEW between them, matching Lookup.COLUMNS.
                            cursor.addRow(new Object[]{hashtag.id, hashtag.value,
                                    Intent.ACTION_VIEW, hashtag.value});
                        }
                    }
                }
                break;
            // The item code sets the full COLUMNS and falls through to the list case, which fills
            // in ID_COLUMNS only while columns is still null. Either way the cursor has no rows,
            // and upcoming, live and replays below use the same pattern.
            case CODE_PEOPLE_ITEM:
                columns = People.COLUMNS;
            case CODE_PEOPLE:
                if (columns == null) {
                    columns = People.ID_COLUMNS;
                }
                cursor = new MatrixCursor(columns);
                break;
            case CODE_UPCOMING_ITEM:
                columns = Upcoming.COLUMNS;
            case CODE_UPCOMING:
                if (columns == null) {
                    columns = Upcoming.ID_COLUMNS;
                }
                cursor = new MatrixCursor(columns);
                break;
            case CODE_LIVE_ITEM:
                columns = Live.COLUMNS;
            case CODE_LIVE:
                if (columns == null) {
                    columns = Live.ID_COLUMNS;
                }
                cursor = new MatrixCursor(columns);
                break;
            case CODE_REPLAYS_ITEM:
                columns = Replays.COLUMNS;
            case CODE_REPLAYS:
                if (columns == null) {
                    columns = Replays.ID_COLUMNS;
                }
                cursor = new MatrixCursor(columns);
                break;
            default:
                // Any URI outside the registered authority and paths throws instead of returning
                // null.
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        // Nothing to open; lookup data comes from the session at query time.
        return true;
    }
}
