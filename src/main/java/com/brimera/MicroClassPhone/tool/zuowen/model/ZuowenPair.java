/*
 * Mutable key/value pair of strings; the constructor takes the key first and then the value,
 * although the fields are declared in the other order.
 */
package com.brimera.MicroClassPhone.tool.zuowen.model;

public class ZuowenPair {
	private String value;
	private String key;
	
	public ZuowenPair(String key, String value) {
		this.value = value;
		this.key = key;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
