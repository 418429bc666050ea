package com.ixlavio.global.util.xmpp;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The profile and permission data of a roster contact (names, photos, follow/private-call/drop-in
 * settings). smack 3.2.1 keeps only jid, name, subscription and groups on a roster entry, so the
 * server sends this data in its own IQ, pushed just before each roster result or roster push:
 * <pre>
 * &lt;iq type='set'&gt;&lt;query xmlns='oncam:iq:roster:profile'&gt;
 *   &lt;item jid='13@host' firstname='Ann' lastname='Day' url1='…' url2='…' follow='1' privcall='1'
 *         dropin='0' fromme='1' fromroster='1' lastcontacted='1500000000'/&gt;
 * &lt;/query&gt;&lt;/iq&gt;</pre>
 * The provider stores each item here while the packet is read, so the data is in place when the
 * roster that follows reaches the app. Values are "0".."3" (bit 0 this user, bit 1 the contact).
 */
public class RosterProfile {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "oncam:iq:roster:profile";

    private static final Map<String, RosterProfile> profiles = new HashMap<String, RosterProfile>();

    private String fromMe = "0";
    private String fromRoster = "0";
    private String lastContacted = "0";
    private String url1;
    private String url2;
    private String firstName;
    private String lastName;
    private String follow = "0";
    private String privCall = "0";
    private String dropin = "0";

    /** The profile of the entry's contact; an empty one (all settings "0") until the server sends it. */
    public static RosterProfile of(RosterEntry entry) {
        return of(entry.getUser());
    }

    public static RosterProfile of(String jid) {
        String key = jid == null ? "" : jid.split("/")[0].toLowerCase();
        synchronized (profiles) {
            RosterProfile p = profiles.get(key);
            if (p == null) {
                p = new RosterProfile();
                profiles.put(key, p);
            }
            return p;
        }
    }

    public static void clear() {
        synchronized (profiles) {
            profiles.clear();
        }
    }

    public String getFromMe() {
        return fromMe;
    }

    public void setFromMe(String fromMe) {
        this.fromMe = fromMe;
    }

    public String getFromRoster() {
        return fromRoster;
    }

    public void setFromRoster(String fromRoster) {
        this.fromRoster = fromRoster;
    }

    /** Unix time in seconds, as sent. */
    public String getLastContacted() {
        return lastContacted;
    }

    public String getUrl1() {
        return url1;
    }

    public String getUrl2() {
        return url2;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFollow() {
        return follow;
    }

    public String getPrivCall() {
        return privCall;
    }

    public String getDropin() {
        return dropin;
    }

    public void setDropin(String dropin) {
        this.dropin = dropin;
    }

    /** The pushed IQ itself; its data is already stored when it is delivered. */
    public static class ProfilePacket extends IQ {
        @Override
        public String getChildElementXML() {
            return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
        }
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Map<String, String> a = OncamPacketUtils.attributes(parser);
                    RosterProfile p = of(a.get("jid"));
                    synchronized (p) {
                        if (a.get("fromme") != null) p.fromMe = a.get("fromme");
                        if (a.get("fromroster") != null) p.fromRoster = a.get("fromroster");
                        if (a.get("lastcontacted") != null) p.lastContacted = a.get("lastcontacted");
                        if (a.get("url1") != null) p.url1 = a.get("url1");
                        if (a.get("url2") != null) p.url2 = a.get("url2");
                        if (a.get("firstname") != null) p.firstName = a.get("firstname");
                        if (a.get("lastname") != null) p.lastName = a.get("lastname");
                        if (a.get("follow") != null) p.follow = a.get("follow");
                        if (a.get("privcall") != null) p.privCall = a.get("privcall");
                        if (a.get("dropin") != null) p.dropin = a.get("dropin");
                    }
                } else if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return new ProfilePacket();
                }
            }
        }
    }
}
