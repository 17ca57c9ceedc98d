/*
 * Models one activity entry that points at a row through activities_reftable and activities_refid,
 * with its text, an optional distance and the related archived location, news, comments, promos
 * and users embedded in it.
 */
package company.shymap.model;

public class ModelActivity extends BaseModel {
	// --------------------
	// -- A. Table Attributes --
	// --------------------
	// activity_id // PK

	// --------------------------------
	// -- B. Table Generated Columns --
	// --------------------------------
	public String activities_field;
	public long activities_refid;
	public String activities_reftable;
	public String activities_text;
   public Double distance;

	// users_creatorid         DEFAULT NULL, FK
	public ModelArchivedlocation archivedlocation;
	public ModelArchivedlocationcomment archivedlocationcomment;
	public ModelNews news;
	public ModelNewscomment newscomment;
	/**
	 * Promos and users arrive as arrays, while the other related objects are single.
	 */
	public ModelPromo[] promo;
	public ModelUser[] user;

	// --------------------
	// -- C. Enumerators --
	// --------------------
	public static final String TABLE_NEWSLIKES = "newslikes";
	public static final String TABLE_NEWSCOMMENTS = "newscomments";
	public static final String TABLE_NEWS = "news";
	public static final String TABLE_ARCHIVEDLOCATIONLIKES = "archivedlocationlikes";
	public static final String TABLE_ARCHIVEDLOCATIONCOMMENTS = "archivedlocationcomments";
}
