/*
 * Maps a Corner row to an object holding x and y coordinates as doubles, an integer position and a
 * one-to-one link to a Booth through the Booth_Corner join table. The JSON keys reuse the column
 * names x and y. createNewCorner sets the booth field and the values, leaves the record not dirty,
 * adds it to the context, and then registers the Booth_Corner relationship.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.persistence.annotation.OneToOne;
import com.dranovio.persistence.annotation.Table;

@Table(name = "Corner")
public class Corner extends HelperSQLObject {

	public static class Columns {
		public static final String X = "x";
		public static final String Y = "y";
		public static final String POSITION = "position";
	}

	public static class JSON {
		public static final String X = "x";
		public static final String Y = "y";
	}

	@Column(name = Columns.X)
	public double x;

	@Column(name = Columns.Y)
	public double y;

	@Column(name = Columns.POSITION)
	public int position;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	@JoinTable(Booth_Corner.class)
	@OneToOne
	public Booth booth;

	public Booth getBooth() {

		return booth;
	}

	/**
	 * Only assigns the field; the join-table link is recorded separately by relateBooth.
	 */
	public void setBooth(Booth booth) {
		this.booth = booth;
	}

	public static Corner createNewCorner(ManagedObjectContext context, int position, double x, double y,
			Booth referencedBooth) {

		Corner corner = new Corner(context);
		corner.setBooth(referencedBooth);
		corner.setX(x);
		corner.setY(y);
		corner.setPosition(position);
		corner.setRecordDirty(false);
		context.addObject(corner);
		// The relationship is added after the corner is in the context, so both ends are known to
		// it.
		corner.relateBooth(referencedBooth);
		return corner;
	}

	public void relateBooth(Booth booth) {
		// Records the link in the context without saving it.
		context.addRelationship(Booth_Corner.class, this, booth);
	}

	public Corner(ManagedObjectContext context) {
		super(context);
	}
}
