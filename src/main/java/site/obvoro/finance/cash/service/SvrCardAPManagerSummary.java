/*
 * Produces the three-line AP summary card from the head totals of SvrARAPManage.searchARAPData,
 * called with TB_ = AP. The three lines are billed this period, paid this period and closing
 * payable. Each amount goes through NumberFormatUtil.formatChineseNum before being stored as
 * value_.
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

@CardGroup("FrmAPManage")
@LastModified(name = "李明", date = "2023-09-24")
@Component
@Description("应付摘要")
@Permission("acc.ap.manage")
public class SvrCardAPManagerSummary extends
                CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAPManagerSummary.BodyOutEntity>
                implements IVuiReportGroup {
        public static class BodyOutEntity extends CustomEntity {
                @Column(length = 10, name = "键")
                String key_;
                @Column(length = 20, name = "值")
                double value_;
        }

        @Override
        protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
                        throws ServiceException, DataException {
                // searchARAPData sets all three head totals to 0 before its passport check, so the
                // head holds them even when the caller lacks acc.ap.manage.
                DataSet origin = new SvrARAPManage()
                                .searchARAPData(handle, DataRow.of("TB_", TBType.AP.name()));
                DataRow head = origin.head();
                DataSet dataOut = new DataSet();
                // All three rows test BillAmount_, so they are added or left out together.
                if (head.hasValue("BillAmount_")) {
                        // 本期应付：格式化显示
                        dataOut.append().setValue("key_", "本期应付")
                                        .setValue("value_", NumberFormatUtil.formatChineseNum(head
                                                        .getDouble("BillAmount_")));
                }
                if (head.hasValue("BillAmount_")) {
                        // 本期已付：格式化显示
                        dataOut.append().setValue("key_", "本期已付")
                                        .setValue("value_", NumberFormatUtil.formatChineseNum(head
                                                        .getDouble("ActualAmount_")));
                }
                if (head.hasValue("BillAmount_")) {
                        // 期末应付：格式化显示
                        dataOut.append().setValue("key_", "期末应付")
                                        .setValue("value_", NumberFormatUtil.formatChineseNum(head
                                                        .getDouble("EndAmount_")));
                }
                // Row order in the output is fixed: billed, then paid, then closing.
                return dataOut.setOk();
        }
}
