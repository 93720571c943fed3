/*
 * Builds the current-month receivable table per customer for the AR management page. It calls the
 * getARInfo2 finance service locally and copies its rows into columns described by BodyOutEntity.
 * The field metadata is always emitted, so an empty or failed call still yields captioned columns
 * with no rows.
 */
package site.obvoro.finance.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReport;
import site.obvoro.common.core.IVuiReportTable;
import site.obvoro.common.finance.FinanceServices;

@CardGroup("FrmARManage")
@LastModified(name = "李明", date = "2023-09-24")
@Component
@Description("本期应收汇总数据列表")
@Permission("acc.ar.manage")
public class SvrCardARBillAmountList extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardARBillAmountList.BodyOutEntity>
        implements IVuiReportTable {
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "客户简称")
        String Name_;
        @Column(length = 20, name = "期初余额")
        double InitAmount_;
        @Column(length = 20, name = "本期应收")
        double BillAmount_;
        @Column(length = 20, name = "本期收款")
        double ActualAmount_;
        @Column(length = 20, name = "期末余额")
        double EndAmount_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        DataSet dataOut = new DataSet().setMeta(true);
        // Each BodyOutEntity field is added with its column name as caption; for example, Name_ is
        // shown as 客户简称.
        IVuiReport.buildFields(BodyOutEntity.class)
                .forEach((field, name) -> dataOut.fields().add(field).setName(name));

        // 默认本月
        String YM_ = new Datetime().getYearMonth();
        // Unlike the AP table, no TB_ is sent, because the AR side is chosen by the service
        // called. The same month is passed as both ends of the range under two key spellings, and
        // the currency is CNY.
        DataRow param = new DataRow()
                .setValue("YMFrom", YM_)
                .setValue("YMTo", YM_)
                .setValue("Currency_", "CNY")
                .setValue("IsNoTrade_", true)
                .setValue("IsEndAmount_", true)
                .setValue("Disable_", false)
                .setValue("YMFrom_", YM_)
                .setValue("YMTo_", YM_);

        ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(handle, param);
        // Rows are copied only when the call succeeds and returns data.
        if (svr.isOk() && !svr.dataOut().eof()) {
            DataSet origin = svr.dataOut();
            while (origin.fetch()) {
                // ShortName_ becomes Name_, and the amounts are read with getDouble, whereas the
                // AP table copies them as strings.
                dataOut.append()
                        .setValue("Name_", origin.getString("ShortName_"))
                        .setValue("InitAmount_", origin.getDouble("InitAmount_"))
                        .setValue("BillAmount_", origin.getDouble("BillAmount_"))
                        .setValue("ActualAmount_", origin.getDouble("ActualAmount_"))
                        .setValue("EndAmount_", origin.getDouble("EndAmount_"));
            }
        }

        return dataOut.setOk();
    }
}
