/*
 * Reads and writes the signed-in user's UserContact rows through one greenDAO UserContactDao,
 * taken once from CacheHelper. The look-up filters on the ContactOwner column and the group store
 * writes it. Both use the session's user id as a string, so rows of other accounts on the same
 * device are neither matched nor replaced.
 */
package com.ixlavio.global.usercache;

import android.content.Context;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.model.PrivateRoomInfo;

import java.util.List;

/**
 * Look-ups of the signed-in user's cached contacts.
 */
public class UserDaoUtils {
    /**
     * Built by the first getInstance call and then reused, so a Context passed on later calls is
     * ignored.
     */
    private static UserDaoUtils instance;
    private final UserContactDao dao;

    public static synchronized UserDaoUtils getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context reaches CacheHelper; the dao chosen here stays fixed
            // while this static field holds the instance.
            instance = new UserDaoUtils(CacheHelper.getInstance(context).getUserContactDao());
        }
        return instance;
    }

    private UserDaoUtils(UserContactDao dao) {
        this.dao = dao;
    }

    /** The signed-in user's contact with this user id, or null. */
    public UserContact getUserContactById(String userId) {
        List<UserContact> list = dao.queryBuilder().where(
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId())),
                UserContactDao.Properties.UserId.eq(userId)).limit(1).list();
        // No order is given, so if several rows share this owner and user id, which one comes back
        // is up to the database.
        return list.isEmpty() ? null : list.get(0);
    }

    /** Keeps a private group of the signed-in user (section "2", user id = room id). */
    public void storeGroup(PrivateRoomInfo room) {
        String owner = String.valueOf(OncamApplication.getInstance().getSession().getUserId());
        // Deletes any earlier row for this owner, section and room before the insert, so storing
        // the same room again leaves one row instead of two; executeDeleteWithoutDetachingEntities
        // leaves entities already loaded in the DAO's identity scope as they are.
        dao.queryBuilder().where(UserContactDao.Properties.ContactOwner.eq(owner), UserContactDao.Properties.Section.eq("2"),
                UserContactDao.Properties.UserId.eq(room.roomId)).buildDelete().executeDeleteWithoutDetachingEntities();
        // The live flag is stored as 1 or 0.
        dao.insert(new UserContact(null, owner, "2", room.roomId, room.username, room.name, null, room.name, room.url,
                room.url, room.isLive ? 1 : 0, room.moderatorId, null, null, null, room.roomId, null, null, null, null));
    }
}
