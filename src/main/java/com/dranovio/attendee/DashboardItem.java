package com.dranovio.attendee;

/**
 * One dashboard tile from dashboard.json: its identifier, the name shown under it and its place
 * in the order. An extra tile is one of the "Dashboard_Additional_Info" entries, whose icon is
 * downloaded rather than bundled.
 */
public class DashboardItem {

	private final String identifier;
	private final String displayName;
	private final int displayOrder;
	private final boolean extra;

	public DashboardItem(String identifier, String displayName, int displayOrder) {
		this(identifier, displayName, displayOrder, false);
	}

	public DashboardItem(String identifier, String displayName, int displayOrder, boolean extra) {
		this.identifier = identifier;
		this.displayName = displayName;
		this.displayOrder = displayOrder;
		this.extra = extra;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public boolean isExtra() {
		return extra;
	}
}
