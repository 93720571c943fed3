/*
 * Serves the yearly returns chart as twelve month and amount rows read from a stored report
 * snapshot. When SysMenuList has sample data for CardAGYearAnalysis, that data is returned as is.
 * Otherwise the Reportmsg record keyed by ReportAGYearAnalysis supplies a JSON DataSet whose head
 * holds one amount per month. A missing record or empty JSON gives an empty result with OK state.
 */
package site.obvoro.finance.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ReportTypeEnum;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.entity.Reportmsg;

@CardGroup("TOrd")
@LastModified(name = "李明", date = "2023-08-31")
@Component
@Description("年度退货汇总数智分析")
@Permission("sell.report.total")
public class SvrCardAGYearAnalysis extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAGYearAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    /**
     * Row shape of the chart: key_ is the month label and value_ the amount for that month.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardAGYearAnalysis");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, ReportTypeEnum.ReportAGYearAnalysis.name());
        if (report.isEmpty()) {
            return ds.setOk();
        }

        var json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }

        DataSet dataSet = new DataSet().setJson(json);
        // 题头
        DataRow head = dataSet.head();
        List<String> groups = new ArrayList<>();
        // For i = 3 the label is 3月 and the head field read is AGMonthAmount3.
        for (int i = 1; i <= 12; i++) {
            String key = i + "月";
            groups.add(key);
            String field = String.format("%s%s", "AGMonthAmount", i);
            BodyOutEntity body = new BodyOutEntity();
            body.key_ = key;
            // A month absent from the head gets -2 rather than 0.
            body.value_ = head.getDouble(field, -2);
            ds.append().current().loadFromEntity(body);
        }
        return ds.setOk();
    }
}
