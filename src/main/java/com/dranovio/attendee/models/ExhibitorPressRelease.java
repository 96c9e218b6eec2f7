package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

/**
 * A press release an exhibitor offers, listed in the order of pressReleaseOrder.
 * It is linked to its exhibitor through the Exhibitor_PressRelease table.
 */
@Table(name = "ExhibitorPressRelease")
public class ExhibitorPressRelease extends HelperSQLObject {

	@Column(name = "pressReleaseID")
	public String pressReleaseID;
	@Column(name = "title")
	public String title;
	@Column(name = "url")
	public String url;
	@Column(name = "pressReleaseOrder")
	public int pressReleaseOrder;

	public ExhibitorPressRelease(ManagedObjectContext context) {
		super(context);
	}

	/**
	 * Find-or-create by the server's id. The result is queued for writing, so the values the
	 * caller sets next are stored by its save().
	 */
	public static ExhibitorPressRelease getPressReleaseForExhibitor(ManagedObjectContext context, String pressReleaseID) {
		ExhibitorPressRelease pressRelease = context.findExhibitorPressReleaseByID(pressReleaseID);
		if (pressRelease == null) {
			pressRelease = new ExhibitorPressRelease(context);
			pressRelease.setPressReleaseID(pressReleaseID);
			context.addObject(pressRelease);
		}
		pressRelease.setRecordDirty(true);
		return pressRelease;
	}

	public String getPressReleaseID() {
		return pressReleaseID;
	}

	public void setPressReleaseID(String pressReleaseID) {
		this.pressReleaseID = pressReleaseID;
	}

	public String getPressReleaseTitle() {
		return title;
	}

	public void setPressReleaseTitle(String title) {
		this.title = title;
	}

	public String getPressReleaseURL() {
		return url;
	}

	public void setPressReleaseURL(String url) {
		this.url = url;
	}

	public int getPressReleaseOrder() {
		return pressReleaseOrder;
	}

	public void setPressReleaseOrder(int order) {
		this.pressReleaseOrder = order;
	}

	/**
	 * The title is what the exhibitor's lists show.
	 */
	@Override
	public String toString() {
		return title;
	}
}
