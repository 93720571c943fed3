/*
 * Returns a customer's CR bill lines in a date range that are not fully invoiced. Each line
 * carries NotIVAmount_, computed as Amount_ minus IVAmount_. The month-end uninvoiced balance
 * recorded in t_invoice_month_amount for the month of the end date is read first. The head then
 * receives an opening uninvoiced balance, computed as that month-end figure minus the sum of the
 * listed outstanding amounts. The bill query is what is returned, with the balance in its head.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.InvoiceMonthAmountEntity;

@Component
@LastModified(name = "李四", date = "2023-11-07")
public class SvrCheckCRInvoiceEnd extends CustomEntityService<SvrCheckCRInvoiceEnd.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始日期")
        Datetime tb_date_from_;
        @Column(name = "截止日期")
        Datetime tb_date_to_;
        @Column(name = "客户")
        String cus_code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {

        MysqlQuery ds = new MysqlQuery(handle);
        // Only the first matching row's end_amount_ is used below.
        ds.add("select * from %s", "t_invoice_month_amount");
        SqlWhere amountWhere = ds.addWhere();
        amountWhere.eq("corp_no_", handle.getCorpNo());
        amountWhere.eq("tb_", TBType.CR.name());
        // The balance is taken for the month of the end date only, so it is the closing figure the
        // listed lines are subtracted from.
        amountWhere.eq("ym_", headIn.tb_date_to_.getYearMonth());
        amountWhere.eq("obj_code_", headIn.cus_code_);
        amountWhere.build();
        ds.openReadonly();

        MysqlQuery billQuery = new MysqlQuery(handle);
        billQuery.add("select h.TBNo_,b.It_,h.TBDate_,b.Amount_,b.TaxAmount_,b.IVAmount_");
        // NotIVAmount_ is computed in SQL, so each returned line already holds its uninvoiced
        // remainder.
        billQuery.add(",(b.Amount_-b.IVAmount_) as NotIVAmount_,b.SrcNo_,b.SrcTB_ from %s h", "crbillh");
        billQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        SqlWhere billWhere = billQuery.addWhere();
        billWhere.eq("h.CorpNo_", handle.getCorpNo());
        billWhere.between("h.TBDate_", headIn.tb_date_from_, headIn.tb_date_to_);
        billWhere.eq("h.Status_", TBStatusEnum.已生效).in("SrcTB_", InvoiceMonthAmountEntity.listCR);
        billWhere.eq("h.CusCode_", headIn.cus_code_);
        billWhere.build();
        // This is added after build so that it is appended to the generated WHERE as an extra
        // condition, keeping only lines with an uninvoiced remainder.
        billQuery.add("and b.Amount_<>b.IVAmount_");
        billQuery.add("order by h.TBDate_");
        billQuery.openReadonly();

        // With no month-end row, InitNotIVAmount_ is never set, and the head lacks it.
        if (!ds.eof()) {
            // 初始化结存(未开票) = 最新结存(未开票) - billQuery未开票金额合计
            double sum = billQuery.records().stream().mapToDouble(t -> t.getDouble("NotIVAmount_")).sum();
            // For example, end_amount_ 1000 and listed remainders of 300 and 200 give 1000 - 500 =
            // 500, rounded with Utils.roundTo(-2).
            billQuery.head().setValue("InitNotIVAmount_", Utils.roundTo(ds.getDouble("end_amount_") - sum, -2));
        }
        return billQuery.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        // Same checks as the other CR invoice queries: customer, both dates, and a span of at most
        // 365 days.
        DataValidateException.stopRun("客户不允许为空！", Utils.isEmpty(headIn.cus_code_));
        DataValidateException.stopRun("起始日期不允许为空！", headIn.tb_date_from_.isEmpty());
        DataValidateException.stopRun("截止日期不允许为空！", headIn.tb_date_to_.isEmpty());
        DataValidateException.stopRun("只允许查询一年内的记录！", headIn.tb_date_to_.subtract(Datetime.DateType.Day, headIn.tb_date_from_) > 365);
    }
}
