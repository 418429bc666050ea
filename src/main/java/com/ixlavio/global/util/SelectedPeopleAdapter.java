package com.ixlavio.global.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.model.PeopleInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The strip of avatars of the people picked for a call. The list view showing it is turned by
 * -90 degrees to run horizontally, so each avatar is turned back by +90. The list given is the
 * caller's own, edited in place; notifyDataSetChanged redraws it.
 */
public class SelectedPeopleAdapter extends BaseAdapter {
	private final Context context;
	private final List<PeopleInfo> people;
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
			.showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();

	public SelectedPeopleAdapter(Context context, List<PeopleInfo> people) {
		this.context = context;
		this.people = people;
	}

	/** Keeps listView scrolled to the newest pick whenever the selection changes. */
	public void attachTo(final ListView listView) {
		registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (getCount() > 0) {
					listView.smoothScrollToPosition(getCount() - 1);
				}
			}
		});
	}

	@Override
	public int getCount() {
		return people.size();
	}

	@Override
	public PeopleInfo getItem(int position) {
		return people.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView avatar = (ImageView) convertView;
		if (avatar == null) {
			int size = DimenUtils.dpToPx(context, 48);
			avatar = new RoundedImageView(context);
			avatar.setLayoutParams(new AbsListView.LayoutParams(size, size));
			avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatar.setRotation(90f);
		}
		PeopleInfo person = getItem(position);
		String url = person.getUrl1();
		if (url == null || url.length() == 0) {
			url = person.getUrl2();
		}
		ImageLoader.getInstance().displayImage(url, avatar, options);
		return avatar;
	}
}
