/*
 * Product record in the "Product" table, linked to one exhibitor and to categories through join
 * tables. getProductForShow looks a product up by uid: an existing one has its current category
 * links removed, while a missing one is built from the arguments, added and saved, then linked to
 * the exhibitor and saved again. The relationship setters write join rows through the context
 * instead of assigning the annotated fields, so those fields reflect what the persistence layer
 * loads.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.persistence.annotation.OneToOne;
import com.dranovio.persistence.annotation.Table;

import java.util.List;

@Table(name = "Product")
public class Product extends HelperSQLObject {

    @Column(name = "type")
    public String type;
    @Column(name = "name")
    public String name;
    @Column(name = "desc")
    public String desc;
    @Column(name = "modelNumber")
    public String modelNumber;
    @Column(name = "showCode")
    public String showCode;
    @Column(name = "spec")
    public String spec;
    @Column(name = "uid")
    public String uid;
    @Column(name = "dirty")
    public boolean dirty;
    /**
     * Filled through the Exhibitor_Product join table; setProductExhibitor does not assign this
     * field.
     */
    @JoinTable(Exhibitor_Product.class)
    @OneToOne
    public
    Exhibitor productExhibitor;
    /**
     * Filled through Product_ExhibitorCategories; setProductExhibitorCategory adds join rows
     * through the context and leaves this field unchanged.
     */
    @JoinTable(Product_ExhibitorCategories.class)
    @OneToOne
    public List<ProductCategory> productExhibitorCategory;

    public Product(ManagedObjectContext currentContext) {
        super(currentContext);
        this.context = currentContext;
    }

    public List<ProductCategory> getProductExhibitorCategory() {
        return productExhibitorCategory;
    }

    public void setProductExhibitorCategory(List<ProductCategory> exhibitorCategory) {
        this.context.addProductExhibitorCategories(exhibitorCategory, this);
    }

    public Exhibitor getProductExhibitor() {
        return productExhibitor;
    }

    public void setProductExhibitor(Exhibitor productExhibitor) {
        // The link is added first and then the record is marked dirty.
        this.context.addProductExhibitor(productExhibitor, this);
        setRecordDirty(true);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getShowCode() {
        return showCode;
    }

    public void setShowCode(String showCode) {
        this.showCode = showCode;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Only sets the column flag; unlike the Exhibitor and Note versions, it does not call
     * setRecordDirty.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public static class Columns {
        public static final String UID = "uid";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "desc";
        public static final String MODEL_NUMBER = "modelNumber";
        public static final String SHOWCODE = "showCode";
        public static final String SPEC = "spec";
        public static final String DIRTY = "dirty";
        public static final String TYPE = "type";
    }

    public static Product getProductForShow(ManagedObjectContext context, String newUID, String name, String desc, String modelNumber, String showCode, Exhibitor exhibitor
            , List<ProductCategory> exhibitorCategory) {
        Product newProduct = context.findProductByUID(newUID);
        if (newProduct == null) {
            newProduct = createNewProduct(context, newUID, name, desc, modelNumber, showCode, exhibitor, exhibitorCategory);
        } else {
            // The categories currently linked to the found product are looked up and each link is
            // removed one by one through removeCategories.
            List<ProductCategory> oldExhibitorCat = context.findExhibitorsCategoryForProduct(newProduct);
            for (ProductCategory exhiCat : oldExhibitorCat) {
                newProduct.removeCategories(exhiCat);
            }
        }
        return newProduct;
    }

    private static Product createNewProduct(ManagedObjectContext context, String newUID, String name, String desc, String modelNumber, String showCode, Exhibitor exhibitor
            , List<ProductCategory> exhibitorCategory) {
        Product newProduct = new Product(context);
        // Fields are set before addObject so the first save stores them with the new row.
        newProduct.setUid(newUID);
        newProduct.setName(name);
        newProduct.setDesc(desc);
        newProduct.setModelNumber(modelNumber);
        newProduct.setShowCode(showCode);
        newProduct.setDirty(true);
        context.addObject(newProduct);
        // The product is saved before the exhibitor link is added, and saved again after it so the
        // link is stored too.
        context.save();
        if (exhibitor != null) {
            newProduct.setProductExhibitor(exhibitor);
            context.save();
        }
        return newProduct;
    }

    /**
     * Removes one Product_ExhibitorCategories row linking this product to the given category.
     */
    public void removeCategories(ProductCategory exCat) {
        context.removeRelationship(Product_ExhibitorCategories.class, this, exCat);
    }
}
