package company.shymap.model;

import java.util.Date;

/**
 * Each model should extends this class
 *
 */
public abstract class BaseModel {
   /**
    * Shared id and timestamp fields inherited by every model that extends this class.
    */
   public long id;
   public Date created_at;
   public Date updated_at;
}
