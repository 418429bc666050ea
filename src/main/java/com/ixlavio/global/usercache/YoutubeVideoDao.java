/*
 * Stores and lists YoutubeVideoDto rows in a separate SQLite database opened through
 * SQLiteOpenHelper, with one shared instance built from the application context. saveVideoMetadata
 * upserts on the (USER_ID, VIDEO_ID) key. getRecent reads one user's rows ordered by TIMESTAMP
 * descending, up to a row limit, and getRecentVideos turns those rows into VideoItems. A failed
 * save is logged and swallowed, while database errors during a read reach the caller.
 */
package com.ixlavio.global.usercache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlavio.global.Youtube.VideoItem;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent-videos cache: each user's picked videos, one row per user and video, newest pick
 * first. Kept in its own SQLite database.
 */
public class YoutubeVideoDao extends SQLiteOpenHelper {

    private static final String TAG = YoutubeVideoDao.class.getSimpleName();
    private static final String DB_NAME = "youtube_videos.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "YOUTUBE_VIDEO";

    private static YoutubeVideoDao instance;

    public static synchronized YoutubeVideoDao getInstance(Context context) {
        // Holding the application context keeps the static instance from pinning an Activity.
        if (instance == null) instance = new YoutubeVideoDao(context.getApplicationContext());
        return instance;
    }

    private YoutubeVideoDao(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per user and video, and the NOT NULL TIMESTAMP
        // is what getRecent orders by.
        db.execSQL("CREATE TABLE " + TABLE + " (USER_ID INTEGER NOT NULL, VIDEO_ID TEXT NOT NULL, TITLE TEXT, "
                + "THUMBNAIL_URL TEXT, CHANNEL_ID TEXT, PUBLISHED_AT TEXT, VIEW_COUNT INTEGER, "
                + "TIMESTAMP INTEGER NOT NULL, PRIMARY KEY (USER_ID, VIDEO_ID))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table along with every cached pick and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Stores the pick; picking the same video again only moves it to the front. */
    public void saveVideoMetadata(YoutubeVideoDto dto) {
        // A null video id could not satisfy the NOT NULL key column, so such a pick is skipped
        // without any log.
        if (dto == null || dto.getVideoId() == null) return;
        ContentValues v = new ContentValues();
        v.put("USER_ID", dto.getUserId());
        v.put("VIDEO_ID", dto.getVideoId());
        v.put("TITLE", dto.getTitle());
        v.put("THUMBNAIL_URL", dto.getThumbnailUrl());
        v.put("CHANNEL_ID", dto.getChannelId());
        v.put("PUBLISHED_AT", dto.getPublishedAt());
        v.put("VIEW_COUNT", dto.getViewCount());
        // The caller's timestamp is stored; generateDTO stamps the current time, so saving a video
        // again moves it to the front.
        v.put("TIMESTAMP", dto.getTimestamp());
        try {
            // CONFLICT_REPLACE removes the existing row with the same user and video before
            // inserting, so title, view count and timestamp all take the new values.
            getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // The error is only logged, and the caller is not told that the save failed.
            Log.ERROR(TAG, "saving video " + dto.getVideoId() + " failed: " + e);
        }
    }

    /** The user's picks, newest first, at most limit of them. */
    public List<YoutubeVideoDto> getRecent(long userId, int limit) {
        List<YoutubeVideoDto> list = new ArrayList<YoutubeVideoDto>();
        // The limit becomes SQL LIMIT after the descending order: with 10 saved picks and a limit
        // of 3, the three newest come back. A null column list selects every column.
        Cursor c = getReadableDatabase().query(TABLE, null, "USER_ID = ?", new String[]{String.valueOf(userId)},
                null, null, "TIMESTAMP DESC", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                YoutubeVideoDto dto = new YoutubeVideoDto();
                dto.setUserId(c.getLong(c.getColumnIndexOrThrow("USER_ID")));
                dto.setVideoId(c.getString(c.getColumnIndexOrThrow("VIDEO_ID")));
                dto.setTitle(c.getString(c.getColumnIndexOrThrow("TITLE")));
                dto.setThumbnailUrl(c.getString(c.getColumnIndexOrThrow("THUMBNAIL_URL")));
                dto.setChannelId(c.getString(c.getColumnIndexOrThrow("CHANNEL_ID")));
                dto.setPublishedAt(c.getString(c.getColumnIndexOrThrow("PUBLISHED_AT")));
                dto.setViewCount(c.getLong(c.getColumnIndexOrThrow("VIEW_COUNT")));
                dto.setTimestamp(c.getLong(c.getColumnIndexOrThrow("TIMESTAMP")));
                list.add(dto);
            }
        } finally {
            // The finally block closes the cursor even when a column look-up throws.
            c.close();
        }
        return list;
    }

    /** Same as getRecent, as the lists' VideoItems. */
    public List<VideoItem> getRecentVideos(long userId, int limit) {
        List<VideoItem> items = new ArrayList<VideoItem>();
        for (YoutubeVideoDto dto : getRecent(userId, limit)) items.add(dto.toVideoItem());
        return items;
    }
}
