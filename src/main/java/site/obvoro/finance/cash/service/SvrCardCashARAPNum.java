/*
 * Feeds a pie chart counting effective payment and receipt documents. It calls the right branch of
 * SvrCashManage.searchEchartsData and copies each Name_/Value_ pair into key/value rows. Because
 * only server is passed and no DateType_, the source takes its current-month date range rather
 * than the yearly one.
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
import site.obvoro.common.core.IVuiReportPie;

/**
 * 当月收付账款统计数据
 */
@CardGroup("FrmAPManage")
@LastModified(name = "王明", date = "2023-09-26")
@Component
@Description("当月收付账款统计数据")
@Permission("acc.ap.manage")
public class SvrCardCashARAPNum
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCashARAPNum.BodyOutEntity>
        implements IVuiReportPie {
    public static final String title = "当月收付账款统计数据";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "单别")
        String key;
        @Column(length = 20, name = "数量")
        Integer value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        DataSet origin = new SvrCashManage().searchEchartsData(handle, DataRow.of("server", "right"));
        DataSet dataOut = new DataSet();
        // The right branch always seeds two rows, payments then receipts. So the pie normally gets
        // two slices, with 0 for any count the user has no permission to see.
        if (!origin.eof()) {
            while (origin.fetch()) {
                // Value_ is read with getInt, so a count stored as a double upstream arrives here
                // as a whole number.
                dataOut.append()
                        .setValue("key", origin.getString("Name_"))
                        .setValue("value", origin.getInt("Value_"));
            }
        }

        return dataOut.setOk();
    }
}
