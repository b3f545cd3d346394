// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message center: a message sent is delivered as it is at that moment and kept in the sent box. */
public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static synchronized void sendMessage(MessageInfo message) {
        MessageInfo copy = new MessageInfo();
        copy.setType(message.getType());
        copy.setTag(message.getTag());
        copy.setTitle(message.getTitle());
        copy.setContent(message.getContent());
        copy.setContentUrl(message.getContentUrl());
        copy.setUserIds(new ArrayList<>(message.getUserIds()));
        SENT.add(copy);
    }

    /** The messages sent so far, in order. */
    public static synchronized List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
