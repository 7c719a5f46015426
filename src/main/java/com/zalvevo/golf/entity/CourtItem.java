/*
 * Serializable court with an ID and a name. toString returns the name, so widgets that display
 * items through toString show that name.
 */
package com.zalvevo.golf.entity;

import java.io.Serializable;

/**
 * 场地实体类
 * 
 * @ClassName CourtItem
 * 
 */
public class CourtItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ID
	 */
	public int id;
	/**
	 * 名字
	 */
	public String name;

	@Override
	public String toString() {
		return name;
	}

	public CourtItem() {

	}

	public CourtItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

}
