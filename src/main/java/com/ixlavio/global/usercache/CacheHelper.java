/*
 * Opens the cache database once per process and builds its four DAOs over the same writable
 * connection. Creating or upgrading the schema is handed to each DAO's static createTable and
 * dropTable methods.
 */
package com.ixlavio.global.usercache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The app's cache database (contacts, call history, downloads, recordings) and its DAOs. One
 * instance per process; the DAOs are shared and safe to use from any thread.
 */
public class CacheHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "oncam_cache.db";
    /**
     * Raising this number makes onUpgrade drop and recreate all four tables, which discards every
     * cached row.
     */
    private static final int DB_VERSION = 1;
    private static CacheHelper instance;

    private final UserContactDao userContactDao;
    private final CallHistoryDao callHistoryDao;
    private final DownloadDao downloadDao;
    private final VideoRecordingDao videoRecordingDao;

    /**
     * Synchronized so that two threads cannot build two helpers. The application context is held
     * so no activity is kept alive.
     */
    public static synchronized CacheHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CacheHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening the database here runs onCreate or onUpgrade on the calling thread, so the
        // tables exist before any DAO is built.
        SQLiteDatabase db = getWritableDatabase();
        userContactDao = new UserContactDao(config(db, UserContactDao.class));
        callHistoryDao = new CallHistoryDao(config(db, CallHistoryDao.class));
        downloadDao = new DownloadDao(config(db, DownloadDao.class));
        videoRecordingDao = new VideoRecordingDao(config(db, VideoRecordingDao.class));
    }

    /**
     * IdentityScopeType.None turns off greenDAO's per-key entity cache, so each load builds new
     * entity objects.
     */
    private static DaoConfig config(SQLiteDatabase db, Class<? extends de.greenrobot.dao.AbstractDao<?, ?>> dao) {
        DaoConfig config = new DaoConfig(db, dao);
        config.initIdentityScope(IdentityScopeType.None);
        return config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        UserContactDao.createTable(db, true);
        CallHistoryDao.createTable(db, true);
        DownloadDao.createTable(db, true);
        VideoRecordingDao.createTable(db, true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored; every upgrade is a full drop and recreate.
        UserContactDao.dropTable(db, true);
        CallHistoryDao.dropTable(db, true);
        DownloadDao.dropTable(db, true);
        VideoRecordingDao.dropTable(db, true);
        onCreate(db);
    }

    public UserContactDao getUserContactDao() {
        return userContactDao;
    }

    public CallHistoryDao getCallHistoryDao() {
        return callHistoryDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    public VideoRecordingDao getVideoRecordingDao() {
        return videoRecordingDao;
    }
}
