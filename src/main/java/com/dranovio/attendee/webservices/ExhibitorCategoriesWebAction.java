/*
 * Downloads exhibitor and NPS product categories and writes them into the shared managed object
 * context. The constructor loads the stored last update id so the request carries it.
 * setResultsData updates exhibitor categories with type exh, adds and deletes NPS categories with
 * type nps, and then stores the new updateId for the next request.
 */
package com.dranovio.attendee.webservices;

import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.ProductCategory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExhibitorCategoriesWebAction extends NativeWebAction {

    /**
     * Keys read from the JSON response.
     */
    private static final class JSON
    {
        public final static String CATEGORIES = "categories";
        public final static String ID = "id";
        public final static String NAME = "name";

        public final static String NPS_CATEGORIES = "npsCategories";
        public final static String NPS_CATEGORIES_UID = "uid";
        public final static String NPS_CATEGORIES_SEQUENCE = "sequence";
        public final static String NPS_CATEGORIES_ADD = "adds";
        public final static String NPS_CATEGORIES_DELETES = "deletes";
    }

	/**
	 * Protocol version 4 and the saved last update id are set on every new instance, and
	 * DataUpdater creates a new instance on each pass.
	 */
	public ExhibitorCategoriesWebAction() {
		super();
		setAction("exhibitorCategories.jsp");
		setLastUpdateId(savedLastUpdateId());
		setProtocolVersion(4);
	}

	@Override
	public void setResultsData(Object resultsData) {
		JSONObject results = (JSONObject)resultsData;
		// Saves the id the request was made with before parsing; the id from this response is
		// saved only at the end.
		saveLastUpdateId();
		/*
		 * parse JSON results
		 * process categories
		 */
        JSONArray categories = (JSONArray)results.get(JSON.CATEGORIES);
        if (categories != null && categories.size() > 0) {
                ManagedObjectContext context = ManagedObjectContext.getInstance();
                for (int i = 0; i < categories.size(); ++i) {
                        JSONObject theCategory = (JSONObject)categories.get(i);
                        // Each category is fetched by id together with type exh, then overwritten
                        // and marked dirty; the context is saved once after the loop.
                        ProductCategory exhibitorCategory = ProductCategory.getExhibitorCategoryForExhibitor(context, (String) theCategory.get(JSON.ID), "exh");
                        exhibitorCategory.setName((String) theCategory.get(JSON.NAME));
                        exhibitorCategory.setType("exh");
                        exhibitorCategory.setRecordDirty(true);
                }
                context.save();
        }

        JSONObject productCategoryList = (JSONObject)results.get(JSON.NPS_CATEGORIES);
        if(productCategoryList != null){
            JSONArray addsProdCat = (JSONArray) productCategoryList.get(JSON.NPS_CATEGORIES_ADD);

            if(addsProdCat != null && addsProdCat.size() > 0)
            {
                ManagedObjectContext context = ManagedObjectContext.getInstance();
                for(int i = 0; i < addsProdCat.size(); i++)
                {
                    JSONObject eachProductCat = (JSONObject)addsProdCat.get(i);
                    ProductCategory productCategory = ProductCategory.getExhibitorCategoryForExhibitor(context, (String) eachProductCat.get(JSON.NPS_CATEGORIES_UID), "nps");
                    productCategory.setName((String)eachProductCat.get(JSON.NAME));
                    // The sequence is parsed from its string form, so a numeric JSON value 3 (read
                    // as a Long) and the string "3" both give 3; a missing sequence throws.
                    productCategory.setSequence(Integer.parseInt(eachProductCat.get(JSON.NPS_CATEGORIES_SEQUENCE).toString()));
                    productCategory.setType("nps");
                    productCategory.setRecordDirty(true);
                }
                context.save();
            }
            JSONArray deleteObject = (JSONArray)results.get(JSON.NPS_CATEGORIES_DELETES);
            if(deleteObject != null && deleteObject.size() > 0)
            {
                for(int k = 0; k < deleteObject.size(); k++) {
                    // Each entry's string form is taken as a uid and removed with type nps.
                    ManagedObjectContext.getInstance().deleteExhibitorCategoryByUID(deleteObject.get(k).toString(), "nps");
                }
            }
        }

		String lastUpdateTime = null;
		// A missing updateId makes the unboxing inside Long.toString throw. That exception is
		// caught, so the id loaded in the constructor stays in place, and either way the id is
		// saved again below.
		try { lastUpdateTime = Long.toString((Long)results.get("updateId")); } catch(NullPointerException e) {}
		if (lastUpdateTime != null) {
			setLastUpdateId(lastUpdateTime);
		}
		saveLastUpdateId();
	}
}
