package company.shymap.db;

import com.orm.SugarRecord;

import company.shymap.Statics;
import company.shymap.model.ModelMessage;

import java.util.Date;

/**
 * Pending message
 * <p/>
 * The database table is used to store messages when they fail to send to server properly
 *
 */
public class PendingMessage extends SugarRecord<PendingMessage>{
   public Date sendTime;
   public long userId;
   public long groupId;
   public long messageId;
   public String messageJson;
   public boolean uploading;
   public int failCount;

   /**
    * Rebuilds the message from its stored JSON and tags it with this row's id and fail count, so a
    * saved row yields a message whose isPending() is true.
    */
   public ModelMessage getMessage() {
      ModelMessage message =  Statics.gson.fromJson(messageJson, ModelMessage.class);
      message.pendingId = getId();
      message.pendingFailCount = failCount;
      return message;
   }
}
