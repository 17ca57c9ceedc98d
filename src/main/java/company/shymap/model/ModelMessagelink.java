/*
 * Links a message to a suggested user, vendor, activity, promo or vendor menu. Each constructor
 * records the table name and the referenced object's id, then keeps the object, so refid matches
 * that object's id at construction. getPlaceholderText turns a table name into a short text such
 * as "Suggested a friend".
 */
package company.shymap.model;

public class ModelMessagelink {
	// --------------------------------
	// -- B. Table Generated Columns --
	// --------------------------------
	// messagelinks_messageid
	public String messagelinks_reftable;
	public long messagelinks_refid;

	// ----------------
	// -- C. Enumerators --
	// ----------------
	public final static String TABLE_USER = "users";
	public final static String TABLE_VENDOR = "vendors";
	public final static String TABLE_ACTIVITY = "activities";
	public final static String TABLE_PROMO = "promos";
	public final static String TABLE_VENDORMENU = "vendormenus";

	// -- (ii) Model Object(s) Columns --
	public ModelUser user;
	public ModelVendor vendor;
	public ModelPromo promo;
	public ModelVendormenu vendormenu;
	public ModelActivity activity;

	// -----------------------------------------
	// -- F. Constructors, Gets and Helper Methods --
	// ----------------------------------------
	public ModelMessagelink(ModelUser user) {
		messagelinks_reftable = TABLE_USER;
		// A null user throws NullPointerException here, after the table name is already set.
		messagelinks_refid = user.id;
		this.user = user;
	}

	public ModelMessagelink(ModelVendor vendor) {
		messagelinks_reftable = TABLE_VENDOR;
		messagelinks_refid = vendor.id;
		this.vendor = vendor;
	}

	public ModelMessagelink(ModelActivity activity) {
		messagelinks_reftable = TABLE_ACTIVITY;
		messagelinks_refid = activity.id;
		this.activity = activity;
	}

	public ModelMessagelink(ModelPromo promo) {
		messagelinks_reftable = TABLE_PROMO;
		messagelinks_refid = promo.id;
		this.promo = promo;
	}

	/**
	 * The vendor is stored only inside vendormenu, as a copy of chosen fields; this link's own
	 * vendor stays null.
	 */
	public ModelMessagelink(ModelVendormenu vendormenu, ModelVendor vendor) {
		messagelinks_reftable = TABLE_VENDORMENU;
		messagelinks_refid = vendormenu.id;
		this.vendormenu = vendormenu;

		// Re-instantiate ModelVendor
		ModelVendor modelVendor = new ModelVendor();
		// Only the fields copied below are carried over; other ModelVendor fields, such as
		// created_at and updated_at, keep their defaults.
		modelVendor.id = vendor.id;
		modelVendor.vendors_name = vendor.vendors_name;
		modelVendor.vendors_description = vendor.vendors_description;
		modelVendor.vendors_photo = vendor.vendors_photo;
		modelVendor.vendors_cover = vendor.vendors_cover;
		modelVendor.vendors_address = vendor.vendors_address;
		modelVendor.contact = vendor.contact;
		modelVendor.conversationcount = vendor.conversationcount;
		modelVendor.distance = vendor.distance;
		modelVendor.isfavorite = vendor.isfavorite;
		modelVendor.vendors_email = vendor.vendors_email;
		modelVendor.vendors_latitude = vendor.vendors_latitude;
		modelVendor.vendors_longitude = vendor.vendors_longitude;
		modelVendor.vendors_opensince = vendor.vendors_opensince;
		modelVendor.arrCheckin = vendor.arrCheckin;

		// vendormenu is the caller's object, so its previous vendor is replaced outside this link
		// too.
		this.vendormenu.vendor = modelVendor;
	}

	/**
	 * Tests users, vendors, activities, vendormenus, then promos; for example "promos" gives
	 * "Suggested a place promo".
	 */
	public static String getPlaceholderText(String refTable) {
		// Unknown values give an empty string, and a null refTable throws NullPointerException.
		return refTable.equals(TABLE_USER) ?
				"Suggested a friend" : refTable.equals(TABLE_VENDOR) ?
				"Suggested a place" : refTable.equals(TABLE_ACTIVITY) ?
				"Suggested a news" : refTable.equals(TABLE_VENDORMENU) ?
				"Suggested a menu" : refTable.equals(TABLE_PROMO) ?
				"Suggested a place promo" : "";
	}
}
