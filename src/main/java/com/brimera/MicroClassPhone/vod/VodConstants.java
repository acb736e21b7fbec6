/*
 * Names the video file placed in each video's download folder.
 */
package com.brimera.MicroClassPhone.vod;

public class VodConstants {

	public static final String videoFileName = "video.mp4";
}
