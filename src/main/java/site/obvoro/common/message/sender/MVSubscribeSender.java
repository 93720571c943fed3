package site.obvoro.common.message.sender;

/**
 * A notice of a subscribed event to one user (kind "subscribe" in the inbox).
 */
public class MVSubscribeSender extends MVDefaultSender {

    public MVSubscribeSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
        // This replaces the "default" kind set by MessageQueue. Recipient, subject and content
        // work as in MVDefaultSender.
        queue.setKind("subscribe");
    }
}
