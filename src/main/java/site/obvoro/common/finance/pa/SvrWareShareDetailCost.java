package site.obvoro.common.finance.pa;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;
import site.obvoro.common.core.entity.WareShareDetailEntity;

/** The corporation plugin that keeps its cost records in step with the depreciation schedule of assets. */
public interface SvrWareShareDetailCost extends PluginsImpl {

    /** The schedule rows (UID_) were deleted. */
    void delete(IHandle handle, List<String> uids);

    /** Schedule rows were added. */
    void append(IHandle handle, List<WareShareDetailEntity> details);

    /** The schedule rows were changed. */
    void modify(IHandle handle, List<WareShareDetailEntity> details);
}
