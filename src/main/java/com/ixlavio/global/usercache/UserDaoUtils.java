package com.ixlavio.global.usercache;

import android.content.Context;

import com.ixlavio.global.OncamApplication;

import java.util.List;

/**
 * Look-ups of the signed-in user's cached contacts.
 */
public class UserDaoUtils {
    private static UserDaoUtils instance;
    private final UserContactDao dao;

    public static synchronized UserDaoUtils getInstance(Context context) {
        if (instance == null) {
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
        return list.isEmpty() ? null : list.get(0);
    }
}
