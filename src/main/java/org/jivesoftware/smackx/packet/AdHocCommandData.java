package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.commands.AdHocCommandNote;

/**
 * App's own version of smackx 3.2.1's AdHocCommandData (XEP-0050 &lt;command/&gt; IQ). It takes
 * the place of the served class (same name, same public members, so smackx's own command classes
 * and AdHocCommandDataProvider keep working with it) because the app's server answers some
 * command nodes with item lists that the app reads as nested types:
 * <pre>
 * node='feeds':      &lt;feed_item userid='12' username='bob' fname='Bob' lname='Lee' url1='…' url2='…' ts='2017-01-31 10:00:00'&gt;body&lt;/feed_item&gt;
 * node='grpstorage': &lt;history_item name='12' stype='audio' msgid='…' timestamp='1500000000000'&gt;body&lt;/history_item&gt;
 * node='perm':       &lt;perm_item p_follow='1' p_priv_chat='0' p_priv_call='1' p_dropin='0' p_pub_call='1'/&gt;
 * </pre>
 * The items sit directly inside &lt;command/&gt;; AdHocCommandItemsProvider reads them.
 */
public class AdHocCommandData extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/commands";

    private String id;
    private String name;
    private String node;
    private String sessionID;
    private List<AdHocCommandNote> notes = new ArrayList<AdHocCommandNote>();
    private DataForm form;
    private AdHocCommand.Action action;
    private AdHocCommand.Status status;
    private ArrayList<AdHocCommand.Action> actions = new ArrayList<AdHocCommand.Action>();
    private AdHocCommand.Action executeAction;
    private String lang;

    private final ArrayList<ItemForFeedPost> feedPosts = new ArrayList<ItemForFeedPost>();
    private final ArrayList<ItemForHistory> history = new ArrayList<ItemForHistory>();
    private final ArrayList<ItemForDropInPermission> permissions = new ArrayList<ItemForDropInPermission>();

    public AdHocCommandData() {
    }

    /** The element as the server sent it; its form fields carry the server's own attributes. */
    private String receivedXml;

    /** Written back unchanged by getChildElementXML (set by AdHocCommandItemsProvider). */
    public void setReceivedXml(String receivedXml) {
        this.receivedXml = receivedXml;
    }

    @Override
    public String getChildElementXML() {
        if (receivedXml != null) {
            return receivedXml;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("<command xmlns=\"").append(NAMESPACE).append("\" node=\"").append(node).append('"');
        if (sessionID != null && !sessionID.equals("")) {
            buf.append(" sessionid=\"").append(sessionID).append('"');
        }
        if (status != null) {
            buf.append(" status=\"").append(status).append('"');
        }
        if (action != null) {
            buf.append(" action=\"").append(action).append('"');
        }
        if (lang != null && !lang.equals("")) {
            buf.append(" lang=\"").append(lang).append('"');
        }
        buf.append('>');
        if (getType() == Type.RESULT) {
            buf.append("<actions");
            if (executeAction != null) {
                buf.append(" execute=\"").append(executeAction).append('"');
            }
            if (actions.isEmpty()) {
                buf.append("/>");
            } else {
                buf.append('>');
                for (AdHocCommand.Action a : actions) {
                    buf.append('<').append(a).append("/>");
                }
                buf.append("</actions>");
            }
        }
        if (form != null) {
            buf.append(form.toXML());
        }
        for (AdHocCommandNote note : notes) {
            buf.append("<note type=\"").append(note.getType().toString()).append("\">");
            buf.append(note.getValue()).append("</note>");
        }
        for (ItemForFeedPost p : feedPosts) {
            buf.append("<feed_item");
            OncamPacketUtils.attr(buf, "userid", p._userid);
            OncamPacketUtils.attr(buf, "username", p._username);
            OncamPacketUtils.attr(buf, "fname", p._fname);
            OncamPacketUtils.attr(buf, "lname", p._lname);
            OncamPacketUtils.attr(buf, "url1", p._url1);
            OncamPacketUtils.attr(buf, "url2", p._url2);
            OncamPacketUtils.attr(buf, "ts", p._ts);
            buf.append('>').append(p._body == null ? "" : org.jivesoftware.smack.util.StringUtils.escapeForXML(p._body));
            buf.append("</feed_item>");
        }
        for (ItemForHistory h : history) {
            buf.append("<history_item");
            OncamPacketUtils.attr(buf, "name", h._name);
            OncamPacketUtils.attr(buf, "stype", h._stype);
            OncamPacketUtils.attr(buf, "msgid", h._msgID);
            OncamPacketUtils.attr(buf, "timestamp", h._timestamp);
            buf.append('>').append(h._body == null ? "" : org.jivesoftware.smack.util.StringUtils.escapeForXML(h._body));
            buf.append("</history_item>");
        }
        for (ItemForDropInPermission p : permissions) {
            buf.append("<perm_item");
            OncamPacketUtils.attr(buf, "p_follow", p._p_follow);
            OncamPacketUtils.attr(buf, "p_priv_chat", p._p_priv_chat);
            OncamPacketUtils.attr(buf, "p_priv_call", p._p_priv_call);
            OncamPacketUtils.attr(buf, "p_dropin", p._p_dropin);
            OncamPacketUtils.attr(buf, "p_pub_call", p._p_pub_call);
            buf.append("/>");
        }
        buf.append("</command>");
        return buf.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public List<AdHocCommandNote> getNotes() {
        return notes;
    }

    public void addNote(AdHocCommandNote note) {
        notes.add(note);
    }

    public void remveNote(AdHocCommandNote note) {
        notes.remove(note);
    }

    public DataForm getForm() {
        return form;
    }

    public void setForm(DataForm form) {
        this.form = form;
    }

    public AdHocCommand.Action getAction() {
        return action;
    }

    public void setAction(AdHocCommand.Action action) {
        this.action = action;
    }

    public AdHocCommand.Status getStatus() {
        return status;
    }

    public void setStatus(AdHocCommand.Status status) {
        this.status = status;
    }

    public List<AdHocCommand.Action> getActions() {
        return actions;
    }

    public void addAction(AdHocCommand.Action action) {
        actions.add(action);
    }

    public void setExecuteAction(AdHocCommand.Action executeAction) {
        this.executeAction = executeAction;
    }

    public AdHocCommand.Action getExecuteAction() {
        return executeAction;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    /** Posts of node 'feeds', in the order sent. */
    public ArrayList<ItemForFeedPost> getFeedPosts() {
        return feedPosts;
    }

    /** Stored room messages of node 'grpstorage', in the order sent. */
    public ArrayList<ItemForHistory> getHistory() {
        return history;
    }

    /** Permission sets of node 'perm'. */
    public ArrayList<ItemForDropInPermission> getPermissions() {
        return permissions;
    }

    /** A post in the user's feed. _ts is "yyyy-MM-dd HH:mm:ss". */
    public static class ItemForFeedPost {
        public String _userid;
        public String _username;
        public String _fname;
        public String _lname;
        public String _url1;
        public String _url2;
        public String _body;
        public String _ts;
    }

    /**
     * A stored message of a group room or of a one-to-one conversation. _name is the sender's
     * user id; _timestamp the time it is kept under, in microseconds in a room, in ms in a
     * conversation.
     */
    public static class ItemForHistory {
        public String _name;
        public String _body;
        public String _stype;
        public String _msgID;
        public String _timestamp;
    }

    /**
     * The permissions between the current user and another one, each "0".."3": bit 0 the
     * current user's setting, bit 1 the other user's.
     */
    public static class ItemForDropInPermission {
        public String _p_follow = "0";
        public String _p_priv_chat = "0";
        public String _p_priv_call = "0";
        public String _p_dropin = "0";
        public String _p_pub_call = "0";
    }

    /** An XEP-0050 specific error condition, carried as an error extension. */
    public static class SpecificError implements PacketExtension {

        public static final String namespace = "http://jabber.org/protocol/commands";

        public AdHocCommand.SpecificErrorCondition condition;

        public SpecificError(AdHocCommand.SpecificErrorCondition condition) {
            this.condition = condition;
        }

        public String getElementName() {
            return condition.toString();
        }

        public String getNamespace() {
            return namespace;
        }

        public AdHocCommand.SpecificErrorCondition getCondition() {
            return condition;
        }

        public String toXML() {
            return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"/>";
        }
    }
}
