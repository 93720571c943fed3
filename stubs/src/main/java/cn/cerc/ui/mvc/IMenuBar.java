// Replacement for the outside framework's cn.cerc.ui.mvc.IMenuBar: builds the menu bar of a page.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.AbstractForm;

/** Implemented by a Spring bean of the program, looked up by this type. */
public interface IMenuBar {

    /** The menu bar's HTML for the form's page. */
    String buildMenusBar(AbstractForm form);
}
