package company.shymap.model;

/**
 * Like model with user
 *
 */
public abstract class BaseModelLike extends BaseModel {

   /**
    * Each like subclass returns its own parsed user field here.
    */
   public abstract ModelUser getUser();
}
