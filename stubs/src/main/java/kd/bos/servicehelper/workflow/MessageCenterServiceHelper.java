// Stand-in of the host platform: the message center. A sent message is kept in the store as a
// "wf_msg_message" record (no device or mail is reached); answers its id.
package kd.bos.servicehelper.workflow;

import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo message) {
        return (Long) Store.put("wf_msg_message", "type", message.getType(), "title", message.getTitle(),
            "content", message.getContent(), "userids", message.getUserIds(), "senderid", message.getSenderId(),
            "sendtime", message.getSendTime(), "entitynumber", message.getEntityNumber(),
            "bizdataid", message.getBizDataId(), "tag", message.getTag(), "mobcontenturl", message.getMobContentUrl(),
            "contenturl", message.getContentUrl(), "pubaccnumber", message.getPubaccNumber()).getPkValue();
    }
}
