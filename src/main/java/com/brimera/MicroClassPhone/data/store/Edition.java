package com.brimera.MicroClassPhone.data.store;

/**
 * A textbook edition from an edition.xml item (eid, ename, open).
 */
public class Edition {

	private int id;
	private String name;
	/** "0" not yet open. */
	private String open;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOpen(String open) {
		this.open = open;
	}
}
