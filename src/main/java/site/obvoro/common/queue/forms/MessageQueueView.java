/*
 * Turns a page into a progress notice for a queued message group: the message shows the done and
 * total counts, and the content adds a progress bar with a reload link.
 */
package site.obvoro.common.queue.forms;

import cn.cerc.db.queue.sqlmq.MessageGroupRecord;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import site.obvoro.common.ui.UICustomPage;

/**
 * Shows the progress of a group of queued tasks that is still running.
 */
public final class MessageQueueView {

    private MessageQueueView() {
    }

    public static IPage showMessageGroup(AbstractForm form, UICustomPage page, String project, MessageGroupRecord group) {
        page.setMessage(String.format("%s 正在计算中，已完成 %d / %d，请稍后刷新查看结果。", project, group.doneNum(),
                group.totalNum()));
        // Math.max keeps the bar's max at least 1 when the group is empty.
        page.appendContent(html -> html.println(
                "<div class='queueProgress'><progress max='%d' value='%d'></progress> <a href='javascript:location.reload()'>刷新</a></div>",
                Math.max(group.totalNum(), 1), group.doneNum()));
        return page;
    }
}
