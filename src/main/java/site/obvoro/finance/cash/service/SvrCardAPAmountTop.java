/*
 * Feeds the pie card of the five suppliers with the largest closing payable. It calls
 * SvrARAPManage.searchBarData with TB_ set to AP and renames its rows into key and value pairs.
 * Passport, month and CNY filtering all happen inside that call.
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

@CardGroup("FrmAPManage")
@LastModified(name = "李明", date = "2023-09-04")
@Component
@Description("应付账款前五的供应商")
@Permission("acc.ap.manage")
public class SvrCardAPAmountTop extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAPAmountTop.BodyOutEntity>
        implements IVuiReportPie {

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "供应商名称")
        String name;
        @Column(length = 20, name = "金额")
        double amount;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        DataSet dataSet = new SvrARAPManage().searchBarData(handle, DataRow.of("TB_", TBType.AP.name()));
        DataSet dataOut = new DataSet();
        if (dataSet.eof())
            return dataOut.setOk();
        // Rewinds the cursor of the returned set before the fetch loop walks its rows.
        dataSet.first();
        while (dataSet.fetch()) {
            dataOut.append()
                    .setValue("key", dataSet.getString("XName_"))
                    .setValue("value", dataSet.getString("Value_"));
        }
        return dataOut.setOk();
    }
}
