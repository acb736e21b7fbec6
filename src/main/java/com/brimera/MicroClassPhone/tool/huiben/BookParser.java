/*
 * Turns a picture book catalog in XML into Book objects, and a text file of timed lines into
 * LyricLine objects. parseBooks walks the pull parser events and makes one Book for each book
 * element from its attributes. parseLyrics reads the whole file and splits it into lines. It lets
 * LyricLine.parseLine set each start time, then gives each line the next line's start as its end
 * time.
 */
package com.brimera.MicroClassPhone.tool.huiben;

import com.brimera.MicroClassPhone.data.store.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookParser {
	
	/**
	 * Returns null for a null stream. The list is created only at the start-document event, so a
	 * failure before that also yields null, and a later failure yields the books read so far.
	 */
	public static List<Book> parseBooks(InputStream inStream){
		if(inStream == null){
			return null;
		}
		List<Book> books = null;
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inStream, "UTF-8");
			
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				Book book = null;
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						books = new ArrayList<Book>();
						break;
					case XmlPullParser.START_TAG:
						// Tag and attribute names match case-insensitively. Each Book joins the
						// list before its attributes are read, the url attribute fills the cover
						// name, and unknown attributes are ignored.
						if (parser.getName().equalsIgnoreCase("book")) {
							book = new Book();
							books.add(book);
							int cnt = parser.getAttributeCount();
							String attName;
							for(int i = 0; i < cnt; i++){
								attName = parser.getAttributeName(i);
								if(attName.equalsIgnoreCase("id")){
									book.setBookId(parser.getAttributeValue(i));
								}else if(attName.equalsIgnoreCase("open")){
									book.setOpen(parser.getAttributeValue(i));
								}else if(attName.equalsIgnoreCase("name")){
									book.setBookName(parser.getAttributeValue(i));
								}else if(attName.equalsIgnoreCase("url")){
									book.setCoverName(parser.getAttributeValue(i));
								}else if(attName.equalsIgnoreCase("desc")){
									book.setDescription(parser.getAttributeValue(i));
								}
							}
						}
						break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return books;
	}
	
	/**
	 * 解析歌词，每行形如 [00:23.85]
	 */
	public static List<LyricLine> parseLyrics(String filePath){
		StringBuffer content = new StringBuffer();
		
		File file = new File(filePath);
		if(!file.exists()){
			return null;
		}
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(filePath);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		if(inStream == null){
			return null;
		}
		int readByte;
		try {
			// Each byte is cast to one char with no charset decoding.
			while ((readByte = inStream.read()) != -1) {
				content.append((char)readByte);
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Only CRLF separates lines. A file holding nothing but separators gives an empty array,
		// and then null is returned.
		String[] array = content.toString().split("\\r\\n");
		if(array.length > 0){
			List<LyricLine> lyrics = new ArrayList<LyricLine>();
			LyricLine reLine = null;
			for(String line : array){
				if(lyrics.size() > 0){
					reLine = lyrics.get(lyrics.size() - 1); 
				}
				LyricLine lyricLine = new LyricLine();
				lyricLine.parseLine(line);
				if(reLine != null){
					reLine.setEndTime(lyricLine.getStartTime());
				}
				lyrics.add(lyricLine);
			}
			return lyrics;
		}else{
			return null;
		}
	}
	
}
