package site.obvoro.common.ui.mvc;

import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The help section of a page: the toolbar's help section, marked with the page's code.
 */
public class PageHelp {

    public static UISheetHelp get(UIToolbar toolbar, String pageCode) {
        UISheetHelp help = toolbar.getSheetHelp();
        // The page code goes out as data-page on the help section's element.
        help.setCssProperty("data-page", pageCode);
        return help;
    }
}
