/*
 * Keeps the suppliers' opening payables through AcInitService: config supplies the codes, field
 * names, table and label it reads, and appendAcSupInit saves the posted sup_code_ with an empty
 * second code.
 */
package site.obvoro.finance.cp.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.DataValidateException;

/** 应付期初: the suppliers' opening payables. */
@Component
@Scope("prototype")
public class SvrAcCpInit extends AcInitService {

    @Override
    protected String[] config() {
        return new String[] { "CP", "AP", "sup_code_", "sup_name_", "supinfo", "供应商" };
    }

    public boolean appendAcSupInit() throws DataValidateException {
        return save(dataIn().head().getString("sup_code_"), "");
    }
}
