package site.obvoro.common.finance;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.obvoro.common.finance.entity.CrbillTypeEntity;

/** 应收对账单类型维护 (crbill_type). */
@Component
@Scope("prototype")
public class SvrCrBillType extends BillTypeService {

    @Override
    protected String table() {
        return "crbill_type";
    }

    /** The type new statements get (default_); an empty type when none is marked. */
    public static CrbillTypeEntity getDefaultCrType(IHandle handle) {
        // If several types are marked default, limit 1 returns whichever row the database gives
        // first.
        String code = FinanceDb.string(handle, "select type_code_ from crbill_type where corp_no_=? and default_=1 limit 1",
                handle.getCorpNo());
        // With no default marked, callers get a blank entity rather than null.
        return code == null ? new CrbillTypeEntity() : getCrType(handle, code);
    }

    /** The type with the code; an empty type for none. */
    public static CrbillTypeEntity getCrType(IHandle handle, String code) {
        // A code with no row also yields a blank entity, not null.
        return EntityQuery.findOne(handle, CrbillTypeEntity.class, code).orElseGet(CrbillTypeEntity::new);
    }

    /** The types of opening statements (enable_init_). */
    public static DataSet getInitCrType(IHandle handle) {
        // The appended condition must begin with " and", since it is added to the query as is.
        return rows(handle, "crbill_type", " and enable_init_=1");
    }
}
