package com.brimera.MicroClassPhone.tool.ebook;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the chapters (tracks) of an audio book's books.xml:
 * &lt;books&gt;&lt;book id="1" title="..." status="1"/&gt;...&lt;/books&gt;
 */
public class BooksXmlParser {

	/**
	 * Each book element becomes a BookItem; tag and attribute names match case-insensitively and
	 * unknown attributes are ignored. A missing status reads as "" (open). Returns null for a null
	 * stream; parse errors are thrown to the caller.
	 */
	public static List<BookItem> parse(InputStream inStream) throws Exception {
		if (inStream == null) {
			return null;
		}
		List<BookItem> items = new ArrayList<BookItem>();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(inStream, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("book")) {
				BookItem item = new BookItem();
				item.setStatus("");
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String attName = parser.getAttributeName(i);
					if (attName.equalsIgnoreCase("id")) {
						item.setId(parser.getAttributeValue(i));
					} else if (attName.equalsIgnoreCase("title")) {
						item.setTitle(parser.getAttributeValue(i));
					} else if (attName.equalsIgnoreCase("status")) {
						item.setStatus(parser.getAttributeValue(i));
					}
				}
				items.add(item);
			}
			event = parser.next();
		}
		return items;
	}
}
