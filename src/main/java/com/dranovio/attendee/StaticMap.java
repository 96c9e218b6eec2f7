package com.dranovio.attendee;

/**
 * A floor map offered as a plain file: the address it is fetched from and the name it is
 * listed under.
 */
public class StaticMap {

	private final String target;
	private final String name;

	public StaticMap(String target, String name) {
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
