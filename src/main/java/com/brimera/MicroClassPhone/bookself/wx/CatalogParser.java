package com.brimera.MicroClassPhone.bookself.wx;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads catelog.xml (the categories) and listN.xml (the entries of one category). Both hold
 * &lt;item&gt; elements whose attributes are the CatalogItem fields: id, title, url, description,
 * image (the image name, without ".jpg") and date.
 */
public class CatalogParser {

    public static List<CatalogItem> parseCatalog(InputStream in) throws Exception {
        return parseItems(in);
    }

    public static List<CatalogItem> parseList(InputStream in) throws Exception {
        return parseItems(in);
    }

    private static List<CatalogItem> parseItems(InputStream in) throws Exception {
        List<CatalogItem> items = new ArrayList<CatalogItem>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                CatalogItem item = new CatalogItem();
                item.itemId = parser.getAttributeValue(null, "id");
                item.title = parser.getAttributeValue(null, "title");
                item.url = parser.getAttributeValue(null, "url");
                item.description = parser.getAttributeValue(null, "description");
                item.imageName = parser.getAttributeValue(null, "image");
                item.date = parser.getAttributeValue(null, "date");
                items.add(item);
            }
        }
        return items;
    }
}
