/*
 * Builds a three-row reconciliation for one year-month, comparing the general ledger with the
 * asset module for fixed-asset original value, accumulated depreciation and impairment. The first
 * row copies the ledger balances from AC_Amount2 for three account codes taken from company
 * options. The second row recomputes the fixed-asset and depreciation balances from asset cards,
 * approved asset vouchers, stocktake totals and depreciation share details. The third row holds
 * ledger minus asset module for each column. Amounts are written as plain-decimal strings, and the
 * recomputed ones are rounded half-up to two places; entryValue and disposed are the helpers the
 * fixed-asset sums share.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Predicate;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.admin.options.corp.WareClassDefaultCRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultFAAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultMRAcc;
import site.obvoro.common.core.entity.WarePzhEntity;

@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-04")
public class SvrAccDiffPA extends CustomEntityService<SvrAccDiffPA.HeadInEntity, EmptyEntity, EmptyEntity, SvrAccDiffPA.DataOutEntity> {

    /**
     * Input header whose one field is the requested year-month; process uses it both as a yyyyMM
     * string for equality and as an integer for before-month comparisons.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "年月")
        String ym_;
    }

    /**
     * Declares the output columns; process fills them under the same snake-case codes as
     * plain-decimal strings, in the rows 会计总账, 资产管理 and 差异.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "系统名称")
        String system_name_;
        @Column(name = "固定资产期初余额")
        Double fa_init_amount_;
        @Column(name = "固定资产本期借方")
        Double fa_dr_amount_;
        @Column(name = "固定资产本期贷方")
        Double fa_cr_amount_;
        @Column(name = "固定资产期末余额")
        Double fa_end_amount_;

        @Column(name = "累计折旧期初余额")
        Double ad_init_amount_;
        @Column(name = "累计折旧本期借方")
        Double ad_dr_amount_;
        @Column(name = "累计折旧本期贷方")
        Double ad_cr_amount_;
        @Column(name = "累计折旧期末余额")
        Double ad_end_amount_;

        @Column(name = "减值准备期初余额")
        Double iofa_init_amount_;
        @Column(name = "减值准备本期借方")
        Double iofa_dr_amount_;
        @Column(name = "减值准备本期贷方")
        Double iofa_cr_amount_;
        @Column(name = "减值准备期末余额")
        Double iofa_end_amount_;

    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // Each code comes from a company option; the three are fetched in one query and told apart
        // afterwards with locate.
        String fa = WareClassDefaultFAAcc.getAccCode(handle);
        String ad = WareClassDefaultCRAcc.getAccCode(handle);
        String iofa = WareClassDefaultMRAcc.getAccCode(handle);

        MysqlQuery acc = new MysqlQuery(handle);
        acc.add("select AccCode_,InitAmount_,DrAmount_,CrAmount_,EndAmount_ from %s", "AC_Amount2");
        acc.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("YM_", headIn.ym_)
                .in("AccCode_", List.of(fa, ad, iofa))
                .build();
        // A code with no AC_Amount2 row for this month leaves its four ledger columns unset in the
        // first row.
        acc.openReadonly();

        DataSet dataSet = new DataSet();
        // append moves the cursor to the new row, so the setValue calls that follow write into the
        // 会计总账 row.
        dataSet.append().setValue("system_name_", "会计总账");
        if (acc.locate("AccCode_", fa)) {
            dataSet.setValue("fa_init_amount_", acc.getBigDecimal("InitAmount_").toPlainString());
            dataSet.setValue("fa_dr_amount_", acc.getBigDecimal("DrAmount_").toPlainString());
            dataSet.setValue("fa_cr_amount_", acc.getBigDecimal("CrAmount_").toPlainString());
            dataSet.setValue("fa_end_amount_", acc.getBigDecimal("EndAmount_").toPlainString());
        }
        if (acc.locate("AccCode_", ad)) {
            dataSet.setValue("ad_init_amount_", acc.getBigDecimal("InitAmount_").toPlainString());
            dataSet.setValue("ad_dr_amount_", acc.getBigDecimal("DrAmount_").toPlainString());
            dataSet.setValue("ad_cr_amount_", acc.getBigDecimal("CrAmount_").toPlainString());
            dataSet.setValue("ad_end_amount_", acc.getBigDecimal("EndAmount_").toPlainString());
        }
        if (acc.locate("AccCode_", iofa)) {
            dataSet.setValue("iofa_init_amount_", acc.getBigDecimal("InitAmount_").toPlainString());
            dataSet.setValue("iofa_dr_amount_", acc.getBigDecimal("DrAmount_").toPlainString());
            dataSet.setValue("iofa_cr_amount_", acc.getBigDecimal("CrAmount_").toPlainString());
            dataSet.setValue("iofa_end_amount_", acc.getBigDecimal("EndAmount_").toPlainString());
        }

        // 资产管理
        dataSet.append().setValue("system_name_", "资产管理");

        // The ledger's initial year-month is the lower bound of the card query, so cards entered
        // before it take part in no asset sum.
        String yearMonth = AccGeneralInitYearMonth.getYearMonth(handle);

        // 查询出入账日期在期间内的资产卡片
        MysqlQuery wareInfoQuery = new MysqlQuery(handle);
        // A card with an InTBNo_ takes the date of that ware_afh document as its entry date,
        // otherwise its own InDate_; the alias InDate_ is the value the stream filters read.
        wareInfoQuery.add("select wi.*,if(wi.InTBNo_ is null or wi.InTBNo_='',wi.InDate_,af.TBDate_) as InDate_ from %s wi",
                "ware_info");
        wareInfoQuery.add("left join %s af on wi.CorpNo_=af.CorpNo_ and wi.InTBNo_=af.TBNo_", "ware_afh");
        wareInfoQuery.addWhere()
                .eq("wi.CorpNo_", handle.getCorpNo())
                .between("if(wi.InTBNo_ is null or wi.InTBNo_='',wi.InDate_,af.TBDate_)", new Datetime(yearMonth), new Datetime(headIn.ym_).toMonthEof())
                .build();
        wareInfoQuery.openReadonly();

        // 查询出原值增加、原值减少的凭证
        MysqlQuery wareVoucherQuery = new MysqlQuery(handle);
        wareVoucherQuery.add("select * from %s", "ware_pzh");
        // Keeps status 1, final vouchers up to the month end whose change method, stored as the
        // enum ordinal, is an increase or a decrease; the streams below split them into earlier
        // months and this month.
        wareVoucherQuery.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .lte("tb_date_", new Datetime(headIn.ym_).toMonthEof())
                .in("change_method_", List.of(WarePzhEntity.ChangeMethodEnum.原值增加.ordinal(),
                        WarePzhEntity.ChangeMethodEnum.原值减少.ordinal()))
                .eq("status_", 1)
                .eq("final_", true)
                .build();
        wareVoucherQuery.openReadonly();

        // 盘点会产生的固定资产的原值
        MysqlQuery checkQuery = new MysqlQuery(handle);
        // The stocktake total is taken over all of the company's rows with no date limit and goes
        // into the opening balance in full.
        checkQuery.add("select sum(OriginalValue_) as OriginalValue_ from %s", "ware_check");
        checkQuery.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        checkQuery.openReadonly();

        // 计算固定资产期初余额规则：
        // INITAMOUNT = SUM(货卡入账原值) + SUM(盘点原值) + SUM(凭证增加) - SUM(凭证减少) - SUM(处置卡片原值)
        // 1、货卡，过滤【入账日期】年月，小于当前年月的进行求和；其中已处置的，处置年月小于当前年月的减去
        // 2、凭证，过滤【入账日期】年月，小于当前年月的进行求和
        BigDecimal faInitAmount = wareInfoQuery.records().stream()
                .filter(t -> Integer.valueOf(headIn.ym_) > Integer.valueOf(t.getDatetime("InDate_").getYearMonth()))
                .map(SvrAccDiffPA::entryValue)
                .reduce(BigDecimal::add)
                .orElse(new BigDecimal("0"))
                .add(new BigDecimal(checkQuery.getDouble("OriginalValue_")))
                .subtract(disposed(wareInfoQuery, t -> Integer.valueOf(headIn.ym_) > Integer.valueOf(t.getYearMonth())));
        // Opening balance = earlier-month cards + stocktake + earlier-month increase vouchers - earlier-month
        // decrease vouchers, e.g. 1000 + 200 + 50 - 20 = 1230.00.
        faInitAmount = faInitAmount.add(wareVoucherQuery.records().stream()
                .filter(t -> Integer.valueOf(headIn.ym_) > Integer.valueOf(t.getDatetime("tb_date_").getYearMonth()))
                .map(t -> t.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class) == WarePzhEntity.ChangeMethodEnum.原值增加
                        ? t.getBigDecimal("t_ori_amount_") : t.getBigDecimal("t_ori_amount_").negate())
                .reduce(BigDecimal::add)
                .orElse(new BigDecimal("0"))
        );
        // Scale 2 with HALF_UP, e.g. 1230.005 is written as 1230.01.
        dataSet.setValue("fa_init_amount_", faInitAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());

        // 计算固定资产本期借方规则：
        // DRAMOUNT = SUM(货卡入账原值) + SUM(凭证增加)
        // 1、货卡，过滤【入账日期】年月，等于当前年月的进行求和
        // 2、凭证，选择【增加原值】，过滤【入账日期】年月，等于当前年月的进行求和
        BigDecimal faDrAmount = wareInfoQuery.records().stream()
                .filter(t -> headIn.ym_.equals(t.getDatetime("InDate_").getYearMonth()))
                .map(SvrAccDiffPA::entryValue)
                .reduce(BigDecimal::add)
                .orElse(new BigDecimal("0"));
        // Only increase vouchers dated in the requested month add to the debit; decreases go to
        // the credit.
        faDrAmount = faDrAmount.add(wareVoucherQuery.records().stream()
                .filter(t -> headIn.ym_.equals(t.getDatetime("tb_date_").getYearMonth())
                        && t.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class) == WarePzhEntity.ChangeMethodEnum.原值增加)
                .map(t -> t.getBigDecimal("t_ori_amount_"))
                .reduce(BigDecimal::add)
                .orElse(new BigDecimal("0")));
        dataSet.setValue("fa_dr_amount_", faDrAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());

        // 计算固定资产本期贷方规则：
        // CRAMOUNT = SUM(凭证减少) + SUM(处置卡片原值)
        // 1、凭证，选择【减少原值】，过滤【入账日期】年月，等于当前年月的进行求和
        // 2、货卡，已处置的，过滤【处置日期】年月，等于当前年月的进行求和
        BigDecimal faCrAmount = wareVoucherQuery.records().stream()
                .filter(t -> headIn.ym_.equals(t.getDatetime("tb_date_").getYearMonth())
                        && t.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class) == WarePzhEntity.ChangeMethodEnum.原值减少)
                .map(t -> t.getBigDecimal("t_ori_amount_"))
                .reduce(BigDecimal::add)
                .orElse(new BigDecimal("0"))
                .add(disposed(wareInfoQuery, t -> headIn.ym_.equals(t.getYearMonth())));
        // Credit = current-month decrease vouchers and the cards disposed of in the month.
        dataSet.setValue("fa_cr_amount_", faCrAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());

        // 计算固定资产期末余额规则：
        // ENDAMOUNT = INITAMOUNT + DRAMOUNT - CRAMOUNT
        // INITAMOUNT : DRAMOUNT : CRAMOUNT 已计算
        dataSet.setValue("fa_end_amount_", faInitAmount.add(faDrAmount).subtract(faCrAmount).setScale(2, RoundingMode.HALF_UP).toPlainString());

        // 查询出截止当前年月的折旧分摊明细
        MysqlQuery shareDetailQuery = new MysqlQuery(handle);
        shareDetailQuery.add("select * from %s ", "ware_share_detail");

        // Share details with Status_ 1 up to the requested month; YearMonth_ is read as a Datetime
        // and reduced to its year-month before comparing.
        shareDetailQuery.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .lte("YearMonth_", headIn.ym_)
                .eq("Status_", 1)
                .build();
        shareDetailQuery.openReadonly();

        // 计算累计折旧期初余额规则：
        // INITAMOUNT = SUM(分摊金额)
        // 过滤【年月】，小于当前年月的进行求和。
        BigDecimal adInitAmount = shareDetailQuery.records().stream()
                .filter(t -> Integer.valueOf(headIn.ym_) > Integer.valueOf(t.getDatetime("YearMonth_").getYearMonth()))
                .map(t -> t.getBigDecimal("Amount_"))
                .reduce(BigDecimal::add)
                .orElse(new BigDecimal("0"));
        dataSet.setValue("ad_init_amount_", adInitAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());

        // 计算累计折旧贷方规则：
        // CRAMOUNT = SUM(分摊金额)
        // 过滤【年月】，等于当前年月的进行求和。
        BigDecimal adCrAmount = shareDetailQuery.records().stream()
                .filter(t -> headIn.ym_.equals(t.getDatetime("YearMonth_").getYearMonth()))
                .map(t -> t.getBigDecimal("Amount_"))
                .reduce(BigDecimal::add)
                .orElse(new BigDecimal("0"));
        // Debit is written as 0 and the end balance subtracts zero, so end = opening + credit,
        // e.g. 800 + 100 = 900.00.
        dataSet.setValue("ad_dr_amount_", 0);
        dataSet.setValue("ad_cr_amount_", adCrAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());

        // 计算累计折旧期末金额规则：
        // ENDAMOUNT = INITAMOUNT + CRAMOUNT - DRAMOUNT
        // INITAMOUNT : DRAMOUNT : CRAMOUNT 已计算，（DRAMOUNT 的值为0）
        dataSet.setValue("ad_end_amount_", adInitAmount.add(adCrAmount).subtract(new BigDecimal(0)).setScale(2, RoundingMode.HALF_UP).toPlainString());

        // 计算差异数据
        FieldDefs fields = dataSet.fields();
        // Taking the name column out of the field list keeps the text label out of the numeric
        // fold; it is set again on the appended difference row.
        fields.remove("system_name_");

        DataRow dataRow = new DataRow();
        dataSet.first();
        // Fold over both rows: first pass gives -0 - ledger = -ledger, second gives -(-ledger) -
        // asset = ledger - asset. Example ledger 1250, asset 1200 yields 50.00. Signs of ledger
        // values are kept.
        while (dataSet.fetch()) {
            // Each step goes through double and is rounded to two places half-up after the
            // subtraction, so the running value is stored as a string between passes.
            fields.forEach(t -> dataRow.setValue(t.code(), new BigDecimal(-dataRow.getDouble(t.code()) - dataSet.getDouble(t.code())).setScale(2, RoundingMode.HALF_UP).toPlainString()));
        }
        // The folded row is copied into a new third row, and only its name column is set
        // afterwards.
        dataSet.append().copyRecord(dataRow);
        dataSet.setValue("system_name_", "差异");

        return dataSet.setOk();
    }

    /** A card's value when it came in: the 资产变动单 that raised (OriginalInc_) or lowered (OriginalDec_) it are counted as 凭证. */
    private static BigDecimal entryValue(DataRow card) {
        // E.g. a card worth 1000 with a raise of 200 and a cut of 50 gives 1000 - 200 + 50 = 850,
        // the amount booked at entry, so voucher sums are not counted twice.
        return card.getBigDecimal("OriginalValue_").subtract(card.getBigDecimal("OriginalInc_")).add(card.getBigDecimal("OriginalDec_"));
    }

    /** The value of the cards that a confirmed 资产处置单 took out (报废, 出售) in the months that pass. */
    private static BigDecimal disposed(MysqlQuery cards, Predicate<Datetime> months) {
        // Cards with an empty ScrapDate_ are skipped; each disposed card contributes its full
        // OriginalValue_, not its entry value, and the sum starts at zero so no match yields 0.
        return cards.records().stream().filter(t -> !t.getDatetime("ScrapDate_").isEmpty() && months.test(t.getDatetime("ScrapDate_")))
                .map(t -> t.getBigDecimal("OriginalValue_")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // Only emptiness is checked here; process also needs a digit yyyyMM value for its
        // Integer.valueOf comparisons.
        DataValidateException.stopRun("年月不允许为空！", Utils.isEmpty(head.ym_));
    }
}
