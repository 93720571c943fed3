/*
 * Lists effective CR bill lines for one customer within a date range, joining header and body on
 * company and bill number. Only lines whose source type is in InvoiceMonthAmountEntity.listCR are
 * kept, and results are ordered by bill date. validateHeadIn runs the input checks that the date
 * span and customer require before the query is built.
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
import site.obvoro.common.core.entity.InvoiceMonthAmountEntity;

@Component
@LastModified(name = "李四", date = "2023-11-07")
public class SvrCheckCRInvoiceAdd extends CustomEntityService<SvrCheckCRInvoiceAdd.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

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
        MysqlQuery query = new MysqlQuery(handle);

        query.add("select h.TBNo_,h.TBDate_,b.Amount_,b.SrcNo_,b.SrcTB_ from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        // Conditions are scoped to the caller's company from the handle, so results never mix
        // companies.
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.tb_date_from_, headIn.tb_date_to_);
        where.eq("h.Status_", TBStatusEnum.已生效).in("SrcTB_", InvoiceMonthAmountEntity.listCR);
        where.eq("h.CusCode_", headIn.cus_code_);
        where.build();
        query.add("order by h.TBDate_");
        // The query is opened read-only, and the same query object is returned as the result.
        query.openReadonly();

        return query.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        // Each check stops the run with its message on the first failure, in the order written:
        // customer, start date, end date, then span.
        DataValidateException.stopRun("客户不允许为空！", Utils.isEmpty(headIn.cus_code_));
        DataValidateException.stopRun("起始日期不允许为空！", headIn.tb_date_from_.isEmpty());
        DataValidateException.stopRun("截止日期不允许为空！", headIn.tb_date_to_.isEmpty());
        // The span is counted in days from start to end. For example, a start date 365 days before
        // the end date passes, but 366 days is rejected.
        DataValidateException.stopRun("只允许查询一年内的记录！", headIn.tb_date_to_.subtract(Datetime.DateType.Day, headIn.tb_date_from_) > 365);
    }
}
