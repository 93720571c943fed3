/*
 * Builds a six-month series of invoiced and not-yet-invoiced amounts for the CR business type,
 * served as a report-line card. process first checks for sample data configured for the card code
 * and returns it as-is when present. Otherwise getData reads monthly invoice totals for the
 * current month and the five before it, and seeds one row per month so that months with no data
 * still appear. It then sums matching rows into those months. process then copies each row into
 * the output, renaming the value columns to their Column names.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportLine;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.InvoiceMonthAmountEntity;

@CardGroup("FrmARManage")
@Component
@Description("每月已开和未开销项发票")
@Permission("acc.ar.manage")
@LastModified(main = "张三", name = "张三", date = "2024-04-07")
public class SvrCardCrInvoiceAmount extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCrInvoiceAmount.BodyOutEntity> implements IVuiReportLine {
    public final static String title = "每月已开和未开销项发票";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "年月")
        String key_;
        @Column(length = 20, name = "已开发票")
        double value1_;
        @Column(length = 20, name = "未开发票")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        SysMenuList menus = new SysMenuList();
        // When sample data exists for this card code, it replaces the live query entirely.
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCrInvoiceAmount");
        if (sampleData.isPresent())
            return sampleData.get().setOk();

        DataSet origin = this.getData(handle);
        DataSet dataOut = new DataSet();
        // getDeclaredAnnotation returns null for a field without @Column, so calling name() on it
        // would throw NullPointerException.
        Field[] fields = this.getBodyOutClass().getDeclaredFields();
        origin.forEach(row -> {
            dataOut.append();
            for (Field field : fields) {
                String code = field.getName();
                String name = field.getDeclaredAnnotation(Column.class).name();
                // key_ keeps its own code and the other fields take their Column names. For
                // example, value1_ becomes 已开发票 and value2_ becomes 未开发票, with each value read
                // with getString.
                dataOut.setValue("key_".equals(code) ? code : name, row.getString(code));
            }
        });
        return dataOut.setOk();
    }

    private DataSet getData(IHandle handle) {
        Datetime now = new Datetime();
        DataSet dataSet = new DataSet();
        // 取得应收业务发票开票和未开票金额
        DataSet ds = EntityQuery.findDataSet(handle, InvoiceMonthAmountEntity.class, (SqlWhere where) -> {
            where.eq("tb_", TBType.CR.name());
            where.between("ym_", now.inc(Datetime.DateType.Month, -5).getYearMonth(), now.getYearMonth());
        });
        // i runs from 5 down to 0, so rows are seeded oldest month first and end with the current
        // month, matching the range of the query above.
        for (int i = 5; i >= 0; i--) {
            String ym = now.inc(Datetime.DateType.Month, -i).getYearMonth();
            dataSet.append().setValue("key_", ym);
        }
        // The table can hold several rows for one month, so amounts are added onto the seeded row.
        // For example, finish_amount_ 100 and 50 in the same month give value1_ 150 before
        // rounding with Utils.roundTo.
        while (ds.fetch()) {
            String ym = ds.getString("ym_");
            if (dataSet.locate("key_", ym)) {
                dataSet.setValue("value1_", Utils.roundTo(ds.getDouble("finish_amount_") + dataSet.getDouble("value1_"), -4));
                dataSet.setValue("value2_", Utils.roundTo(ds.getDouble("end_amount_") + dataSet.getDouble("value2_"), -4));
            } else {
                dataSet.append().setValue("key_", ym).setValue("value1_", ds.getDouble("finish_amount_")).setValue("value2_", ds.getDouble("end_amount_"));
            }
        }
        return dataSet;
    }
}
