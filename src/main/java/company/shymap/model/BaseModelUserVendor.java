package company.shymap.model;

/**
 * Model only containing name and photo of either user or vendor
 *
 */
public abstract class BaseModelUserVendor extends BaseModel {
   /**
    * Lets comment views show a user or a vendor through one type.
    */
   public abstract String getPhoto();
   public abstract String getName();
}
