/*
 * Declares the Exhibitor_Literature table, whose exhibitor_id column references Exhibitor and
 * literature_id references ExhibitorLiterature, so each row pairs one exhibitor with one
 * literature document; LinkTable supplies the row behavior.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Exhibitor rows to their literature documents.
 */
@JoinColumns({
	@JoinColumn(name="exhibitor_id", references=Exhibitor.class),
	@JoinColumn(name="literature_id", references=ExhibitorLiterature.class)
})@Table(name="Exhibitor_Literature")
public class Exhibitor_Literature extends LinkTable {

	public Exhibitor_Literature(ManagedObjectContext context) {
		super(context);
	}
}
