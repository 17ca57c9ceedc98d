/*
 * Promo comment whose commenter is the account's user or vendor, chosen by account type; other
 * types give null, and a null account throws.
 */
package company.shymap.model;

public class ModelPromocomment extends BaseModelComment {
   //promocomments_accountid DEFAULT NULL, // FK
   // promocomments_promoid // FK
   public String comments_text;
   public ModelAccount account;

   @Override
   public BaseModelUserVendor getCommenter() {
      return account.isUser() ? account.user : account.isVendor() ? account.vendor : null;
   }

   @Override
   public String getText() {
      return comments_text;
   }
}
