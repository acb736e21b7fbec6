// Stands in for the XmlResultParser of iFlytek's ISE result helpers (com.iflytek.ise.result.xml),
// which no registry serves: reads the XML that the evaluator stand-in (com.iflytek.cloud.SpeechEvaluator)
// writes, <FinalResult><ret value="0"/><total_score value="4.50"/></FinalResult>.
package com.iflytek.ise.result.xml;

import android.util.Xml;

import com.iflytek.ise.result.FinalResult;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XmlResultParser {

    /** The score, or null when the XML has none. */
    public FinalResult parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "total_score".equals(parser.getName())) {
                    FinalResult result = new FinalResult();
                    result.total_score_f = Float.parseFloat(parser.getAttributeValue(null, "value"));
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
