/*
 * Builds a six-month series of settled and unsettled receivable amounts, served as a bar-chart
 * card. process returns configured sample data for the card code when present. Otherwise getData
 * reads Arapamount rows whose TB_ is AR or AS for the current month and the five before it. It
 * seeds one zeroed row per month and accumulates ActualAmount_ into value1_ and BillAmount_ into
 * value2_. process then copies each row into the output, keeping key_ and renaming the value
 * columns to their Column names.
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
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Arapamount;

@CardGroup("FrmARManage")
@Component
@Description("每月应收冲账金额")
@Permission("acc.ar.manage")
@LastModified(main = "张三", name = "张三", date = "2024-04-07")
public class SvrCardCrOffsetAmount extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCrOffsetAmount.BodyOutEntity> implements IVuiReportBar {
    public static final String title = "每月应收冲账金额";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "年月")
        String key_;
        @Column(length = 20, name = "已冲金额")
        double value1_;
        @Column(length = 20, name = "未冲金额")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        SysMenuList menus = new SysMenuList();
        // Present sample data short-circuits the query and is returned unchanged.
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCrOffsetAmount");
        if (sampleData.isPresent())
            return sampleData.get().setOk();

        DataSet origin = this.getData(handle);
        DataSet dataOut = new DataSet();
        Field[] fields = this.getBodyOutClass().getDeclaredFields();
        origin.forEach(row -> {
            dataOut.append();
            for (Field field : fields) {
                String code = field.getName();
                // A field without @Column would make getDeclaredAnnotation return null and name()
                // throw.
                String name = field.getDeclaredAnnotation(Column.class).name();
                // For example, value1_ is written under 已冲金额 and value2_ under 未冲金额, each read
                // with getString, while key_ stays key_.
                dataOut.setValue("key_".equals(code) ? code : name, row.getString(code));
            }
        });
        return dataOut.setOk();
    }

    private DataSet getData(IHandle handle) {
        Datetime now = new Datetime();
        DataSet dataSet = new DataSet();

        // 取得应收已冲和未冲金额
        DataSet ds = EntityQuery.findDataSet(handle, Arapamount.class, (SqlWhere where) -> {
            where.in("TB_", Arrays.asList(TBType.AR.name(), "AS"));
            where.between("YM_", now.inc(Datetime.DateType.Month, -5).getYearMonth(), now.getYearMonth());
        });
        for (int i = 5; i >= 0; i--) {
            String ym = now.inc(Datetime.DateType.Month, -i).getYearMonth();
            // Each month is seeded with explicit zeros, so a month with no Arapamount rows still
            // shows 0 in both series rather than being left out.
            dataSet.append().setValue("key_", ym).setValue("value1_", 0).setValue("value2_", 0);
        }
        // Rows from both AR and AS, and any other rows of the same month, are added together. For
        // example, ActualAmount_ 80 from AR and 20 from AS in one month give value1_ 100, rounded
        // with Utils.roundTo.
        while (ds.fetch()) {
            String ym = ds.getString("YM_");
            if (dataSet.locate("key_", ym)) {
                dataSet.setValue("value1_", Utils.roundTo(ds.getDouble("ActualAmount_") + dataSet.getDouble("value1_"), -4));
                dataSet.setValue("value2_", Utils.roundTo(ds.getDouble("BillAmount_") + dataSet.getDouble("value2_"), -4));
            } else {
                dataSet.append().setValue("key_", ym).setValue("value1_", ds.getDouble("ActualAmount_")).setValue("value2_", ds.getDouble("BillAmount_"));
            }
        }
        return dataSet;
    }
}
