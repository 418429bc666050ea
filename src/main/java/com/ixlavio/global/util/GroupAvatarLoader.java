/*
 * displayGroupAvatar tags the view with a key built from the member ids and shows a cached collage
 * at once when there is one. Otherwise it starts the group picture and looks up member urls on
 * TaskExecutor. With two or more urls it moves to the UI-type thread, where loadCollage fetches
 * each url through ImageLoader. When the last fetch reports back, it builds the collage with
 * CollageUtils, caches it under the key, and shows it only if the view still carries that key.
 */
package com.ixlavio.global.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a group call's avatar as a collage of up to four members' pictures (their urls from the
 * contact cache). With fewer than two member pictures the group's own picture (url) is shown.
 * Views are tagged with the member list, so a recycled row never gets another row's collage.
 */
public class GroupAvatarLoader {
	private static final String TAG = "GroupAvatarLoader";
	private static final int MAX_MEMBERS = 4;
	private static final GroupAvatarLoader instance = new GroupAvatarLoader();
	/**
	 * Keyed by Arrays.toString of the ids, e.g. "[3, 7, 9]", so the same members in another order
	 * form a separate entry. With the default sizeOf this holds at most 20 collages.
	 */
	private final LruCache<String, Bitmap> collages = new LruCache<String, Bitmap>(20);

	public static GroupAvatarLoader getInstance() {
		return instance;
	}

	public void displayGroupAvatar(final String url, final ImageView view, final int[] memberIds) {
		final String key = Arrays.toString(memberIds);
		view.setTag(key);
		Bitmap cached = collages.get(key);
		if (cached != null) {
			// Stops a pending group-url display from overwriting the cached collage later.
			ImageLoader.getInstance().cancelDisplayTask(view);
			view.setImageBitmap(cached);
			return;
		}
		// The group picture stays if fewer than two member pictures are found or load.
		ImageLoader.getInstance().displayImage(url, view);
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final List<String> urls = memberUrls(memberIds);
				if (urls.size() < 2) {
					return;
				}
				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
					@Override
					public void run() {
						loadCollage(key, view, urls);
					}
				});
			}
		});
	}

	private List<String> memberUrls(int[] memberIds) {
		List<String> urls = new ArrayList<String>();
		try {
			String owner = String.valueOf(CommonUtils.getCurrentUserId());
			UserContactDao dao = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao();
			for (int id : memberIds) {
				// Only members whose picture url was found count toward the limit, so later ids
				// can fill the places of members without pictures.
				if (urls.size() == MAX_MEMBERS) {
					break;
				}
				// Only contacts owned by the current user are searched. The first match is used,
				// with url1 preferred and url2 as fallback.
				List<UserContact> found = dao.queryBuilder().where(UserContactDao.Properties.UserId.eq("" + id),
						UserContactDao.Properties.ContactOwner.eq(owner)).list();
				if (found != null && !found.isEmpty()) {
					String url = found.get(0).getUrl1();
					if (url == null || url.length() == 0) {
						url = found.get(0).getUrl2();
					}
					if (url != null && url.length() > 0) {
						urls.add(url);
					}
				}
			}
		} catch (Exception e) {
			// The urls found before the failure are still returned.
			Log.ERROR(TAG, "member lookup failed", e);
		}
		return urls;
	}

	private void loadCollage(final String key, final ImageView view, final List<String> urls) {
		final Bitmap[] loaded = new Bitmap[urls.size()];
		// A one-element array serves as a counter the callbacks can change. Each url decrements it
		// once, whether it completes, fails or is cancelled. With 3 urls it goes 3→2→1→0, and the
		// third callback builds the collage.
		final int[] pending = { urls.size() };
		for (int i = 0; i < urls.size(); i++) {
			final int index = i;
			ImageLoader.getInstance().loadImage(urls.get(i), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
					loaded[index] = bitmap;
					done();
				}

				@Override
				public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
					done();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View v) {
					done();
				}

				private void done() {
					if (--pending[0] > 0) {
						return;
					}
					List<Bitmap> bitmaps = new ArrayList<Bitmap>();
					for (Bitmap b : loaded) {
						if (b != null) {
							bitmaps.add(b);
						}
					}
					// For example, 3 urls with 2 failed loads leave one bitmap, so no collage is
					// made and the group picture stays.
					if (bitmaps.size() < 2) {
						return;
					}
					Bitmap collage = CollageUtils.createCollage(bitmaps);
					collages.put(key, collage);
					// The row may have been rebound to another group while the loads ran; the
					// collage is cached either way.
					if (key.equals(view.getTag())) {
						ImageLoader.getInstance().cancelDisplayTask(view);
						view.setImageBitmap(collage);
					}
				}
			});
		}
	}
}
