/*
 * Plugin interface whose one hook an implementation fills in with the given handle, sheet URL
 * part, corpNo and sheet line part.
 */
package site.obvoro.finance.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsImpl;

import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;

@LastModified(name = "张三", date = "2024-01-15")
public interface FrmThreeMergeWay_Execute extends PluginsImpl {

    void execute_attachMenu(IHandle handle, UISheetUrl sheetUrl, String corpNo, UISheetLine erpLinkAAC011);
}
