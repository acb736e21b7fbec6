/*
 * Serializable holder for one video's title, name and preview image name. VideoListAdapter shows
 * the title and builds a ".jpg" preview URL from the image name.
 */
package com.brimera.MicroClassPhone.tool.video;

import java.io.Serializable;

public class VideoInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String title;		//视频名称
	private String name;
	private String imageName;	//预览图名称
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	
	

}
