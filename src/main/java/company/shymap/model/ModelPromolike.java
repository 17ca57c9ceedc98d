package company.shymap.model;

public class ModelPromolike extends BaseModelLike {

	// promolikes_accountid DEFAULT NULL, // FK
	// promolikes_promoid DEFAULT NULL, // FK
	// ----------------------
	// -- B. COLUMNS OBJECTS --
	// ----------------------
   public ModelUser user;

   /**
    * Returns the parsed user field, or null when it is absent.
    */
   @Override
   public ModelUser getUser() {
      return user;
   }

   public ModelPromo promo;

}
