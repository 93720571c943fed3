/*
 * Builds the current-month payable table per supplier for the AP management page. It calls the
 * getAPInfo finance service locally and copies its rows. The output carries field metadata built
 * from BodyOutEntity, so the column captions come with the table even when no rows are returned.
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
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;

@CardGroup("FrmAPManage")
@LastModified(name = "李明", date = "2023-09-24")
@Component
@Description("本期应付汇总数据列表")
@Permission("acc.ap.manage")
public class SvrCardAPBillAmountList extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAPBillAmountList.BodyOutEntity>
        implements IVuiReportTable {
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "供应商简称")
        String Name_;
        @Column(length = 20, name = "期初余额")
        double InitAmount_;
        @Column(length = 20, name = "本期应付")
        double BillAmount_;
        @Column(length = 20, name = "本期支付")
        double ActualAmount_;
        @Column(length = 20, name = "期末余额")
        double EndAmount_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        // setMeta(true) keeps the field definitions in the output. buildFields maps each
        // BodyOutEntity field to its column name, which becomes the caption; for example, Name_ is
        // shown as 供应商简称.
        DataSet dataOut = new DataSet().setMeta(true);
        IVuiReport.buildFields(BodyOutEntity.class)
                .forEach((field, name) -> dataOut.fields().add(field).setName(name));

        // 默认本月
        String YM_ = new Datetime().getYearMonth();
        // The range covers a single month and is given under both the YMFrom/YMTo and
        // YMFrom_/YMTo_ keys. Currency is fixed to CNY and TB_ to AP.
        DataRow param = new DataRow()
                .setValue("YMFrom", YM_)
                .setValue("YMTo", YM_)
                .setValue("Currency_", "CNY")
                .setValue("IsNoTrade_", true)
                .setValue("IsEndAmount_", true)
                .setValue("Disable_", false)
                .setValue("YMFrom_", YM_)
                .setValue("YMTo_", YM_)
                .setValue("TB_", TBType.AP.name());

        ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callLocal(handle, param);
        // A failed call or an empty result leaves the table with its fields but no rows, and it is
        // still returned as OK.
        if (svr.isOk() && !svr.dataOut().eof()) {
            DataSet origin = svr.dataOut();
            while (origin.fetch()) {
                // ShortName_ becomes Name_, and the four amounts are copied as strings.
                dataOut.append()
                        .setValue("Name_", origin.getString("ShortName_"))
                        .setValue("InitAmount_", origin.getString("InitAmount_"))
                        .setValue("BillAmount_", origin.getString("BillAmount_"))
                        .setValue("ActualAmount_", origin.getString("ActualAmount_"))
                        .setValue("EndAmount_", origin.getString("EndAmount_"));
            }
        }

        return dataOut.setOk();
    }
}
