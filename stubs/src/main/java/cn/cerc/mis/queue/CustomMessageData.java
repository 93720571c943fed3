// Replacement for the outside framework's cn.cerc.mis.queue.CustomMessageData: base of the messages of object queues.
package cn.cerc.mis.queue;

public class CustomMessageData {

    /** Whether the message may be queued; subclasses refuse incomplete data. */
    public boolean validate() {
        return true;
    }
}
