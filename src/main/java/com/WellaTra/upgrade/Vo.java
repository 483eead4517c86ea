package com.WellaTra.upgrade;

import java.io.Serializable;

/**
 * A Abstract value object class
 */
public abstract class Vo implements Serializable {

	/**
	 * Null until set; it is reached only through these accessors.
	 */
	private String sOperor = null; //操作员号

	public String getsOperor() {
		return sOperor;
	}

	public void setsOperor(String sOperor) {
		this.sOperor = sOperor;
	}

}
