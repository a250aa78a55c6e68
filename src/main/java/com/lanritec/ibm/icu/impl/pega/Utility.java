/*
 * Appends XML fragments to a StringBuffer: begin and end tags for nesting built by hand, single
 * value elements, and container elements over arrays or arrays of rows. All element text passes
 * through appendValue, which escapes the three markup characters and adds nothing around the
 * value.
 */
package com.lanritec.ibm.icu.impl.pega;

/**
 * Writes the XML form of locale elements that LocaleElements.createFromXMLStream reads back.
 * Element text is written exactly, with no surrounding white space, since the reader keeps it
 * as it stands; a null value gives an empty element.
 */
class Utility {

	void beginXMLElement(StringBuffer buf, String tag) {
		buf.append('<').append(tag).append(">\n");
	}

	void endXMLElement(StringBuffer buf, String tag) {
		buf.append("</").append(tag).append(">\n");
	}

	void appendXMLElement(StringBuffer buf, String tag, String value) {
		appendValue(buf, tag, value);
		buf.append('\n');
	}

	void appendXMLElement(StringBuffer buf, String tag, char value) {
		appendXMLElement(buf, tag, String.valueOf(value));
	}

	/**
	 * A container element holding one child element per value.
	 */
	void appendXMLElement(StringBuffer buf, String tag, String childTag, String[] values) {
		// A null array gives an empty container, with open and close tags and nothing between.
		buf.append('<').append(tag).append(">\n");
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				buf.append('\t');
				appendValue(buf, childTag, values[i]);
				buf.append('\n');
			}
		}
		buf.append("</").append(tag).append(">\n");
	}

	/**
	 * A container element holding one child element per row, each holding one grandchild
	 * element per value of the row.
	 */
	void appendXMLElement(StringBuffer buf, String tag, String childTag, String grandChildTag, String[][] rows) {
		buf.append('<').append(tag).append(">\n");
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				// Each row sits on one tab-indented line, its grandchild elements run together
				// with no white space between them.
				buf.append('\t').append('<').append(childTag).append('>');
				String[] row = rows[i];
				// A null row still writes an empty child element, so the row count is kept.
				if (row != null) {
					for (int j = 0; j < row.length; j++) {
						appendValue(buf, grandChildTag, row[j]);
					}
				}
				buf.append("</").append(childTag).append(">\n");
			}
		}
		buf.append("</").append(tag).append(">\n");
	}

	private void appendValue(StringBuffer buf, String tag, String value) {
		buf.append('<').append(tag).append('>');
		if (value != null) {
			// Only &, < and > are escaped, which is enough for element text; quotes are left as
			// they are because no attributes are written.
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				default:
					buf.append(c);
				}
			}
		}
		buf.append("</").append(tag).append('>');
	}
}
