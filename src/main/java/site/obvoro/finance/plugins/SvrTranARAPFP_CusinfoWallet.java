/*
 * Plugin interface with two customer wallet hooks, one raising and one lowering the prepayment
 * balance. Both take the same handle, output row and input data set, and both may throw validation
 * or query exceptions.
 */
package site.obvoro.finance.plugins;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsImpl;

@LastModified(name = "王五", date = "2024-01-17")
public interface SvrTranARAPFP_CusinfoWallet extends PluginsImpl {

    /**
     * 更新客户钱包余额，客户的预收款余额增加
     */
    void updateCusinfoWalletAdd(IHandle handle, DataRow dataOut, DataSet dataIn)
            throws DataValidateException, DataQueryException;

    /**
     * 更新客户钱包余额，客户的预收款余额减扣
     */
    void updateCusinfoWalletMinus(IHandle handle, DataRow dataOut, DataSet dataIn)
            throws DataValidateException, DataQueryException;
}
