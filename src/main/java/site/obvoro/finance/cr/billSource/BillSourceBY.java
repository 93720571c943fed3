/*
 * Supplies expense record documents (BY) as sources for accounts-receivable bills, reading
 * t_expenserecord_h headers joined to t_expenserecord_b detail rows. The query results are aliased
 * to the same field names the other sources use. getOneSource and execute both open a query and
 * then fill a readable Subject_ on each row before rewinding the cursor. execute gets its SQL from
 * buildSql. writeBillNo goes through ExpenserecordHEntity instead of a raw query to link or unlink
 * a bill.
 */
package site.obvoro.finance.cr.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.ExpenserecordHEntity;

/**
 * TB_ = BY 费用记录单
 */
@Component
public class BillSourceBY implements IBillSource {

    public BillType billType() {
        return BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // The snake_case columns are renamed to the shared field names, and TB_ is filled with the
        // constant BY rather than read from the table.
        ds.add("select h.tb_no_ as TBNo_,h.tb_date_ as TBDate_,h.amount_ as Amount_,h.amount_ as AddAmount_,0 as ReduceAmount_");
        ds.add(",count(*) as Count_,h.remark_ as Remark_,h.cus_corp_no_ as CusCorpNo_");
        ds.add(",h.cus_code_ as CusCode_,h.final_ as Final_,h.bill_no_ as BillNo_,'%s' as TB_", TBType.BY.name());
        ds.add(",h.expense_project_ as ExpenseProject_");
        ds.add("from %s h", "t_expenserecord_h");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "t_expenserecord_b");
        ds.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.tb_no_", srcNo).build();
        // One row per document, with Count_ holding the number of inner-joined detail rows.
        ds.add("group by h.tb_no_");

        ds.open();
        ds.disableStorage();
        // Subject_ joins the short name looked up for CusCorpNo_, the code itself, the
        // ExpenseProject_ enum name and Count_. A document with 4 detail rows ends with 共4项.
        while (ds.fetch()) {
            String CusCorpNo = ds.getString("CusCorpNo_");
            ds.setValue("Subject_", String.format("%s（%s）%s共%d项",
                    OurInfoList.getShortName(CusCorpNo), CusCorpNo,
                    ds.getEnum("ExpenseProject_", ExpenserecordHEntity.ExpenseProjectEnum.class).name(),
                    ds.getInt("Count_")));
        }
        // Rewinds after the labelling loop so the caller starts reading at the first row.
        ds.first();
        return ds;
    }

    /**
     * Builds, opens and labels the candidate list in one call, and returns null when buildSql left
     * no SQL text.
     */
    public DataSet execute(IHandle handle, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        buildSql(handle, cdsTmp, objCode, fromDate, billDate, currency, toBill);
        String sqlText = cdsTmp.sqlText();
        if (Utils.isEmpty(sqlText)) {
            return null;
        }

        // Opens only if the query is not already active.
        if (!cdsTmp.active())
            cdsTmp.open();
        cdsTmp.disableStorage();
        // Applies the same Subject_ labelling as getOneSource to each candidate.
        while (cdsTmp.fetch()) {
            String CusCorpNo = cdsTmp.getString("CusCorpNo_");
            cdsTmp.setValue("Subject_", String.format("%s（%s）%s共%d项",
                    OurInfoList.getShortName(CusCorpNo), CusCorpNo,
                    cdsTmp.getEnum("ExpenseProject_", ExpenserecordHEntity.ExpenseProjectEnum.class).name(),
                    cdsTmp.getInt("Count_")));
        }
        cdsTmp.first();
        return cdsTmp;
    }

    /**
     * Both date bounds are inclusive, fromDate is dropped when null or empty, and objCode filters
     * only when non-empty. to_bill_ is compared with the enum value itself, defaulting to 待抛转, and
     * final_ with true.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.tb_no_ as TBNo_,h.tb_date_ as TBDate_,h.amount_ as Amount_,0 as ReduceAmount_");
        cdsTmp.add(",h.cus_corp_no_ as CusCorpNo_,count(*) as Count_,h.expense_project_ as ExpenseProject_");
        cdsTmp.add(",h.amount_ as AddAmount_,h.remark_ as Remark_,h.cus_code_ as CusCode_,'%s' as TB_", TBType.BY.name());
        cdsTmp.add("from %s h", "t_expenserecord_h");
        cdsTmp.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "t_expenserecord_b");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.corp_no_", handle.getCorpNo())
                .lte("h.tb_date_", billDate);
        if (fromDate != null && !fromDate.isEmpty())
            where.gte("h.tb_date_", fromDate);
        if (Utils.isNotEmpty(objCode))
            where.eq("h.cus_code_", objCode);
        where.eq("h.to_bill_", toBill != null ? toBill : ToBillTypeEnum.待抛转);
        where.eq("h.final_", true).build();
        cdsTmp.add("group by h.tb_no_");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        // Loads the header by srcNo and saves the change inside update. It clears bill_no_ and
        // resets to_bill_ for any status other than 已生效, even when no bill number is stored.
        EntityOne.open(handle, ExpenserecordHEntity.class, srcNo).update(item -> {
            if (status == TBStatusEnum.已生效) {
                item.setBill_no_(billNo);
                item.setTo_bill_(ToBillTypeEnum.已抛转);
            } else {
                item.setBill_no_("");
                item.setTo_bill_(ToBillTypeEnum.待抛转);
            }
        });
    }
}
