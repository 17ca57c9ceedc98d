package company.shymap.model;

public class ModelNewslike extends BaseModelLike {
	// newslikes_userid // FK
	// newslikes_newsid DEFAULT NULL, // FK

   public ModelUser user;

   /**
    * Returns the parsed user field, or null when it is absent.
    */
   @Override
   public ModelUser getUser() {
      return user;
   }

   public ModelNews news;
}
