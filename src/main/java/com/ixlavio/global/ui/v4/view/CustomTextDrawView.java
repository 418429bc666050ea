/*
 * Stacks three children in one frame: the ripple, a centre-cropped collage picture and a centred
 * title. Most setters store call state and call refresh, which works out each child's visibility
 * from that state. setUserIds and setIsChatter only store, so their effect shows on the next
 * refresh. reset returns the fields to their starting values except chatter, and leaves the
 * ripple's inverse setting alone.
 */
package com.ixlavio.global.ui.v4.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.util.VideoTile;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer over the call's videos: a pulsing ripple behind the caller while the call is being
 * set up, the call title or the names of the members, and the collage picture of the host.
 */
public class CustomTextDrawView extends FrameLayout {

	/** Concentric rings drawn around the centre; inverse draws them shrinking instead of growing. */
	public static class RippleBackground extends android.view.View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean inverse = false;
		/**
		 * Animation position from 0 to 99, moved 2 steps per frame.
		 */
		private int phase = 0;

		public RippleBackground(Context context) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		}

		public void setInverse(boolean inverse) {
			this.inverse = inverse;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Rings reach at most half the smaller side, so they stay inside the view.
			float max = Math.min(getWidth(), getHeight()) / 2f;
			for (int i = 1; i <= 3; i++) {
				// The rings are 33 apart in the cycle: at phase 0 their steps are 0.33, 0.66 and
				// 0.99.
				float step = ((phase + i * 33) % 100) / 100f;
				float r = max * (inverse ? 1 - step : step);
				// Alpha falls as step rises, so step 0.66 gives alpha 86; inverse rings also fade
				// as step rises, now near the centre.
				paint.setAlpha((int) (255 * (1 - step)));
				canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
			}
			// The next frame is scheduled 40 ms later only while visible; once hidden the loop
			// stops until the next onDraw.
			if (getVisibility() == VISIBLE) {
				phase = (phase + 2) % 100;
				postInvalidateDelayed(40);
			}
		}
	}

	private final RippleBackground ripple;
	private final ImageView collageView;
	private final TextView titleView;
	private final List<UserInfo> members = new ArrayList<UserInfo>();
	private final List<VideoTile> tiles = new ArrayList<VideoTile>();
	/**
	 * Never null; the setter and getter clone the array, so callers cannot change it afterwards.
	 */
	private int[] userIds = new int[0];
	private String title;
	private boolean chatter = false;
	private boolean callStarted = false;
	private boolean firstFrameReceived = false;
	/**
	 * -1 means no collage; refresh hides the collage while this is below 0.
	 */
	private int collageUserId = -1;

	public CustomTextDrawView(Context context) {
		this(context, null);
	}

	public CustomTextDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ripple = new RippleBackground(context);
		// The order of addView sets the drawing order: ripple at the bottom, collage above it,
		// title on top.
		addView(ripple, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		collageView = new ImageView(context);
		collageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(collageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public RippleBackground getRippleBackground() {
		return ripple;
	}

	public void setTitle(String title) {
		this.title = title;
		refresh();
	}

	public void setUser(UserInfo user) {
		members.clear();
		if (user != null) {
			members.add(user);
		}
		refresh();
	}

	public void setUserIds(int[] userIds) {
		this.userIds = userIds != null ? userIds.clone() : new int[0];
	}

	public int[] getUserIds() {
		return userIds.clone();
	}

	/** The members' names joined by ", ", or "" when none is known. */
	public String getMembersName() {
		StringBuilder names = new StringBuilder();
		for (UserInfo user : members) {
			// Uses the real name when it holds non-blank text, otherwise the user name, and skips
			// a user with neither; "Ana" and "bob" give "Ana, bob".
			String name = user.getRealname() != null && user.getRealname().trim().length() > 0 ? user.getRealname() : user.getUserName();
			if (name == null) {
				continue;
			}
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(name.trim());
		}
		return names.toString();
	}

	/** Sets the video tiles drawn under the text. */
	public void setTiles(List<VideoTile> tiles) {
		this.tiles.clear();
		if (tiles != null) {
			this.tiles.addAll(tiles);
		}
		refresh();
	}

	public void setIsChatter(boolean chatter) {
		this.chatter = chatter;
	}

	public void setCallStarted(boolean started) {
		callStarted = started;
		refresh();
	}

	public void setFirstVideoFrameReceived(boolean received) {
		firstFrameReceived = received;
		refresh();
	}

	public void setCollage(int userId, Bitmap collage) {
		collageUserId = userId;
		collageView.setImageBitmap(collage);
		refresh();
	}

	/** The ripple runs until the call starts; the collage and text hide once video is flowing. */
	public void refresh() {
		// The ripple shows until the call starts; when its visibility returns, the next draw
		// restarts its animation.
		ripple.setVisibility(callStarted ? GONE : VISIBLE);
		// The collage shows only while a collage user is set and no video frame has arrived.
		collageView.setVisibility(firstFrameReceived || collageUserId < 0 ? GONE : VISIBLE);
		// A non-empty title wins; otherwise the members' names are shown.
		String text = title != null && title.length() > 0 ? title : getMembersName();
		titleView.setText(text);
		// Hidden only once video flows for a non-chatter with more than one tile: two tiles hide
		// it, one tile keeps it.
		titleView.setVisibility(firstFrameReceived && !chatter && tiles.size() > 1 ? GONE : VISIBLE);
		invalidate();
	}

	/** Back to the state before a call: no members, tiles, title or collage. */
	public void reset() {
		members.clear();
		tiles.clear();
		userIds = new int[0];
		title = null;
		callStarted = false;
		firstFrameReceived = false;
		collageUserId = -1;
		collageView.setImageBitmap(null);
		refresh();
	}
}
