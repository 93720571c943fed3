/*
 * Feeds a monthly bar chart comparing money received with money paid. Sample data configured for
 * the CardCashARAPAmount menu, when present, is returned instead of live figures. Otherwise the
 * down branch of SvrCashManage.searchEchartsData supplies one row per month. Each row is copied
 * into key_, value1_ and value2_, and the set is then given field metadata built from
 * BodyOutEntity so the chart carries its column captions.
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
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReport;
import site.obvoro.common.core.IVuiReportBar;

/**
 * 每月收支金额统计数据
 */
@CardGroup("FrmAPManage")
@LastModified(name = "王明", date = "2023-09-26")
@Component
@Description("每月收支金额统计数据")
@Permission("acc.ap.manage")
public class SvrCardCashARAPAmount
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCashARAPAmount.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "每月收支金额统计数据";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "月份")
        String key_;
        @Column(length = 20, name = "收款金额")
        double value1_;
        @Column(length = 20, name = "付款金额")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        SysMenuList menus = new SysMenuList();
        // A configured sample short-circuits the whole method, so while one exists no live query
        // runs and real amounts are never shown.
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCashARAPAmount");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }
        DataSet origin = new SvrCashManage().searchEchartsData(handle, DataRow.of("server", "down"));
        // setMeta(true) makes the field definitions added at the end part of the returned result.
        DataSet dataOut = new DataSet().setMeta(true);
        if (!origin.eof()) {
            // first() rewinds the source before fetch walks each row. ARAmount_ (receipts) goes to
            // value1_ and APAmount_ (payments) to value2_, which matches the captions declared on
            // BodyOutEntity.
            origin.first();
            while (origin.fetch()) {
                dataOut.append();
                dataOut.setValue("key_", origin.getString("XName_"))
                        .setValue("value1_", origin.getDouble("ARAmount_", -2))
                        .setValue("value2_", origin.getDouble("APAmount_", -2));
            }
        }

        // 构造mate属性
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> {
            // buildFields maps each field of BodyOutEntity to a caption. Each pair is registered
            // as an output field whose name is that caption.
            dataOut.fields().add(field).setName(name);
        });

        return dataOut.setOk();
    }
}
