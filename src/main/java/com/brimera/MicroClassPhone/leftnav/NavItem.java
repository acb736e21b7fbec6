/*
 * Mutable holder for one side navigation entry: a display title, the drawable resource name used
 * to look up its icon, and the key that selects its click action.
 */
package com.brimera.MicroClassPhone.leftnav;

/**
 * 侧边导航栏的标题类
 */
public class NavItem {
	private static final long serialVersionUID = 1L;
	private String title;
	/**
	 * This must equal a drawable resource name exactly, because the adapter resolves it with
	 * getIdentifier.
	 */
	private String iconName;
	private String key;
	public NavItem(String title, String iconName, String key) {
		this.title = title;
		this.iconName = iconName;
		this.key = key;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIconName() {
		return iconName;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}

}
