package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

@Table(name = "Booth")
public class Booth extends HelperSQLObject {

  @Column(name = Columns.BOOTH)
  public String	boothNumber;
  @Column(name = Columns.COMPANY)
  public String	company;
  @Column(name = Columns.PLACE)
  public String place;
  @Column(name = Columns.CUST_ID)
  public String cust_id;
  @Column(name = Columns.ORG_ID)
  public String	org_id;

  // Booth init and factory methods

  public static Booth getBooth(final ManagedObjectContext context, final String boothNumber, final String company, final String place, final String cust_id, final String org_id) {

	  Booth booth = context.findBoothByBoothNumber(boothNumber);
      if (booth == null) {
         booth = createNewBooth(context, boothNumber, company, place, cust_id, org_id);
      }
      return booth;
  }

  public static Booth createNewBooth(final ManagedObjectContext context, final String boothNumber, final String company, final String place, final String cust_id, final String org_id) {

    Booth b = new Booth(context);
    b.setBoothNumber(boothNumber);
    b.setCompany(company);
    b.setPlace(place);
    b.setCust_id(cust_id);
    b.setOrg_id(org_id);
    b.setRecordDirty(false);
    context.addObject(b);
    return b;
  }

  public Booth(final ManagedObjectContext context) {

    super(context);
  }

  // Booth getters and setters

  public String getBoothNumber() {

    return this.boothNumber;
  }

  public void setBoothNumber(final String boothNumber) {

    this.boothNumber = boothNumber;
  }

  public String getCompany() {

    return this.company;
  }

  public void setCompany(final String company) {

    this.company = company;
  }
  
  public String getCust_id() {

	    return this.cust_id;
	  }

	  public void setCust_id(final String cust_id) {

	    this.cust_id = cust_id;
	  }
	  
	  public String getOrg_id() {

		    return this.org_id;
		  }

		  public void setOrg_id(final String org_id) {

		    this.org_id = org_id;
		  }

  public String getPlace() {

	  return this.place;
  }

  public void setPlace(final String place) {

	  this.place = place;
  }

  // Columns

  public static class Columns {

    public static final String BOOTH = "boothNumber";
    public static final String COMPANY = "company";
    public static final String PLACE = "place";
    public static final String CUST_ID = "cust_id";
    public static final String ORG_ID = "org_id";
  }

  public static class JSON {

    public static final String BOOTH = "BOOTH";
    public static final String COMPANY = "COMPANY";
    public static final String CUST_ID = "CUST_ID";
    public static final String ORG_ID = "ORG_ID";
  }
}
