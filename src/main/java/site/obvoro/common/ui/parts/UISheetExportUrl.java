package site.obvoro.common.ui.parts;

/**
 * A toolbar section of links that export the page's data (to Excel and the like).
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIToolbar owner) {
        // Written exactly as UISheetUrl (and not at all without links); only caption and class
        // differ.
        super(owner);
        setCaption("数据导出");
        setCssClass("sheetExportUrl");
    }
}
