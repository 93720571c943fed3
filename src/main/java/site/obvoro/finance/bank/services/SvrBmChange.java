package site.obvoro.finance.bank.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;

/**
 * 转账变更单: changes of a transfer (BM, APDeptH/APDeptB) that is in effect, recorded in
 * t_bm_change_h/b.
 */
@Component
@Scope("prototype")
public class SvrBmChange extends BankChangeService {

    @Override
    protected String[] changeTables() {
        return new String[] { "t_bm_change_h", "t_bm_change_b" };
    }

    @Override
    protected String[] sourceTables(String tb) throws DataValidateException {
        DataValidateException.stopRun("不支持的单别：" + tb, !TBType.BM.name().equals(tb));
        return new String[] { "APDeptH", "APDeptB" };
    }
}
