/*
 * Counts effective accounting vouchers per month over the six months that end with the previous
 * month, splitting each month into manual and automatic counts. process first creates one
 * zero-filled row per month and indexes it by year-month. It then walks the vouchers dated in that
 * window with status 已生效 and increments the matching row through append. A voucher with an empty
 * BusNo_ counts as manual, and any other voucher counts as automatic. AccBookEntity declares the
 * three output columns.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.entity.Ac_tranh;

/**
 * 会计凭证比例统计
 */
@CardGroup("TAcc")
@Component
@Scope("prototype")
@Description("会计凭证比例统计")
@Permission("acc.data.report")
@LastModified(main = "张三", name = "张三", date = "2024-03-08")
public class SvrCardAccBookNumber extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAccBookNumber.AccBookEntity> implements IVuiReportBar {

    /**
     * Ignores its inputs; the window is fixed relative to the current date.
     */
    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        DataSet dataSet = new DataSet();
        // 统计开始日
        Datetime startTime = new Datetime().inc(Datetime.DateType.Month, -6);
        Datetime endTime = new Datetime().inc(Datetime.DateType.Month, -1);
        // 凭证信息集合
        EntityMany<Ac_tranh> acTranhMany = EntityMany.open(handle, Ac_tranh.class, (Consumer<SqlWhere>) where -> {
            where.between("TBDate_", startTime.toMonthBof(), endTime.toMonthEof());
            where.eq("Status_", TBStatusEnum.已生效);
        });

        Map<String, DataRow> acMap = new HashMap<>();

        // 预先为统计区间内每个月建立一行，手工与自动笔数初始为0
        for (Datetime startDate = startTime; !startDate.after(endTime); startDate = startDate.inc(Datetime.DateType.Month, 1)) {
            dataSet.append();
            dataSet.setValue("key", startDate.getYearMonth());
            dataSet.setValue("手工笔数", 0);
            dataSet.setValue("自动笔数", 0);
            acMap.put(startDate.getYearMonth(), dataSet.current());
        }
        // Each voucher is routed by the year-month of TBDate_ to its prepared row.
        acTranhMany.forEach(item -> {
            String yearMonth = item.getTBDate_().getYearMonth();
            append(acMap.get(yearMonth), Utils.isEmpty(item.getBusNo_()));
        });
        // Sorts the rows by their year-month key.
        dataSet.setSort("key");

        return dataSet.setOk();
    }

    /**
     * Increments one of the two counters on the given row in place; isManual selects 手工笔数,
     * otherwise 自动笔数.
     */
    private void append(DataRow dataRow, Boolean isManual) {
        if (isManual) {
            dataRow.setValue("手工笔数", dataRow.getInt("手工笔数") + 1);
        } else {
            dataRow.setValue("自动笔数", dataRow.getInt("自动笔数") + 1);
        }
    }

    /**
     * Declares the output columns: year-month, manual count and automatic count.
     */
    public static class AccBookEntity extends CustomEntity {
        @Column(length = 10, name = "年月")
        Integer ym_;
        @Column(length = 20, name = "手工笔数")
        Integer manual_number_;
        @Column(length = 20, name = "自动笔数")
        Integer automatic_number_;
    }
}
