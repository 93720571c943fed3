package site.obvoro.finance.cp.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.DataValidateException;

/** 个人应付期初: opening payables of persons (per_code_), each under the supplier it belongs to (sup_code_). */
@Component
@Scope("prototype")
public class SvrAcCpPerInit extends AcInitService {

    @Override
    protected String[] config() {
        // Persons are looked up in supinfo too and post to the same AP balance, but their rows are
        // kept apart under kind PER.
        return new String[] { "PER", "AP", "per_code_", "per_sup_name_", "supinfo", "个人" };
    }

    public boolean append() throws DataValidateException {
        DataRow head = dataIn().head();
        return save(head.getString("per_code_"), head.getString("sup_code_"));
    }

    /** A row of the import sheet: per_code_, per_name_, obj_code_ (the supplier), amount_, remark_. */
    public boolean importInit() throws DataValidateException {
        DataRow head = dataIn().head();
        // The import sheet carries the supplier in obj_code_, where append reads sup_code_.
        return save(head.getString("per_code_"), head.getString("obj_code_"));
    }
}
