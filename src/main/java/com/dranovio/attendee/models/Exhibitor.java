/*
 * Persistent exhibitor record whose fields map to the "Exhibitor" table through @Column
 * annotations, holding address, contact, social-link, flag and date values. Lookups and creation
 * go through a ManagedObjectContext: getExhibitor returns the stored record for a uid or builds
 * and registers a new one, and exhibitorsThatMatchPredicate hands filtering and sorting to the
 * context singleton. Links to categories, literature, press releases, videos and appointments are
 * added or removed as join-table rows through the inherited context rather than kept in fields.
 * getActiveAppointment walks the related appointments in dateTime order, and getFormattedAddress
 * joins whichever address parts are non-empty into lines.
 */
package com.dranovio.attendee.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

import java.util.Date;
import java.util.List;

@Table(name = "Exhibitor")
public class Exhibitor extends HelperSQLObject {
    // BIG STRING FIELDS
    @Column(name = Columns.DESC)
    public String desc;

    // SMALL STRING FIELDS
    @Column(name = Columns.ADDRESS)
    public String address;
    @Column(name = Columns.CITY)
    public String city;
    @Column(name = Columns.COUNTRY)
    public String country;
    @Column(name = Columns.STATE)
    public String state;
    @Column(name = Columns.ZIP_CODE)
    public String zipCode;
    @Column(name = Columns.EMAIL)
    public String email;
    @Column(name = Columns.IMAGE_URL)
    public String imageURL;
    @Column(name = Columns.LOCATION)
    public String location;
    @Column(name = Columns.NAME)
    public String name;
    @Column(name = Columns.NAME_FIRST_LETTER)
    public String nameFirstLetter;
    @Column(name = Columns.NORMALIZED_NAME)
    public String normalizedName;
    /**
     * A plain long column, not a relation; setNoteID and getNoteID read and write it directly and
     * nothing else in this class keeps it in step with a Note.
     */
    @Column(name = Columns.NOTE_ID)
    public long note_id;
    @Column(name = Columns.PDF_URL)
    public String pdfURL;
    @Column(name = Columns.PHONE)
    public String phone;
    @Column(name = Columns.URL)
    public String url;
    @Column(name = Columns.UID)
    public String uid;
    @Column(name = Columns.CATEGORY)
    public String category;
    @Column(name = Columns.MATCH_TYPE)
    public String matchType;
    @Column(name = Columns.FACEBOOK_LINK)
    public String fbLink;
    @Column(name = Columns.GOOGLE_PLUS_LINK)
    public String googleLink;
    @Column(name = Columns.LINKEDIN_LINK)
    public String lnLink;
    @Column(name = Columns.TWITTER_LINK)
    public String twitterLink;
    @Column(name = Columns.SHOW_CODE)
    public String showCode;


    // DATE AND CONTACT FIELDS
    @Column(name = Columns.VISITED)
    public Date visited;
    /**
     * Stored under the column "contactMe" (lower-case e), while the field and its accessors use
     * "contactME"; contactMEDate is a separate column the setters do not tie to this flag.
     */
    @Column(name = Columns.CONTACT_ME)
    public boolean contactME;
    /**
     * The field is named for a purchase flag while its column constant is LEAD_RETRIEVAL_ORDER;
     * both resolve to the column "purchasedLeadRetrieval".
     */
    @Column(name = Columns.LEAD_RETRIEVAL_ORDER)
    public boolean purchasedLeadRetrieval;
    @Column(name = Columns.CONTACT_ME_DATE)
    public Date contactMEDate;
    // BOOLEAN FIELDS
    @Column(name = Columns.APPOINTMENTS_ENABLED)
    public boolean appointmentsEnabled;
    @Column(name = Columns.MINE)
    public boolean mine;
    /**
     * A persisted column of its own, distinct from the record-level dirty state that
     * setRecordDirty sets; setDirty writes this one and also calls setRecordDirty(true).
     */
    @Column(name = Columns.DIRTY)
    public boolean dirty;
    /**
     * Setting this through setNoteDirty also forces dirty to true via setDirty.
     */
    @Column(name = Columns.NOTE_DIRTY)
    public boolean noteDirty;
    @Column(name = Columns.PREMATCHED)
    public boolean prematched;
    @Column(name = Columns.IS_FEATURED)
    public boolean isFeatured;

    public boolean isPurchasedLeadRetrieval() {
        return purchasedLeadRetrieval;
    }

    public void setPurchasedLeadRetrieval(boolean purchasedLeadRetrieval) {
        this.purchasedLeadRetrieval = purchasedLeadRetrieval;
    }

    public boolean isContactME() {
        return contactME;
    }

    public void setContactME(boolean contactME) {
        this.contactME = contactME;
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public void setTwitterLink(String twitterLink) {
        this.twitterLink = twitterLink;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    /**
     * Passes a null sort field and ascending false; what a null sort field means is decided by the
     * context's query method.
     */
    public static List<Exhibitor> exhibitorsThatMatchPredicate(String pred) {
        return exhibitorsThatMatchPredicate(pred, null, false);
    }

    public String getFbLink() {
        return fbLink;
    }

    public void setFbLink(String fbLink) {
        this.fbLink = fbLink;
    }

    public String getGoogleLink() {
        return googleLink;
    }

    public void setGoogleLink(String googleLink) {
        this.googleLink = googleLink;
    }

    public String getLnLink() {
        return lnLink;
    }

    public void setLnLink(String lnLink) {
        this.lnLink = lnLink;
    }

    /**
     * Declared among the methods but mapped like the other fields; as an int it reads 0 until a
     * value is set or loaded.
     */
    @Column(name = Columns.SORT_BOOTH)
    public int sortBooth;

    public int getSortBooth() {
        return sortBooth;
    }

    public void setSortBooth(int sortBooth) {
        this.sortBooth = sortBooth;
    }

    public String getShowCode() {
        return showCode;
    }

    public void setShowCode(String showCode) {
        this.showCode = showCode;
    }

    /**
     * Uses the ManagedObjectContext singleton, not a context passed in, unlike getExhibitor and
     * exists.
     */
    public static List<Exhibitor> exhibitorsThatMatchPredicate(String pred, String sortField, boolean ascending) {
        return ManagedObjectContext.getInstance().getAllExhibitorsThatMatchPredicate(pred, sortField, ascending);
    }

    /**
     * Keys for exhibitor JSON; several differ from the column names, for example DESCRIPTION is
     * "description" while the column is "desc", and IMAGE is "image" while the column is
     * "imageURL", so a parser must map between the two sets. ORDER_HOLDER has no matching column
     * or field here.
     */
    public static class JSON {
        public static final String LOCATION = "location";
        public static final String DESCRIPTION = "description";
        public static final String IMAGE = "image";
        public static final String ADDRESS = "address";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String ZIP_CODE = "zipCode";
        public static final String COUNTRY = "country";
        public static final String EMAIL = "email";
        public static final String APPOINTMENTS_ENABLED = "appointmentsEnabled";
        public static final String MATCH_TYPE = "matchType";
        public static final String FACEBOOK_LINK = "fbLink";
        public static final String GOOGLE_PLUS_LINK = "googleLink";
        public static final String LINKEDIN_LINK = "lnLink";
        public static final String TWITTER_LINK = "twitterLink";
        public static final String SHOW_CODE = "showCode";
        public static final String IS_FEATURED = "isFeatured";
        public static final String ORDER_HOLDER = "orderHolder";

    }

    public static class Columns {
        public static final String NAME = "name";
        public static final String NORMALIZED_NAME = "normalizedName";
        public static final String NAME_FIRST_LETTER = "nameFirstLetter";
        public static final String VISITED = "visited";
        public static final String CONTACT_ME = "contactMe";
        public static final String LEAD_RETRIEVAL_ORDER = "purchasedLeadRetrieval";
        public static final String CONTACT_ME_DATE = "contactMeDate";
        public static final String PREMATCHED = "prematched";
        public static final String APPOINTMENTS_ENABLED = "appointmentsEnabled";
        public static final String LOCATION = "location";
        public static final String DESC = "desc";
        public static final String IMAGE_URL = "imageURL";
        public static final String ADDRESS = "address";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String ZIP_CODE = "zipCode";
        public static final String COUNTRY = "country";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String NOTE_ID = "note_id";
        public static final String PDF_URL = "pdfURL";
        public static final String MINE = "mine";
        public static final String DIRTY = "dirty";
        public static final String NOTE_DIRTY = "noteDirty";
        public static final String UID = "uid";
        public static final String URL = "url";
        public static final String CATEGORY = "category";
        public static final String MATCH_TYPE = "matchType";
        public static final String FACEBOOK_LINK = "fbLink";
        public static final String GOOGLE_PLUS_LINK = "googleLink";
        public static final String LINKEDIN_LINK = "lnLink";
        public static final String TWITTER_LINK = "twitterLink";
        public static final String SHOW_CODE = "showCode";
        public static final String IS_FEATURED = "isFeatured";
        public static final String SORT_BOOTH = "sortBooth";
    }

    /**
     * Static and synchronized, so calls to this method are serialized on Exhibitor.class and the
     * find-then-create pair cannot interleave with another getExhibitor call; calling
     * createNewExhibitor directly is not covered by that lock.
     */
    public static synchronized Exhibitor getExhibitor(ManagedObjectContext context, String uid) {
        Exhibitor returnExhibitor = context.findExhibitorByUID(uid);
        if (returnExhibitor == null) {
            returnExhibitor = createNewExhibitor(context, uid);
        }

        return returnExhibitor;
    }

    /**
     * Same lookup as getExhibitor but never creates a record.
     */
    public static boolean exists(ManagedObjectContext context, String uid) {
        return (context.findExhibitorByUID(uid) != null);
    }

    /**
     * Sets id 0, the given uid and the record dirty flag, then registers the object with the
     * context; no save is issued here.
     */
    public static Exhibitor createNewExhibitor(ManagedObjectContext context, String uid) {
        Exhibitor newExhibitor = new Exhibitor(context);
        newExhibitor.setID(0L);
        newExhibitor.setUID(uid);
        newExhibitor.setRecordDirty(true);

        context.addObject(newExhibitor);
        return newExhibitor;
    }

    /**
     * The context goes to HelperSQLObject, and the relationship methods below read it back through
     * the inherited context field.
     */
    public Exhibitor(ManagedObjectContext context) {
        super(context);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String value) {
        this.state = value;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String value) {
        this.zipCode = value;
    }

    public boolean getAppointmentsEnabled() {
        return appointmentsEnabled;
    }

    public void setAppointmentsEnabled(boolean value) {
        this.appointmentsEnabled = value;
    }

    public String getUID() {
        return uid;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return desc;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getLocation() {
        return location;
    }

    public boolean isMine() {
        return mine;
    }

    public String getName() {
        return name;
    }

    public String getNameFirstLetter() {
        return nameFirstLetter;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public long getNoteID() {
        return note_id;
    }

    public String getPDFURL() {
        return pdfURL;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public boolean isPrematched() {
        return prematched;
    }

    public String getURL() {
        return url;
    }

    public boolean getDirty() {
        return dirty;
    }

    public boolean isNoteDirty() {
        return noteDirty;
    }

    public Date getVisited() {
        return visited;
    }

    public void setUID(String newUID) {
        uid = newUID;
    }

    /**
     * The category is resolved by UID within the "exh" kind before the join row is added, so the
     * argument is a category UID, not a row id.
     */
    public void addCategory(String categoryID) {
        ProductCategory category = context.findExhibitorCategoryByUID(categoryID, "exh");
        context.addRelationship(Exhibitor_Category.class, this, category);
    }

    /**
     * Each literature, press release and video link is a row in its own link table with this
     * exhibitor as the first argument.
     */
    public void addLiterature(ExhibitorLiterature literature) {
        context.addRelationship(Exhibitor_Literature.class, this, literature);
    }

    public void removeLiterature(ExhibitorLiterature literature) {
        context.removeRelationship(Exhibitor_Literature.class, this, literature);
    }

    public void addPressRelease(ExhibitorPressRelease pressRls) {
        context.addRelationship(Exhibitor_PressRelease.class, this, pressRls);
    }

    public void removePressRelease(ExhibitorPressRelease pressRls) {
        context.removeRelationship(Exhibitor_PressRelease.class, this, pressRls);
    }

    public void addVideo(ExhibitorVideo video) {
        context.addRelationship(Exhibitor_Video.class, this, video);
    }

    public void removeVideo(ExhibitorVideo video) {
        context.removeRelationship(Exhibitor_Video.class, this, video);
    }

    public void setDescription(String newDesc) {
        desc = newDesc;
    }

    public void setImageURL(String newImageURL) {
        imageURL = newImageURL;
    }

    public void setLocation(String newLocation) {
        location = newLocation;
    }

    public void setMine(boolean isMine) {
        mine = isMine;
    }

    public void setName(String newName) {
        name = newName;
    }

    public void setNameFirstLetter(String newNameFirstLetter) {
        nameFirstLetter = newNameFirstLetter;
    }

    public void setNormalizedName(String newNormalizedName) {
        normalizedName = newNormalizedName;
    }

    public void setNoteID(long newNoteID) {
        note_id = newNoteID;
    }

    public void setPDFURL(String newPdfURL) {
        pdfURL = newPdfURL;
    }

    public void setPhoneNumber(String newPhone) {
        phone = newPhone;
    }

    public void setPrematched(boolean isPrematched) {
        prematched = isPrematched;
    }

    public void setURL(String newURL) {
        url = newURL;
    }

    /**
     * Always marks the whole record dirty, even when value is false, so clearing this flag still
     * gets the record written.
     */
    public void setDirty(boolean value) {
        dirty = value;
        setRecordDirty(true);
    }

    public Date getContactMEDate() {
        return contactMEDate;
    }

    public void setContactMEDate(Date contactMEDate) {
        this.contactMEDate = contactMEDate;
    }

    /**
     * Cascades: noteDirty takes value, then setDirty(true) sets dirty and the record flag; passing
     * false still leaves dirty true.
     */
    public void setNoteDirty(boolean value) {
        noteDirty = value;
        setDirty(true);
    }

    public void setVisited(Date visitedDate) {
        visited = visitedDate;
    }

    /**
     * Adds an Appointment_Exhibitor row; getActiveAppointment reads the same link table back.
     */
    public void addApointment(Appointment appointment) {
        context.addRelationship(Appointment_Exhibitor.class, this, appointment);
    }

    /**
     * Projection for the appointment query; the loop reads only _id and status, and dateTime is
     * the field the query orders on.
     */
    private static String[] ACTIVE_APPOINTMENT_COLUMNS = {
            "_id",
            "dateTime",
            "status"
    };


    /**
     * Uses this record's id with the singleton context, whatever context created this object.
     */
    public Appointment getActiveAppointment() {
        return getActiveAppointment(getID());
    }

    public static Appointment getActiveAppointment(long id) {
        ManagedObjectContext context = ManagedObjectContext.getInstance();
        // Related appointments of the exhibitor with this id, no selection, ordered on dateTime
        // with the final flag true.
        Cursor appointmentCursor = context.queryRelatedEntities(Appointment_Exhibitor.class, Exhibitor.class,
                id, ACTIVE_APPOINTMENT_COLUMNS, null, "dateTime", true);
        try {
            // An empty cursor skips the loop and falls through to return null.
            if (appointmentCursor.moveToFirst()) {
                // Column positions are looked up once, before the loop, and reused for each row.
                int COLUMN_ID = appointmentCursor.getColumnIndex("_id");
                int COLUMN_STATUS = appointmentCursor.getColumnIndex("status");
                do {
                    // Example: rows with status 4 then 2 give a skip for the first and, for the
                    // second, the Appointment loaded by its _id through findEntityByID.
                    int appointmentStatus = appointmentCursor.getInt(COLUMN_STATUS);
                    // the first appointment, by date, whose status is none of 3, 4, 5 and 6
                    if (appointmentStatus != 4 &&
                            appointmentStatus != 3 &&
                            appointmentStatus != 6 &&
                            appointmentStatus != 5)
                        return context.findEntityByID(Appointment.class, appointmentCursor.getLong(COLUMN_ID));
                } while (appointmentCursor.moveToNext());
            }
            // Reached when the cursor is empty or every row has status 3, 4, 5 or 6.
            return null;
        } finally {
            // The finally closes the cursor on both return paths and also when findEntityByID
            // throws.
            appointmentCursor.close();
        }
    }

    /**
     * Returns null when all five parts are null or empty. Example: address "1 Main St", city
     * "Springfield", no state, zip "12345", country "USA" gives "1 Main St\nSpringfield
     * 12345\nUSA".
     */
    public String getFormattedAddress() {
        boolean hasStreetAddress = !TextUtils.isEmpty(address);
        boolean hasCity = !TextUtils.isEmpty(city);
        boolean hasState = !TextUtils.isEmpty(state);
        boolean hasZipCode = !TextUtils.isEmpty(zipCode);
        boolean hasCountry = !TextUtils.isEmpty(country);

        String formattedAddress = null;
        if (hasStreetAddress || hasCity || hasState || hasZipCode || hasCountry) {
            StringBuilder addressBuilder = new StringBuilder();
            if (hasStreetAddress) {
                addressBuilder.append(address);
                // Starts the next line only if a city, state or zip follows; the country adds its own.
                if (hasCity || hasState || hasZipCode)
                    addressBuilder.append('\n');
            }
            // After the city, a state gets ", " and a zip alone gets a space; with neither,
            // nothing is added.
            if (hasCity) {
                addressBuilder.append(city);
                if (hasState)
                    addressBuilder.append(", ");
                else if (hasZipCode)
                    addressBuilder.append(' ');
            }
            if (hasState) {
                addressBuilder.append(state);
                if (hasZipCode)
                    addressBuilder.append(' ');
            }
            if (hasZipCode) {
                addressBuilder.append(zipCode);
            }
            // The newline is added only when an earlier part was written, so a country by itself
            // has no leading line break.
            if (hasCountry) {
                if (addressBuilder.length() > 0)
                    addressBuilder.append('\n');
                addressBuilder.append(country);
            }
            formattedAddress = addressBuilder.toString();
        }
        return formattedAddress;
    }

    @Override
    public String toString() {
        // Never returns null: a missing name becomes the empty string.
        return (name == null ? "" : name);
    }

}
