/*
 * Applies the server's incremental exhibitor feed to the shared ManagedObjectContext. The
 * constructor targets exhibitorList_content.jsp with protocol version 4 and the last saved update
 * ID. setResultsData receives the parsed JSON and walks its adds, updates and deletes arrays in
 * that order. The private helpers merge each exhibitor's categories, literature, press releases
 * and videos. It then stores the new updateId and saves the context. EXHIBITORS_UPDATED broadcasts
 * let screens refresh while a long sync runs, and the static hasExecuted flag turns true once a
 * whole result has been applied.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;
import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ExhibitorLiterature;
import com.dranovio.attendee.models.ExhibitorPressRelease;
import com.dranovio.attendee.models.ExhibitorVideo;
import com.dranovio.attendee.models.ManagedObjectContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExhibitorListWebAction extends NativeWebAction {

    /**
     * Static, so it reports on every instance at once; this class only ever sets it to true, at
     * the very end of setResultsData.
     */
    public static boolean hasExecuted = false;

    public static boolean hasExecuted() {
        return hasExecuted;
    }

    public ExhibitorListWebAction() {
        this.setAction("exhibitorList_content.jsp");
        // Sends the last saved update ID so the reply can carry only changes since then; it is
        // null before the first successful sync.
        this.setLastUpdateId(this.savedLastUpdateId());
        this.setProtocolVersion(4);
    }

    @Override
    public void setResultsData(Object resultsData) {
        JSONObject results = (JSONObject) resultsData;
        JSONArray adds = (JSONArray) results.get("adds");
        JSONArray updates = (JSONArray) results.get("updates");
        JSONArray deletes = (JSONArray) results.get("deletes");
        ManagedObjectContext context = ManagedObjectContext.getInstance();
        // A null saved ID marks the first sync. A placeholder exhibitor with uid OTHER is then
        // fetched through getExhibitor, named Dummy, given location N/A and marked dirty so the
        // final save writes it with the rest.
        if (this.savedLastUpdateId() == null) {
            // first time
            Exhibitor dummyExhibitor = Exhibitor.getExhibitor(context, "OTHER");
            dummyExhibitor.setLocation("N/A");
            dummyExhibitor.setRecordDirty(true);
            dummyExhibitor.setName("Dummy");
        }
        if (adds != null) {
            for (int i = 0; i < adds.size(); i++) {
                JSONObject add = (JSONObject) adds.get(i);
                String uid = (String) add.get("uid");
                // Each field below is set straight from the JSON, so a key missing from the entry
                // passes null to its setter.
                Exhibitor exhibitor = Exhibitor.getExhibitor(context, uid);
                exhibitor.setAddress((String) add.get("address"));
                exhibitor.setCity((String) add.get("city"));
                exhibitor.setState((String) add.get("state"));
                exhibitor.setZipCode((String) add.get("zipCode"));
                exhibitor.setCountry((String) add.get("country"));
                exhibitor.setDescription((String) add.get("description"));
                exhibitor.setImageURL((String) add.get("image"));
                exhibitor.setLocation((String) add.get("location"));
                exhibitor.setFeatured((Boolean) add.get("isFeatured"));
                Integer location = 0;
                try {
                    // Every character except digits and dots is stripped before parsing, so "Booth
                    // 1204A" becomes 1204. "Hall 1.5" keeps the dot and fails to parse, and an
                    // empty or absent location becomes "" ("null" with its letters removed), which
                    // also fails. Both fall back to 999999.
                    location = Integer.parseInt(String.valueOf(add.get("location")).replaceAll("[^\\d.]", ""));
                } catch (NumberFormatException e) {
                    location = 999999;
                }
                exhibitor.setSortBooth(location);
                // Featured exhibitors get a leading asterisk in their stored name, so "Acme" with
                // isFeatured true is saved as "*Acme".
                exhibitor.setName((Boolean) add.get("isFeatured") ? "*" + (String) add.get("name") : (String) add.get("name"));
                exhibitor.setPDFURL((String) add.get("pdf"));
                exhibitor.setPhoneNumber((String) add.get("phone"));
                exhibitor.setURL((String) add.get("website"));
                exhibitor.setAppointmentsEnabled((Boolean) add.get("appointmentsEnabled"));
                exhibitor.setEmail((String) add.get("email"));
                exhibitor.setFbLink((String) add.get("fbLink"));
                exhibitor.setLnLink((String) add.get("lnLink"));
                exhibitor.setTwitterLink((String) add.get("twitterLink"));
                exhibitor.setGoogleLink((String) add.get("googleLink"));
                exhibitor.setShowCode((String) add.get("showCode"));

                // Runs after the sort booth was computed from the raw value, so an exhibitor shown
                // as Unknown Location still sorts by 999999.
                if (TextUtils.isEmpty(exhibitor.getLocation())){
                    exhibitor.setLocation("Unknown Location");
                }

                // Child collections are touched only when their array is present; an entry without
                // the key leaves that exhibitor's existing children as they were.
                JSONArray categories = (JSONArray) add.get("categories");
                if (categories != null) {
                    this.addCategoriesToExhibitor(categories, exhibitor);
                }
                JSONArray documents = (JSONArray) add.get("documents");
                if (documents != null) {
                    this.addOrRemoveLiteratureDocumentsToExhibitor(documents, exhibitor, context);
                }
                JSONArray pressReleases = (JSONArray) add.get("press");
                if (pressReleases != null) {
                    this.addPressReleasesToExhibitor(pressReleases, exhibitor, context);
                }
                JSONArray videos = (JSONArray) add.get("videos");
                if (videos != null) {
                    this.addVideosToExhibitor(videos, exhibitor, context);
                }

                exhibitor.setRecordDirty(true);

                // Broadcasts at i = 0, 20, 40 and so on, so lists can refresh part-way through a
                // large first download.
                if (i % 20 == 0) {
                    AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.EXHIBITORS_UPDATED"));
                }
            }

            // One more broadcast after the loop covers the adds since the last multiple of 20.
            AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.EXHIBITORS_UPDATED"));
        }
        // Updates use the same field mapping as adds but broadcast only once, after the whole
        // array.
        if (updates != null) {
            for (int i = 0; i < updates.size(); i++) {
                JSONObject update = (JSONObject) updates.get(i);
                Exhibitor exhibitor = Exhibitor.getExhibitor(context, (String) update.get("uid"));
                Integer location;
                exhibitor.setAddress((String) update.get("address"));
                exhibitor.setCity((String) update.get("city"));
                exhibitor.setState((String) update.get("state"));
                exhibitor.setZipCode((String) update.get("zipCode"));
                exhibitor.setCountry((String) update.get("country"));
                exhibitor.setDescription((String) update.get("description"));
                exhibitor.setImageURL((String) update.get("image"));
                exhibitor.setLocation((String) update.get("location"));
                try {
                    // Same digit-stripping parse as for adds, with the same 999999 fallback.
                    location = Integer.parseInt(String.valueOf(update.get("location")).replaceAll("[^\\d.]", ""));
                } catch (NumberFormatException e) {
                    location = 999999;
                }
                exhibitor.setSortBooth(location);
                exhibitor.setFeatured((Boolean) update.get("isFeatured"));
                exhibitor.setSortBooth(location);
                exhibitor.setName((Boolean) update.get("isFeatured") ? "*" + (String) update.get("name") : (String) update.get("name"));
                exhibitor.setPDFURL((String) update.get("pdf"));
                exhibitor.setPhoneNumber((String) update.get("phone"));
                exhibitor.setURL((String) update.get("website"));
                exhibitor.setAppointmentsEnabled((Boolean) update.get("appointmentsEnabled"));
                exhibitor.setEmail((String) update.get("email"));
                exhibitor.setFbLink((String) update.get("fbLink"));
                exhibitor.setLnLink((String) update.get("lnLink"));
                exhibitor.setTwitterLink((String) update.get("twitterLink"));
                exhibitor.setGoogleLink((String) update.get("googleLink"));
                exhibitor.setShowCode((String) update.get("showCode"));

                if (TextUtils.isEmpty(exhibitor.getLocation())){
                    exhibitor.setLocation("Unknown Location");
                }

                JSONArray categories = (JSONArray) update.get("categories");
                if (categories != null) {
                    this.addCategoriesToExhibitor(categories, exhibitor);
                }
                JSONArray documents = (JSONArray) update.get("documents");
                if (documents != null) {
                    this.addOrRemoveLiteratureDocumentsToExhibitor(documents, exhibitor, context);
                }
                JSONArray pressReleases = (JSONArray) update.get("press");
                if (pressReleases != null) {
                    this.addPressReleasesToExhibitor(pressReleases, exhibitor, context);
                }
                JSONArray videos = (JSONArray) update.get("videos");
                if (videos != null) {
                    this.addVideosToExhibitor(videos, exhibitor, context);
                }

                exhibitor.setRecordDirty(true);
            }
            AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.EXHIBITORS_UPDATED"));
        }
        // Deletes are bare uid strings rather than objects; each is looked up and passed to
        // deleteObject.
        if (deletes != null) {
            for (int i = 0; i < deletes.size(); i++) {
                String deleteUid = (String) deletes.get(i);
                Exhibitor ex = Exhibitor.getExhibitor(context, deleteUid);
                context.deleteObject(ex);
            }
            AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.EXHIBITORS_UPDATED"));
        }
        // The new update ID is stored before the context save, and the last broadcast follows the
        // save, so listeners reading the store see the saved data.
        this.setLastUpdateId((String) results.get("updateId"));
        this.saveLastUpdateId();
        context.save();
        AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.EXHIBITORS_UPDATED"));
        // Set only after all three arrays and the save have completed.
        hasExecuted = true;
    }

    /**
     * Only adds category IDs; no category is removed here, so a category dropped on the server
     * stays on the exhibitor.
     */
    private void addCategoriesToExhibitor(JSONArray categories, Exhibitor exhibitor) {
        for (int i = 0; i < categories.size(); i++) {
            String categoryID = (String) categories.get(i);
            exhibitor.addCategory(categoryID);
        }
    }

    /**
     * Each document carries id, title, url, an optional order and a status. The record found by id
     * gets all four fields rewritten, whatever its status.
     */
    private void addOrRemoveLiteratureDocumentsToExhibitor(JSONArray documents, Exhibitor exhibitor, ManagedObjectContext context) {
        for (int i = 0; i < documents.size(); i++) {
            JSONObject litDoc = (JSONObject) documents.get(i);
            String litID = (String) litDoc.get("id");
            String title = (String) litDoc.get("title");
            String url = (String) litDoc.get("url");
            int order = 0;
            // JSON integers arrive as Long; a missing order leaves 0.
            if (((Long) litDoc.get("order")) != null) {
                order =  ((Long) litDoc.get("order")).intValue();
            }
            ExhibitorLiterature newLiterature = ExhibitorLiterature.getLiteratureForExhibitor(context, litID);
            newLiterature.setLiteratureID(litID);
            newLiterature.setLiteratureTitle(title);
            newLiterature.setLiteratureURL(url);
            newLiterature.setLiteratureOrder(order);
            // A status of DELETED, in any letter case, flags the record as deleted and detaches it
            // from the exhibitor.
            if (((String) litDoc.get("status")).equalsIgnoreCase("DELETED")) {
                newLiterature.setDeleted(true);
                exhibitor.removeLiterature(newLiterature);
            } else if (newLiterature.getID() == 0l) {
                exhibitor.addLiterature(newLiterature);
            }
            // Saves after every document, not once per exhibitor.
            context.save();
        }
    }

    /**
     * Same merge as for literature documents, applied to press releases.
     */
    private void addPressReleasesToExhibitor(JSONArray press, Exhibitor exhibitor, ManagedObjectContext context) {
        for (int i = 0; i < press.size(); i++) {
            JSONObject pressDoc = (JSONObject) press.get(i);
            String prsID = (String) pressDoc.get("id");
            String title = (String) pressDoc.get("title");
            String url = (String) pressDoc.get("url");
            int order = 0;
            if (((Long) pressDoc.get("order")) != null) {
                order =  ((Long) pressDoc.get("order")).intValue();
            }
            ExhibitorPressRelease newPressRelease = ExhibitorPressRelease.getPressReleaseForExhibitor(context, prsID);
            newPressRelease.setPressReleaseID(prsID);
            newPressRelease.setPressReleaseTitle(title);
            newPressRelease.setPressReleaseURL(url);
            newPressRelease.setPressReleaseOrder(order);
            if (((String) pressDoc.get("status")).equalsIgnoreCase("DELETED")) {
                newPressRelease.setDeleted(true);
                exhibitor.removePressRelease(newPressRelease);
            } else if (newPressRelease.getID() == 0l) {
                exhibitor.addPressRelease(newPressRelease);
            }
            context.save();
        }
    }

    /**
     * Same merge as for literature documents, applied to videos.
     */
    private void addVideosToExhibitor(JSONArray videos, Exhibitor exhibitor, ManagedObjectContext context) {
        for (int i = 0; i < videos.size(); i++) {
            JSONObject video = (JSONObject) videos.get(i);
            String vidID = (String) video.get("id");
            String title = (String) video.get("title");
            String url = (String) video.get("url");

            int order = 0;
            if (((Long) video.get("order")) != null) {
                order =  ((Long) video.get("order")).intValue();
            }

            // The lookup uses the trimmed id, while setVideoID below stores the id exactly as
            // received.
            ExhibitorVideo newVideo = ExhibitorVideo.getVideoForExhibitor(context, vidID.trim());
            newVideo.setVideoID(vidID);
            newVideo.setVideoTitle(title);
            newVideo.setVideoURL(url);
            newVideo.setVideoOrder(order);
            if (((String) video.get("status")).equalsIgnoreCase("DELETED")) {
                newVideo.setDeleted(true);
                exhibitor.removeVideo(newVideo);

            } else if (newVideo.getID() == 0l) {
                exhibitor.addVideo(newVideo);
            }
            context.save();
        }
    }
}
