package site.obvoro.common.finance;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.obvoro.common.finance.entity.CpbillTypeEntity;

/** 应付对账单类型维护 (cpbill_type). */
@Component
@Scope("prototype")
public class SvrCpBillType extends BillTypeService {

    @Override
    protected String table() {
        return "cpbill_type";
    }

    /** The type new statements get (default_); an empty type when none is marked. */
    public static CpbillTypeEntity getDefaultCpType(IHandle handle) {
        // With more than one row marked as default, limit 1 takes whichever row the database
        // returns first.
        String code = FinanceDb.string(handle, "select type_code_ from cpbill_type where corp_no_=? and default_=1 limit 1",
                handle.getCorpNo());
        // With no default there is a blank entity, never null, so callers need no null check.
        return code == null ? new CpbillTypeEntity() : getCpType(handle, code);
    }

    /** The type with the code; an empty type for none. */
    public static CpbillTypeEntity getCpType(IHandle handle, String code) {
        // An unknown code also gives a blank entity instead of null.
        return EntityQuery.findOne(handle, CpbillTypeEntity.class, code).orElseGet(CpbillTypeEntity::new);
    }

    /** The types of opening statements (enable_init_). */
    public static DataSet getInitCpType(IHandle handle) {
        // The condition is appended to the query, so it has to start with " and".
        return rows(handle, "cpbill_type", " and enable_init_=1");
    }
}
