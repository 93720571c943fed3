/*
 * Builds the accounts-receivable summary card. It asks SvrARAPManage for receivable data, filtered
 * by passing the AR bill type as TB_. It then reads the totals from the head row of that result.
 * It returns up to three key/value rows for amount due this period, amount received and closing
 * receivable, each figure passed through NumberFormatUtil.formatChineseNum before it is stored.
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
import site.obvoro.common.core.TBType;
import site.obvoro.common.utils.NumberFormatUtil;

/**
 * 应收摘要
 */
@CardGroup("FrmARManage")
@LastModified(name = "王明", date = "2023-09-24")
@Component
@Description("应收摘要")
@Permission("acc.ar.manage")
public class SvrCardARManagerSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardARManagerSummary.BodyOutEntity>
        implements IVuiReportGroup {

    /**
     * Output row shape: a short label goes in key_ and the figure shown beside it goes in value_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // 获取数据
        DataSet origin = new SvrARAPManage().searchARAPData(handle, DataRow.of("TB_", TBType.AR.name()));
        // Only the head row is read here; any detail rows in origin are not used by this card.
        DataRow head = origin.head();
        // 初始化返回dataSet
        DataSet dataOut = new DataSet();
        // All three appends test BillAmount_. So when the head has no BillAmount_ the card comes
        // back successful but with no rows, and when it has one, all three rows appear in this
        // fixed order.
        if (head.hasValue("BillAmount_"))
            dataOut.append().setValue("key_", "本期应收")
                    .setValue("value_", NumberFormatUtil.formatChineseNum(head.getDouble("BillAmount_")));
        if (head.hasValue("BillAmount_"))
            dataOut.append().setValue("key_", "本期已收")
                    .setValue("value_", NumberFormatUtil.formatChineseNum(head.getDouble("ActualAmount_")));
        if (head.hasValue("BillAmount_"))
            dataOut.append().setValue("key_", "期末应收")
                    .setValue("value_", NumberFormatUtil.formatChineseNum(head.getDouble("EndAmount_")));

        return dataOut.setOk();
    }
}
