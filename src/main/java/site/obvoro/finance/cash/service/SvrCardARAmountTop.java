/*
 * Feeds the pie card of the five customers with the largest closing receivable. It calls
 * SvrARAPManage.searchBarData with TB_ = AR, which checks acc.ar.manage and filters to the current
 * month in CNY. It then renames each row into a key and value pair.
 */
package site.obvoro.finance.cash.service;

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
import site.obvoro.common.core.IVuiReportPie;
import site.obvoro.common.core.TBType;

@CardGroup("FrmARManage")
@LastModified(name = "李明", date = "2023-09-04")
@Component
@Description("应收账款前五的客户")
@Permission("acc.ar.manage")
public class SvrCardARAmountTop extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardARAmountTop.BodyOutEntity>
        implements IVuiReportPie {

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "客户名称")
        String key;
        @Column(length = 20, name = "金额")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // With no passport or no matching rows, searchBarData returns five 暂无数据 rows of value 0
        // instead, so the pie may show those placeholders.
        DataSet origin = new SvrARAPManage().searchBarData(handle, DataRow.of("TB_", TBType.AR.name()));
        DataSet dataOut = new DataSet();
        if (origin.eof())
            return dataOut.setOk();
        origin.first();
        while (origin.fetch()) {
            // XName_ is the customer name and Value_ its EndAmount_, kept as a string.
            dataOut.append()
                    .setValue("key", origin.getString("XName_"))
                    .setValue("value", origin.getString("Value_"));
        }
        return dataOut.setOk();
    }
}
