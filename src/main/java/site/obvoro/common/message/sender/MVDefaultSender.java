package site.obvoro.common.message.sender;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.task.ProducerHandle;

/**
 * A plain message to one user: subject and content (HTML), sent into the user's inbox.
 */
public class MVDefaultSender {
    protected final MessageQueue queue;

    private final String userCode;

    public MVDefaultSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        queue = new MessageQueue(userCode);
        queue.setSubject(subject);
        queue.append(content);
    }

    public MVDefaultSender append(String text) {
        queue.append(text);
        return this;
    }

    /**
     * Sends the message; UserNotFindException when there is no such user. A ProducerHandle made for
     * the sending is closed afterwards.
     */
    public void send(IHandle handle) {
        try {
            // The recipient is checked before delivery, so an unknown user gets no inbox row.
            if (UserList.build().get(userCode).isEmpty())
                throw new UserNotFindException(userCode);
            queue.send(handle);
        } finally {
            if (handle instanceof ProducerHandle producer)
                producer.close();
        }
    }
}
