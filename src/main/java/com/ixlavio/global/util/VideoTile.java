package com.ixlavio.global.util;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.model.UserInfo;

import java.util.List;

/**
 * One chatter's place in the call layout, built from an LMMD entry scaled to the screen: the user,
 * the tile's size and its offset from the top-left corner, and the nv flag.
 */
public class VideoTile {
	private final UserInfo userInfo;
	private final int width;
	private final int height;
	private final int marginLeft;
	private final int marginTop;
	private final int nv;

	public VideoTile(UserInfo userInfo, int width, int height, int marginLeft, int marginTop, int nv) {
		this.userInfo = userInfo;
		this.width = width;
		this.height = height;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.nv = nv;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public UserInfo getUser() { return userInfo; } // alias of getUserInfo
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getMarginLeft() { return marginLeft; }
	public int getMarginTop() { return marginTop; }

	private int userId() {
		return (userInfo == null || userInfo.getUserId() == null) ? 0 : userInfo.getUserId();
	}

	/** Same user, same rectangle and same nv flag. */
	public static boolean isSameTile(VideoTile t1, VideoTile t2) {
		if (t1 == t2) return true;
		if (t1 == null || t2 == null) return false;
		return t1.userId() == t2.userId() && t1.width == t2.width && t1.height == t2.height
				&& t1.marginLeft == t2.marginLeft && t1.marginTop == t2.marginTop && t1.nv == t2.nv;
	}

	/** Both lists hold the same tiles in the same order. */
	public static boolean isSameLayout(List<VideoTile> l1, List<VideoTile> l2) {
		if (l1 == null || l2 == null) return l1 == l2;
		if (l1.size() != l2.size()) return false;
		for (int i = 0; i < l1.size(); i++) {
			if (!isSameTile(l1.get(i), l2.get(i))) return false;
		}
		return true;
	}

	/** Index of the session user's tile, or -1 when the layout has none. */
	public static int indexOfLocalUser(List<VideoTile> tiles) {
		int self = OncamApplication.getInstance().getSession().getUserId();
		for (int i = 0; i < tiles.size(); i++) {
			if (tiles.get(i).userInfo != null && tiles.get(i).userId() == self) return i;
		}
		return -1;
	}
}
