/*
 * Declares the Exhibitor_PressRelease table, whose exhibitor_id column references Exhibitor and
 * pressrelease_id references ExhibitorPressRelease, so each row pairs one exhibitor with one press
 * release; LinkTable supplies the row behavior.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Exhibitor rows to their press releases.
 */
@JoinColumns({
	@JoinColumn(name="exhibitor_id", references=Exhibitor.class),
	@JoinColumn(name="pressrelease_id", references=ExhibitorPressRelease.class)
})@Table(name="Exhibitor_PressRelease")
public class Exhibitor_PressRelease extends LinkTable {

	public Exhibitor_PressRelease(ManagedObjectContext context) {
		super(context);
	}
}
