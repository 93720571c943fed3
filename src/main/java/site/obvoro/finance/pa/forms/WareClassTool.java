/*
 * Calls the local asset-class service and returns its rows as a map from Code_ to ClassName_, for
 * looking up class names by code.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import java.util.Map;

import site.obvoro.common.finance.FinanceServices;

/**
 * 资产类别工具类：
 * 1、getClassNameMap
 */
public class WareClassTool {

    public static Map<String, String> getClassNameMap(IHandle handle) {
        ServiceSign svr = FinanceServices.SvrWareClass.getClassName.callLocal(handle);
        DataSet ds = svr.dataOut();
        return ds.toMap("Code_", "ClassName_");
    }

}
