package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Booth rows to the Corner rows that outline them on the map.
 */
@JoinColumns({
	@JoinColumn(name="booth_id", references=Booth.class),
	@JoinColumn(name="corner_id", references=Corner.class)
})@Table(name="Booth_Corner")
public class Booth_Corner extends LinkTable {

	public Booth_Corner(ManagedObjectContext context) {
		super(context);
	}
}
