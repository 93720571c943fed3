/*
 * Prototype-scoped variant of AcInitService set up through config; appendAcCusInit passes the
 * request head's cus_code_ and an empty string to the inherited save and returns its result.
 */
package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.DataValidateException;
import site.obvoro.finance.cp.services.AcInitService;

/** 应收期初: the customers' opening receivables. */
@Component
@Scope("prototype")
public class SvrAcCrInit extends AcInitService {

    @Override
    protected String[] config() {
        return new String[] { "CR", "AR", "cus_code_", "cus_name_", "cusinfo", "客户" };
    }

    public boolean appendAcCusInit() throws DataValidateException {
        return save(dataIn().head().getString("cus_code_"), "");
    }
}
