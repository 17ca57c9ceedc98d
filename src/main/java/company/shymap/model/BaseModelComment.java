package company.shymap.model;

/**
 * Comment model with user and text
 *
 */
public abstract class BaseModelComment extends BaseModel {

   /** comment is still being asynchronously sent to server */
   public boolean isPending;

   /**
    * Each subclass maps its own user or account field to the commenter here.
    */
   public abstract BaseModelUserVendor getCommenter();
   public abstract String getText();
}
