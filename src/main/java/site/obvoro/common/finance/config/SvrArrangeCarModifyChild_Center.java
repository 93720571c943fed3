package site.obvoro.common.finance.config;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

/**
 * The corporation plugin that, in business-center mode, updates the car dispatches (派车单) behind
 * statement or payment lines once these change.
 */
public interface SvrArrangeCarModifyChild_Center extends PluginsImpl {

    /**
     * srcNos are the numbers of the documents whose changed lines need their dispatches updated.
     */
    void updateArrangeCar(IHandle handle, List<String> srcNos);
}
