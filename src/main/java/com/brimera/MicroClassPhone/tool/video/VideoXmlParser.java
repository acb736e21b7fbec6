package com.brimera.MicroClassPhone.tool.video;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a video list XML:
 * &lt;videos&gt;&lt;video title="..." name="..." imageName="folder/file"/&gt;...&lt;/videos&gt;
 * imageName is relative to the list's videoURL and has no suffix (.jpg, .mp4 and .srt are added).
 */
public class VideoXmlParser {

	/**
	 * Each video element becomes a VideoInfo; tag and attribute names match case-insensitively
	 * and unknown attributes are ignored. Parse errors are thrown to the caller.
	 */
	public static List<VideoInfo> parseVideos(InputStream inStream) throws Exception {
		List<VideoInfo> videos = new ArrayList<VideoInfo>();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(inStream, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("video")) {
				VideoInfo video = new VideoInfo();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String attName = parser.getAttributeName(i);
					if (attName.equalsIgnoreCase("title")) {
						video.setTitle(parser.getAttributeValue(i));
					} else if (attName.equalsIgnoreCase("name")) {
						video.setName(parser.getAttributeValue(i));
					} else if (attName.equalsIgnoreCase("imageName")) {
						video.setImageName(parser.getAttributeValue(i));
					}
				}
				videos.add(video);
			}
			event = parser.next();
		}
		return videos;
	}
}
