/*
 * Comment on news; getCommenter takes the first user, throwing if user is null or empty.
 */
package company.shymap.model;

public class ModelNewscomment extends BaseModelComment {
   public String newscomments_text;
   public ModelUser user[];

   @Override
   public BaseModelUserVendor getCommenter() {
      return user[0];
   }

   @Override
   public String getText() {
      return newscomments_text;
   }
}
