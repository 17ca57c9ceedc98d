package company.shymap.model;

/**
 * Model which can have comments and likes
 *
 */
public abstract class BaseModelLikeCommentable extends BaseModel {
   /**
    * Comment and like counters shared by news, promos and archived locations.
    */
   public int commentcount;
   public boolean commenthasread;
   public int like;
   public boolean islike;
}
