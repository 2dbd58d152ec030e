package com.amap.api.services.help;

/**
 * Stand-in for the map vendor's SDK: one input tip (a place name that completes what was typed).
 */
public class Tip {

	private final String name;

	Tip(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
