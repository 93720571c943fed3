/*
 * Plugin interface with a single hook that implementations run after a status update, given the
 * handle, bill type, current status and input data set.
 */
package site.obvoro.finance.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsImpl;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;

@LastModified(name = "李四", date = "2023-09-06")
public interface ISvrTranCRCPAPBill_UpdateStatus extends PluginsImpl {

    /**
     * Implementations signal failure by throwing WorkingException rather than by a return value.
     */
    void updateStatus_after(IHandle handle, TBType tbType, TBStatusEnum curStatus, DataSet dataIn) throws WorkingException;

}
