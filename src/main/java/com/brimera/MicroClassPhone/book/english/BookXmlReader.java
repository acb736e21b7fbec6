/*
 * Reads book data files from disk into lists: plain XML for page items and lessons, and encrypted
 * files for the lyric lines and for the button rectangles of each page. The two encrypted readers
 * read the whole file, Base64-encode its bytes and hand them with a key string to RNCryptorNative,
 * then parse the decrypted text in memory. The methods are static and share no state; each opens
 * and closes its own stream and returns null when the file does not exist.
 */
package com.brimera.MicroClassPhone.book.english;

import android.util.Base64;

import com.brimera.MicroClassPhone.book.english.bean.LyricParser;
import com.brimera.MicroClassPhone.book.english.bean.Sentence;
import com.brimera.MicroClassPhone.book.english.bean.TextBounds;
import com.brimera.MicroClassPhone.book.english.bean.Word;
import com.util.FileUtils;
import com.util.TimeUtil;
import com.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tgio.rncryptor.RNCryptorNative;

public class BookXmlReader {
	
	/**
	 * Collects one map per "item" element found anywhere in the document, keeping only its text
	 * and page attributes under the lowercase keys "text" and "page"; an item with neither gives
	 * an empty map. The list is created at START_DOCUMENT, so a missing file yields null while an
	 * empty document yields an empty list, and a parse error prints its trace and returns the
	 * items read so far.
	 */
	public static List<HashMap> parseItems(String xmlFile) {
		List<HashMap> items = null;
		
		File file = new File(xmlFile);
		if ( !file.exists() )
			return items;
		
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(xmlFile);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(inStream, "UTF-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					items = new ArrayList();
					break;

				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equalsIgnoreCase("item")) {
						int attrCount = xpp.getAttributeCount();
						HashMap<String, String> item = new HashMap<String, String>();
						for (int i = 0; i < attrCount; i++) {
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);

							// Attribute names match case-insensitively, so TEXT, Text and text all
							// land under the same key.
							if (attrName.equalsIgnoreCase("text"))
								item.put("text", attrValue);
							if (attrName.equalsIgnoreCase("page"))
								item.put("page", attrValue);
						}
						items.add(item);
					}
					break;
				}

				eventType = xpp.next();
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Closing in finally releases the file whether parsing finished or threw.
			if (inStream != null)
				try { inStream.close(); } catch (Exception e) { e.printStackTrace(); }
		}
		
		return items;
	}
	
	/**
	 * Builds one Word per element named "lesson" plus lessonNumber, matched case-insensitively;
	 * for example, lessonNumber "3" matches both <lesson3> and <LESSON3>. The Word is filled from
	 * that element's attributes at its start tag and appended at its end tag, so repeated elements
	 * give repeated entries in document order.
	 */
	public static List<Word> parseLessons(String xmlFile, String lessonNumber) {
		List<Word> lessons = null;
		
		File file = new File(xmlFile);
		if ( !file.exists() )
			return null;
		
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(xmlFile);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(inStream, "UTF-8");
			int eventType = xpp.getEventType();
			int attrCount;
			String attrName;
			String attrValue;
			Word lesson = null;
			// startTime outlives each attribute and each element, so a snd_juzi value that does
			// not split into exactly two parts leaves its sentence with the last start parsed, or
			// 0 if none was parsed yet.
			int startTime = 0;
			String lessonName = "lesson" + lessonNumber;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					lessons = new ArrayList();
					break;

				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equalsIgnoreCase(lessonName)) {
						lesson = new Word();
						// Three sentence slots are prepared, but a slot joins the list only when
						// its juziN attribute appears, and it joins in attribute order; juyiN and
						// snd_juziN still write into their slot either way.
						List<Sentence> sentences = new ArrayList();
						
						Sentence sentence1 = new Sentence();
						Sentence sentence2 = new Sentence();
						Sentence sentence3 = new Sentence();
						
						attrCount = xpp.getAttributeCount();
						for (int i = 0; i < attrCount; i++) {
							attrName = xpp.getAttributeName(i);
							attrValue = xpp.getAttributeValue(i);

							if (attrName.equalsIgnoreCase("English"))
								lesson.setEnglish(attrValue);
							else if (attrName.equalsIgnoreCase("Chinese"))
								lesson.setChinese(attrValue);
							else if (attrName.equalsIgnoreCase("yinbiao"))
								lesson.setPinyin(attrValue);
							else if (attrName.equalsIgnoreCase("juzi1")) {
								// Only juzi1 attaches the sentence list to the Word, so an element
								// without juzi1 leaves the Word's sentences unset even when juzi2
								// or juzi3 are present.
								lesson.setSentences(sentences);
								sentences.add(sentence1);
								sentence1.setEnglishText(attrValue);
								
							}
							else if (attrName.equalsIgnoreCase("juyi1"))
								sentence1.setChineseText(attrValue);
							else if (attrName.equalsIgnoreCase("snd_juzi1")) {
								// Expects "start,end". Both halves go through TimeUtil.parseTime
								// and the duration is their difference; for example, parsed values
								// 1500 and 4200 give start 1500 and duration 2700.
								String[] times = attrValue.split(",");
								if (times.length == 2) {
									startTime = TimeUtil.parseTime(times[0]);
									int endTime = TimeUtil.parseTime(times[1]);
									sentence1.setDuration(endTime - startTime);
								}
								sentence1.setStartTime(startTime);
							} 
							else if (attrName.equalsIgnoreCase("juzi2")) {
								sentences.add(sentence2);
								sentence2.setEnglishText(attrValue);
								
							}
							else if (attrName.equalsIgnoreCase("juyi2"))
								sentence2.setChineseText(attrValue);
							else if (attrName.equalsIgnoreCase("snd_juzi2")) {
								String[] times = attrValue.split(",");
								if (times.length == 2) {
									startTime = TimeUtil.parseTime(times[0]);
									int endTime = TimeUtil.parseTime(times[1]);
									sentence2.setDuration(endTime - startTime);
								}
								sentence2.setStartTime(startTime);
							}
							else if (attrName.equalsIgnoreCase("juzi3")) {
								sentences.add(sentence3);
								sentence3.setEnglishText(attrValue);
								
							}
							else if (attrName.equalsIgnoreCase("juyi3"))
								sentence3.setChineseText(attrValue);
							else if (attrName.equalsIgnoreCase("snd_juzi3")) {
								String[] times = attrValue.split(",");
								if (times.length == 2) {
									startTime = TimeUtil.parseTime(times[0]);
									int endTime = TimeUtil.parseTime(times[1]);
									sentence3.setDuration(endTime - startTime);
								}
								sentence3.setStartTime(startTime);
							}
						}
						
					}
					break;
				// Appending at the end tag adds the finished Word once per matching element.
				case XmlPullParser.END_TAG:
					if (xpp.getName().equalsIgnoreCase(lessonName))
						lessons.add(lesson);
				}

				eventType = xpp.next();
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (inStream != null)
				try { inStream.close(); } catch (Exception e) { e.printStackTrace(); }
		}
		
		return lessons;
	}

	/**
	 * Decrypts a lyric file and feeds its lines to a new LyricParser. The raw bytes are
	 * Base64-encoded because RNCryptorNative.decrypt takes the ciphertext as a string. The method
	 * returns null when the file is missing, when decryption gives no stream, or when reading
	 * fails.
	 */
	public static LyricParser readLyrics(String file) {
		LyricParser parser = null;
		StringBuffer buf = new StringBuffer();
		
		File xmlFile = new File(file);
		if ( !xmlFile.exists() )
			return null;
		
		final String keyStr = new StringBuilder("DECRYPTION_KEY").reverse().toString();
		byte[] bytes = FileUtils.readBytes(xmlFile);
		final String encryptedStr = Base64.encodeToString(bytes, Base64.DEFAULT);
		final RNCryptorNative nc = new RNCryptorNative();
		
		String decryptedStr = nc.decrypt(encryptedStr, keyStr);
		ByteArrayInputStream byteInStream = null;
		try {
			// A null decrypt result makes getBytes throw; the exception is caught, the stream
			// stays null and the method returns null below.
			byteInStream = new ByteArrayInputStream(decryptedStr.getBytes("UTF-8"));
			Logger.debug("BookXML", "lrc解密完成");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (byteInStream == null) {
			return null;
		}

		InputStream inStream = byteInStream;

		try {
			// Each byte becomes one char with the same 0-255 value, so the buffer holds the UTF-8
			// bytes as Latin-1 characters rather than the decoded text.
			int c = 0;
			while( (c = inStream.read()) != -1 )
				buf.append( (char)c );
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
			
		// Splits only on CRLF pairs, so text using bare LF stays a single line; split also drops
		// trailing empty lines.
		String[] lyrics = buf.toString().split("\\r\\n");
		if ( lyrics.length > 0 ) {
			parser = new LyricParser();
			try {
				// Getting each line's bytes with ISO-8859-1 restores the original byte values,
				// which are then decoded as UTF-8, so multi-byte characters survive the per-byte
				// read above. An error stops adding lines, but the parser built so far is still
				// returned.
				for (String line : lyrics)
					parser.addLine( new String(line.getBytes("8859_1"), "UTF-8") );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return parser;
	}
	
	// 表示每个按钮的坐标值
	public static List<TextBounds> loadButtons(String xmlFile) {
		// Each "button" element starts a new TextBounds whose id attribute is its page. The child
		// x, y, width and height texts go into left, top, width and height.
		List<TextBounds> buttons = null;
		
		File file = new File(xmlFile);
		if ( !file.exists() )
			return null;
		
		// Decryption follows the same key and Base64 steps as readLyrics.
		final String keyStr = new StringBuilder("DECRYPTION_KEY").reverse().toString();
		byte[] bytes = FileUtils.readBytes(file);
		final String encryptedStr = Base64.encodeToString(bytes, Base64.DEFAULT);
		final RNCryptorNative nc = new RNCryptorNative();
		
		String decryptedStr = nc.decrypt(encryptedStr, keyStr);
		ByteArrayInputStream byteInStream = null;
		try {
			byteInStream = new ByteArrayInputStream(decryptedStr.getBytes("UTF-8"));
			Logger.debug("BookXML", "xml解密完成");
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// When decryption gives no stream the list is never created, so the method returns null.
		if ( byteInStream != null ) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(byteInStream, "UTF-8");
				int eventType = xpp.getEventType();
				TextBounds bounds = null;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						buttons = new ArrayList();
						break;

					case XmlPullParser.START_TAG:
						String name = xpp.getName();
						if (name.equalsIgnoreCase("button")) {
							// The list position of each bounds follows document order, starting at
							// 0 with the first button.
							bounds = new TextBounds();
							buttons.add(bounds);
							
							int attrCount = xpp.getAttributeCount();
							for (int i = 0; i < attrCount; i++) {
								String attrName = xpp.getAttributeName(i);
								String attrValue = xpp.getAttributeValue(i);
								int page = Integer.parseInt(attrValue);
								if (attrName.equalsIgnoreCase("id"))
									bounds.setPage(page);
							}
						}
						else if (name.equalsIgnoreCase("x")) {
							// nextText consumes the element's text and its end tag, so the
							// following next() moves past this element.
							String attrValue = xpp.nextText();
							bounds.setLeft(Float.valueOf(attrValue));
						} else if (name.equalsIgnoreCase("y")) {
							String attrValue = xpp.nextText();
							bounds.setTop(Float.valueOf(attrValue));
						} else if (name.equalsIgnoreCase("width")) {
							String attrValue = xpp.nextText();
							bounds.setWidth(Float.valueOf(attrValue));
						} else if (name.equalsIgnoreCase("height")) {
							String attrValue = xpp.nextText();
							bounds.setHeight(Float.valueOf(attrValue));
						}
						
						break;
					}

					eventType = xpp.next();
				}
				
				byteInStream.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return buttons;
	}
}
