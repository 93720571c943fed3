package site.obvoro.common.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;

/** 派车单 (TC, fpl_arrange_car) on the receivable side: the customer cus_code_ owes ar_amount_ (statement ar_bill_no_). */
@Component
@Scope("prototype")
public class SvrCRArrangeCar extends CustomService {

    /**
     * The waybills of CusCode_ in TBDate_From..TBDate_To that are on a statement (TB_, TBNo_, TBDate_, SalesCode_,
     * SalesName_, Amount_, Tax_, Remark_, BillNo_, CRAmount = the statement line's amount; IsShowDiff: only differences).
     */
    public boolean getTCDetailAR() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select 'TC' as TB_,h.tb_no_ as TBNo_,h.tb_date_ as TBDate_,h.sales_code_ as SalesCode_,h.ar_amount_ as Amount_,");
        // Waybills carry no tax, so Tax_ is always 0.
        query.add("0 as Tax_,h.remark_ as Remark_,h.ar_bill_no_ as BillNo_,b.Amount_ as CRAmount from fpl_arrange_car h");
        // Only the line of the statement named in ar_bill_no_ matches. A waybill lacking that line
        // is left out.
        query.add("inner join crbillb b on b.CorpNo_=h.CorpNo_ and b.SrcNo_=h.tb_no_ and b.TBNo_=h.ar_bill_no_");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.cus_code_", headIn.getString("CusCode_"))
                .between("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")).neq("h.ar_bill_no_", "").build();
        // Any value enables the filter. It must follow build() to extend the where clause.
        if (headIn.hasValue("IsShowDiff"))
            query.add("and h.ar_amount_<>b.Amount_");
        for (DataRow row : query.openReadonly())
            dataOut().append().copyRecord(row).setValue("SalesName_", UserList.getName(row.getString("SalesCode_")));
        return true;
    }

    /**
     * The effective waybills of the customer of the receivable statement TBNo_ not yet on a statement, whose number
     * contains SearchText_ (TB_, TBNo_, TBDate_, Subject_, Amount_, AddAmount_, TaxAmount_, BillAmount_, Remark_).
     */
    public boolean searchCRSource() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery bill = new MysqlQuery(this);
        bill.add("select CusCode_ from crbillh");
        bill.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        // The statement is read only for its customer, and an unknown TBNo_ fails.
        bill.openReadonly();
        DataValidateException.stopRun(String.format("应收对账单 %s 不存在！", headIn.getString("TBNo_")), bill.eof());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select 'TC' as TB_,tb_no_ as TBNo_,tb_date_ as TBDate_,concat('派车单 ',tb_no_) as Subject_,ar_amount_ as Amount_,");
        query.add("ar_amount_ as AddAmount_,0 as TaxAmount_,0 as BillAmount_,remark_ as Remark_ from fpl_arrange_car");
        // An empty ar_bill_no_ means the waybill is not on a receivable statement yet.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("cus_code_", bill.getString("CusCode_")).eq("status_", TBStatusEnum.已生效.ordinal())
                .eq("ar_bill_no_", "").like("tb_no_", headIn.getString("SearchText_")).build();
        query.add("order by tb_date_,tb_no_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
