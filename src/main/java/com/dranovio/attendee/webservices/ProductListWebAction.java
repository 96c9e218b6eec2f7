/*
 * Downloads the product list and mirrors it into the local ManagedObjectContext store. The
 * constructor sends the update ID saved by the previous run, so the server can answer with only
 * the changes since then. setResultsData then creates or updates each entry under "add" through
 * addUpdateProductCategories, deletes each UID under "delete", and stores the new update ID for
 * the next constructor to read. The static hasExecuted flag is shared by all instances: the
 * constructor clears it, and setResultsData sets it just before broadcasting
 * PRODUCT_WEBACTION_COMPLETED.
 */
package com.dranovio.attendee.webservices;

import android.content.Intent;
import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.models.CategoryAnswer;
import com.dranovio.attendee.models.CategoryQuestion;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.Image;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.ProductCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Fetches the product list, storing added {@link Product}s with their categories, trends and images
 * and removing deleted ones.
 */
public class ProductListWebAction extends NativeWebAction {

    /**
     * Starts true and turns false only when an instance is constructed; being static, one flag
     * covers every instance of this action.
     */
    public static boolean hasExecuted = true;

    public ProductListWebAction() {
        super();
        setAction("npsList_nafem.jsp");
        // On the first run nothing is saved yet, so savedLastUpdateId returns null,
        // setLastUpdateId ignores it, and the request carries no lastUpdateId parameter.
        setLastUpdateId(this.savedLastUpdateId());
        setHasExecuted(false);
    }

    public static boolean isHasExecuted() {
        return hasExecuted;
    }

    public static void setHasExecuted(boolean hasExecuted) {
        ProductListWebAction.hasExecuted = hasExecuted;
    }

    /**
     * Internal class for JSON keys returned in results object.
     */
    public static class JSON {
        public static final String ADD = "add";
        public static final String DELETE = "delete";
        public static final String NAME = "name";

        /**
         * Keys inside a product's trend object; TREND_TYPE is read from the product object itself,
         * where the value 2 marks a trended product.
         */
        public static final String TREND = "trends";
        public static final String TREND_UID = "uid";
        public static final String TREND_NAME = "name";
        public static final String TREND_TYPE = "type";
        public static final String TREND_QUESTION_ANSWER = "QA";

        public static final String QUESTION_UID = "qid";
        public static final String QUESTION_TEXT = "questionText";
        public static final String ANSWER_UID = "aid";
        public static final String ANSWER_TEXT = "answerText";

        public static final String UID = "uid";
        public static final String DESCRIPTION = "desc";
        /**
         * Not a JSON key: it is the image type passed to Image.getImageForProduct for every
         * product image.
         */
        public static final String IMAGE_TYPE = "product";
        public static final String MODEL_NUMBER = "model#";
        public static final String SPEC = "spec";
        public static final String CATEGORIES = "categories";
        public static final String SHOWCODE = "showCode";
        public static final String EXHIBITORID = "exhibitorId";

        public static final String IMAGES = "images";
        public static final String IMAGE_UID = "uid";
        public static final String IMAGE_URL = "url";
        public static final String IMAGE_SEQUENCE = "sequence";
    }

    /**
     * Parses JSON data, stores added products, deletes removed products and saves the last update ID.
     *
     * @param resultsData JSONObject from parsed results of web service call.
     */

    @Override
    public void setResultsData(Object resultsData) {
        // The superclass receives the raw data first. The storage steps below run only for
        // non-null data, but hasExecuted and the completion broadcast happen either way.
        super.setResultsData(resultsData);
        JSONObject results = (JSONObject) resultsData;
        if (results != null) {

            JSONArray AddObject = (JSONArray) results.get(JSON.ADD);//product
            JSONArray deleteObject = (JSONArray) results.get(JSON.DELETE);

            // Additions are handled before deletions, so a UID listed under both "add" and
            // "delete" ends up deleted.
            addUpdateProductCategories(AddObject, 1);
            if (deleteObject != null && deleteObject.size() > 0) {
                for (int k = 0; k < deleteObject.size(); k++) {
                    // Each delete entry goes through toString, so both numeric and string UIDs
                    // reach deleteProductByUID as text.
                    ManagedObjectContext.getInstance().deleteProductByUID(deleteObject.get(k).toString());
                }
            }

            String lastUpdateTime = null;
            // If "updateId" is missing, the cast gives null and unboxing it for Long.toString
            // throws NullPointerException, which is swallowed. lastUpdateTime then stays null and
            // the ID loaded in the constructor is saved again.
            try {
                lastUpdateTime = Long.toString((Long) results.get("updateId"));
            } catch (NullPointerException npe) {
            }
            if (lastUpdateTime != null) {
                setLastUpdateId(lastUpdateTime);
            }
            saveLastUpdateId();
        }
        setHasExecuted(true);
        AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.PRODUCT_WEBACTION_COMPLETED"));
    }

    /**
     * Creates or updates a product for each entry, along with its categories, trend questions/answers and images.
     *
     * @param AddObject array of product JSON objects
     * @param type
     */
    public void addUpdateProductCategories(JSONArray AddObject, int type) {

        ManagedObjectContext mContext = ManagedObjectContext.getInstance();

        // Each entry must be a JSONObject whose "categories", "spec", "type" and "images" values
        // are present, since they are used without null checks.
        if (AddObject != null && AddObject.size() > 0) {
            for (int i = 0; i < AddObject.size(); i++) {

                JSONObject addEachProduct = (JSONObject) AddObject.get(i);
                String uid = (String) addEachProduct.get(JSON.UID);
                String name = (String) addEachProduct.get(JSON.NAME);
                String exhibitorId = (String) addEachProduct.get(JSON.EXHIBITORID);
                String showCode = (String) addEachProduct.get(JSON.SHOWCODE);
                String desc = (String) addEachProduct.get(JSON.DESCRIPTION);
                String model = (String) addEachProduct.get(JSON.MODEL_NUMBER);
                JSONArray categories = (JSONArray) addEachProduct.get(JSON.CATEGORIES);
                List<ProductCategory> exhibitorCategories = new ArrayList<ProductCategory>();

                // Only category UIDs already stored with type "nps" are attached; unknown UIDs are
                // dropped without notice.
                for (int k = 0; k < categories.size(); k++) {
                    ProductCategory newExhibitor = mContext.findExhibitorCategoryByUID(categories.get(k).toString(), "nps");
                    if (newExhibitor != null) {
                        exhibitorCategories.add(newExhibitor);
                    }
                }

                JSONArray specArray = (JSONArray) addEachProduct.get(JSON.SPEC);
                String productSpec = "";
                // Each pass overwrites productSpec, so the product gets the text of the last spec
                // entry: ["A","B"] gives "B", and an empty array leaves "".
                if (specArray.size() > 0) {

                    for (int s = 0; s < specArray.size(); s++) {
                        productSpec = specArray.get(s).toString();
                    }
                }

                Long trendType = (Long) addEachProduct.get(JSON.TREND_TYPE);
                JSONObject trendObject = null;
                ProductCategory trendedProductCategory = null;
                // For type 2, the trend object supplies a "trd" category. A stored one with that
                // UID is reused; otherwise one is created, named, saved, and added to the
                // product's categories.
                if (trendType == 2) {
                    trendObject = (JSONObject) addEachProduct.get(JSON.TREND);
                    if (trendObject != null && trendObject.containsKey(JSON.UID)) {
                        String trendUid = (String) trendObject.get(JSON.TREND_UID);
                        trendedProductCategory = mContext.findExhibitorCategoryByUID(trendUid, "trd");
                        if (trendedProductCategory != null) {
                            exhibitorCategories.add(trendedProductCategory);
                        } else {
                            trendedProductCategory = ProductCategory.getExhibitorCategoryForExhibitor(mContext, trendUid, "trd");
                            trendedProductCategory.setName((String) trendObject.get(JSON.NAME));
                            trendedProductCategory.setType("trd");
                            trendedProductCategory.setRecordDirty(true);
                            mContext.save();
                            exhibitorCategories.add(trendedProductCategory);
                        }
                    } else {
                        // we marked it a trend, but there isn't one specified in the data -- treat it like it isn't a trend (which is correct)
                        trendObject = null;
                    }
                }

                // getProductForShow returns the product to update for this UID. The setters below
                // then write every field again and mark the record dirty before saving.
                Exhibitor pExhibitor = mContext.findExhibitorByUID(exhibitorId);
                Product newProduct = Product.getProductForShow(mContext, uid, name, desc, model, showCode, pExhibitor, exhibitorCategories);

                //Set Product Parameters
                newProduct.setUid(uid);
                newProduct.setName(name);
                newProduct.setDesc(desc);
                newProduct.setModelNumber(model);
                newProduct.setShowCode(showCode);
                newProduct.setDirty(true);
                // The numeric type is stored as text, so 2 becomes "2".
                newProduct.setType(trendType.intValue() + "");
                newProduct.setSpec(productSpec);
                newProduct.setRecordDirty(true);

                mContext.save();

                if (exhibitorCategories != null) {
                    // The collected "nps" and "trd" categories are attached in a second save,
                    // after the product's own fields are stored.
                    newProduct.setProductExhibitorCategory(exhibitorCategories);
                    newProduct.setDirty(true);
                    mContext.save();
                }

                // This block is reached only when a trend category was found or created above.
                // Each QA entry yields a question keyed by "qid" and tied to this product, and an
                // answer keyed by "aid" and tied to that question; each pair is saved in turn.
                if (trendObject != null && trendedProductCategory != null) {
                    if (trendType == 2) {
                        JSONArray quesAnsArray = (JSONArray) trendObject.get(JSON.TREND_QUESTION_ANSWER);
                        if (quesAnsArray != null) {
                            if (quesAnsArray.size() > 0) {
                                for (int q = 0; q < quesAnsArray.size(); q++) {

                                    JSONObject QAObject = (JSONObject) quesAnsArray.get(q);
                                    String questionText = (String) QAObject.get(JSON.QUESTION_TEXT);
                                    String answerText = (String) QAObject.get(JSON.ANSWER_TEXT);
                                    String qid = (String) QAObject.get(JSON.QUESTION_UID);
                                    String aid = (String) QAObject.get(JSON.ANSWER_UID);
                                    CategoryQuestion categoryQuestion = CategoryQuestion.getCategoryQuestion(mContext, qid, questionText, 1, newProduct);

                                    categoryQuestion.setQuestion(questionText);
                                    categoryQuestion.setTrendedProduct(newProduct);
                                    categoryQuestion.setRecordDirty(true);

                                    CategoryAnswer categoryAnswer = CategoryAnswer.getCategoryAnswer(mContext, aid, answerText, 1, categoryQuestion);

                                    categoryAnswer.setAnswer(answerText);
                                    categoryAnswer.setCategoryQuestion(categoryQuestion);
                                    categoryAnswer.setRecordDirty(true);
                                    mContext.save();
                                }
                            }
                        }
                    }

                }

                JSONArray imagesArr = (JSONArray) addEachProduct.get(JSON.IMAGES);
                for (int j = 0; j < imagesArr.size(); j++) {

                    JSONObject eachImgObj = (JSONObject) imagesArr.get(j);
                    String imgUid = (String) eachImgObj.get(JSON.IMAGE_UID);
                    String imgUrl = (String) eachImgObj.get(JSON.IMAGE_URL);
                    // The sequence is read through toString, so a JSON number 3 and the string "3"
                    // both give 3. A missing sequence throws NullPointerException, and non-numeric
                    // text throws NumberFormatException.
                    int imgSequence = Integer.parseInt(eachImgObj.get(JSON.IMAGE_SEQUENCE).toString());

                    // Images lacking a UID or URL are skipped. The rest are stored with the
                    // "product" type and then linked back to this product in a second save.
                    if (!TextUtils.isEmpty(imgUid) && !TextUtils.isEmpty(imgUrl)) {
                        Image img = Image.getImageForProduct(mContext, imgUid, imgSequence, imgUrl, JSON.IMAGE_TYPE, newProduct);

                        img.setUid(imgUid);
                        img.setUrl(imgUrl);
                        img.setSequence(imgSequence);
                        img.setRecordDirty(true);
                        mContext.save();

                        img.setProductCategory(newProduct);
                        img.setRecordDirty(true);
                        mContext.save();
                    }
                }
            }
        }
    }

}
