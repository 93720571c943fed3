/*
 * Collects receivable-type monthly invoice amount rows for a month range and folds them into one
 * row per customer. The range can be narrowed by an exact customer code or a like-match on the
 * code. validateHeadIn rejects input that lacks either month bound. process queries the rows,
 * sorts them by month and then merges them per customer. Each merged row carries summed added and
 * finished amounts, the ending amount of the latest month and the customer's short name.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.InvoiceMonthAmountEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Component
@LastModified(name = "张三", date = "2023-11-07")
public class SvrCheckCRInvoiceSearch
        extends CustomEntityService<SvrCheckCRInvoiceSearch.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始年月")
        String ym_from_;
        @Column(name = "截止年月")
        String ym_to_;
        @Column(name = "客户")
        String cus_code_;
        @Column(name = "查询条件")
        String search_text_;
        @Column(name = "笔数")
        String max_record_;

    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        // Only rows whose tb_ is CR and whose ym_ falls between the two bounds are read. The
        // customer filter and the search text both apply to obj_code_, so when both are given a
        // row must pass both.
        DataSet ds = EntityQuery.findDataSet(handle, InvoiceMonthAmountEntity.class,
                where -> {
                    where.eq("tb_", TBType.CR.name());
                    where.between("ym_", headIn.ym_from_, headIn.ym_to_);
                    if (!Utils.isEmpty(headIn.cus_code_))
                        where.eq("obj_code_", headIn.cus_code_);
                    if (!Utils.isEmpty(headIn.search_text_))
                        where.like("obj_code_", headIn.search_text_);
                });
        DataSet dataSet = new DataSet();
        BatchCache<CusInfoEntity> cusInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // 汇总
        ds.setSort(new String[]{"ym_"});
        ds.first();
        while (ds.fetch()) {
            // A customer already in the output has this month's added and finished amounts added
            // to its running totals. For example, customer A with added 100 in 202301 and 50 in
            // 202302 ends with added 150 and the end amount of 202302.
            if (dataSet.locate("cus_code_", ds.getString("obj_code_"))) {
                dataSet.setValue("add_amount_", Utils.roundTo(dataSet.getDouble("add_amount_")
                        + ds.getDouble("add_amount_"), -4));
                dataSet.setValue("finish_amount_", Utils
                        .roundTo(dataSet.getDouble("finish_amount_")
                                + ds.getDouble("finish_amount_"), -4));
                // The end amount is a balance, not a movement, so it is replaced rather than
                // summed.
                dataSet.setValue("end_amount_", ds.getDouble("end_amount_"));
                continue;
            }
            // The first row seen for a customer is copied whole and becomes that customer's output
            // row, keyed by cus_code_.
            dataSet.append();
            dataSet.copyRecord(ds.current());
            dataSet.setValue("cus_code_", ds.getString("obj_code_"));
            // The display name comes from the batch customer cache, and the code itself is used
            // when no short name is found.
            dataSet.setValue("obj_name_", cusInfo.getOrDefault(CusInfoEntity::getShortName_,
                    dataSet.getString("obj_code_")));
        }
        return dataSet.setOk();

    }

    @Override
    protected void validateHeadIn(HeadInEntity headIn) throws DataValidateException {
        DataValidateException.stopRun("起始年月不允许为空！", Utils.isEmpty(headIn.ym_from_));
        DataValidateException.stopRun("截止年月不允许为空！", Utils.isEmpty(headIn.ym_to_));
    }

}
