package com.dranovio.attendee;

/**
 * One page of an extra dashboard tile: the address it opens and the name it is listed under.
 */
public class DashboardAdditionalItem {

	private final String target;
	private final String name;

	public DashboardAdditionalItem(String target, String name) {
		this.target = target;
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public String getName() {
		return name;
	}
}
