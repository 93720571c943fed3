/*
 * Maintains a book's accounting items in ac_accounting_item, always limited to the caller's corp.
 * search lists them, append adds one under the next free P number, and modify changes the status
 * and remark of an existing item. Each method opens its own query, so calls share no state. The
 * code series is worked out again from the stored rows on every append.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.finance.accounting.entity.AccountingItemEntity.ItemUsedEnum;

/** 项目代码维护: the 核算项目 of a book (ac_accounting_item); codes are numbered P001, P002, ... */
@Component
public class SvrAccountingItem implements IService {

    /**
     * Every filter is ANDed onto the corp condition; SearchText_ matches either the code or the
     * name, and rows come back in code order.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_accounting_item");
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("code_"))
            where.eq("code_", headIn.getString("code_"));
        if (headIn.hasValue("used_"))
            where.eq("used_", headIn.getInt("used_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().like("code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by code_");
        return query.openReadonly().setState(1);
    }

    @DataValidate(value = "name_", message = "项目名称不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String name = headIn.getString("name_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_accounting_item");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        query.open();
        // One pass over the whole book both rejects a duplicate name (exact equals) and finds the
        // highest P number; codes that are not P followed by digits count as 0.
        int max = 0;
        for (DataRow row : query) {
            DataValidateException.stopRun(String.format("项目名称 %s 已存在", name), name.equals(row.getString("name_")));
            max = Math.max(max, row.getString("code_").matches("P\\d+") ? Integer.parseInt(row.getString("code_").substring(1)) : 0);
        }
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        // For example, existing P001, P007 and X12 give max 7, so the new code is P008; past 999
        // the number simply widens (P1000).
        query.setValue("code_", "P" + String.format("%03d", max + 1));
        query.setValue("name_", name);
        // A new item always starts as 使用中.
        query.setValue("used_", ItemUsedEnum.使用中.ordinal());
        query.setValue("remark_", headIn.getString("remark_"));
        query.post();
        return query.setState(1);
    }

    /** Changes the status and remark of one item. */
    @DataValidate(value = "code_", message = "项目代码不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_accounting_item");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", headIn.getString("code_")).build();
        query.open();
        // The code must exist in this corp; code and name themselves are never changed here.
        DataValidateException.stopRun(String.format("项目代码 %s 不存在", headIn.getString("code_")), query.eof());
        query.edit();
        query.setValue("used_", headIn.getInt("used_"));
        query.setValue("remark_", headIn.getString("remark_"));
        query.post();
        return query.setState(1);
    }
}
