package company.shymap.model;

import company.shymap.R;

public class ModelMessageThread extends BaseModel {
   // The account, if user, who we are talking with.
   // The account could also be used to give information about group (the account)
   // messages_pass_senderaccountid // PK
   // messages_pass_receiveraccountid // PK
   public boolean isgroup;
   public ModelGroup group;
   public int unreadcount;
   public ModelMessage lastmessage;
   public long lastmessage_id;

   /**
    * If it is chat but person, then return other person's name
    * If it is chat group, then return chat group's name
    */
   public String getOtherName() {
      // Groups need a non-null group; one-to-one threads need lastmessage.otheraccount.user to be
      // set. With no last message the name is empty.
      return isgroup ? group.name :
            lastmessage != null ?
                  lastmessage.otheraccount.user.users_oauth_name : "";
   }

   /**
    * If it is chat but person, then return other person's photo
    * If it is chat group, then return chat group's photo
    */
   public String getOtherPhoto() {
      // Same lookup path and preconditions as getOtherName, but it returns the photo.
      return isgroup ? group.groups_photo :
            lastmessage != null ?
                  lastmessage.otheraccount.user.users_oauth_photo : "";
   }

   /**
    * If it is chat but person, then return person placeholder photo
    * If it is chat group, then return group placeholder photo
    */
   public int getOtherPhotoPlaceholder() {
      return isgroup ? R.drawable.placeholder_group : R.drawable.placeholder_user;
   }

   /**
    * Returns null for groups and for threads without a last message.
    */
   public ModelUser getOtherUser() {
      if (!isgroup && lastmessage != null) {
         return lastmessage.otheraccount.user;
      }
      return null;
   }
}
