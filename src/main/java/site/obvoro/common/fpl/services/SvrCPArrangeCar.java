package site.obvoro.common.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;

/**
 * 派车单 (TC, table fpl_arrange_car) on the payable side: the carrier sup_code_ is owed ap_amount_; a waybill on a
 * payable statement (cpbillb) has that statement in ap_bill_no_.
 */
@Component
@Scope("prototype")
public class SvrCPArrangeCar extends CustomService {

    /**
     * The waybills of SupCode_ in TBDate_From..TBDate_To that are on a statement (TB_, TBNo_, TBDate_, Status_, Amount_,
     * BillNo_, Remark_, CPAmount = the statement line's amount; with IsShowDiff only where they differ).
     */
    public boolean getTCDetailAP() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select 'TC' as TB_,h.tb_no_ as TBNo_,h.tb_date_ as TBDate_,h.status_ as Status_,h.dept_code_ as DeptCode_,");
        query.add("h.ap_amount_ as Amount_,h.remark_ as Remark_,h.ap_bill_no_ as BillNo_,b.Amount_ as CPAmount from fpl_arrange_car h");
        // Joining on both SrcNo_ and ap_bill_no_ keeps only the line of the statement the waybill
        // points to now. A waybill whose statement has no such line is left out.
        query.add("inner join cpbillb b on b.CorpNo_=h.CorpNo_ and b.SrcNo_=h.tb_no_ and b.TBNo_=h.ap_bill_no_");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.sup_code_", headIn.getString("SupCode_"))
                .between("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")).neq("h.ap_bill_no_", "").build();
        // Any value of IsShowDiff turns the filter on. This is added after build(), so it extends
        // the where clause.
        if (headIn.hasValue("IsShowDiff"))
            query.add("and h.ap_amount_<>b.Amount_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The effective waybills of SupCode_ in month YM_ (TB_, TBNo_, TBDate_, Amount_, Remark_, ap_is_bill_). */
    public boolean showTCDetailAP() {
        DataRow headIn = dataIn().head();
        Datetime ym = headIn.getDatetime("YM_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select 'TC' as TB_,tb_no_ as TBNo_,tb_date_ as TBDate_,ap_amount_ as Amount_,remark_ as Remark_,ap_is_bill_");
        query.add("from fpl_arrange_car");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("sup_code_", headIn.getString("SupCode_"))
                .eq("status_", TBStatusEnum.已生效.ordinal()).between("tb_date_", ym.toMonthBof(), ym.toMonthEof()).build();
        query.add("order by tb_date_,tb_no_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /**
     * Puts the waybills of the rows (tb_no_) on the payable statement TBNo_ of the head: a statement line each (SrcTB_
     * TC), the statement's totals updated; answers the UID_ of the last line. A waybill already on a statement fails.
     */
    public boolean importTB() throws DataValidateException {
        String billNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from cpbillh");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", billNo).build();
        head.open();
        DataValidateException.stopRun(String.format("应付对账单 %s 不存在！", billNo), head.eof());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from cpbillb");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", billNo).build();
        body.add("order by It_");
        body.open();
        // New lines continue after the highest existing It_, so the numbers stay unique within the
        // statement.
        int it = 0;
        for (DataRow row : body)
            it = Math.max(it, row.getInt("It_"));
        // Every waybill is checked before anything is written. One that is already billed or
        // unknown stops the import with no line added.
        for (DataRow row : dataIn())
            DataValidateException.stopRun(String.format("派车单 %s 已对账！", row.getString("tb_no_")),
                    ArrangeCar.open(this, row.getString("tb_no_")).getBoolean("ap_is_bill_"));
        for (DataRow row : dataIn()) {
            MysqlQuery car = ArrangeCar.open(this, row.getString("tb_no_"));
            // This check catches the same tb_no_ sent twice. Its first pass marked it billed, so
            // the second pass fails, after the first line was written.
            DataValidateException.stopRun(String.format("派车单 %s 已对账！", row.getString("tb_no_")), car.getBoolean("ap_is_bill_"));
            double amount = car.getDouble("ap_amount_");
            body.append().setValue("CorpNo_", getCorpNo()).setValue("TBNo_", billNo).setValue("It_", ++it).setValue("SrcTB_", "TC")
                    .setValue("SrcNo_", car.getString("tb_no_")).setValue("Subject_", "派车单 " + car.getString("tb_no_"))
                    .setValue("AddAmount_", amount).setValue("Amount_", amount).setValue("NotAmount_", amount)
                    .setValue("OriginalAmount_", amount).post();
            car.edit().setValue("ap_bill_no_", billNo).setValue("ap_is_bill_", true).post();
        }
        // The totals are rebuilt from all of the statement's lines, old and new, and not only from
        // the imported ones.
        double amount = 0;
        for (DataRow row : body)
            amount += row.getDouble("Amount_");
        head.edit().setValue("Amount_", amount).setValue("NotAmount_", amount).setValue("UpdateUser_", getUserCode())
                .setValue("UpdateDate_", new Datetime()).post();
        // UID_ is read from the body's current row; it is 0 when the body is at eof.
        dataOut().head().setValue("UID_", body.eof() ? 0 : body.getInt("UID_"));
        return true;
    }
}
