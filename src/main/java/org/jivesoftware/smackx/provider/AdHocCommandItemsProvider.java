/*
 * Parses an ad-hoc command IQ from a text copy of the element. copyElement makes the copy and is
 * the only reader of the live parser. The standard provider then builds the AdHocCommandData from
 * a fresh parser on that copy, and the copy is stored on the result. A second fresh parser then
 * scans every start tag for feed_item, history_item and perm_item, appending one entry per tag to
 * the result's lists.
 */
package org.jivesoftware.smackx.provider;

import java.io.StringReader;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamPacketUtils;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a &lt;command xmlns='http://jabber.org/protocol/commands'/&gt; IQ: smackx's own
 * AdHocCommandDataProvider reads the standard parts, and this adds the server's item lists
 * (feed_item, history_item, perm_item, see AdHocCommandData). The element is copied to text first
 * so both readers see all of it.
 */
public class AdHocCommandItemsProvider implements IQProvider {

    /**
     * Shared across calls; each call hands it its own parser over the copied text.
     */
    private final AdHocCommandDataProvider standard = new AdHocCommandDataProvider();

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Must come first, because it consumes the live parser and leaves it on the command's end
        // tag.
        String xml = copyElement(parser);
        // The cast relies on the standard provider returning AdHocCommandData; anything else fails
        // here with a ClassCastException.
        AdHocCommandData data = (AdHocCommandData) standard.parseIQ(parserOn(xml));
        data.setReceivedXml(xml);
        XmlPullParser items = parserOn(xml);
        // Scans the whole copy at every depth, so a matching tag nested anywhere is taken, in
        // document order.
        while (items.next() != XmlPullParser.END_DOCUMENT) {
            if (items.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = items.getName();
            // Attributes are read for every start tag, before OncamPacketUtils.text can move the
            // parser past it.
            Map<String, String> a = OncamPacketUtils.attributes(items);
            if ("feed_item".equals(name)) {
                AdHocCommandData.ItemForFeedPost p = new AdHocCommandData.ItemForFeedPost();
                p._userid = a.get("userid");
                p._username = a.get("username");
                p._fname = a.get("fname");
                p._lname = a.get("lname");
                p._url1 = a.get("url1");
                p._url2 = a.get("url2");
                p._ts = a.get("ts");
                p._body = OncamPacketUtils.text(items);
                data.getFeedPosts().add(p);
            } else if ("history_item".equals(name)) {
                AdHocCommandData.ItemForHistory h = new AdHocCommandData.ItemForHistory();
                h._name = a.get("name");
                h._stype = a.get("stype");
                // The attribute name is lower-case msgid, although the field is _msgID.
                h._msgID = a.get("msgid");
                h._timestamp = a.get("timestamp");
                h._body = OncamPacketUtils.text(items);
                data.getHistory().add(h);
            } else if ("perm_item".equals(name)) {
                AdHocCommandData.ItemForDropInPermission p = new AdHocCommandData.ItemForDropInPermission();
                // Only the five p_ keys are copied. Other attributes, and entries whose value is
                // null, leave the fields at their defaults.
                for (Map.Entry<String, String> e : a.entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    if (e.getKey().equals("p_follow")) p._p_follow = e.getValue();
                    else if (e.getKey().equals("p_priv_chat")) p._p_priv_chat = e.getValue();
                    else if (e.getKey().equals("p_priv_call")) p._p_priv_call = e.getValue();
                    else if (e.getKey().equals("p_dropin")) p._p_dropin = e.getValue();
                    else if (e.getKey().equals("p_pub_call")) p._p_pub_call = e.getValue();
                }
                // Added even when no p_ key matched, so each perm_item yields exactly one entry.
                data.getPermissions().add(p);
            }
        }
        return data;
    }

    /** A namespace-aware parser over xml, positioned on its root start tag. */
    private static XmlPullParser parserOn(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes the xmlns written by copyElement a namespace rather than an
        // ordinary attribute.
        factory.setNamespaceAware(true);
        XmlPullParser p = factory.newPullParser();
        p.setInput(new StringReader(xml));
        // nextTag skips leading whitespace and lands on the root start tag; it throws if the text
        // does not begin with an element.
        p.nextTag();
        return p;
    }

    /**
     * Writes the element the parser is on, with its children, as text, and leaves the parser on
     * its end tag. A namespace is written where it differs from the parent's.
     */
    static String copyElement(XmlPullParser parser) throws Exception {
        // depth counts open elements. For <command><a/></command> it goes 1, 2, 1, 0, and the loop
        // ends on command's end tag. The empty <a/> is written as <a></a>.
        StringBuilder buf = new StringBuilder();
        java.util.ArrayDeque<String> namespaces = new java.util.ArrayDeque<String>();
        // The bottom entry "" stands for no namespace, so the root gets an xmlns whenever it has
        // one.
        namespaces.push("");
        int depth = 0;
        // The parser must be on the element's start tag. Otherwise only the current event is
        // written and the parser is not advanced.
        int event = parser.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                depth++;
                String ns = parser.getNamespace() == null ? "" : parser.getNamespace();
                // Element and attribute names are written by local name, with no prefix.
                buf.append('<').append(parser.getName());
                if (!ns.equals(namespaces.peek())) {
                    buf.append(" xmlns=\"").append(StringUtils.escapeForXML(ns)).append('"');
                }
                namespaces.push(ns);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    buf.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                }
                buf.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
                // Popping on each end tag keeps the stack top equal to the parent's namespace for
                // the next sibling.
                namespaces.pop();
                buf.append("</").append(parser.getName()).append('>');
            } else if (event == XmlPullParser.TEXT) {
                // Text is escaped again because the parser returns it unescaped. Other events,
                // such as comments, are not written.
                buf.append(StringUtils.escapeForXML(parser.getText()));
            }
            // next() is not called once depth reaches 0, so the parser stays on the root's end
            // tag.
            if (depth > 0) {
                event = parser.next();
            }
        } while (depth > 0);
        return buf.toString();
    }
}
