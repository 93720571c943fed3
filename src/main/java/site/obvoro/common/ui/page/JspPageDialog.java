package site.obvoro.common.ui.page;

import cn.cerc.mis.core.AbstractForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * The page of a dialog action (one that is opened from another page, as a pop-up or a form post),
 * laid out and written like {@link UICustomPage}.
 */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(AbstractForm form) {
        // Adds nothing to UICustomPage, so a dialog is laid out and written the same way.
        super(form);
    }
}
