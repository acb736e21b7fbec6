/*
 * Plain holder of an ID and a display name, filled row by row by the edition, grade and subject
 * loaders.
 */
package com.brimera.MicroClassPhone.basedata;

/**
 * 代表一个选择项的编号和名称的类
 * */
public class NamedItem {

	private String id;
	
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	
}
