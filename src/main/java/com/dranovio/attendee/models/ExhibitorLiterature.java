package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

/**
 * A document (PDF) an exhibitor offers, listed in the order of literatureOrder.
 * It is linked to its exhibitor through the Exhibitor_Literature table.
 */
@Table(name = "ExhibitorLiterature")
public class ExhibitorLiterature extends HelperSQLObject {

	@Column(name = "literatureID")
	public String literatureID;
	@Column(name = "title")
	public String title;
	@Column(name = "url")
	public String url;
	@Column(name = "literatureOrder")
	public int literatureOrder;

	public ExhibitorLiterature(ManagedObjectContext context) {
		super(context);
	}

	/**
	 * Find-or-create by the server's id. The result is queued for writing, so the values the
	 * caller sets next are stored by its save().
	 */
	public static ExhibitorLiterature getLiteratureForExhibitor(ManagedObjectContext context, String literatureID) {
		ExhibitorLiterature literature = context.findExhibitorLiteratureByID(literatureID);
		if (literature == null) {
			literature = new ExhibitorLiterature(context);
			literature.setLiteratureID(literatureID);
			context.addObject(literature);
		}
		literature.setRecordDirty(true);
		return literature;
	}

	public String getLiteratureID() {
		return literatureID;
	}

	public void setLiteratureID(String literatureID) {
		this.literatureID = literatureID;
	}

	public String getLiteratureTitle() {
		return title;
	}

	public void setLiteratureTitle(String title) {
		this.title = title;
	}

	public String getLiteratureURL() {
		return url;
	}

	public void setLiteratureURL(String url) {
		this.url = url;
	}

	public int getLiteratureOrder() {
		return literatureOrder;
	}

	public void setLiteratureOrder(int order) {
		this.literatureOrder = order;
	}

	/**
	 * The title is what the exhibitor's lists show.
	 */
	@Override
	public String toString() {
		return title;
	}
}
