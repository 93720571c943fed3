/*
 * Posts one month of asset cost sharing. updateShareDetail checks that the month is in the past,
 * that every open asset has already posted its earlier months, that the month's details have not
 * reached vouchers and that no draft disposal document holds these assets. Then, for each open
 * detail of the month, it advances the share total, advances the asset's depreciation in ware_info
 * and marks the detail posted with its debit account. The two helpers reuse one query object each
 * across the loop, and all writes share one transaction.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.WareShareTotalEntity;
import site.obvoro.common.hr.entity.SalaryDeptAccEntity;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-26")
public class SvrShareDetailFinish extends CustomService {

    /**
     * YM_ is required, and AssetNo_ optionally narrows every step to one asset.
     */
    public boolean updateShareDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("年月不允许为空", !headIn.hasValue("YM_"));
        String ym = headIn.getString("YM_");
        // Both values are cut to the first day of their month, and any result above -1 means YM_
        // is the current month or later, which is rejected. Only months before the current one can
        // be posted.
        boolean dataMax = new Datetime(ym).toMonthBof().compareTo(new Datetime().toMonthBof()) > -1;
        DataValidateException.stopRun("分摊年月需要小于当前年月", dataMax);

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery mq = new MysqlQuery(this);
            mq.add("select YearMonth_,AssetNo_ from %s", "ware_share_detail");
            // Collects unposted details (Status_ 0) from months before YM_, which must be posted
            // first.
            SqlWhere mqWhere = mq.addWhere().eq("CorpNo_", getCorpNo()).lt("YearMonth_", ym).eq("Status_", 0);

            if (headIn.hasValue("AssetNo_")) {
                mqWhere.eq("AssetNo_", headIn.getString("AssetNo_"));
            }
            mqWhere.build();
            mq.openReadonly();
            List<String> list = mq.records().stream().map(item -> item.getString("AssetNo_")).toList();
            // If any of those assets still has an unfinished share total, the run stops. The
            // message reads YearMonth_ from the query's current row.
            if (!Utils.isEmpty(list)) {
                EntityMany.open(this, WareShareTotalEntity.class, where -> {
                    where.in("AssetNo_", list).eq("Finish_", false);
                }).isPresentThrow(() -> {
                    return new DataValidateException(String.format(" %s 分摊失败，原因：资产编号 %s 年月 %s 未进行每月分摊作业 ", ym, list, mq.getString("YearMonth_")));
                });
            }
            // 将该月份还未过账的分摊明细查出来 按照折旧总表的更新情况 更新 状态
            MysqlQuery shareDetail = new MysqlQuery(this);
            // The join to ware_share_total keeps only details whose total is not finished (Finish_
            // 0).
            shareDetail.add("select detail.* from %s as detail ", "ware_share_detail");
            shareDetail.add("inner join %s as total on detail.STuid_=total.UID_", "ware_share_total");
            SqlWhere detailWhere = shareDetail.addWhere().eq("detail.CorpNo_", getCorpNo())
                    .eq("detail.YearMonth_", ym)
                    .eq("total.Finish_", 0)
                    .eq("detail.Status_", 0);
            if (headIn.hasValue("AssetNo_")) {
                detailWhere.eq("detail.AssetNo_", headIn.getString("AssetNo_"));
            }
            detailWhere.build();
            shareDetail.open();

            // Any detail already transferred (Trans_) or carrying a voucher number AccNo_ stops
            // the whole run before anything is written.
            while (shareDetail.fetch()) {
                boolean trans = shareDetail.getBoolean("Trans_");
                String accNo = shareDetail.getString("AccNo_");
                DataValidateException.stopRun(String.format("%s 月分摊明细已经抛转到会计凭证，不允许再次抛转", ym), trans || !Utils.isEmpty(accNo));
            }
            // The distinct asset numbers feed the IN list of the disposal check. An empty list
            // skips that check.
            List<String> assetNos = shareDetail.records().stream().map(t -> t.getString("AssetNo_")).distinct().toList();
            if (!Utils.isEmpty(assetNos)) {
                //还存在对应年月的资产折旧处置的草稿状态中存在选中的资产时 不允许进行折旧
                MysqlQuery wareBF = new MysqlQuery(this);
                wareBF.add("select b.TBNo_,b.AssetNo_ from %s h", "ware_bfh");
                wareBF.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_bfb");
                wareBF.addWhere().eq("h.CorpNo_", getCorpNo())
                        .in("b.AssetNo_", assetNos)
                        .eq("h.Status_", 0).build();
                // One row is enough to prove that a draft disposal document exists, and its number
                // is put into the error link.
                wareBF.setMaximum(1);
                wareBF.openReadonly();
                if (!wareBF.eof()) {
                    throw new DataValidateException(String.format("%s年月折旧失败，资产处置单 <a href='FrmWareTranBF.modify?tbNo=%s'>%s</a> 存在资产 %s的草稿单据，请生效或移除后再进行折旧", ym,
                            wareBF.getString("TBNo_"), wareBF.getString("TBNo_"), wareBF.getString("AssetNo_")));
                }
            }

            MysqlQuery shareTotal = new MysqlQuery(this);
            MysqlQuery wareInfo = new MysqlQuery(this);
            // The validation loop has already fetched every row, so the cursor is rewound before
            // the posting pass.
            shareDetail.first();
            while (shareDetail.fetch()) {
                int totalUid = shareDetail.getInt("STuid_");
                String assetNo = shareDetail.getString("AssetNo_");
                double amount = shareDetail.getDouble("Amount_");
                // 更新分摊主档信息
                updateShareTotal(shareTotal, totalUid, amount, shareDetail.getString("YearMonth_"));
                // 本月完成,更新资产主档信息
                updateWareInfo(wareInfo, assetNo, amount);

                String drAccCode = shareDetail.getString("DrAccCode_");
                // A department account with a non-empty debit code overrides the detail's own
                // DrAccCode_. Otherwise the detail keeps its value.
                EntityOne<SalaryDeptAccEntity> dept = EntityOne.open(this, SalaryDeptAccEntity.class, wareInfo.getString("DeptCode_"));
                if (dept.isPresent() && !Utils.isEmpty(dept.get().getDr_acc_code_())) {
                    drAccCode = dept.get().getDr_acc_code_();
                }
                // 更新折旧明细表的状态与借方科目
                shareDetail.edit();
                // Status_ 1 marks the detail as posted, so the selections above skip it on a later
                // run.
                shareDetail.setValue("Status_", 1);
                shareDetail.setValue("DrAccCode_", drAccCode);
                shareDetail.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 更新资产主档的折旧月数、累计折旧金额与残值
     */
    private void updateWareInfo(MysqlQuery wareInfo, String assetNo, double amount) {
        // clear resets the previous SQL so the shared query object can be reused for each asset.
        // For example, DeprecationMonth_ 5, DeprecationAmount_ 500, SalvageValue_ 1500 and an
        // amount of 100 become 6, 600 and 1400.
        wareInfo.clear();
        wareInfo.add("select * from %s", "ware_info");
        wareInfo.add("where CorpNo_='%s' and AssetNo_='%s'", this.getCorpNo(), assetNo);
        wareInfo.open();
        wareInfo.edit();
        wareInfo.setValue("DeprecationMonth_", wareInfo.getInt("DeprecationMonth_") + 1);
        wareInfo.setValue("DeprecationAmount_", wareInfo.getDouble("DeprecationAmount_") + amount);
        wareInfo.setValue("SalvageValue_", wareInfo.getDouble("SalvageValue_") - amount);// 扣减残值
        wareInfo.post();
    }

    /**
     * 更新分摊主档的已分摊月数与累计金额，分摊满期时标记完成
     */
    private void updateShareTotal(MysqlQuery shareTotal, int totalUid, double amount, String ym) {
        // The total is reloaded by UID_ for each detail. With Month_ 12 and ShareMonth_ 11, the
        // new count 12 equals Month_, so Finish_ becomes 1 and FinishYM_ becomes this month.
        // CountAmount_ grows by the detail's amount.
        shareTotal.clear();
        shareTotal.add("select * from %s", "ware_share_total");
        shareTotal.add("where UID_='%d' and CorpNo_='%s'", totalUid, getCorpNo());
        shareTotal.open();
        int shareMonth = shareTotal.getInt("ShareMonth_") + 1;
        shareTotal.edit();
        shareTotal.setValue("ShareMonth_", shareMonth);
        shareTotal.setValue("CountAmount_", shareTotal.getDouble("CountAmount_") + amount);
        shareTotal.setValue("ShareDate_", ym);
        if (shareMonth == shareTotal.getInt("Month_")) {
            shareTotal.setValue("Finish_", 1);
            shareTotal.setValue("FinishYM_", ym);
        }
        shareTotal.post();
    }
}
