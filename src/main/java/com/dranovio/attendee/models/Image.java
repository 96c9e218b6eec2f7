package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.persistence.annotation.OneToOne;
import com.dranovio.persistence.annotation.Table;

/**
 * One picture of a product, shown in the order of its sequence. It is linked to its product
 * through the Product_Image table.
 */
@Table(name = "Image")
public class Image extends HelperSQLObject {

	@Column(name = "uid")
	public String uid;
	@Column(name = "url")
	public String url;
	@Column(name = "sequence")
	public int sequence;
	/** What the image belongs to, e.g. "product". */
	@Column(name = "type")
	public String type;
	@JoinTable(Product_Image.class)
	@OneToOne
	public Product productCategory;

	public Image(ManagedObjectContext context) {
		super(context);
	}

	/**
	 * Find-or-create by uid. A new image is registered with the context holding the given values;
	 * the product is linked afterwards through setProductCategory, once the image has an id.
	 */
	public static Image getImageForProduct(ManagedObjectContext context, String uid, int sequence, String url,
			String type, Product product) {
		Image image = context.findImageByUID(uid);
		if (image == null) {
			image = new Image(context);
			image.setUid(uid);
			image.setSequence(sequence);
			image.setUrl(url);
			image.type = type;
			image.setRecordDirty(true);
			context.addObject(image);
		}
		return image;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * Links the image to the product through the context, which also assigns productCategory.
	 */
	public void setProductCategory(Product product) {
		context.addProductImage(product, this);
	}
}
