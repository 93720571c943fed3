/*
 * Builds a month-by-month table of output tax and input tax over a fixed window that runs from six
 * months ago up to last month. It loads the invoice headers in status 已生效 that are dated inside
 * that window and sums Tax_ for each year-month and invoice type. It then writes one zero-filled
 * row for every month in the window and puts each sum into its month's row, so months with no
 * invoices still appear as zeros.
 */
package site.obvoro.finance.card;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportLine;
import site.obvoro.common.core.TBType;
import site.obvoro.finance.entity.InvoiceEntityH;

@Component
@CardGroup("TAcc")
@Description("每月税费数据")
@Permission("acc.data.report2")
@LastModified(main = "林一", name = "林一", date = "2024-03-08")
public class SvrCardCpCrTaxSummary extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCpCrTaxSummary.BodyOutEntity> implements IVuiReportLine {
    @Strict(false)
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "年月")
        Integer YM_;
        @Column(length = 20, name = "销项税")
        double OutTaxAmount_;
        @Column(length = 20, name = "进项税")
        double InTaxAmount_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        var dataOut = new DataSet().setMeta(true);
        // 起始为六个月前
        Datetime startTime = new Datetime().inc(Datetime.DateType.Month, -6);
        // 截止至上月的发票数据
        Datetime endTime = new Datetime().inc(Datetime.DateType.Month, -1);

        var many = EntityMany.open(handle, InvoiceEntityH.class, (SqlWhere where) -> {
            where.between("TBDate_", startTime.toMonthBof(), endTime.toMonthEof());
            where.eq("Status_", TBStatusEnum.已生效);
        });


        // The grouping key joins year-month and invoice type with a backtick, for example
        // "202403`VR". Each value is the total Tax_ for that month and type.
        var map = many.stream().collect(Collectors.groupingBy(g -> g.getTBDate_().getYearMonth() + "`" + g.getTB_()
                , Collectors.summingDouble(s -> s.getTax_())));

        // 因为map根据发票生效来的,所以不一定连续,得连续所以要补上
        for (var startDate = startTime; !startDate.after(endTime); startDate = startDate.inc(Datetime.DateType.Month, 1)) {
            dataOut.append();
            dataOut.setValue("key", startDate.getYearMonth());
            dataOut.setValue("销项税", 0);
            dataOut.setValue("进项税", 0);
        }

        // 把查询出来的税额填入对应年月,不存在的年月则追加一行
        for (var key : map.keySet()) {
            var arr = key.split("`");
            var tax = map.get(key);
            if (!dataOut.locate("key", arr[0])) {
                dataOut.append();
                dataOut.setValue("key", arr[0]);
            }
            // Only type VR counts as output tax. Every other type is written as input tax.
            if (arr[1].equals(TBType.VR.name())) {
                dataOut.setValue("销项税", tax);
            } else {
                dataOut.setValue("进项税", tax);
            }
        }
        // Months appended by the previous loop sit after the pre-filled rows, so the rows are
        // sorted by month here.
        dataOut.setSort("key");

        return dataOut.setOk();
    }
}
