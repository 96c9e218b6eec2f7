/*
 * Shows one product's detail screen, looked up by the UID passed in the launching Intent, with a
 * swipeable image slideshow at the top and text sections built below it. onCreate loads the
 * product and its images through ManagedObjectContext and fills the slideshow and the description,
 * model-number and manufacturer sections, then setCategoriesForProduct adds the category, spec and
 * trend sections. The scroll callbacks share the expanded, zoomEnable and existingHeight fields:
 * pulling past the top enlarges the slideshow, and scrolling down shrinks it back. While it is
 * enlarged, dragging an image pans it and a fast horizontal fling changes the image.
 */
package com.dranovio.attendee;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dranovio.attendee.models.CategoryQuestion;
import com.dranovio.attendee.models.Category_Question_Answer;
import com.dranovio.attendee.models.Image;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.models.Product_Category_Question;
import com.dranovio.attendee.ui.ParallaxScrollView;
import com.dranovio.attendee.ui.ParallaxScrollView.OnOverScrolledListener;
import com.dranovio.attendee.ui.ParallaxScrollView.ScrollViewListener;
import com.dranovio.attendee.ui.SlideShowScrollView;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.UIUtil;

import java.util.List;

/**
 * Activity that acts as its own scroll and over-scroll listener for the detail scroll view, which
 * lets it resize the slideshow and move the sticky title.
 */
@SuppressLint({ "ResourceAsColor", "ClickableViewAccessibility", "InflateParams" })
public class ProductDetailActivity extends CSAMenuActivity implements ScrollViewListener, OnOverScrolledListener
{
	// Vertical container that receives every inflated info, category, spec and trend section, in
	// the order they are added.
	LinearLayout 			productDetailContainer;
	ParallaxScrollView 		productDetailScrollview;
	TextView 				productTitle;
	TextView 				stickyProductTitle;
	ImageButton 			imgRightArrow;
	ImageButton 			imgLeftArrow;

	Product 				selectedProduct;

	List<Image> 			productImages;
	List<ProductCategory> 	productCategories;

	DisplayMetrics 			mdisplaymetrics;

	// True while the slideshow is enlarged; the image touch listener pans only when this is set,
	// and collapse runs only when it is set.
	boolean 				expanded = false;
	// Cleared when only the placeholder image is shown or the device is in landscape, which stops
	// both expand and collapse.
	boolean 				zoomEnable = true;

	// Bundle key for the slideshow position, written in onSaveInstanceState and read back in
	// onCreate.
	final String 			IMAGE_POSITION = "ImagePos";
	// Fling limits used by imagePanListener: the horizontal speed must exceed 1000 and the
	// horizontal travel must exceed 300 before the image changes.
	int 					SWIPE_THRESHOLD_VELOCITY = 1000;
	int 					SWIPE_MIN_DISTANCE = 300;

	// Columns read from the product's question rows; only "question" and "_id" are used
	// afterwards.
	private static final String[] QUESTION_COLUMNS = { "_id", "uid", "question", "sequence" };

	private static final String[] ANSWER_COLUMNS = { "_id", "uid", "answer", "sequence" };
	// Slideshow height before any enlargement, which collapse animates back to.
	int existingHeight;

	SlideShowScrollView productImgSlideScroll;
	// Receives the raw touch events forwarded by each image's touch listener, so imagePanListener
	// can detect flings while an image is enlarged.
	GestureDetector imagePangesture;

	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_detail);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);

		productImgSlideScroll = (SlideShowScrollView) findViewById(R.id.Product_img_scrollView);

		productDetailScrollview = (ParallaxScrollView) findViewById(R.id.product_detail_scrollview);

		productTitle = (TextView) findViewById(R.id.product_title);

		stickyProductTitle = (TextView) findViewById(R.id.sticky_product_title);

		productDetailScrollview.setScrollViewListener(this);

		// The product UID comes from the Intent extra, so the screen depends on the caller
		// supplying it.
		String Uid = getIntent().getStringExtra(AttendeeAppConstants.PRODUCT_UID);

		selectedProduct = ManagedObjectContext.getInstance().findProductByUID(Uid);

		productImages = ManagedObjectContext.getInstance().findImagesForProduct(selectedProduct);

		productDetailContainer = (LinearLayout) findViewById(R.id.product_detail_container);

		productDetailScrollview.setOnOverScrolledListener(this);

		imgRightArrow = (ImageButton) findViewById(R.id.img_right_arrow);
		imgLeftArrow = (ImageButton) findViewById(R.id.img_left_arrow);

		mdisplaymetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(mdisplaymetrics);

		ImageLoader imageLoader = AttendeeApp.getImageLoader();

		imagePangesture = new GestureDetector(imagePanListener);
		// Real images are used only when the list is non-null and non-empty and its first entry
		// has a non-empty url; only the first entry is checked, and any other case falls to the
		// placeholder branch.
		if (!(productImages == null || productImages.size() <= 0 || productImages.get(0) == null || TextUtils.isEmpty(productImages.get(0).url)))
		{
			for (int i = 0; i < productImages.size(); i++)
			{
				NetworkImageView imageView = new NetworkImageView(getApplicationContext());

				// Each image is exactly one screen width wide, so the slideshow can step through
				// the images one screen-width page at a time.
				LayoutParams params = new LinearLayout.LayoutParams(mdisplaymetrics.widthPixels, LayoutParams.MATCH_PARENT);

				imageView.setLayoutParams(params);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				imageView.setBackgroundColor(getResources().getColor(R.color.gray)); // set gray background for image while loading

				imageView.setImageUrl(productImages.get(i).url, imageLoader);

				imageView.setErrorImageResId(R.drawable.errorloading_large);

				// Pans the expanded image by dragging
				imageView.setOnTouchListener(new OnTouchListener()
				{
					// Last touch position used for pan deltas; these starting values are replaced
					// by the first ACTION_DOWN.
					int mx = 400 - mdisplaymetrics.widthPixels;
					int my = 300 - mdisplaymetrics.heightPixels / 2;

					public boolean onTouch(View arg0, MotionEvent event)
					{
						if (arg0 instanceof NetworkImageView && expanded)
						{
							// Every event is also passed to the gesture detector, so a fling can
							// change the image while panning.
							imagePangesture.onTouchEvent(event);
							
							switch (event.getAction())
							{
								case MotionEvent.ACTION_DOWN:
									mx = (int) event.getX();
									my = (int) event.getY();
									break;
								case MotionEvent.ACTION_MOVE:
									float curX = event.getX();
									float curY = event.getY();
									// Scrolls the image content by the finger's movement since the
									// last event. For example, a move from x=200 to x=150 scrolls
									// the content 50 px to the right.
									arg0.scrollBy((int) (mx - curX), (int) (my - curY));
									mx = (int) curX;
									my = (int) curY;
									// Stops both enclosing scroll views from taking over the drag,
									// so the movement pans the image.
									productDetailScrollview.requestDisallowInterceptTouchEvent(true);
									productImgSlideScroll.requestDisallowInterceptTouchEvent(true);
									break;
								case MotionEvent.ACTION_UP:
									curX = event.getX();
									curY = event.getY();
									arg0.scrollBy((int) (mx - curX), (int) (my - curY));
									productDetailScrollview.requestDisallowInterceptTouchEvent(true);
									productImgSlideScroll.requestDisallowInterceptTouchEvent(true);
									break;
							}
						}
						// Consumes every event, including those that arrive while the image is not
						// enlarged.
						return true;
					}
				});
				productImgSlideScroll.addChildView(imageView);
			}

		}
		else // Using placeholder image
		{
			ImageView imageView = new ImageView(this);
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_large));

			productImgSlideScroll.addChildView(imageView);
			// The placeholder is never enlarged, because there are no real images to zoom.
			zoomEnable = false;
		}

		// The arrows get click handlers only for two or more images. A null list or a list with
		// one or fewer images hides them.
		if (productImages != null && (productImages == null || productImages.size() > 1))
		{
			if (productImages.size() > 1)
			{
				imgLeftArrow.setOnClickListener(leftArrow);
				imgRightArrow.setOnClickListener(rightArrow);
			}
		}
		else
		{
			imgRightArrow.setVisibility(View.GONE);
			imgLeftArrow.setVisibility(View.GONE);
		}

		// Called after all child views are added, so the slideshow can set itself up with the full
		// set of images.
		productImgSlideScroll.makeViewsToScroll();

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Read before the first layout pass, when this is normally 0; the scroll callbacks re-read
		// the height while it is still 0.
		existingHeight = productImgSlideScroll.getHeight();

		productTitle.setText(Html.fromHtml(selectedProduct.name));

		// Builds up to three info sections in a fixed order: description, model number, then
		// manufacturer.
		for (int i = 0; i < 3; i++)
		{
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.product_detail_info, null, false);

			TextView productHeader = (TextView) view.findViewById(R.id.product_header);

			TextView productContent = (TextView) view.findViewById(R.id.product_info);

			if (i == 0)
			{
				// The description section has no header; its HTML is linkified for all link kinds
				// and made clickable through LinkMovementMethod.
				productHeader.setVisibility(View.GONE);

				productContent.setText(UIUtil.linkifyHtml(selectedProduct.desc, Linkify.ALL));
				productContent.setMovementMethod(LinkMovementMethod.getInstance());

				productDetailContainer.addView(view);
			}
			else if (i == 1 && (selectedProduct.getModelNumber().length()) > 0)
			{
				productHeader.setText(getString(R.string.product_detail_model_number));

				productContent.setText(selectedProduct.getModelNumber());

				productDetailContainer.addView(view);
			}
			else if (i == 2) 
			{
				productHeader.setText(getString(R.string.product_detail_manufacturer));

				if (selectedProduct.getProductExhibitor() != null) {
					// A leading "*" is dropped from the exhibitor name, so "*Name" is shown as
					// "Name".
					productContent.setText(selectedProduct.getProductExhibitor().name.startsWith("*")?selectedProduct.getProductExhibitor().name.substring(1, selectedProduct.getProductExhibitor().name.length()):selectedProduct.getProductExhibitor().name);
				} else {
					productContent.setText(R.string.no_exhibitor_text);
				}

				// The click listener is attached even when there is no exhibitor; in that case
				// ExhibitorClickListener does nothing.
				productContent.setOnClickListener(new ExhibitorClickListener());

				productDetailContainer.addView(view);
			}
		}
		setCategoriesForProduct();

		AnalyticUtil.sendScreenView(getEasyTracker(), getString(R.string.product_detail_track_screen));

		// Disable zoom in landscape.
		int orientation = getResources().getConfiguration().orientation;
		// Zoom is switched off in landscape, after the slideshow has been built.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			zoomEnable = false;
		}

		if (savedInstanceState != null)
		{
			final int position = savedInstanceState.getInt(IMAGE_POSITION, 0);
			// The saved position is applied in a Runnable posted to the main looper, so it runs
			// after onCreate has returned rather than during it.
			new Handler(this.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					productImgSlideScroll.moveToPosition(position);					
				}
			});

		}
	}

	// Sorts the product's categories by type into two groups. The types "nps" and "exh" go to the
	// product-category group and "trd" goes to the trend group; any other type is skipped. The
	// sections are added in this order: product categories, then the spec link, then trends. Each
	// category group is added only if it received at least one item.
	private void setCategoriesForProduct() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup productCategoriesGroup;
		TextView productHeader;
		// Kept in a field because ProductCategoryClickListener later looks up entries by their
		// index in this list.
		productCategories = ManagedObjectContext.getInstance().findExhibitorsCategoryForProduct(selectedProduct);
		productCategoriesGroup = (ViewGroup) inflater.inflate(R.layout.product_detail_product_categories, null, false);
		productHeader = (TextView) productCategoriesGroup.findViewById(R.id.product_header);
		productHeader.setText(Html.fromHtml(getString(R.string.product_detail_product_categories)));

		ViewGroup trendCategoriesGroup;
		TextView trendHeader;
		trendCategoriesGroup = (ViewGroup) inflater.inflate(R.layout.product_detail_product_categories, null, false);
		trendHeader = (TextView) trendCategoriesGroup.findViewById(R.id.product_header);
		trendHeader.setText(Html.fromHtml(getString(R.string.product_detail_trend_categories)));
		boolean productCatadded=false, trendCatadded = false;

		if(null != productCategories) {
			for(int i = 0; i < productCategories.size(); i++) {
				if(productCategories.get(i).type.equals("nps") || productCategories.get(i).type.equals("exh")) {
					View productContentView = inflater.inflate(R.layout.product_detail_category_list_item, null, false);
					TextView productContent = (TextView) productContentView.findViewById(R.id.product_category);
					productContent.setText(Html.fromHtml(productCategories.get(i).getName()));
					// Stores the list index, so a tap opens the category at that position.
					productContentView.setOnClickListener(new ProductCategoryClickListener(i));
					((ViewGroup)productCategoriesGroup.getChildAt(1)).addView(productContentView);
					productCatadded = true;
				} else if(productCategories.get(i).type.equals("trd")) {
					View productContentView = inflater.inflate(R.layout.trend_detail_layout, null, false);
					TextView productContent = (TextView) productContentView.findViewById(R.id.trend_title);
					productContent.setText(Html.fromHtml(productCategories.get(i).getName()));
					productContent.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_trend_expand_20), null);
					// Fills this trend's question and answer rows now and leaves them hidden until
					// its title is tapped.
					loadTrendQuestionAnswer(productContentView.findViewById(R.id.trend_question_answer));
					// Toggles the question/answer list of this trend
					productContent.setOnClickListener(new OnClickListener() {

						@SuppressLint("NewApi")
						@Override
						public void onClick(View v) {
							LinearLayout trenQA = (LinearLayout) productContentView.findViewById(R.id.trend_question_answer);
							// Each tap switches between hidden and shown and swaps the expand and
							// collapse icons to match.
							if(trenQA.getVisibility() == View.VISIBLE) {
								trenQA.setVisibility(View.GONE);
								((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_trend_expand_20), null);
							} else {
								trenQA.setVisibility(View.VISIBLE);
								((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_trend_collapse_20), null);
								// On expand, jumps to the top first, then a posted smooth scroll
								// brings the trend group's top into view.
								productDetailScrollview.fullScroll(ScrollView.FOCUS_UP);
								productDetailScrollview.post(new Runnable() {
									@Override
									public void run() {
										productDetailScrollview.smoothScrollTo(0, trendCategoriesGroup.getTop());
									}
								});
							}
						}
					});
					((ViewGroup)trendCategoriesGroup.getChildAt(1)).addView(productContentView);
					trendCatadded = true;
				}
			}
		}
		if(productCatadded)
			productDetailContainer.addView(productCategoriesGroup);
		// The spec section appears only when the spec string is non-null and non-empty.
		if(selectedProduct.getSpec() != null && selectedProduct.getSpec().length() > 0) {
			ViewGroup productSpecGroup;
			TextView productSpecHeader;
			productSpecGroup = (ViewGroup) inflater.inflate(R.layout.product_detail_product_categories, null, false);
			productSpecHeader = (TextView) productSpecGroup.findViewById(R.id.product_header);
			productSpecHeader.setText(getString(R.string.product_detail_product_spec));
			View productSpecView = inflater.inflate(R.layout.product_detail_category_list_item, null, false);
			TextView productContent = (TextView) productSpecView.findViewById(R.id.product_category);
			productContent.setText(getString(R.string.product_detail_product_spec_title));
			productContent.setBackgroundColor(Color.parseColor("#FFFFFF"));
			productContent.setTextColor(Color.parseColor("#0000FF"));
			productContent.setPaintFlags(productContent.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			// The listener is on the whole row, not just the underlined text, so a tap anywhere on
			// it opens the spec.
			productSpecView.setOnClickListener(specClickListener);
			((ViewGroup)productSpecGroup.getChildAt(1)).addView(productSpecView);
			productDetailContainer.addView(productSpecGroup);
		}
		if(trendCatadded)
			productDetailContainer.addView(trendCategoriesGroup);
	}

	// Fills the given container with one row for each question linked to the selected product's
	// ID. Each row shows the question and at most the first answer linked to that question's
	// "_id". The container is then hidden.
	private void loadTrendQuestionAnswer(View productContentView) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup QuestionAnswer;
		TextView trendHeader;
		Cursor cursors = ManagedObjectContext.getInstance().queryRelatedEntities(Product_Category_Question.class, Product.class, selectedProduct.getID(),
				QUESTION_COLUMNS, null, "question", true);
		// A null question cursor leaves the container empty, but it is still hidden below.
		if(null != cursors) {
			while(cursors.moveToNext()) {
				QuestionAnswer = (ViewGroup) inflater.inflate(R.layout.product_detail_trend_question_answer, null, false);
				trendHeader = (TextView) QuestionAnswer.findViewById(R.id.question);
				trendHeader.setText(Html.fromHtml(cursors.getString(cursors.getColumnIndex("question"))));

				Cursor ansCursors = ManagedObjectContext.getInstance().queryRelatedEntities(Category_Question_Answer.class, CategoryQuestion.class,
						cursors.getLong(cursors.getColumnIndex("_id")),ANSWER_COLUMNS, null, "answer", true);
				
				// If the question has no answer, its answer view keeps its inflated content.
				if(ansCursors.moveToNext()) {
					trendHeader = (TextView) QuestionAnswer.findViewById(R.id.answer);
					trendHeader.setText(Html.fromHtml(ansCursors.getString(ansCursors.getColumnIndex("answer"))));
				}
				// Each answer cursor is closed inside the loop, so only one is open at a time.
				ansCursors.close();
				((ViewGroup)productContentView).addView(QuestionAnswer);
			}
			cursors.close();
		}
		productContentView.setVisibility(View.GONE);

	}

	/* Opens the product spec PDF */

	View.OnClickListener specClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
			intent.setDataAndType(Uri.parse(selectedProduct.getSpec()), "application/pdf");
			startActivity(intent);
		}
	};

	// Opens the exhibitor's info screen using its UID with request code 1. Taps do nothing when
	// the product has no exhibitor.
	public class ExhibitorClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (selectedProduct.getProductExhibitor() == null)
			{
				return;
			}

			Intent intent = new Intent(getApplicationContext(), ExhibitorInfoActivity.class);

			intent.putExtra("uid", selectedProduct.getProductExhibitor().getUID());

			startActivityForResult(intent, 1);

		}
	}

	// Opens the product list for the category at a fixed index in productCategories.
	public class ProductCategoryClickListener implements android.view.View.OnClickListener
	{
		private int position;
		ProductCategoryClickListener(int pos) {
			position = pos;
		}
		@Override
		public void onClick(View v)
		{
			Intent productDetail = new Intent(getApplicationContext(), ProductListActivity.class);

			productDetail.putExtra("product_title", productCategories.get(position).name); 
			Bundle bundle = new Bundle();
			bundle.putLong(AttendeeAppConstants.PRODUCT_CATEGORY_UID, productCategories.get(position).id);
			// Maps the category type to the "page_type" extra: "trd" gives 2, "nps" and "exh" give
			// 1, and anything else stays 0.
			int type = 0;
			if (productCategories.get(position).type.equals("trd")) {
				type = 2;
			} else if (productCategories.get(position).type.equals("nps")) {
				type = 1;
			} else if (productCategories.get(position).type.equals("exh")) {
				type = 1;
			}
			bundle.putInt("page_type", type);
			productDetail.putExtras(bundle);
			startActivity(productDetail);
		}
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (productImgSlideScroll != null)
		{
			// Saves which image is showing; onCreate posts a move back to it when the activity is
			// recreated.
			outState.putInt(IMAGE_POSITION, productImgSlideScroll.getCurrentPosition());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{

		// The action-bar home button closes this screen; any other item goes to the superclass.
		case android.R.id.home:
			this.finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey)
	{

	}

	@SuppressLint("NewApi")
	@Override
	public void onScrollChanged(ParallaxScrollView scrollView, int x, int y, int oldx, int oldy) 
	{
		// Collapses once the scroll passes one fifth of the slideshow height. For example, with a
		// 500 px slideshow, scrolling past y=100 collapses it.
		if(y > productImgSlideScroll.getHeight()/5)
		{
			if(zoomEnable) {
				// If the height is still 0 from onCreate, it is recorded now, before collapse
				// compares against it.
				if(existingHeight == 0){
					existingHeight = productImgSlideScroll.getHeight();
				}
				collapse(productImgSlideScroll);
				expanded  = false;
			}
		}

		// setTranslationY needs API 11, so on older devices the sticky title is never moved or
		// shown.
		if (Build.VERSION.SDK_INT >= 11)
		{  
			// The sticky title never sits above the real title's position, and once the scroll
			// goes past that point it follows the scroll offset.
			stickyProductTitle.setTranslationY(Math.max(productTitle.getTop(), y));

			// Once the real title has scrolled to the top, it is hidden and the sticky copy takes
			// its text.
			if(y >= productTitle.getTop()){
				productTitle.setVisibility(View.GONE);
				stickyProductTitle.setVisibility(View.VISIBLE);
				stickyProductTitle.setText(productTitle.getText());
			}else{
				stickyProductTitle.setVisibility(View.GONE);
				productTitle.setVisibility(View.VISIBLE);
			}
		}
	}


	OnClickListener rightArrow = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			productImgSlideScroll.moveToNextView();
		}
	};

	OnClickListener leftArrow = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			productImgSlideScroll.moveToPrevView();
		}
	};

	// Only onFling acts; every other callback does nothing and returns false.
	GestureDetector.OnGestureListener imagePanListener = new GestureDetector.OnGestureListener() 
	{
		@Override
		public boolean onDown(MotionEvent arg0) 
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{            
			float minDistance = SWIPE_MIN_DISTANCE;
			float threshVelocity = SWIPE_THRESHOLD_VELOCITY;

			// A right-to-left fling moves to the next image. For example, from x=700 to x=300 is
			// 400 px, which is over 300, and if the horizontal speed is above 1000 the image
			// advances.
			if (((e1.getX() - e2.getX()) > minDistance) && (Math.abs(velocityX) > threshVelocity)) 
			{
				productImgSlideScroll.moveToNextView();
			}
			else if (((e2.getX() - e1.getX()) > minDistance) && (Math.abs(velocityX) > threshVelocity)) 
			{
				productImgSlideScroll.moveToPrevView();
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {

		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,	float arg3) 
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) 
		{

		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}
	};

	@Override
	public void onOverScrolled(ScrollView scrollView, int deltaX, int deltaY, boolean clampedX, boolean clampedY)
	{
		// Acts only when the scroll view is already clamped at its edge and the pull is more than
		// 15 px upward in scroll terms, meaning the user is dragging down past the top.
		if(deltaY < -15 && clampedY) 
		{
			if(zoomEnable) {
				// Records the height before enlarging, so collapse has a size to return to.
				if(existingHeight == 0){
					existingHeight = productImgSlideScroll.getHeight();
				}
				productImgSlideScroll.expandChilViews();
				expand(productImgSlideScroll);
				expanded = true;
			}
		}
	}

	// Returns an unstarted animator that sets the view's layout height to each animated value;
	// callers set the duration and interpolator and then start it.
	@SuppressLint("NewApi") private ValueAnimator slideAnimator(int start, int end, final View viewToExpand) 
	{
		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) 
			{
				int value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = viewToExpand.getLayoutParams();
				layoutParams.height = value;
				viewToExpand.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}

	@SuppressLint("NewApi")
	private void expand(View viewToExpand) {
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels*80/100;

		// Views already at or above the target height are left unchanged.
		if(viewToExpand.getHeight() < height)
		{
			int newHeight = height - viewToExpand.getHeight();
			viewToExpand.measure(widthSpec, viewToExpand.getHeight() + newHeight);

			// The end value equals the target height, because newHeight is the gap between the
			// current height and the target.
			ValueAnimator mAnimator = slideAnimator(viewToExpand.getHeight(), viewToExpand.getHeight() + newHeight, viewToExpand);
			mAnimator.setInterpolator(new DecelerateInterpolator(1));
			mAnimator.setDuration(800);
			mAnimator.start();
		}
	}

	@SuppressLint("NewApi")
	private void collapse(final View summary) {
		int currentHeight = productImgSlideScroll.getHeight();
		if(existingHeight-1 < currentHeight && expanded)
		{
			ValueAnimator animation = slideAnimator(currentHeight, existingHeight, productImgSlideScroll);

			animation.setDuration(500);
			animation.setInterpolator(new DecelerateInterpolator());

			animation.addListener(new AnimatorListener() 
			{
				@Override
				public void onAnimationStart(Animator animation) 
				{
					// The flag is cleared when the animation starts, so repeated scroll events
					// during the animation do not start another collapse.
					expanded = false;
				}
				@Override
				public void onAnimationRepeat(Animator animation) 
				{

				}
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					// The child views are shrunk only after the container has finished animating
					// down.
					productImgSlideScroll.collapseChilViews();									    	
				}
				@Override
				public void onAnimationCancel(Animator animation) 
				{
				}
			});
			animation.start();
		}
	}

}
