/*
 * Manages the company's per-module ledger switches in ac_business. search reads the rows through
 * open(), and if a company has none and no filter is set, it inserts the seven MODULES rows, all
 * switched off, then reads again. modify changes one existing module row chosen by module_code_
 * and never adds rows, so a module exists only once search has seeded it. Every query is limited
 * to the current company.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 分类账授控设置: which business modules post to the general ledger (ac_business, one row a module and
 * book). A book's list is filled with the default modules on its first unfiltered search.
 */
@Component
public class SvrAcBusiness implements IService {
    /**
     * The array order becomes order_, which is the order search returns the modules in.
     */
    private static final String[][] MODULES = { { "AR", "应收账款" }, { "AP", "应付账款" }, { "BANK", "银行存款" },
            { "CASH", "现金管理" }, { "FY", "费用管理" }, { "PA", "固定资产" }, { "COST", "成本管理" } };

    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn);
        // Seeding happens only when the result is empty and none of the three filters is set, so a
        // filtered search that finds nothing never inserts rows.
        if (query.eof() && !headIn.hasValue("SearchText_") && !headIn.hasValue("module_code_")
                && !headIn.hasValue("enable_")) {
            MysqlQuery ds = new MysqlQuery(handle);
            // The 1=0 condition opens an empty set that still has the table's columns, so new rows
            // can be appended and posted.
            ds.add("select * from ac_business where 1=0");
            ds.open();
            for (int i = 0; i < MODULES.length; i++) {
                ds.append();
                ds.setValue("corp_no_", handle.getCorpNo());
                // order_ starts at 1, so AR gets 1 and COST gets 7.
                ds.setValue("order_", i + 1);
                ds.setValue("module_code_", MODULES[i][0]);
                ds.setValue("module_name_", MODULES[i][1]);
                ds.setValue("enable_", false);
                // An empty start month means the module has never been switched on; modify fills
                // it in the first time it is.
                ds.setValue("enable_ym_", "");
                ds.post();
            }
            // Read again so the caller gets the seeded rows from the same filtered, ordered,
            // read-only query as every other search.
            query = open(handle, headIn);
        }
        return query.setState(1);
    }

    private MysqlQuery open(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_business");
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("module_code_"))
            where.eq("module_code_", headIn.getString("module_code_"));
        if (headIn.hasValue("enable_"))
            where.eq("enable_", headIn.getBoolean("enable_"));
        // SearchText_ matches either the module code or the module name, using the like option
        // LinkOptionEnum.All.
        if (headIn.hasValue("SearchText_"))
            where.AND().like("module_code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("module_name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by order_");
        return query.openReadonly();
    }

    /** Saves the name and the switch; switching a module on sets its 启用年月 to this month when none is kept. */
    @DataValidate(value = "module_code_", message = "模组代码不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_business");
        // Matches on company and module code, so only rows that search has already seeded can be
        // changed.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("module_code_", headIn.getString("module_code_")).build();
        query.open();
        DataValidateException.stopRun(String.format("模组代码 %s 不存在", headIn.getString("module_code_")), query.eof());
        query.edit();
        if (headIn.hasValue("module_name_"))
            query.setValue("module_name_", headIn.getString("module_name_"));
        boolean enable = headIn.getBoolean("enable_");
        query.setValue("enable_", enable);
        // The start month is written only while it is empty, so switching a module off and on
        // again keeps the month it was first switched on.
        if (enable && "".equals(query.getString("enable_ym_")))
            query.setValue("enable_ym_", new Datetime().getYearMonth());
        query.post();
        return query.setState(1);
    }
}
