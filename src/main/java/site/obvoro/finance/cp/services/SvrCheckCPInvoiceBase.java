/*
 * Reports the payable input-invoice balances kept per month in t_invoice_month_amount, and the
 * details behind them for one supplier. search folds the months of each supplier into one output
 * row. addDetail, finishDetail and endDetail all validate the same head through detailHead.
 * addDetail and endDetail share the statement-line query built by bills, and finishDetail reads
 * effective VP invoices instead. endDetail also reads the month-end balance for the year-month of
 * TBDate_To to derive the open amount not covered by the listed lines.
 */
package site.obvoro.finance.cp.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.InvoiceMonthAmountEntity;

/**
 * 进项发票汇总表: the suppliers' monthly input-invoice balances (t_invoice_month_amount, tb_ CP) and, for one
 * supplier and date range, the statement lines added, the invoices finished and the lines not yet invoiced.
 */
@Component
@Scope("prototype")
public class SvrCheckCPInvoiceBase extends CustomService {

    /** Per supplier for YMFrom..YMTo: init of the first month, sums of add/finish, end of the last month. */
    public boolean search() throws DataValidateException {
        DataRow head = dataIn().head();
        // Both months are required; between on ym_ takes them as they are posted.
        DataValidateException.stopRun("起始年月不允许为空！", !head.hasValue("YMFrom"));
        DataValidateException.stopRun("截止年月不允许为空！", !head.hasValue("YMTo"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select a.*,s.ShortName_ from t_invoice_month_amount a");
        ds.add("left join supinfo s on s.CorpNo_=a.corp_no_ and s.Code_=a.obj_code_");
        SqlWhere where = ds.addWhere().eq("a.corp_no_", getCorpNo()).eq("a.tb_", TBType.CP.name())
                .between("a.ym_", head.getString("YMFrom"), head.getString("YMTo"));
        if (head.hasValue("sup_code_"))
            where.eq("a.obj_code_", head.getString("sup_code_"));
        // searchText_ may match either the supplier code or its short name.
        if (head.hasValue("searchText_"))
            where.AND().like("a.obj_code_", head.getString("searchText_")).or().like("s.ShortName_", head.getString("searchText_"));
        where.build();
        // Oldest month first matters below: the first row of a supplier sets its init_amount_, and
        // each later month overwrites end_amount_, so the last month's end remains.
        ds.add("order by a.ym_");
        ds.openReadonly();
        while (ds.fetch()) {
            // dataOut holds one row per supplier; rows are ordered by month, not supplier, so the
            // supplier's row is found by locate. For example, months with add 100 and 50 give
            // add_amount_ 150.
            if (dataOut().locate("obj_code_", ds.getString("obj_code_"))) {
                // The running sum is rounded after each addition with Utils.roundTo.
                dataOut().setValue("add_amount_", Utils.roundTo(dataOut().getDouble("add_amount_") + ds.getDouble("add_amount_"), -4));
                dataOut().setValue("finish_amount_",
                        Utils.roundTo(dataOut().getDouble("finish_amount_") + ds.getDouble("finish_amount_"), -4));
                dataOut().setValue("end_amount_", ds.getDouble("end_amount_"));
                continue;
            }
            dataOut().append();
            for (String field : new String[] { "obj_code_", "ShortName_", "init_amount_", "add_amount_", "finish_amount_", "end_amount_" })
                dataOut().setValue(field, ds.getValue(field));
        }
        return true;
    }

    private DataRow detailHead() throws DataValidateException {
        DataRow head = dataIn().head();
        DataValidateException.stopRun("供应商不允许为空！", !head.hasValue("sup_code_"));
        DataValidateException.stopRun("起始日期不允许为空！", !head.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !head.hasValue("TBDate_To"));
        // A span of more than 365 days between the two dates is rejected; exactly 365 passes.
        DataValidateException.stopRun("只允许查询一年内的记录！", head.getDatetime("TBDate_To")
                .subtract(Datetime.DateType.Day, head.getDatetime("TBDate_From")) > 365);
        return head;
    }

    /**
     * The extra fields text goes after SrcTB_, so callers pass "" or text starting with a comma.
     * Lines are kept only for effective statements of the supplier dated from the start day to the
     * end of the last day, and only when SrcTB_ is in InvoiceMonthAmountEntity.listCP.
     */
    private MysqlQuery bills(DataRow head, String fields) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,b.It_,h.TBDate_,b.Amount_,b.SrcNo_,b.SrcTB_%s from cpbillh h", fields);
        query.add("inner join cpbillb b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.addWhere().eq("h.CorpNo_", getCorpNo())
                .between("h.TBDate_", head.getFastDate("TBDate_From"), head.getDatetime("TBDate_To").toDayEnd())
                .eq("h.Status_", TBStatusEnum.已生效).in("b.SrcTB_", InvoiceMonthAmountEntity.listCP)
                .eq("h.SupCode_", head.getString("sup_code_")).build();
        // Returned unopened so that callers can append more clauses, such as ordering.
        return query;
    }

    /** The effective statement lines of the supplier in the range. */
    public boolean addDetail() throws DataValidateException {
        MysqlQuery query = bills(detailHead(), "");
        query.add("order by h.TBDate_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The effective input invoices (VP) of the supplier in the range. */
    public boolean finishDetail() throws DataValidateException {
        DataRow head = detailHead();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.TBDate_,b.Amount_,b.SrcNo_,b.CRNo_ from t_invoice_h h");
        query.add("inner join t_invoice_b b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.addWhere().eq("h.CorpNo_", getCorpNo())
                .between("h.TBDate_", head.getFastDate("TBDate_From"), head.getDatetime("TBDate_To").toDayEnd())
                .eq("h.TB_", TBType.VP.name()).eq("h.Status_", TBStatusEnum.已生效)
                .eq("h.ObjCode_", head.getString("sup_code_")).build();
        query.add("order by h.TBDate_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The lines not fully invoiced; head InitNotIVAmount_ = the month-end open amount less these lines' open amounts. */
    public boolean endDetail() throws DataValidateException {
        DataRow head = detailHead();
        MysqlQuery query = bills(head, ",b.TaxAmount_,b.IVAmount_,(b.Amount_-b.IVAmount_) as NotIVAmount_");
        // The text starts with "and", so it extends the condition built in bills before the
        // ordering; only lines not fully invoiced remain.
        query.add("and b.Amount_<>b.IVAmount_ order by h.TBDate_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        MysqlQuery month = new MysqlQuery(this);
        month.add("select end_amount_ from t_invoice_month_amount");
        month.addWhere().eq("corp_no_", getCorpNo()).eq("tb_", TBType.CP.name())
                .eq("ym_", head.getDatetime("TBDate_To").getYearMonth()).eq("obj_code_", head.getString("sup_code_")).build();
        month.openReadonly();
        if (!month.eof()) {
            // For example, an end amount of 1000 and listed open amounts of 300 and 200 give
            // InitNotIVAmount_ 500. When the month has no row, the head gets no InitNotIVAmount_.
            double sum = query.records().stream().mapToDouble(t -> t.getDouble("NotIVAmount_")).sum();
            dataOut().head().setValue("InitNotIVAmount_", Utils.roundTo(month.getDouble("end_amount_") - sum, -2));
        }
        return true;
    }
}
