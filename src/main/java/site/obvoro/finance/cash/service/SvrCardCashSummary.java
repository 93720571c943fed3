/*
 * Feeds the cash summary card with counts of pending work. It takes the three rows from the left
 * branch of SvrCashManage.searchEchartsData: pending payment requests, pending collection requests
 * and receipts that can still be offset. It copies each into key_/value_ rows, keeping the source
 * order.
 */
package site.obvoro.finance.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportGroup;

/**
 * 企业资金数据摘要
 */
@CardGroup("FrmARManage")
@LastModified(name = "王明", date = "2023-09-26")
@Component
@Description("企业资金数据摘要")
@Permission("acc.ar.manage")
public class SvrCardCashSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCashSummary.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "企业资金数据摘要";


    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        DataSet dataOut = new DataSet();

        // The left branch returns its three labelled rows even when the user lacks acc.ar.manage,
        // so in that case the card shows every value as 0 rather than an empty list.
        DataSet origin = new SvrCashManage().searchEchartsData(handle, DataRow.of("server", "left"));
        if (!origin.eof()) {
            while (origin.fetch()) {
                // One output row per source row, so the card's order and labels come entirely from
                // the left branch's seeding.
                dataOut.append()
                        .setValue("key_", origin.getString("Name_"))
                        .setValue("value_", origin.getDouble("Value_", -2));
            }
        }

        return dataOut.setOk();
    }
}
