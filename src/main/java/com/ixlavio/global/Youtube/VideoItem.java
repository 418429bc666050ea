/*
 * Holds one search result: video id, title, thumbnail URL, count, publish time, channel.
 */
package com.ixlavio.global.Youtube;

import com.google.api.client.util.DateTime;

import java.math.BigInteger;

public class VideoItem{
	public String VideoId;
	public String Title;
	public String ThumbnailURL;
	public BigInteger Count;
	public DateTime DateTime;
	public String ChannelId;
}
