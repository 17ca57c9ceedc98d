package company.shymap.model;

import company.shymap.Constants;

public class ModelMessage extends BaseModel {
   // --------------------------------
   // -- B. Table Generated Columns --
   // --------------------------------
   public int messages_type;
   public String messages_text;
   public long account_id;
   public long account_id_receiver;
   public ModelAccount account; // new, sent by this user
   public ModelAccount receiver;
   public int readercount;

   // ----------------------
   // -- C. Enumerators --
   // ----------------------
   public static final int TYPE_TEXT = 0;
   public static final int TYPE_ATTACHMENT = 1;
   public static final int TYPE_SUGGESTION = 2;
   public static final int TYPE_LOCATION = 3;
   public static final int TYPE_LOCATIONSHARE = 4;

   // extra
   public ModelMessagefile file;
   public ModelMessagelink link;
   public ModelMessagelocation location;
   public ModelMessagelocationshare locationshare;

   public ModelAccount otheraccount; // properly fetched, who are we talking with
   private Long timeago;

   public Long getTimeago() {
      return timeago;
   }
   public void setTimeago(Long timeago) {
      this.timeago = timeago;
   }

   // -------------------------------
   // -- E. Getters and Helper Methods --
   // ------------------------------
   public Long pendingId;
   public int pendingFailCount;

   /**
    * Whether message is pending and not yet success sent to server
    * @return true if message is pending
    */
   public boolean isPending() {
      // Any non-null pendingId counts as pending, whatever the fail count.
      return pendingId != null;
   }

   /**
    * Whether message failed to send to server
    * @return true if message fail have failed sending for a number of times
    */
   public boolean isPendingFailed() {
      // PENDING_MESSAGE_FAIL_LIMIT or more failed attempts mark the message as failed, and it still
      // counts as pending.
      return pendingFailCount >= Constants.PENDING_MESSAGE_FAIL_LIMIT;
   }

   public String getPlaceholderText() {
      String text;
      // Preview text depends on the type; a missing attachment object or an unknown type gives an
      // empty string, and TYPE_TEXT returns messages_text even when it is null.
      switch (messages_type) {
         case TYPE_TEXT:
            text = messages_text;
            break;
         case TYPE_ATTACHMENT:
            text = file != null ? ModelMessagefile.getPlaceholderText(file.messagefiles_type) : "";
            break;
         case TYPE_SUGGESTION:
            text = link != null ? ModelMessagelink.getPlaceholderText(link.messagelinks_reftable) : "";
            break;
         case TYPE_LOCATION:
            text = location != null ? ModelMessagelocation.getPlaceholderText(location.messagelocations_type) : "";
            break;
         case TYPE_LOCATIONSHARE:
            // Only the presence of locationshare is checked, because the text is fixed.
            text = locationshare != null ? ModelLocationshare.getPlaceholderText() : "";
            break;
         default:
            text = "";
      }
      return text;
   }
}
