/*
 * Vendor promotion with number, text, benefit, start and expiry dates and files; hasPhoto needs a
 * non-null, non-empty file array.
 */
package company.shymap.model;

import java.util.Date;

public class ModelPromo extends BaseModelLikeCommentable {

    // promos_id // PK
    // promo_vendorid
    public int promo_number;
    public String promos_text;
    public String promos_benefit;
    public Date promos_start;
    public Date promos_expire;

   public ModelVendor vendor;

   public ModelPromofile[] file;

   public boolean hasPhoto() {
      return file != null && file.length > 0;
   }

   public boolean takestatus;
}
