/*
 * Shows a pull-to-refresh list of products from the local database that can be filtered by name,
 * with each row showing its exhibitor's name and a thumbnail image. The page type and product
 * category uid in the fragment arguments decide whether the query returns every product of one
 * type or the products related to a single category. Pulling to refresh runs a product download
 * web action in a background task, which then broadcasts PRODUCTS_UPDATED. The receiver,
 * registered only while the fragment is resumed, then requeries and swaps the adapter cursor.
 * Typing a filter stores the trimmed text in filterConstraint, and the adapter's background query
 * reads it when building the SQL selection.
 */
package com.dranovio.attendee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.Exhibitor_Product;
import com.dranovio.attendee.models.Image;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.models.Product_ExhibitorCategories;
import com.dranovio.attendee.models.Product_Image;
import com.dranovio.attendee.ui.AttendeeListCursorAdapter;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.AuthenticatedWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.attendee.webservices.ProductListWebAction;
import com.dranovio.utility.AsyncTask;
import com.dranovio.webservices.WebAction;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.holoeverywhere.widget.ProgressBar;

public class ProductsFragment extends Fragment {

    ProductCursorAdapter mProductListAdapter;

    ProgressBar mProgressbar;
    PullToRefreshListView productListView;
    /**
     * Category uid from the arguments; getLong yields 0 when the key is absent, and 0 is treated
     * throughout as "no category".
     */
    Long product_cat_uid;

    TextView mNoProducts;

    /**
     * Columns read for each list row; "uid" is passed to the detail screen and "_id" is used to
     * look up the exhibitor and image.
     */
    private static final String[] PRODUCT_COLUMNS = new String[]{
            "_id",
            "uid",
            "name",
            "showCode",
            "desc",
            "type"};

    private static final String[] IMAGE_COLUMNS = new String[]{"_id", "uid", "url", "sequence"};
    private static final String[] EXHIBITOR_COLUMNS = new String[]{"_id", "uid", "name", "mine", "location", "visited",
            "matchType", "isFeatured", "showCode"};

    private final Object lock = new Object();
    private GetproductsDataTask getProductsDataTask;

    public static int ALL_NPS_PRODUCTS = 0;
    public static int PRODUCTS_FROM_CATEGORIES = 1;
    /**
     * TYPE is static and therefore shared by every instance, while mType below is this instance's
     * own copy, fixed in onCreate and used by the query.
     */
    public static int TYPE=ALL_NPS_PRODUCTS;
    private int mType;
    /**
     * Holds the actions of the most recent refresh; only its first element is handed to the
     * background task.
     */
    private WebAction[] webActions;

    /**
     * The page type is stored under "page_type" and read back in onCreate and onResume; the
     * category uid must be put into the same arguments bundle by the caller.
     */
    public static ProductsFragment newInstance(int type) {

        ProductsFragment fragment = new ProductsFragment();
        Bundle args = new Bundle();
        args.putInt("page_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public ProductsFragment() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        product_cat_uid = getArguments().getLong(AttendeeAppConstants.PRODUCT_CATEGORY_UID);
        TYPE=getArguments().getInt("page_type",1);
        Log.e("Product category uid",product_cat_uid+"*******"+ TYPE);
        // Normalises the page type: with no category, page_type 1 becomes ALL_NPS_PRODUCTS (0);
        // otherwise 2 stays 2 and any other value becomes 1. For example, page_type 0 with uid 0
        // ends up as 1.
        if(product_cat_uid==0 && TYPE==1){
            TYPE = ALL_NPS_PRODUCTS;
        }else if (TYPE!=2){
            TYPE = PRODUCTS_FROM_CATEGORIES;
        }
        mType = TYPE;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.product_list, container, false);

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The analytics screen name depends on whether this is the all-products page or a category
        // page.
        if (TYPE==ALL_NPS_PRODUCTS) {

            AnalyticUtil.sendScreenView(((CSABaseActivity) getActivity()).getEasyTracker(), getString(R.string.new_product_product_list_track_screen));
        }else{
            AnalyticUtil.sendScreenView(((CSABaseActivity) getActivity()).getEasyTracker(), getString(R.string.product_categories_product_list_track_screen));
        }
        // Views are found through the activity rather than the inflated root, which works because
        // onCreateView has already attached the layout by this point.
        productListView = (PullToRefreshListView) getActivity().findViewById(R.id.product_list);
        mProgressbar = (ProgressBar) getActivity().findViewById(R.id.progress_products);
        mNoProducts = (TextView) getActivity().findViewById(R.id.no_products);
        mProgressbar.setVisibility(View.VISIBLE);

        Cursor productCursor = getNewProductsCursor();
        mProductListAdapter = new ProductCursorAdapter(getActivity(), R.layout.product_list_item, productCursor,
                new String[]{"name"}, new int[]{R.id.product_name}, 0, "name", false);
        productListView.setAdapter(mProductListAdapter);

        productListView.setShowLastUpdatedText(true);
        productListView.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US));
        productListView.setTextFilterEnabled(true);
        productListView.setFastScrollEnabled(true);
        productListView.setOnItemClickListener(productClickListener);
        productListView.setOnRefreshListener(refreshListener);

        // With no rows, the no-products message appears only once the product download has run at
        // least once; before that the spinner stays up until a later broadcast triggers a reload.
        if (productCursor.getCount() == 0) {
            if (ProductListWebAction.isHasExecuted()) {
                mNoProducts.setVisibility(View.VISIBLE);
                mProgressbar.setVisibility(View.GONE);
            } else {
                mNoProducts.setVisibility(View.GONE);
                mProgressbar.setVisibility(View.VISIBLE);
            }

            productListView.setVisibility(View.GONE);

        } else {
            mProgressbar.setVisibility(View.GONE);
            mNoProducts.setVisibility(View.GONE);
            productListView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means that refreshes finishing while the fragment is paused do not
        // touch its views.
        AttendeeApp.removeObserver(productBroadcastReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the shared static TYPE, since another instance may have overwritten it;
        // mType, which drives the query, is left unchanged.
        TYPE=getArguments().getInt("page_type",1);
        if(product_cat_uid==0 && TYPE==1){
            TYPE = ALL_NPS_PRODUCTS;
        }else if (TYPE!=2){
            TYPE = PRODUCTS_FROM_CATEGORIES;
        }
        // Pairs with onPause, so the receiver is registered only while the fragment is resumed.
        AttendeeApp.addObserver(productBroadcastReceiver, new IntentFilter("com.dranovio.attendee.PRODUCTS_UPDATED"));

    }


    /**
     * Get product cursor for specific product category, filtered by the current name filter.
     */
    private Cursor getNewProductsCursor() {
        ManagedObjectContext context = ManagedObjectContext.getInstance();
        Cursor c = null;

        try {
            String selection = "";
            // Type 2 without a category selects type='2' rows, a category uid drops the type test,
            // and every other case selects type='1'.
            if (mType ==2 && product_cat_uid==0) {
                selection = "type='2'";
            }else if(product_cat_uid!=0){
                selection = "";
            }else{
                selection = "type='1'";
            }


            // The length is never negative, so the name clause is always added; an empty filter
            // gives "name LIKE '%%'". For example, mType 0, uid 0 and filter ab'c give "type='1'
            // AND name LIKE '%ab''c%'".
            if (this.filterConstraint.length()>=0) {
                if (selection.length() > 0)
                    selection += " AND ";
                // quotes are doubled so the filter text stays inside the SQL string literal
                selection += "name LIKE '%" + this.filterConstraint.toString().replace("'", "''") + "%'";
            }
            // Category pages and type 2 pages with a category restrict to products related to
            // product_cat_uid; otherwise the query is not tied to a category uid.
            if(mType==PRODUCTS_FROM_CATEGORIES ||(mType == 2 && product_cat_uid!=0)){
                c = context.queryRelatedEntities(Product_ExhibitorCategories.class, ProductCategory.class,product_cat_uid,
                        PRODUCT_COLUMNS, selection, "name", true);

            }else {
                c = context.queryRelatedEntities(Product_ExhibitorCategories.class, ProductCategory.class,
                        PRODUCT_COLUMNS, selection, "name", true);
            }

        } catch (SQLException se) {
            // On failure the method returns null, which callers must handle: refreshProductList
            // ignores it.
            Log.e("V3", "!!!!!!!!!!!!!!!!SQLException: " + se.getLocalizedMessage());
        } catch (RuntimeException se) {
            se.printStackTrace();
            Log.e("V3", "!!!!!!!!!!!!!!!!RuntimeException: " + se.getLocalizedMessage());
        }
        return c;

    }

    /**
     * Returns the image with the lowest sequence linked to the product, or null when there is
     * none.
     */
    public static Image getImageForProduct(long product_uid) {
        Image image = null;

        ManagedObjectContext context = ManagedObjectContext.getInstance();
        Cursor c = context.queryRelatedEntities(Product_Image.class, Product.class, product_uid, IMAGE_COLUMNS, null,
                "sequence", true);

        try {
            // The early return still passes through finally, so the cursor is closed on both
            // paths.
            if (!c.moveToFirst())
                return null;
            final int COLUMN_ID = c.getColumnIndex("_id");
            image = (Image) context.findEntityByID(Image.class, c.getLong(COLUMN_ID));
        } finally {
            c.close();
        }
        return image;
    }

    /**
     * Returns the product's first linked exhibitor by name, or null when none is linked.
     */
    public static Exhibitor getExhibitorForProduct(long uid) {
        Exhibitor exhibitor = null;

        ManagedObjectContext context = ManagedObjectContext.getInstance();
        Cursor c = context.queryRelatedEntities(Exhibitor_Product.class, Product.class, uid, EXHIBITOR_COLUMNS, null,
                "name", true);

        try {
            if (!c.moveToFirst())
                return null;
            final int COLUMN_ID = c.getColumnIndex("_id");
            exhibitor = (Exhibitor) context.findEntityByID(Exhibitor.class, c.getLong(COLUMN_ID));
        } finally {
            c.close();
        }
        return exhibitor;
    }

    /**
     * Product Data Adapter with Image
     *
     */

    private class ProductCursorAdapter extends AttendeeListCursorAdapter {

        public ProductCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                                    String indexColumnName, boolean sortBothEnds) {

            super(context, layout, c, from, to, 0, indexColumnName, sortBothEnds);
        }

        /**
         * Every row runs two extra database queries, one for the exhibitor and one for the image,
         * keyed by the row's "_id".
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View row = super.getView(position, convertView, parent);
            TextView manifacturer = (TextView) row.findViewById(R.id.product_desc);
            NetworkImageView image = (NetworkImageView) row.findViewById(R.id.productImage);

            final Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                final long uid = cursor.getLong(cursor.getColumnIndex("_id"));
                Exhibitor exhibitor = getExhibitorForProduct(uid);

                manifacturer.setText("");
                if (exhibitor != null) {
                    if (exhibitor.name != null) {
                        // A leading "*" is dropped from the displayed name, so "*Acme" shows as
                        // "Acme".
                        manifacturer.setText(exhibitor.name.startsWith("*") ? exhibitor.name.substring(1,
                                exhibitor.name.length()) : exhibitor.name);
                    }
                }

                Image productimage = getImageForProduct(uid);
                // Rows are recycled, so the text and image are always reset; on the placeholder
                // path, clearing the URL first stops an earlier request for this view from
                // replacing the placeholder.
                if (productimage != null && productimage.url != null && !TextUtils.isEmpty(productimage.url)) {
                    // Swaps "Full" for "Thumb" in the stored URL to load the smaller image.
                    String imageurl = productimage.url.replace("Full", "Thumb");

                    image.setImageUrl(imageurl, AttendeeApp.getImageLoader());
                    image.setErrorImageResId(R.drawable.errorloading);
                } else {
                    //place holder image
                    image.setImageUrl(null, AttendeeApp.getImageLoader());
                    image.setImageResource(R.drawable.placeholder);
                }

            }


            return row;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The constraint argument is ignored; the query reads filterConstraint instead, so
            // that field must be set before filtering starts.
            return getNewProductsCursor();
        }

    }

    AdapterView.OnItemClickListener productClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mProductListAdapter.getCursor().moveToPosition(position)) {

                Intent i = new Intent(getActivity(), ProductDetailActivity.class);
                // The uid column is passed to the detail screen as a string, not as a long.
                i.putExtra(AttendeeAppConstants.PRODUCT_UID, mProductListAdapter.getCursor().getString(
                        mProductListAdapter.getCursor().getColumnIndex("uid")));
                startActivity(i);

            }

        }
    };

    PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {

        @Override
        public void onRefresh() {

            webActions = new NativeWebAction[]{new ProductListWebAction()};


            // On API 11 and above the task runs on the thread pool executor; older versions use
            // plain execute.
            if (Build.VERSION.SDK_INT >= 11) {
                getProductsDataTask = new GetproductsDataTask();
                getProductsDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webActions[0]);

            } else {
                getProductsDataTask = new GetproductsDataTask();
                getProductsDataTask.execute(webActions[0]);
            }

        }
    };

    public CharSequence filterConstraint = "";

    public void filterProductlist(String filter) {
        // Stores the trimmed filter before filter() is called, because the background query reads
        // this field rather than its argument.
        filterConstraint = filter.trim();
        mProductListAdapter.getFilter().filter(filter.trim());

    }

    private class GetproductsDataTask extends AsyncTask<WebAction, String, Boolean> {

        @Override
        protected Boolean doInBackground(WebAction... webactions) {

            for (WebAction webAction : webactions) {
                boolean success = true;

                // Actions already marked as updating are skipped, so two refreshes do not run the
                // same action at once.
                if (DataUpdater.getInstance().getWebActionState(webAction.getAction()) != WebAction.STATE_UPDATING) {
                    // Runs native actions that need no login, and authenticated actions only when
                    // the user is signed in; anything else is skipped and its state is left
                    // untouched.
                    if (((webAction instanceof NativeWebAction) && !(webAction instanceof AuthenticatedWebAction))
                            || (AttendeeApp.isUserAuthenticated() && (webAction instanceof AuthenticatedWebAction))) {
                        // The state is set to UPDATING before the synchronous call and to COMPLETE
                        // or FAILED after it, according to success().
                        DataUpdater.getInstance()
                                .setWebActionState(webAction.getAction(), WebAction.STATE_UPDATING);
                        webAction.executeInSameThread();

                        success = webAction.success();

                        if (success)
                            DataUpdater.getInstance().setWebActionState(webAction.getAction(), WebAction.STATE_COMPLETE);
                        else
                            DataUpdater.getInstance().setWebActionState(webAction.getAction(), WebAction.STATE_FAILED);
                    }
                }
            }
            // Returns true whatever the individual outcomes; failures show up only in the
            // DataUpdater states.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            productListView.onRefreshComplete();
            // Signals every registered observer, including this fragment's receiver, to reload
            // from the database, even when the download failed.
            AttendeeApp.sendNotification(new Intent("com.dranovio.attendee.PRODUCTS_UPDATED"));

        }
    }

    private BroadcastReceiver productBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Serialises reloads so that two broadcasts cannot swap cursors at the same time.
            synchronized (lock) {
                refreshProductList();
            }
        }

    };

    public void onDestroy() {
        super.onDestroy();
        // The cursor is checked for null because a failed query can leave the adapter without one.
        if (mProductListAdapter.getCursor() != null) {
            mProductListAdapter.getCursor().close();
        }
    }

    /**
     * get New cursor and set to adapter to reflect new changes..
     */
    public void refreshProductList() {
        Cursor c = getNewProductsCursor();
        if(c!=null) {
            // Only a non-empty result replaces the adapter cursor; an empty one is closed and the
            // no-products message is shown while the old cursor stays attached. A null result
            // changes nothing.
            if (c.getCount() > 0) {
                if (mProductListAdapter.getCursor() != null)
                    mProductListAdapter.getCursor().close();
                mProductListAdapter.changeCursor(c);
                mProgressbar.setVisibility(View.GONE);
                mNoProducts.setVisibility(View.GONE);
                productListView.setVisibility(View.VISIBLE);
            } else {
                c.close();
                mNoProducts.setVisibility(View.VISIBLE);
                mProgressbar.setVisibility(View.GONE);
                productListView.setVisibility(View.GONE);
            }
        }
    }

}
