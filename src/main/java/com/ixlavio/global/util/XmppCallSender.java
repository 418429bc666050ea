/*
 * Builds and sends the app's call and chat XMPP stanzas through one shared instance. Plain
 * requests (call history, favorite rooms, group join, avatar message) are wrapped in NetworkTasks
 * and posted to a named AsyncNetworkThread. The call-signalling methods build ad-hoc command IQs
 * on the caller's thread and send them right away. Most of them pick a connection by mode:
 * OncamXmppConnection when OncamClientBridge reports application mode, otherwise XmppManager.
 * Start, join, accept and live-call presence packets that cannot go out are parked in CallManager,
 * keyed by call id, for sendPacket to deliver later. parseUserInfoXml is the one inbound helper,
 * turning a user-info packet into a map.
 */
package com.ixlavio.global.util;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamClientBridge;
import com.ixlavio.global.Youtube.v5.YoutubeManager;
import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.util.xmpp.PacketItem;
import com.ixlavio.global.util.xmpp.XmppMessage;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmppCallSender
{
	private static final String TAG = XmppCallSender.class.getSimpleName();
	/**
	 * volatile is needed for the double-checked locking below, so a thread that sees a non-null
	 * reference also sees the fully constructed object.
	 */
	private static volatile XmppCallSender instance;
	
	/**
	 * Worker fetched by the name "_xmpp"; every NetworkTask built in this class is posted here
	 * instead of running on the caller's thread.
	 */
	private AsyncNetworkThread asyncThread;

	
	/**
	 * Lazy creation with two null checks: the inner check under the class lock stops two threads
	 * that both saw null from each building an instance.
	 */
	public static XmppCallSender getInstance()
	{
		if (instance == null)
		{
			synchronized (XmppCallSender.class)
			{
				if (instance == null)
				{
					instance = new XmppCallSender();
				}
			}
		}
		
		return instance;
	}
	
	
	private XmppCallSender()
	{
		asyncThread = AsyncNetworkThread.getInstance("_xmpp");
	}
	
	/**
	 * Sends a GET IQ whose only child is an empty callhistory element in its own namespace; any
	 * reply is not read here, because execute returns null and handleResult does nothing.
	 */
	public void requestCallHistory()
	{
		Log.INFO(TAG, "");
		
		AsyncNetworkThread.NetworkTask task = new AsyncNetworkThread.NetworkTask()
		{
			@Override
			public Object call() throws Exception
			{
				return execute();
			}
			
			@Override
			public void onResult(Object result)
			{
				// execute only ever returns null, so this cast always yields null.
				handleResult((Void) result);
			}
			
			public Void execute() throws Exception
			{
					IQ callhisIQ = new IQ()
					{
						@Override
						public String getChildElementXML()
						{
							return String.format("<callhistory " +
									"xmlns=\"%s\"/>", "oncam:call:history");
						}
					};
				
				// The IQ goes to the server's domain rather than to a user address.
				callhisIQ.setTo("xmpp.example");
				callhisIQ.setType(IQ.Type.GET);

				Log.DEBUG("fetch history", callhisIQ.toXML());
				
					OncamXmppConnection.getInstance().getConnection()
									.sendPacket(callhisIQ);

				return null;
			}
			
			@Override
			public void onException(Exception ex)
			{
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
			
			public void handleResult(Void result)
			{
				// The result received from execute() is empty, no need to
				// process it here
			}
		};
		
		asyncThread.post(task);
	}
	
	
	/**
	 * Joins the multi-user chat room roomName on the conference service, using the session's user
	 * id as the nickname; the work runs on the worker thread.
	 */
	public void joinGroupChat(final String roomName)
	{
		AsyncNetworkThread.NetworkTask networkTask = new AsyncNetworkThread.NetworkTask()
		{
			@Override
			public Object call() throws Exception
			{
				return execute();
			}
			
			public Void execute() throws Exception
			{
				Log.DEBUG(TAG, "sending xmpps to join " + roomName + " room");
				
				MultiUserChat multiUserChat;
				
					String userId = String.valueOf(
							OncamApplication.getInstance().getSession().getUserId());
					
					XMPPConnection connection = OncamXmppConnection.
							getInstance().getConnection();
					// With no connection the task does nothing and reports nothing.
					if (connection != null)
					{
						// Failures of the room join are caught and logged inside execute, so
						// onException only sees exceptions raised outside this block.
						try
						{
							multiUserChat = new MultiUserChat(connection,
									roomName + "@" +
									"conference.xmpp.example");
							multiUserChat.join(userId);
						}
						catch (Exception ex)
						{
							Log.ERROR(TAG, "Exception thrown while sending xmpp packet to join group "+ roomName);
							ex.printStackTrace();
						}
					}
				return null;
			}
			
			@Override
			public void onException(Exception ex)
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
				
			}
			
			
		};
		
		asyncThread.post(networkTask);
	}
	

	/**
	 * Queries the conference service for favorite rooms with a GET IQ; when there is no connection
	 * nothing is sent.
	 */
	public void requestFavoriteRooms()
	{
		AsyncNetworkThread.NetworkTask task = new AsyncNetworkThread.NetworkTask()
		{
			@Override
			public Object call() throws Exception
			{
				return execute();
			}
			
			@Override
			public void onResult(Object result)
			{
				handleResult((Void) result);
			}
			
			public Void execute() throws Exception
			{
				XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
				if (connection != null)
				{
					IQ favRoomIQ = new IQ()
						{
							@Override
							public String getChildElementXML()
							{
								return String.format(
										"<query xmlns=\"%s\" />",
										"jabber:iq:favoriterooms");
							}
						};
					
					// The sender is the user's bare address: the numeric session user id followed
					// by the server domain.
					favRoomIQ.setFrom(OncamApplication.getInstance().getSession().getUserId()+"@"+ "xmpp.example");
					favRoomIQ.setTo("conference.xmpp.example");
					favRoomIQ.setType(IQ.Type.GET);
						UiUtils.logLn("PG:2308 : message : "
								+ favRoomIQ.toXML());
					
						OncamXmppConnection.getInstance().getConnection().
								sendPacket(favRoomIQ);
				}
				
				return null;
			}
			
			@Override
			public void onException(Exception ex)
			{
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
			
			public void handleResult(Void result)
			{
				// The result received from execute() is empty, no need to
				// process it here
			}
		};
		
		asyncThread.post(task);
	}
	
	/**
	 * Sends the new avatar URL as the body of a chat message addressed to the server domain,
	 * tagged with the "avatar" subtype.
	 */
	public void sendProfileImage(final String imageUrl)
	{
		Log.INFO(TAG, "profile image updated");
		
		AsyncNetworkThread.NetworkTask networkTask = new AsyncNetworkThread.NetworkTask()
		{
			@Override
			public Object call() throws Exception
			{
				return execute();
			}
			
			@Override
			public void onResult(Object result)
			{
				handleResult((Void) result);
			}
			
			public Void execute() throws Exception
			{
					final Message msg = new Message(
							"xmpp.example", Message.Type.chat)
					{
						@Override
						public String getXmlns()
						{
							return "";
							
						};
					};
					
					// The sender address is built the same way as in requestFavoriteRooms: user
					// id, "@", server domain.
					msg.setFrom(OncamApplication.getInstance().getSession().getUserId()+"@"+ "xmpp.example");
					XmppMessage.setSubtype(msg, "avatar");
					msg.setBody(imageUrl);
					android.util.Log.d(TAG,
							"sendProfileUpdateImage() -:- msg.toXML() ==> "
									+ msg.toXML());
					
					OncamXmppConnection.getInstance().getConnection().
							sendPacket(msg);
				
				return null;
			}
			
			@Override
			public void onException(Exception ex)
			{
				Log.ERROR(TAG,
						"sendProfileUpdateImage : Exception");
			}
			
			public void handleResult(Void result)
			{
				// The result received from execute() is empty, no need to
				// process it here
			}
		};
		
		asyncThread.post(networkTask);
	}
	
	
	public void handleInviteList(ArrayList<String> invitees, int mode, int size)
	{
		
	}
	
	/**
	 * Announces the end of a public call: a JSON payload with token onCallEnd and the call id
	 * rides inside a command IQ for the checkdropincall node. It is sent synchronously on the
	 * caller's thread. Unlike the start and join methods, a packet that cannot be sent is not
	 * parked in CallManager; it is simply not sent.
	 */
	public void sendEndPublicCall(final String call_id)
	{
		JSONObject object = new JSONObject();
		
		Log.DEBUG(TAG, "host mode, public call");
		
		try
		{
			object.put("token", "onCallEnd");
			object.put("type", "publiccall");
			object.put("type", "publiccall");
			object.put("callType", "end");
			object.put("callId", call_id);
		
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		
		// The anonymous IQ below rebuilds its XML from object on every toXML() call.
		
		IQ commandpacket = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='" + "http://jabber.org/protocol/commands" + "' node='" + "checkdropincall" + "' action='" + "execute" + "'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='publiccall' calltype='" + "end" + "' callid='" + call_id
						+ "'>" + "<value>" + object.toString() + "</value>" + "</field>" + "</x>" + "</command>";
			}
		};
		// setDefaultXmlns is a static setter, so it acts on IQ as a class, not only on this
		// packet.
		IQ.setDefaultXmlns("jabber:client");
		// Addressed to the caller's own user id on the forward service.
		commandpacket.setTo(OncamApplication.getInstance().getSession().getUserId() + "@" + "forward.xmpp.example");
		commandpacket.setType(IQ.Type.SET);
		PacketItem.setPriority(commandpacket, 1);
		Log.INFO(TAG, "IQ message : " + commandpacket.toXML());
		UiUtils.logLn("PG: NO_INCOMING: XML: " + commandpacket.toXML());
		
		try
		{
			// Application mode sends only when OncamXmppConnection has a connection; any other
			// mode sends only when XmppManager is logged in; otherwise the packet is dropped.
			if (OncamClientBridge.isApplicationMode())
			{
				if (OncamXmppConnection.getInstance().getConnection() != null)
					{
						OncamXmppConnection.getInstance().getConnection().sendPacket(commandpacket);
						UiUtils.logLn("PG: NO_INCOMING: sent: XML: "
										+ commandpacket.toXML());
					}
			}
			else if (XmppManager.getInstance().isLoggedIn())
			{
				XmppManager.getInstance().getConnection().sendPacket(commandpacket);
			}
		}
		catch (Exception ex)
		{
			Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + commandpacket.getTo());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Announces a new public call: the JSON payload describes the host (picture URL, username,
	 * first and last name) and the call id, and the content field carries snake_mode as "true" or
	 * "false", calltype "init" and an empty pn_text. When no send is possible, the packet is
	 * parked in CallManager under the plain call id.
	 */
	public void sendStartPublicCall(boolean snake_mode,
			final String call_id)
	{
		Log.INFO(TAG, "");
		JSONObject object = new JSONObject();
		try
		{
			object.put("token", "onCalltoken");
			object.put("callType", "publiccall");
			object.put("callId", call_id);
			object.put(
					"userImage",
						OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl());
			object.put(
					"username",
						OncamApplication.getInstance().getSession().getUser().getUserName());
			object.put(
					"firstname",
						OncamApplication.getInstance().getSession().getUser().getFirstName());
			object.put("lastname",
						OncamApplication.getInstance().getSession().getUser().getLastName());
			object.put("callType", "publiccall");
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		
		IQ commandpacket = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				
				String xData = "<field var='duration'>" + "<value>" + "-1"
						+ "</value>" + "</field>"
						+ "<field var='start_time'>" + "<value>"
						+ Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
						+ "</value>" + "</field>"
						+ "<field var='description'>"
						+ "<value>" + "</value>" + "</field>";
				
				// The JSON text sits inside a value element, so it is XML-escaped first; quotes
				// and angle brackets in names would otherwise break the stanza.
				String content = StringUtils.escapeForXML(object.toString());
				return "<command xmlns='" + "http://jabber.org/protocol/commands" + "' node='" + "checkdropincall" + "' action='" + "execute" + "'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' snake_mode='" + (snake_mode ? "true" : "false") + "' type='publiccall" + "' calltype='" + "init" + "' callid='" + call_id
						+ "' " + "pn_text='" + StringUtils.escapeForXML("") + "'>" + "<value>" + content + "</value>" + "</field>" + "</x>"
						+ "</command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		// As in sendEndPublicCall, the target is the host's own user id on the forward service.
		commandpacket.setTo(OncamApplication.getInstance().getSession().getUser().getUserId().toString() + "@" + "forward.xmpp.example");
		commandpacket.setType(IQ.Type.SET);
		PacketItem.setPriority(commandpacket, 1);
		// A fresh id from Packet.nextID is set explicitly before the packet is logged, sent or
		// parked.
		commandpacket.setPacketID(Packet.nextID());
		Log.INFO(TAG, "IQ message is : " + commandpacket.toXML());
		UiUtils.logLn("PG: NO_INCOMING: XML: " + commandpacket.toXML());
		try
		{
			if (OncamClientBridge.isApplicationMode())
			{
				// Only an authenticated connection is used; a connected but unauthenticated
				// session falls through to parking.
				if ( OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
				{
					boolean sent = OncamXmppConnection.getInstance().sendStartCallXmpp(commandpacket);
					if (sent)
						UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + commandpacket.toXML());
				}
				else
				{
					// If CallManager has no instance yet, the packet is neither sent nor kept.
					if (CallManager.getInstance() != null)
						{
							CallManager.getInstance().putPacket(call_id, commandpacket);
						}
				}
			}
			else if (XmppManager.getInstance().isLoggedIn())
			{
				boolean sent = XmppManager.getInstance().sendPacket(commandpacket);
				if(sent)
					UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + commandpacket.toXML());
			}
			else
			{
				if (CallManager.getInstance() != null)
					{
						CallManager.getInstance().putPacket(call_id, commandpacket);
					}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Static, unlike its neighbours, so it can be called without getInstance. It tells the caller
	 * (userId on the forward service) that this user accepted private call call_id. No mode check
	 * is made: it always tries OncamXmppConnection and parks the packet under call_id when that is
	 * not authenticated.
	 */
	public static void acceptCall(final String call_id, int userId)
	{
		
		Log.INFO(TAG, "");
		
		JSONObject object = new JSONObject();
		try
		{
			object.put("token", "acceptcall");
			object.put("callType", "private");
			object.put("callId", call_id);
			
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		
		IQ commandpacket = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				
				// This JSON is placed in the value element without escaping, unlike in
				// sendStartPublicCall.
				String content = object.toString();
				return "<command xmlns='" + "http://jabber.org/protocol/commands" + "' node='" + "checkdropincall" + "' action='" + "execute" + "'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='" + "acceptcall" + "' callid='" + call_id + "'>" + "<value>"
						+ content + "</value>" + "</field>" + "</x>" + "</command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		commandpacket.setTo(userId + "@" + "forward.xmpp.example");
		commandpacket.setType(IQ.Type.SET);
		UiUtils.logLn("PG: ACCEPT_CALL_XMPP: XML: " + commandpacket.toXML());
		try
		{
			if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
			{
							boolean sent = OncamXmppConnection.getInstance().sendStartCallXmpp(commandpacket);
							if (sent)
								UiUtils.logLn("PG: ACCEPT_CALL_XMPP: sent: XML: " + commandpacket.toXML());		
			}
			else
			{
				if (CallManager.getInstance() != null)
					{
						CallManager.getInstance().putPacket(call_id, commandpacket);
					}
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks to join a public call hosted by hostid, sending a command IQ to the bare forward
	 * service. Its content field has an empty value; calltype, callid and hostid are carried as
	 * attributes.
	 */
	public void sendJoinCall(final String call_id, boolean forward, final int hostid)
	{
		Log.INFO(TAG, "");
		// forward=false adds the attribute forward='false'; forward=true leaves it out entirely,
		// so the attribute is present only in the false case.
		final String isForward = (!forward) ? "forward='false'" : "";
		final String callType = "publiccall";
		IQ commandpacket = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				
				return "<command xmlns='" + "http://jabber.org/protocol/commands" + "' node='" + "checkdropincall" + "' action='" + "execute" + "'>"
						+ "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='" + "joincall" + "' calltype='" + callType + "' " + "callid='" + call_id + "' " + "hostid='" + hostid + "' "
						+ isForward + ">" + "<value>" + "" + "</value>" + "</field>" + "</x>" + "</command>";
			}
		};
		
		IQ.setDefaultXmlns("jabber:client");
		commandpacket.setTo("forward.xmpp.example");
		commandpacket.setType(IQ.Type.SET);
		PacketItem.setPriority(commandpacket, 1);
		commandpacket.setPacketID(Packet.nextID());
		Log.INFO(TAG, "IQ message is : " + commandpacket.toXML());
		try
		{
			UiUtils.logLn("PG: NO_INCOMING: XML: " + commandpacket.toXML());
			
			if (OncamClientBridge.isApplicationMode())
			{
				if ( OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
				{
					boolean sent = OncamXmppConnection.getInstance().sendStartCallXmpp(commandpacket);
					if (sent)
						UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + commandpacket.toXML());
				}
				else
				{
					// Parked under call id plus "_join", for example "42_join", so it sits apart
					// from the start packet stored under "42".
					String key = call_id+"_join";
					if (CallManager.getInstance() != null)
						{
							CallManager.getInstance().putPacket(key, commandpacket);
						}
				}
			}
			else if (XmppManager.getInstance().isLoggedIn())
			{
				boolean sent = XmppManager.getInstance().sendPacket(commandpacket);
				if(sent)
					UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + commandpacket.toXML());
			}
			else
			{
				String key = call_id+"_join";
				if (CallManager.getInstance() != null)
					{
						CallManager.getInstance().putPacket(key, commandpacket);
					}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Enters the user's own live-call room by presence. The room name comes from the current user
	 * id, so user 42 targets live_call_42_publiccall on the conference service with nickname 42.
	 * call_id only serves as the parking key, the same "_join" key that sendJoinCall uses.
	 */
	public void sendLiveCallPresence(final String call_id)
	{
		String coversationId = "live_call_" + CommonUtils.getCurrentUserIdInt() + "_" + "publiccall";
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(coversationId + "@" + "conference.xmpp.example" + "/" + CommonUtils.getCurrentUserId());
		presence.setPriority(0);
		// The MUC initial-presence extension is what marks this presence as a room join rather
		// than a plain status update.
		presence.addExtension(new MUCInitialPresence());
		
		try
		{
			if (OncamClientBridge.isApplicationMode())
			{
				if ( OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
				{
					boolean sent = OncamXmppConnection.getInstance().sendStartCallXmpp(presence);
					if (sent)
						UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + presence.toXML());
				}
				else
				{
					String key = call_id+"_join";
					if (CallManager.getInstance() != null)
						{
							CallManager.getInstance().putPacket(key, presence);
						}
				}
			}
			else if (XmppManager.getInstance().isLoggedIn())
			{
				boolean sent = XmppManager.getInstance().sendPacket(presence);
				if(sent)
					UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + presence.toXML());
			}
			else
			{
				String key = call_id+"_join";
				if (CallManager.getInstance() != null)
					{
						CallManager.getInstance().putPacket(key, presence);
					}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Sends through OncamXmppConnection with no mode or login check; a null packet is ignored, the
	 * boolean result is discarded and exceptions are only printed.
	 */
	public void sendPacketUnchecked(final Packet packet)
	{
		if (packet != null)
		{
			try
			{
				UiUtils.logLn("PG: XMPP_LOADER_BUG: XmppUtils: sendPacket: " + packet.toXML());
				
				OncamXmppConnection.getInstance().sendStartCallXmpp(packet);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	 
	
	/**
	 * Walks the XML with a pull parser and collects firstname, lastname and avatar into a map.
	 * START_TAG clears the collected text and TEXT stores it, so at the matching END_TAG the
	 * element's own text is saved. For example, <u><firstname>abc</firstname><avatar/></u> yields
	 * firstname=abc and avatar="". A repeated tag overwrites the earlier value, tag names match
	 * case-insensitively, and any parse error returns null instead of a partial map.
	 */
	public HashMap<String, String> parseUserInfoXml(String activePkt)
	{
		Log.DEBUG(TAG, "Message.Type.headline : active subtype");
			UiUtils.logLn(" ACTIVE: XMPP_RCV : " + activePkt);
		
		String text = "";
		HashMap<String, String> userInfo = new HashMap<String, String>();
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness on, getName returns the local name, so prefixed tags still
			// match.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(activePkt));
			int eventType = parser.getEventType();
			String tagName = "";
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						text = "";
						if (tagName.equalsIgnoreCase("firstname"))
						{
							
						}
						else if (tagName.equalsIgnoreCase("lastname"))
						{
							
						}
						else if (tagName.equalsIgnoreCase("avatar"))
						{
							
						}
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						tagName = parser.getName();
						if (tagName.equalsIgnoreCase("firstname"))
						{
							userInfo.put("firstname", text);
						}
						else if (tagName.equalsIgnoreCase("lastname"))
						{
							userInfo.put("lastname", text);
						}
						else if (tagName.equalsIgnoreCase("avatar"))
						{
							userInfo.put("avatar", text);
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.ERROR(TAG, "Message.Type.headline (active) : xml parsing error");
			userInfo = null;
		}
		return userInfo;
	}
	
	/**
	 * Sends one public-call invite command IQ to each id in invitees, addressed to id@forward
	 * service, with the same host-describing JSON payload in each. A null or empty array only logs
	 * and returns.
	 */
	public void sendCallInvites(final String callId, int invitees[])
	{
		boolean isUpdate = false;
		Log.INFO(TAG, "");
		
		if (invitees == null || invitees.length == 0)
		{
			Log.ERROR(TAG, "invalid invitee array");
			return;
		}
		
		// With isUpdate false, pn_text stays "" and the invite carries an empty pn_text attribute.
		String pn_text = "";
		if (isUpdate)
		{
			pn_text = null;
		}
		
		JSONObject object = new JSONObject();
		try
		{
			object.put("token", "onCalltoken");
			object.put("callType", "public");
			object.put("invitetype", "publiccall");
			object.put("callId", callId);
			object.put("userImage", OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl());
			object.put("username", OncamApplication.getInstance().getSession().getUser().getUserName());
			object.put("firstname", OncamApplication.getInstance().getSession().getUser().getFirstName());
			object.put("lastname", OncamApplication.getInstance().getSession().getUser().getLastName());
			
			// With org.json, putting a null value removes the key, so the payload carries no
			// groupid.
			object.put("groupid", null);
			
		}
		catch (JSONException ex)
		{
			Log.ERROR(TAG, "error filling JSON object");
			ex.printStackTrace();
		}
		
		// pn_text is reassigned above and so cannot be captured by the anonymous IQ; this final
		// copy can.
		final String pn_text2 = pn_text;
		
		UiUtils.logLn("PG: NO_INCOMING: XML: CallInvite");
		
		String yt_video_id_attr = "";
		
		// only used for invite updates, which are never sent from here
		YoutubeManager youtubeManager = null;
		if (isUpdate && youtubeManager.getCurrentVideo() != null)
		{
			String videoId = youtubeManager.getCurrentVideo().getVideoId();
			if (videoId != null)
			{
				yt_video_id_attr = " yt_video_id='" + videoId + "'";
			}
		}
		
	
			for (int i = 0; i < invitees.length; i++)
			{
				// Same reason as pn_text2: yt_video_id_attr may be reassigned, so each IQ captures
				// a final copy.
				final String yt_video_id_attr2 = yt_video_id_attr;
				IQ commandpacket = new IQ()
				{
					@Override
					public String getChildElementXML()
					{
						return "<command xmlns='" + "http://jabber.org/protocol/commands" + "' node='" + "checkdropincall" + "' action='" + "execute" + "'>" 
								+ "<x xmlns='jabber:x:data' type='submit'>"
								+ "<field var='content' type='callinvite' calltype='public" + "' invitetype='" + "publiccall" + "' " + "callid='" + callId + "' "
								+ "pn_text='" + StringUtils.escapeForXML(pn_text2) + "'" + yt_video_id_attr2 + ">" + "<value>" + StringUtils.escapeForXML(object.toString()) + "</value>" + "</field>"
								+ "</x>" + "</command>";
					}
				};
				
				IQ.setDefaultXmlns("jabber:client");
				commandpacket.setType(IQ.Type.SET);
				
				commandpacket.setTo(invitees[i] + "@" + "forward.xmpp.example");
				Log.INFO(TAG, "CALLINVITEMESSAGE : " + commandpacket.toXML());
				UiUtils.logLn("PG: NO_INCOMING: XML: " + commandpacket.toXML());
				try
				{
					// The connection is looked up for each invitee. A null connection skips that
					// invite silently, and a failed send is logged without stopping the loop for
					// the remaining ids; nothing is parked for later.
					XMPPConnection  connection = OncamXmppConnection.getInstance().getConnection();
					if (connection != null)
						{
							connection.sendPacket(commandpacket);
							UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + commandpacket.toXML());
						}
				}
				catch (Exception ex)
				{
					Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + commandpacket.getTo());
					ex.printStackTrace();
				}
			}
		
	}
	
	/**
	 * Makes sure the user's live-call room exists, working synchronously on the caller's thread. A
	 * room already recorded by UiUtils is simply joined. Otherwise the room is created, its
	 * configuration submitted and marked persistent, it is made public, and only then recorded
	 * with setLiveCallRoom. Any failure on the way skips the recording, so the next call tries to
	 * create the room again.
	 */
	public void createOrJoinLiveCallRoom()
	{
		final String room = "live_call_" + CommonUtils.getCurrentUserIdInt() + "_" + "publiccall";
		XMPPConnection connection = null;
		MultiUserChat multiUserChat;
		
		// A connection is chosen only when the mode's client is ready; otherwise it stays null and
		// the method does nothing.
		if (OncamClientBridge.isApplicationMode())
		{
			if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
				connection = OncamXmppConnection.getInstance().getConnection();
		}
		else
		{
			if (XmppManager.getInstance().isLoggedIn())
				connection = XmppManager.getInstance().getConnection();
		}
		
		if (connection != null)
		{
			if (UiUtils.isLiveCallRoomExist(room))
			{
				try
				{
					multiUserChat = new MultiUserChat(connection, room + "@" + "conference.xmpp.example");
					multiUserChat.join(CommonUtils.getCurrentUserId());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					multiUserChat = new MultiUserChat(connection, room + "@" + "conference.xmpp.example");
					multiUserChat.create(String.valueOf(OncamApplication.getInstance().getSession().getUserId()));
					// Submitting an empty "submit" form right after create accepts the server's
					// default configuration, as XEP-0045 describes for instant rooms.
					multiUserChat.sendConfigurationForm(new Form("submit"));
					
					Form originForm = multiUserChat.getConfigurationForm();
					
					Form form = originForm.createAnswerForm();
					Iterator<FormField> fields = originForm.getFields();
					FormField field;
					
					while (fields.hasNext())
					{
						field = fields.next();
						// Hidden fields and fields without a variable name are skipped; every
						// other field gets a default answer before persistentroom is forced to
						// true.
						if (!"hidden".equals(field.getType()) && field.getVariable() != null)
						{
							form.setDefaultAnswer(field.getVariable());
						}
					}
					
					form.setAnswer("muc#roomconfig_persistentroom", true);
					multiUserChat.sendConfigurationForm(form);
					makeRoomPublic(room);
					UiUtils.setLiveCallRoom(room);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends a SET IQ to the room with a room-type query asking for a public room with read-write
	 * permission for participants and viewers. The connection is chosen by mode with no readiness
	 * check, and exceptions reach createOrJoinLiveCallRoom's catch, which then skips recording the
	 * room.
	 */
	private void makeRoomPublic(String room) throws Exception
	{
		Log.TRACE(TAG, "");
		IQ publicRoomIq = new IQ()
				{
					@Override
					public String getChildElementXML()
					{
						return "<query xmlns='" + "http://jabber.org/protocol/muc#roomtype" + "'>" + "<room type=\"public\">" + "<permission on_participant=\"rw\" on_viewer=\"rw\"/>" + "</room>"
								+ "</query>";
					}
				};
		
		XMPPConnection connection = null;
		if (OncamClientBridge.isApplicationMode())
			connection = OncamXmppConnection.getInstance().getConnection();
		else
			connection = XmppManager.getInstance().getConnection();
		// The sender is the connection's full user address as reported by getUser.
		publicRoomIq.setFrom(connection.getUser());
		publicRoomIq.setTo(room + "@" + "conference.xmpp.example");
		publicRoomIq.setType(IQ.Type.SET);
		PacketItem.setPriority(publicRoomIq, 0);
		Log.INFO(TAG, "publicRoomIq.toXML() : " + publicRoomIq.toXML());
		android.util.Log.v("", "sendMakeRoomPublicXmpp : " + publicRoomIq.toXML());
		
		if (OncamClientBridge.isApplicationMode())
			OncamXmppConnection.getInstance().getConnection().sendPacket(publicRoomIq);
		else
			XmppManager.getInstance().getConnection().sendPacket(publicRoomIq);
	}
	
	
	/**
	 * Sends a call packet that was held while offline (CallManager), through the connection of the
	 * current mode; its RESULT then broadcasts "StartCallXmpp". False when not logged in.
	 */
	public boolean sendPacket(Packet packet)
	{
		// A null packet is refused before any connection is touched.
		if (packet == null)
			return false;
		if (OncamClientBridge.isApplicationMode())
			return OncamXmppConnection.getInstance().sendStartCallXmpp(packet);
		return XmppManager.getInstance().sendPacket(packet);
	}
}
