/*
 * Stores a display name together with a processed form derived from it.
 */
package com.syrerel.bean;

import com.syrerel.util.GrammarHelper;

public class BaseInfo {
	private String name;
	private String proccessedName;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
        // Trimming runs first so processName works on the trimmed name.
        this.name = GrammarHelper.getInstance().trimFullWidthSpace(name);
		this.proccessedName = GrammarHelper.getInstance().processName(this.name);
	}
	public String getProccessedName() {
		return proccessedName;
	}
	
	@Override
	public String toString() {
		return "name=" + name + " ," + "proccessedName=" + proccessedName;
	}
	
}
