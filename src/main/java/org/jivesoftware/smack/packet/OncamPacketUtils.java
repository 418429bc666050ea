package org.jivesoftware.smack.packet;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Shared helpers for the app's own packets (the server's custom IQs and extensions): reading an
 * element's attributes and text, and writing attributes back.
 */
public final class OncamPacketUtils {

    private OncamPacketUtils() {
    }

    /** The attributes of the element the parser is on, by local name. */
    public static Map<String, String> attributes(XmlPullParser parser) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return map;
    }

    /** Reads the text of the current element and leaves the parser on its end tag. */
    public static String text(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT && depth == 1) {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }

    /** Appends name='value' (escaped) when the value is not null. */
    public static StringBuilder attr(StringBuilder buf, String name, Object value) {
        if (value != null) {
            buf.append(' ').append(name).append("='").append(StringUtils.escapeForXML(value.toString())).append('\'');
        }
        return buf;
    }

    /** Appends <name>value</name> (escaped) when the value is not null. */
    public static StringBuilder element(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value)).append("</").append(name).append('>');
        }
        return buf;
    }

    /** Message property that carries the app's message subtype ("audio", "gift", "recording"…). */
    public static final String SUBTYPE = "subtype";

    /** Stores the subtype as a message property, which 3.2.1 writes and parses on its own. */
    public static void setSubtype(Packet packet, String subtype) {
        if (subtype == null) {
            packet.deleteProperty(SUBTYPE);
        } else {
            packet.setProperty(SUBTYPE, subtype);
        }
    }

    public static String getSubtype(Packet packet) {
        Object value = packet == null ? null : packet.getProperty(SUBTYPE);
        return value == null ? null : value.toString();
    }

    public static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long toLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** "1", "3" and "true" count as set; anything else (null included) as not set. */
    public static boolean isOn(String value) {
        return value != null && (value.equals("1") || value.equals("3") || value.equalsIgnoreCase("true"));
    }
}
