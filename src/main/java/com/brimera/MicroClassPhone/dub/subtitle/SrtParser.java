/*
 * Reads an SRT subtitle file and turns each cue block into a SubtitleLine with millisecond begin,
 * end and duration. Lines are gathered into a buffer joined by "@" until a blank line closes the
 * block, which is then split into index, timing line and up to two text lines.
 */
package com.brimera.MicroClassPhone.dub.subtitle;

import com.util.log.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SrtParser {

	public static List<SubtitleLine> parse(String sourcePath) {
		List<SubtitleLine> list = null;
		BufferedReader rdr = null;
		try {
			FileInputStream fis;
			fis = new FileInputStream(sourcePath);
			rdr = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			StringBuffer cacheBuffer = new StringBuffer();
			String line = null;
			list = new ArrayList<SubtitleLine>();
			int beginTime;
			int endTime;
			while ((line = rdr.readLine()) != null) {
				// A block is emitted only when a blank line ends it; non-empty lines just
				// accumulate in cacheBuffer.
				if (!line.equals("")) {
					cacheBuffer.append(line);
					cacheBuffer.append("@");
				} else {
					String[] ts = cacheBuffer.toString().split("@");
					// Blocks with fewer than three parts (index, timing, text) are dropped and the
					// buffer is cleared.
					if (ts.length < 3) {
						cacheBuffer.delete(0, cacheBuffer.length());
						continue;
					}
					SubtitleLine subtitleLine = new SubtitleLine();
					beginTime = 0;
					endTime = 0;
					String time = ts[1];
					if (time.contains(" --> ")) {
						String[] times = time.split(" --> ");
						if (times[0].contains(",")) {
							String[] secondsAndMillis = times[0].split(",");
							if (secondsAndMillis[0].contains(":")) {
								String[] hms = secondsAndMillis[0].split(":");
								// Example: "00:01:02,500 --> 00:01:05,000" gives begin 0*3600000 +
								// 1*60000 + 2*1000 + 500 = 62500 and end 65000, so duration is
								// 2500 ms.
								beginTime = Integer.parseInt(hms[0]) * 3600 * 1000 + Integer.parseInt(hms[1]) * 60 * 1000
										+ Integer.parseInt(hms[2]) * 1000 + Integer.parseInt(secondsAndMillis[1]);
							}
						}
						if (times[1].contains(",")) {
							String[] secondsAndMillis = times[1].split(",");
							if (secondsAndMillis[0].contains(":")) {
								String[] hms = secondsAndMillis[0].split(":");
								endTime = Integer.parseInt(hms[0]) * 3600 * 1000 + Integer.parseInt(hms[1]) * 60 * 1000
										+ Integer.parseInt(hms[2]) * 1000 + Integer.parseInt(secondsAndMillis[1]);
							}
						}
					}
					subtitleLine.beginTime = beginTime;
					subtitleLine.endTime = endTime;
					if (ts.length > 2) {
						subtitleLine.text = ts[2];
					}
					if (ts.length > 3) {
						subtitleLine.secondaryText = ts[3];
					}
					subtitleLine.duration = subtitleLine.endTime - subtitleLine.beginTime;
					
					Logger.debug("SRT", "beginTime = " + beginTime + ",endTime = " + endTime + ",duration = " + (subtitleLine.endTime - subtitleLine.beginTime));

					list.add(subtitleLine);
					// 清空缓冲区
					cacheBuffer.delete(0, cacheBuffer.length());
				}
			}
			rdr.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (rdr != null) {
				try {
					rdr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
