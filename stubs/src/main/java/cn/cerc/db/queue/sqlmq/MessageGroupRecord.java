// Replacement for the outside framework's cn.cerc.db.queue.sqlmq.MessageGroupRecord: the progress of one group of queued messages.
package cn.cerc.db.queue.sqlmq;

/** executeStatus is true once every message of the group has been executed. */
public record MessageGroupRecord(String project, String groupCode, int totalNum, int doneNum, boolean executeStatus) {
}
