package SelbeBex.common;

import SelbeBex.logging.PalLog;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayDeque;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.xmlpull.v1.XmlPullParser;

/**
 * An XML element as a Lua table: [0] holds the element name, [1..n] the content in document
 * order (strings for text, tables for child elements), string keys with string values the
 * attributes.
 */
public class LuaXmlTable extends LuaTable {
	private static final LuaValue NAME = LuaValue.valueOf(0);

	public void setName (String name) {
		set (NAME, LuaValue.valueOf(name));
	}

	/**
	 * Appends the elements and text of an XML fragment to the content. Text that is only
	 * whitespace is dropped.
	 */
	public void decodeXml (String xml) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput (new StringReader("<_>" + xml + "</_>"));
			parser.next();
			ArrayDeque<LuaTable> stack = new ArrayDeque<LuaTable>();
			LuaTable cur = this;
			for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG) {
					LuaXmlTable e = new LuaXmlTable();
					e.setName (parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						e.set (parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					cur.set (cur.rawlen() + 1, e);
					stack.push (cur);
					cur = e;
				} else if (ev == XmlPullParser.END_TAG) {
					if (stack.isEmpty()) {
						break;
					}
					cur = stack.pop();
				} else if (ev == XmlPullParser.TEXT && !parser.isWhitespace()) {
					cur.set (cur.rawlen() + 1, LuaValue.valueOf(parser.getText()));
				}
			}
		} catch (Exception e) {
			PalLog.getInstance().err ("LuaXmlTable.decodeXml", e);
		}
	}

	public LuaValue getChild (String name) {
		return getChild (this, name);
	}

	/** The first child element with this name, or null. */
	public static LuaValue getChild (LuaTable table, String name) {
		for (int i = 1; i <= table.rawlen(); i++) {
			LuaValue v = table.get(i);
			if (v.istable() && name.equals(v.get(NAME).optjstring(null))) {
				return v;
			}
		}
		return null;
	}

	public LuaValue newElement (String name, String text) {
		LuaXmlTable e = new LuaXmlTable();
		e.setName (name);
		if (text != null) {
			e.set (1, LuaValue.valueOf(text));
		}
		return e;
	}

	/** Replaces the first child element of the same name, or appends the element. */
	public void replaceChild (LuaTable child) {
		String name = child.get(NAME).tojstring();
		for (int i = 1; i <= rawlen(); i++) {
			LuaValue v = get(i);
			if (v.istable() && name.equals(v.get(NAME).optjstring(null))) {
				set (i, child);
				return;
			}
		}
		set (rawlen() + 1, child);
	}

	/** The table as element "name"; depth is the indentation in tabs of its start tag. */
	public static String encodeXml (LuaTable table, String name, int depth) {
		StringBuilder sb = new StringBuilder("<" + name);
		LuaValue k = LuaValue.NIL;
		for (Varargs n = table.next(k); !(k = n.arg1()).isnil(); n = table.next(k)) {
			if (k.type() == LuaValue.TSTRING && n.arg(2).isstring()) {
				sb.append(' ').append(k.tojstring()).append("=\"").append(escape(n.arg(2).tojstring())).append('"');
			}
		}
		String content = encodeContent (table, depth);
		return sb.append((content.length() == 0)? "/>" : ">" + content + "</" + name + ">").toString();
	}

	/** The content [1..n] of the table; child elements go on lines of their own. */
	static String encodeContent (LuaTable table, int depth) {
		StringBuilder sb = new StringBuilder();
		boolean nested = false;
		for (int i = 1; i <= table.rawlen(); i++) {
			nested |= table.get(i).istable();
		}
		String indent = "\r\n" + new String(new char[depth + 1]).replace('\0', '\t');
		for (int i = 1; i <= table.rawlen(); i++) {
			LuaValue v = table.get(i);
			if (nested) {
				sb.append(indent);
			}
			if (v.istable()) {
				sb.append(encodeXml(v.checktable(), v.get(NAME).optjstring("item"), depth + 1));
			} else {
				sb.append(escape(v.tojstring()));
			}
		}
		if (nested) {
			sb.append(indent, 0, indent.length() - 1);
		}
		return sb.toString();
	}

	static String escape (String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The raw content of the first element "tag": null if there is none, "" if it is empty. */
	public static String retrieveXmlField (String xml, String tag) {
		int[] bounds = field (xml, tag, 0, xml.length());
		return (bounds == null)? null : xml.substring(bounds[0], bounds[1]);
	}

	/** The raw content of element "inner" within the first element "outer". */
	public static String retrieveXmlField (String xml, String outer, String inner) {
		int[] bounds = field (xml, outer, 0, xml.length());
		bounds = (bounds == null)? null : field (xml, inner, bounds[0], bounds[1]);
		return (bounds == null)? null : xml.substring(bounds[0], bounds[1]);
	}

	private static int[] field (String xml, String tag, int from, int to) {
		int depth = 0;
		int start = -1;
		for (int i = xml.indexOf('<', from); i >= 0 && i < to; i = xml.indexOf('<', i + 1)) {
			if (xml.startsWith("<![CDATA[", i)) {
				i = xml.indexOf("]]>", i);
				if (i < 0) {
					return null;
				}
				continue;
			}
			boolean close = xml.startsWith("/", i + 1);
			int n = i + (close? 2 : 1) + tag.length();
			if (n >= to || !xml.startsWith(tag, n - tag.length()) || "> \t\r\n/".indexOf(xml.charAt(n)) < 0) {
				continue;
			}
			int gt = xml.indexOf('>', n);
			if (gt < 0 || gt >= to) {
				return null;
			}
			if (close) {
				if (--depth == 0) {
					return new int[] { start, i };
				}
			} else if (xml.charAt(gt - 1) == '/') {
				if (depth == 0) {
					return new int[] { gt + 1, gt + 1 };
				}
			} else if (depth++ == 0) {
				start = gt + 1;
			}
		}
		return null;
	}
}
