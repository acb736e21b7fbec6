/*
 * Loads textbook content from files on disk. The table of contents and per-lesson sentence data
 * come from plain XML, while lyric lines and on-page button rectangles come from encrypted files
 * that are first decrypted with RNCryptor under a fixed key. Each method is a standalone static
 * call that takes a file path and returns null when the file does not exist. XML is walked with a
 * pull parser whose result list is created at the START_DOCUMENT event. Exceptions are printed
 * rather than thrown, so a caller can get back a list holding only the entries read before a
 * failure.
 */
package com.brimera.MicroClassPhone.book.yuwen;

import android.util.Base64;

import com.brimera.MicroClassPhone.book.yuwen.model.CoordinateBox;
import com.brimera.MicroClassPhone.book.yuwen.model.LyricLines;
import com.brimera.MicroClassPhone.book.yuwen.model.Unit;
import com.brimera.MicroClassPhone.book.yuwen.model.WordSentence;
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

public class BookXmlParser {

    /**
     * 解析课程信息，包括目录信息
     */
    public static List<HashMap> parseItems(String xmlPath) {
        // itemList stays null until START_DOCUMENT. A missing file therefore gives null, while a
        // readable file with no item elements gives an empty list.
        List<HashMap> itemList = null;

        File xmlFile = new File(xmlPath);
        if (xmlFile.exists()) {
            try (InputStream inputStream = new FileInputStream(xmlPath)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();

                parser.setInput(inputStream, "UTF-8");

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            itemList = new ArrayList<>();
                            break;

                        case XmlPullParser.START_TAG:
                            String name = parser.getName();//获取的是标签名
                            // Each item element, at any depth, becomes one map holding only its
                            // text and page attributes, matched ignoring case. An item with
                            // neither attribute still adds an empty map, and any other attributes
                            // are dropped.
                            if (name.equalsIgnoreCase("item")) {
                                int size = parser.getAttributeCount();
                                HashMap<String, String> hashMap = new HashMap<>();
                                for (int i = 0; i < size; i++) {
                                    String key = parser.getAttributeName(i);
                                    String value = parser.getAttributeValue(i);
                                    if (key.equalsIgnoreCase("text")) {
                                        hashMap.put("text", value);
                                    }
                                    if (key.equalsIgnoreCase("page")) {
                                        hashMap.put("page", value);
                                    }
                                }
                                itemList.add(hashMap);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return itemList;
    }

    /**
     * Collects every element named "lesson" plus actUnitId, compared ignoring case; for example,
     * actUnitId "3" matches <Lesson3>. Each match becomes a Unit built from its attributes and is
     * appended when its end tag arrives, so an element cut off before closing is not added.
     */
    public static List<Unit> parseLessons(String xmlPath, String actUnitId) {
        List<Unit> lessons = null;

        File xmlFile = new File(xmlPath);
        if (xmlFile.exists()) {
            try (InputStream inputStream = new FileInputStream(xmlPath)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();

                parser.setInput(inputStream, "UTF-8");

                int eventType = parser.getEventType();
                Unit actUnit = null;
                String tag = "lesson" + actUnitId;
                WordSentence sentence1 = null;
                WordSentence sentence2 = null;
                WordSentence sentence3 = null;

                // temp holds the most recently parsed start time. It is shared by all three
                // sentences and carries across lessons, and it is only updated when a snd_juzi
                // value splits into exactly two parts.
                int temp = 0;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            lessons = new ArrayList<>();
                            break;

                        case XmlPullParser.START_TAG:
                            String curTag = parser.getName();
                            if (curTag.equalsIgnoreCase(tag)) {
                                // Fresh sentence objects are made for each lesson, but a sentence
                                // only enters the lesson's list when its juzi attribute is seen.
                                // Without that attribute, juyi or snd_juzi values land on an
                                // object that is then discarded.
                                actUnit = new Unit();
                                List<WordSentence> sentenceList = new ArrayList<>();
                                sentence1 = new WordSentence();
                                sentence2 = new WordSentence();
                                sentence3 = new WordSentence();

                                int attrCount = parser.getAttributeCount();
                                String key = "";
                                String value = "";
                                for (int i = 0; i < attrCount; i++) {
                                    key = parser.getAttributeName(i);
                                    value = parser.getAttributeValue(i);
                                    if (key.equalsIgnoreCase("English")) {
                                        actUnit.setTitle(value);
                                    } else if (key.equalsIgnoreCase("Chinese")) {
                                        actUnit.setSubtitle(value);
                                    } else if (key.equalsIgnoreCase("yinbiao")) {
                                        actUnit.setPageNum(value);
                                    } else if (key.equalsIgnoreCase("juzi1")) {
                                        // The sentence list is attached to the unit only here. A
                                        // lesson without a juzi1 attribute therefore gets no
                                        // sentence list from this method, even if it has juzi2 or
                                        // juzi3.
                                        actUnit.setSentences(sentenceList);
                                        sentenceList.add(sentence1);
                                        sentence1.setEnglish(value);
                                    } else if (key.equalsIgnoreCase("juyi1")) {
                                        sentence1.setChinese(value);
                                    } else if (key.equalsIgnoreCase("snd_juzi1")) {
                                        // The value is "start,end". The sentence stores the start,
                                        // and its end-time field stores the length, end minus
                                        // start: if TimeUtil.parseTime gives 1200 and 4700, the
                                        // start is 1200 and the stored end time is 3500. A value
                                        // that is not exactly two comma-separated parts leaves
                                        // temp, and so the start time, at its earlier value.
                                        String[] ss = value.split(",");
                                        if (ss.length == 2) {
                                            temp = TimeUtil.parseTime(ss[0]);
                                            sentence1.setEndTime(TimeUtil.parseTime(ss[1]) - temp);
                                        }
                                        sentence1.setStartTime(temp);
                                    } else if (key.equalsIgnoreCase("juzi2")) {
                                        sentenceList.add(sentence2);
                                        sentence2.setEnglish(value);
                                    } else if (key.equalsIgnoreCase("juyi2")) {
                                        sentence2.setChinese(value);
                                    } else if (key.equalsIgnoreCase("snd_juzi2")) {
                                        String[] ss = value.split(",");
                                        if (ss.length == 2) {
                                            temp = TimeUtil.parseTime(ss[0]);
                                            sentence2.setEndTime(TimeUtil.parseTime(ss[1]) - temp);
                                        }
                                        sentence2.setStartTime(temp);
                                    } else if (key.equalsIgnoreCase("juzi3")) {
                                        sentenceList.add(sentence3);
                                        sentence3.setEnglish(value);
                                    } else if (key.equalsIgnoreCase("juyi3")) {
                                        sentence3.setChinese(value);
                                    } else if (key.equalsIgnoreCase("snd_juzi3")) {
                                        String[] ss = value.split(",");
                                        if (ss.length == 2) {
                                            temp = TimeUtil.parseTime(ss[0]);
                                            sentence3.setEndTime(TimeUtil.parseTime(ss[1]) - temp);
                                        }
                                        sentence3.setStartTime(temp);
                                    }
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            curTag = parser.getName();
                            if (curTag.equalsIgnoreCase(tag)) {
                                // Lessons are appended in the order their closing tags occur.
                                lessons.add(actUnit);
                            }
                            break;

                        default:
                            break;
                    }
                    eventType = parser.next();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return lessons;
    }

    /**
     * Returns null when the file is missing, when decryption or reading fails, or when the
     * decrypted text holds nothing but CRLF pairs. Otherwise it returns one lyric line per
     * CRLF-separated segment.
     */
    public static LyricLines loadLyrics(String lyricPath) {
        LyricLines lyrics = null;
        StringBuffer sbLyric = new StringBuffer();
        File lyricFile = new File(lyricPath);
        if (lyricFile.exists()) {
            InputStream inputStream = null;
            //下面是解密过程
            String password = "gnaboaixaij";
            // The key passed to decrypt is this literal reversed, not the literal itself, and
            // loadButtons uses the same key.
            String reversed = new StringBuilder(password).reverse().toString();
            //读取加密文件的内容到一个byte数组中
            byte[] bytes = FileUtils.readBytes(lyricFile);
            //在这里将byte数组转为base64编码的string，因为后面的解密解密只支持string参数
            String content = Base64.encodeToString(bytes, Base64.DEFAULT);
            //解密函数：描述为 `an Base64 string containing the encrypted data`，即base64字符串形式的加密数据！
            String result = new RNCryptorNative().decrypt(content, reversed);

            try {
                // If decrypt returns null, getBytes throws and the exception is caught.
                // inputStream then stays null and the method returns null on the next line.
                inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                Logger.debug("BookXML", "lrc解密完成");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (inputStream == null) return null;

            //读取解密后的文件内容到StringBuffer中
            int d;
            try {
                // Each UTF-8 byte becomes one char in the range 0 to 255. Multi-byte characters
                // are thus split across several chars here and rebuilt line by line below.
                while ((d = inputStream.read()) != -1) {
                    sbLyric.append((char) d);
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Only CRLF pairs end a line. A lone \n or \r stays inside the line, and split drops
            // trailing empty lines.
            String[] lines = sbLyric.toString().split("\\r\\n");
            if (lines.length > 0) {
                lyrics = new LyricLines();
                try {
                    for (String line : lines) {
                        // Encoding with ISO-8859-1 turns each char back into the single byte it
                        // came from, so decoding as UTF-8 restores the text. For example, a
                        // Chinese character read above as three chars becomes three bytes again
                        // and then one character. If this throws, lines already added are kept and
                        // the rest are dropped.
                        lyrics.addLine(new String(line.getBytes("8859_1"), "UTF-8"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return lyrics;
    }

    /**
     * Returns one CoordinateBox per button element of the decrypted XML, in document order. It
     * returns null when the file is missing or decryption yields null.
     */
    public static List<CoordinateBox> loadButtons(String xmlPath) {
        List<CoordinateBox> boxList = null;

        File xmlFile = new File(xmlPath);
        if (xmlFile.exists()) {
            InputStream inputStream = null;
            //下面是解密过程
            String password = "gnaboaixaij";
            String reversed = new StringBuilder(password).reverse().toString();
            //读取加密文件的内容到一个byte数组中
            byte[] bytes = FileUtils.readBytes(xmlFile);
            //在这里将byte数组转为base64编码的string，因为后面的解密解密只支持string参数
            String content = Base64.encodeToString(bytes, Base64.DEFAULT);
            //解密函数：描述为 `an Base64 string containing the encrypted data`，即base64字符串形式的加密数据！
            String result = new RNCryptorNative().decrypt(content, reversed);

            try {
                inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                Logger.debug("BookXML", "xml解密完成");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (inputStream == null) return null;

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();

                parser.setInput(inputStream, "UTF-8");

                int eventType = parser.getEventType();
                CoordinateBox box = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            boxList = new ArrayList<>();
                            break;

                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();

                            if (tagName.equalsIgnoreCase("button")) {
                                // The box is added to the list before its fields are filled. A
                                // parse failure later on still leaves it in the returned list with
                                // whatever values were already set.
                                box = new CoordinateBox();
                                boxList.add(box);
                                int size = parser.getAttributeCount();
                                for (int i = 0; i < size; i++) {
                                    String key = parser.getAttributeName(i);
                                    // every attribute value is parsed as an integer
                                    int index = Integer.parseInt(parser.getAttributeValue(i));
                                    if (key.equalsIgnoreCase("id")) {
                                        box.setPage(index);
                                    }
                                }
                            } else if (tagName.equalsIgnoreCase("x")) {
                                float left = Float.valueOf(parser.nextText()).floatValue();
                                box.setLeft(left);
                            } else if (tagName.equalsIgnoreCase("y")) {
                                float top = Float.valueOf(parser.nextText()).floatValue();
                                box.setTop(top);
                            } else if (tagName.equalsIgnoreCase("width")) {
                                float width = Float.valueOf(parser.nextText()).floatValue();
                                box.setWidth(width);
                            } else if (tagName.equalsIgnoreCase("height")) {
                                float height = Float.valueOf(parser.nextText()).floatValue();
                                box.setHeight(height);
                            }
                            break;

                        default:
                            break;
                    }
                    eventType = parser.next();
                }//while END

                // This line is only reached when parsing finishes without an exception.
                inputStream.close();//流关闭

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return boxList;
    }
}
