/*
 * Comment on an archived location; getCommenter returns the user field and getText the text field,
 * either possibly null.
 */
package company.shymap.model;

public class ModelArchivedlocationcomment extends BaseModelComment {
	// archivedlocationcomments_userid // FK
	// archivedlocationcomments_archivedlocationid // FK
	public String text;

   public ModelUser user;

   @Override
   public BaseModelUserVendor getCommenter() {
      return user;
   }

   @Override
   public String getText() {
      return text;
   }
}
