package company.shymap.model;

public class ModelArchivedlocationlike extends BaseModelLike {
	// archivedlocationlikes_userid // FK
	// archivedlocationlikes_archivedlocationid DEFAULT NULL, // FK

   public ModelUser user;

   /**
    * Returns the parsed user field, or null when it is absent.
    */
   @Override
   public ModelUser getUser() {
      return user;
   }
}
