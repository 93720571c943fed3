/*
 * Lists effective VR invoice lines for one customer from the invoice header and body tables,
 * within a date range and ordered by invoice date. After the query opens, each row's Amount_ is
 * rewritten as a plain decimal string. validateHeadIn requires the customer and both dates, and
 * limits the span to 365 days.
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

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;

@Component
@LastModified(name = "李四", date = "2023-11-06")
public class SvrCheckCRInvoiceFinish extends CustomEntityService<SvrCheckCRInvoiceFinish.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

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

        ds.add("select h.TBNo_,h.TBDate_,b.Amount_,b.SrcNo_,b.CRNo_");
        ds.add("from %s h", "t_invoice_h");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_b");

        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.tb_date_from_, headIn.tb_date_to_.toDayEnd());
        where.eq("h.TB_", TBType.VR.name());
        where.eq("h.Status_", TBStatusEnum.已生效);
        where.eq("h.ObjCode_", headIn.cus_code_);
        where.build();
        ds.add("order by h.TBDate_");
        ds.openReadonly();

        // The cursor is positioned before the fetch loop, so the loop walks the rows from the
        // start.
        ds.first();
        while (ds.fetch()) {
            // Going through BigDecimal turns scientific notation into plain digits; for example,
            // "1.0E7" becomes "10000000". A non-numeric string would make the BigDecimal
            // constructor throw NumberFormatException.
            ds.setValue("Amount_", new BigDecimal(ds.getString("Amount_")).toPlainString());
        }

        return ds.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        DataValidateException.stopRun("客户不允许为空！", Utils.isEmpty(headIn.cus_code_));
        DataValidateException.stopRun("起始日期不允许为空！", headIn.tb_date_from_.isEmpty());
        DataValidateException.stopRun("截止日期不允许为空！", headIn.tb_date_to_.isEmpty());
        // Spans longer than 365 days are rejected; a span of exactly 365 days passes.
        DataValidateException.stopRun("只允许查询一年内的记录！", headIn.tb_date_to_.subtract(Datetime.DateType.Day, headIn.tb_date_from_) > 365);
    }
}
