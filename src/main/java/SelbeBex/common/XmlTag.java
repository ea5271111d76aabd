package SelbeBex.common;

/**
 * A tag found in an XML text: its offset, its length and its text. The find methods return
 * 1 for a start tag, 2 for an end tag, 3 for an empty tag and 0 when there is none.
 */
public class XmlTag {
	private int offset;
	private int length;
	private String tag;
	private String name;

	public int getTagOffset () {
		return offset;
	}

	public int getTagLength () {
		return length;
	}

	public String getTag () {
		return tag;
	}

	public String getTagName () {
		return name;
	}

	/** The element at path, path[0] being a top-level element of doc. */
	public int findTag (String doc, String[] path) {
		int from = 0;
		int depth = 0;
		int level = 0;
		int st;
		while ((st = next(doc, from)) != 0) {
			from = offset + length;
			if (st == 2) {
				if (--depth < level) {
					return 0;
				}
				continue;
			}
			if (depth == level && name.equals(path[level])) {
				if (level == path.length - 1) {
					return st;
				}
				if (st == 3) {
					return 0;
				}
				level++;
			}
			if (st == 1) {
				depth++;
			}
		}
		return 0;
	}

	/** The end tag of the element whose start tag is start. */
	public int findEndTag (String doc, XmlTag start) {
		int from = start.offset + start.length;
		int depth = 0;
		int st;
		while ((st = next(doc, from)) != 0) {
			from = offset + length;
			if (st == 1) {
				depth++;
			} else if (st == 2 && depth-- == 0) {
				return 2;
			}
		}
		return 0;
	}

	/** The next tag at or after from; comments, declarations and CDATA are skipped. */
	private int next (String doc, int from) {
		int i = doc.indexOf('<', from);
		while (i >= 0 && i + 1 < doc.length()) {
			String close = doc.startsWith("<![CDATA[", i)? "]]>" : doc.startsWith("<!--", i)? "-->" : ">";
			int end = doc.indexOf(close, i + 1);
			if (end < 0) {
				return 0;
			}
			end += close.length();
			char c = doc.charAt(i + 1);
			if (c != '!' && c != '?') {
				offset = i;
				length = end - i;
				tag = doc.substring(i, end);
				int s = (c == '/')? 2 : 1;
				int e = s;
				while (e < tag.length() && "> \t\r\n/".indexOf(tag.charAt(e)) < 0) {
					e++;
				}
				name = tag.substring(s, e);
				return (c == '/')? 2 : tag.endsWith("/>")? 3 : 1;
			}
			i = doc.indexOf('<', end);
		}
		return 0;
	}
}
