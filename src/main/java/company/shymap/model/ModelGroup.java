/*
 * Chat group record; hasPhoto is true only when groups_photo is non-null and non-empty.
 */
package company.shymap.model;

public class ModelGroup extends BaseModel {
   public String name;
   public long user_id_owner;
   public long thread_id;
   public String groups_photo;
   public int membercount;

   public boolean hasPhoto() {
      return groups_photo != null && groups_photo.length() > 0;
   }
}
