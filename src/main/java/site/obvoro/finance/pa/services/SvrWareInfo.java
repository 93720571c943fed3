/*
 * Maintains asset cards (`ware_info`) and builds the asset and depreciation reports for the
 * caller's company. Every query filters on `CorpNo_` from `getCorpNo()`, and most join `ware_info`
 * to `ware_class`, `ware_basic` and the depreciation tables `ware_share_total` and
 * `ware_share_detail` by asset number. Report methods read options from the `dataIn()` head and
 * write rows into `dataOut()`. They resolve department, employee, class and account names through
 * `BatchCache` lookups after the main query. `append` creates a card inside a transaction while
 * holding `WARE_INFO_LOCK`; through helper methods it also creates the goods code, the stock row,
 * the asset number, the log entry and, for fixed assets, the depreciation schedule. `modify` and
 * `modifyNetSalvage` change existing cards, and `modifyNetSalvage` rebuilds the schedule through
 * `CreateShareRecord` when the net salvage value changes.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WareShareDetailEntity;
import site.obvoro.common.core.entity.WareShareTotalEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.config.BusinessModuleImpl;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.WareBasicEntity;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.common.finance.pa.core.CreateShareRecord;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.finance.entity.WareClassRecordEntity;

/**
 * Prototype scope gives each bean lookup its own instance, so each call has its own
 * `dataIn`/`dataOut`; only the static lock is shared across instances.
 */
@Description("资产资料管理")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵大海", date = "2024-03-05")
public class SvrWareInfo extends CustomService {

    // 资产编号与商品编号生成共用的锁，跨实例共享，进库单、请购单生效时也用它
    static final ReentrantLock WARE_INFO_LOCK = new ReentrantLock();

    /**
     * Only calls `ServiceSign.buildSourceCode` for this class; none of the service methods call
     * it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareInfo.class);
    }

    /**
     * Lists asset cards with their class name and stock, filtered by whichever head fields are
     * present; no filter means every card of the company, ordered by class, goods code and asset
     * number.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.add("select wi.*,wc.WareName_,ba.Stock_");
        f.add("from %s wi ", "ware_info");
        f.add("inner join %s ba on ba.CorpNo_=wi.CorpNo_ and wi.WareCode_=ba.WareCode_", "ware_basic");
        f.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_ and wc.Disable_=0",
                "ware_class");
        // The `ware_share_total` join (alias `t`) is added only for fixed-asset queries, which
        // also drops fixed assets without a total row; the `Finish_` filter further down refers to
        // `t` and therefore has the same condition.
        if (headIn.hasValue("AssetType_") && headIn.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal()) {
            f.add("inner join %s t on wi.CorpNo_=t.CorpNo_ and wi.AssetNo_=t.AssetNo_", "ware_share_total");
        }
        f.byField("wi.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("WareCode_")) {
            f.byField("wi.WareCode_", headIn.getString("WareCode_"));
        }
        // 按资产部门查询
        if (headIn.hasValue("DeptCode_")) {
            f.byField("wi.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 按保管部门查询
        if (headIn.hasValue("CustodyDeptCode_")) {
            f.byField("wi.CustodyDeptCode_", headIn.getString("CustodyDeptCode_"));
        }
        // 按保管人查询
        if (headIn.hasValue("UserCode_")) {
            f.byField("wi.UserCode_", headIn.getString("UserCode_"));
        }
        // 按资产状态查询
        if (headIn.hasValue("UseStatus_")) {
            String useStatus = headIn.getString("UseStatus_");
            // `UseStatus_` may hold several statuses separated by commas, for example "1,3", which
            // `byRange` turns into a match on either value.
            f.byRange("wi.UseStatus_", useStatus.split(","));
        }
        // 按资产类型查询
        if (headIn.hasValue("AssetType_")) {
            f.byField("wi.AssetType_", headIn.getBoolean("AssetType_"));
        }
        // 按资产编码查询
        if (headIn.hasValue("AssetNo_")) {
            f.byField("wi.AssetNo_", headIn.getString("AssetNo_"));
        }
        // 按查询条件文本进行查询
        if (headIn.hasValue("SearchText_")) {
            // One search text is matched against all six columns, so a hit on any of them keeps
            // the row.
            f.byLink(new String[] { "wi.WareCode_", "wi.ClassCode_", "wi.WareSpec_", "wc.WareName_", "wi.SalesName_",
                    "wi.AssetNo_" }, headIn.getString("SearchText_"));
        }
        //是否只查询有库存的商品
        if (headIn.hasValue("SearchStock")) {
            // The value of `SearchStock` is never read; only its presence adds the non-zero stock
            // condition on `ware_basic`.
            f.byParam("ba.Stock_<>0");
        }
        // 根据是否结案号进行查询
        if (headIn.hasValue("Finish_") && headIn.hasValue("AssetType_")
                && headIn.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal()) {
            // Guarded by the same fixed-asset test as the join above, otherwise alias `t` would
            // not exist in the SQL.
            f.byField("t.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            // Caps the row count only when the caller asks for it.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.setOrderText("order by wi.ClassCode_,wi.WareCode_,wi.AssetNo_");
        f.open();

        DataSet dataOut = dataOut().appendDataSet(f.dataSet());

        // The batch caches collect codes and resolve names, so each row does not need its own
        // department or employee query.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 遍历查询结果，将人员及部门代码转换为名称
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut().fetch()) {
            // 保管人代码转化为姓名
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));

            // 资产部门代码转换为部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);

            // 保管部门代码转换为部门名称
            String cusDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("CustodyDeptCode_"));
            dataOut.setValue("CustodyDeptName_", cusDeptName);
        }
        return true;
    }

    /**
     * 查询资产卡片的变动历史记录
     * 
     * @return
     * @throws DataValidateException
     */
    public boolean history() throws DataValidateException {
        // Returns the change log rows of one asset, joined to the card and goods record for name
        // and spec, with the keeper's code turned into a name.
        DataRow headIn = dataIn().head();

        String assetNo = headIn.getString("AssetNo_");
        // Only an exactly empty string is rejected here.
        DataValidateException.stopRun("资产代码不允许为空！", "".equals(assetNo));

        // 定义sql的表达式
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lo.*,ba.WareName_,ba.WareSpec_ from %s lo", "ware_info_logs");
        cdsTmp.add("inner join %s io on io.CorpNo_=lo.CorpNo_ and io.AssetNo_=lo.AssetNo_", "ware_info");
        cdsTmp.add("inner join %s ba on ba.CorpNo_=io.CorpNo_ and ba.WareCode_=io.WareCode_", "ware_basic");
        // The log rows are selected by company and asset number on the log table; the inner joins
        // drop log rows whose card or goods record no longer exists.
        cdsTmp.addWhere().eq("lo.CorpNo_", this.getCorpNo()).eq("lo.AssetNo_", assetNo).build();
        cdsTmp.open();

        DataSet dataOut = dataOut().appendDataSet(cdsTmp);
        // 遍历查询结果，将人员代码转换为姓名
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // `UserName_` is filled per row from the employee cache; codes the cache cannot resolve
        // take the `getOrDefault` fallback.
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
        }
        return true;
    }

    /**
     * 统计资产折旧汇总
     * 
     * @param handle 服务入口类
     * @param headIn 入参
     * @return 资产折旧汇总数据
     * @throws DataValidateException
     */
    public DataSet wareShareTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        // 当前日期
        String ym1 = new Datetime().getYearMonth();
        // 查找当前年月之前最早的待折旧年月，存在则以其为统计年月
        MysqlQuery mq = new MysqlQuery(handle);
        // Grouped and sorted ascending, so the first row is the earliest month before the current
        // one that still has pending (`Status_` 0) depreciation.
        mq.add("select YearMonth_ from %s", "ware_share_detail");
        mq.addWhere().eq("CorpNo_", handle.getCorpNo()).lt("YearMonth_", ym1).eq("Status_", 0).build();
        mq.add("group by YearMonth_");
        mq.add("order by YearMonth_");
        mq.openReadonly();
        // If no pending earlier month exists, the current year-month stays as the reporting month.
        if (!mq.eof()) {
            ym1 = mq.getString("YearMonth_");
        }
        // A final copy is needed because the stream lambdas below capture it.
        final String ym = ym1;
        MysqlQuery wareShareQuery = new MysqlQuery(handle);
        // Card columns come from `wi.*`; the depreciation totals come from `ware_share_total`, and
        // the salvage percentage from the class.
        wareShareQuery.add("select wi.*,wc.WareName_,wc.SalvageValuePercent_,wt.Amount_,wt.CountAmount_,wt.Month_");
        wareShareQuery.add(",wt.ShareMonth_,wt.Finish_,wt.FinishYM_,wt.ShareDate_,wt.StartShare_,wt.BuyDate_,wt.It_");
        wareShareQuery.add("from %s wi", "ware_info");
        wareShareQuery.add("inner join %s wt on wi.CorpNo_=wt.CorpNo_ and wi.AssetNo_=wt.AssetNo_",
                "ware_share_total");
        wareShareQuery.add("inner join %s wc on wc.CorpNo_=wi.CorpNo_ and wi.ClassCode_=wc.ClassCode_",
                "ware_class");

        // 组装sql语
        SqlWhere where = wareShareQuery.addWhere();
        where.eq("wt.CorpNo_", handle.getCorpNo());
        // The three `like` tests are joined with OR, so the text may match the asset number, the
        // spec or the class name.
        if (headIn.hasValue("searchText")) {
            String searchText = headIn.getString("searchText");
            where.AND().like("wi.AssetNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("wi.WareSpec_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("wc.WareName_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("DeptCode_")) {
            where.eq("wi.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            where.eq("wt.Finish_", headIn.getString("Finish_"));
        }
        where.build();

        // 根据sql语句查询数据
        wareShareQuery.openReadonly();

        // 遍历查数据
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Per asset the monthly rate is (1 - salvage%) / total months * 100 to three decimals; for
        // example 5% salvage over 60 months gives 0.95 / 60 * 100 = 1.583.
        while (wareShareQuery.fetch()) {
            // 固定资产编号
            String assetNo = wareShareQuery.getString("AssetNo_");

            // 资产部门名称
            wareShareQuery.setValue("DeptName", findDeptBatch.getOrDefault(DeptEntity::getName_, wareShareQuery.getString("DeptCode_")));
            // 月折旧率：（1-预计净残值率）/折旧月数*100
            wareShareQuery.setValue("MonthlyDepreciationRate", Utils.roundTo(
                    ((1 - wareShareQuery.getDouble("SalvageValuePercent_"))
                            / wareShareQuery.getDouble("TotalDeprecationMonth_") * 100),
                    -3));

            // Loads every detail row of this asset, one lookup per result row, and the sums below
            // are computed in memory from that set.
            Set<WareShareDetailEntity> wareShare = EntityQuery.findMany(handle, WareShareDetailEntity.class,
                    t -> t.eq("AssetNo_", assetNo));

            // 期初折旧额：统计年月之前已折旧金额合计
            double originalDeprecationAmount = wareShare.stream()
                    .filter(t -> t.getStatus_() == 1 && Integer.valueOf(t.getYearMonth_()) < Integer.valueOf(ym))
                    .mapToDouble(value -> value.getAmount_())
                    .sum();
            // The opening amount counts only posted rows (`Status_` 1) of earlier months; months
            // are compared as integers, so 202312 is below 202401.
            wareShareQuery.setValue("OriginalDeprecationAmount_", Utils.roundTo(originalDeprecationAmount, -2));
            // 期初净残额：期初余额-期初折旧额
            wareShareQuery.setValue("OriginalBalance", Utils.roundTo(
                    wareShareQuery.getDouble("OriginalValue_") - wareShareQuery.getDouble("OriginalDeprecationAmount_"), -2));

            // 本期折旧额
            Double currentDepreciation = wareShare.stream().filter(t -> t.getYearMonth_().equals(ym))
                    .map(t -> t.getAmount_())
                    .findFirst()
                    .orElse(0.0);

            // Takes the first detail row of the reporting month whatever its status, and 0 if that
            // month has no row.
            wareShareQuery.setValue("AmountMonth", Utils.roundTo(currentDepreciation, -2));

            // 本年折旧额累计：本年截至统计年月的折旧合计
            double yearDepreciation = wareShare.stream()
                    .filter(t -> t.getYearMonth_().startsWith(ym.substring(0, 4))
                            && Integer.valueOf(t.getYearMonth_()) <= Integer.valueOf(ym))
                    .mapToDouble(value -> value.getAmount_())
                    .sum();
            // The year total covers rows whose month starts with the reporting year and is not
            // later than the reporting month; unlike the opening amount it does not filter on
            // `Status_`.
            wareShareQuery.setValue("AmountYear_", Utils.roundTo(yearDepreciation, -2));

            // 期末原值：卡片原值（资产变动单已增减原值，OriginalInc_/OriginalDec_ 只记其增减）
            wareShareQuery.setValue("EndValue", wareShareQuery.getDouble("OriginalValue_"));
            // 期末累计折旧：期初折旧额+拟减资增减+本期折旧额
            wareShareQuery.setValue("EndAmount",
                    wareShareQuery.getDouble("OriginalDeprecationAmount_") + wareShareQuery.getDouble("ReadyInc_")
                            + wareShareQuery.getDouble("ReadyDec_") + wareShareQuery.getDouble("AmountMonth"));
            // 期末余额：期初余额-累计折旧
            wareShareQuery.setValue("EndBalance", Utils.roundTo(
                    wareShareQuery.getDouble("EndValue") - wareShareQuery.getDouble("EndAmount"), -2));

        }
        // 将查询的数据跟着返回结果
        return wareShareQuery.setOk();
    }

    /**
     * 查询资产卡片的折旧明细
     * 
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    public boolean wareShareDetail() throws DataValidateException, DataQueryException {
        // Lists the depreciation schedule of one asset with account and department names, a
        // running total per row and totals in the head.
        DataRow headIn = dataIn().head();

        // 资产编号
        DataValidateException.stopRun("资产代码不允许为空！", !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "ware_share_detail");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("AssetNo_", assetNo).build();
        // Stops with an error when the asset has no schedule rows at all.
        cdsTmp.open();

        // 没有折旧明细则跳出方法
        DataValidateException.stopRun("没有找到资产", cdsTmp.eof());

        // The output receives the detail rows first; name and spec from the goods record are then
        // copied into each of them.
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // A second lookup fetches name and spec once, since the detail table does not hold them.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select wb.WareName_,wb.WareSpec_ from %s wi", "ware_info");
        ds.add("inner join %s wb on wi.CorpNo_=wb.CorpNo_ and wi.WareCode_=wb.WareCode_", "ware_basic");
        ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wi.AssetNo_", assetNo).build();
        ds.open();
        DataValidateException.stopRun("没有找到资产", ds.eof());

        String wareName = ds.getString("WareName_");
        String wareSpec = ds.getString("WareSpec_");

        BatchCache<DeptEntity> dept = EntityQuery.findBatch(this, DeptEntity.class);
        // Both sums are built over the whole output in one pass and are written to the head after
        // the loop.
        double accumulatedMonthlyDepreciation = 0;
        double drCrAmount = 0;
        // 遍历
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("WareName_", wareName);
            dataOut.setValue("WareSpec_", wareSpec);

            // Account names are looked up only for codes that are filled, so rows without a code
            // keep no name field.
            if (dataOut.current().hasValue("CrAccCode_")) {
                dataOut.setValue("CrAccName", FinanceTools.GetAccName(this, dataOut.getString("CrAccCode_")));
            }

            if (dataOut.current().hasValue("DrAccCode_")) {
                dataOut.setValue("DrAccName", FinanceTools.GetAccName(this, dataOut.getString("DrAccCode_")));
            }

            if (dataOut.current().hasValue("FAAccCode_")) {
                dataOut.setValue("FAAccName", FinanceTools.GetAccName(this, dataOut.getString("FAAccCode_")));
            }

            dataOut.setValue("DeptName_", dept.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));

            // 计算累计月折旧 = 累加 本期应提折旧
            accumulatedMonthlyDepreciation += dataOut.getDouble("Amount_");
            // The running total is the sum of `Amount_` up to this row; with amounts 100, 120, 120
            // the rows show 100, 220, 340.
            dataOut.setValue("AccumulatedMonthlyDepreciation", accumulatedMonthlyDepreciation);

            // 借方金额总和
            if (dataOut.getInt("Trans_") == 1 && !Utils.isEmpty(dataOut.getString("AccNo_"))) {
                // Only rows with `Trans_` 1 and a voucher number add to the posted sum.
                drCrAmount += dataOut.getDouble("Amount_");
            }
        }
        // Debit and credit totals both get the same posted sum, so the head always balances;
        // `Amount_` gets the sum of all rows.
        dataOut.head().setValue("DrAmount", drCrAmount);
        dataOut.head().setValue("CrAmount", drCrAmount);
        dataOut.head().setValue("Amount_", accumulatedMonthlyDepreciation);

        return true;
    }

    /**
     * 资产折旧明细表
     * 
     * @return
     */
    public boolean searchWareShareDetail() {
        // Lists transferred depreciation rows (`Trans_` true) with goods name, spec and
        // department, optionally for one month or one department.
        DataRow headIn = dataIn().head();

        // 定义sql表达式
        BuildQuery f = new BuildQuery(this);
        f.add("select wsd.*,wb.WareName_,wb.WareSpec_,wi.DeptCode_");
        f.add("from %s wsd ", "ware_share_detail");
        f.add("inner join %s wi on wi.CorpNo_=wsd.CorpNo_ and wi.AssetNo_=wsd.AssetNo_", "ware_info");
        f.add("inner join %s wb on wb.CorpNo_=wi.CorpNo_ and wi.WareCode_=wb.WareCode_", "ware_basic");

        // 组装sql语句
        f.byField("wsd.CorpNo_", this.getCorpNo());
        // Only rows marked as transferred are listed.
        f.byField("wsd.Trans_", true);
        // 按年月查询
        if (headIn.hasValue("YearMonth_")) {
            f.byField("wsd.YearMonth_", headIn.getString("YearMonth_"));
        }
        // 按部门查询
        if (headIn.hasValue("DeptCode_")) {
            f.byField("wi.DeptCode_", headIn.getString("DeptCode_"));
        }

        // The query result is not appended as a whole; each row is copied into the output and then
        // given names.
        MysqlQuery ds = f.open();

        DataSet dataOut = dataOut();

        // 遍历调整表格数据
        BatchCache<Acctype2Entity> findAccBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (ds.fetch()) {
            // 追加表格内容
            dataOut.append().copyRecord(ds.current());
            // 根据CrAccCode取科目名称
            String crAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataOut.getString("CrAccCode_"));
            dataOut.setValue("CrAccName", crAccName);
            // 根据DrAccCode取科目名称
            String drAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataOut.getString("DrAccCode_"));
            dataOut.setValue("DrAccName", drAccName);
            // 根据DeptCode取部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }

        return true;
    }

    /**
     * 下载单张固定资产卡片
     * 
     * @return
     * @throws DataValidateException
     */
    public boolean download() throws DataValidateException {
        // Returns the head row of one asset card with its class name.
        DataRow headIn = dataIn().head();

        // 资产编码
        DataValidateException.stopRun("资产编号不允许为空", !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");

        // 定义sql的语句
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select wi.*,wc.WareName_ from %s wi", "ware_info");
        ds.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_ and wc.Disable_=0",
                "ware_class");
        ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wi.AssetNo_", assetNo).build();
        ds.open();

        // The class join requires `Disable_` 0, so a card in a disabled class also reports "not
        // found".
        DataValidateException.stopRun("资产信息不存在", ds.eof());
        dataOut().head().copyValues(ds.current());
        return true;
    }

    /**
     * 用于修改预计残值
     * 
     * @return
     * @throws DataValidateException
     */
    public boolean modifyNetSalvage() throws DataValidateException {
        // Changes the expected net salvage value and remark of one card and rebuilds its
        // depreciation schedule if the value changed.
        DataRow headIn = dataIn().head();

        // 待修改的资产编号
        DataValidateException.stopRun("资产编号不允许为空", !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");
        // 新修改的预计残值
        double netSalvage = headIn.getDouble("NetSalvage_");
        // Zero is accepted; only negative values are rejected.
        DataValidateException.stopRun("设定残值不允许为负数", netSalvage < 0);

        // 定义sql语句表达式
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ware_info");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("AssetNo_", assetNo).build();
        ds.open();

        DataValidateException.stopRun("资产信息不存在", ds.eof());
        // The old value is read before the edit so the comparison below can tell whether the
        // schedule must be rebuilt.
        double oldNetSalvage = ds.getDouble("NetSalvage_");

        // 表数据更新
        ds.edit();
        ds.setValue("NetSalvage_", netSalvage);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        // The remark is always overwritten with the input value, even when the salvage value is
        // unchanged.
        ds.post();

        // 如果残值发生了变更，则要求更新折旧明细
        if (netSalvage != oldNetSalvage) {
            // Only this one asset's schedule is rebuilt; for example 500 changed to 600 rebuilds
            // it, while 500 to 500 saves only the remark.
            new CreateShareRecord(this, Collections.singletonList(assetNo)).reCreate();
        }
        return true;
    }

    /**
     * 下载固定资产卡片管理报表
     * 
     * @return
     */
    public boolean downloadReport() {
        // Builds the card report per asset for a year-month, with opening, current, year-to-date
        // and closing depreciation figures, a totals step, and either every row or one summary
        // row.
        DataRow headIn = dataIn().head();

        // 获取yearMonth，看是否存在；折旧汇总表不传年月，统计到当前年月
        String yearMonth = headIn.getString("YearMonth");
        // Without `YearMonth` the report runs for the current year-month; the date filter further
        // down still depends on the input field itself.
        if (Utils.isEmpty(yearMonth))
            yearMonth = new Datetime().getYearMonth();

        BuildQuery f = new BuildQuery(this);

        f.byField("wi.CorpNo_", this.getCorpNo());
        f.add(
                "select wi.AssetNo_,wi.WareSpec_,wi.TotalDeprecationMonth_,wi.DeprecationMonth_,wi.OriginalValue_,wi.AssetType_,");
        f.add(
                "wi.DeprecationAmount_,wc.WareName_,wc.Code_,wc.SalvageValuePercent_,wc.ServiceLife_,wst.Amount_,wi.OutDate_,");
        f.add("wi.OriginalValue_,wi.OriginalDeprecationAmount_ as OriDeprecationAmount_,");
        f.add("wc.OriginalDeprecationAmount_,wc.OriginalDecrease_,wr.OriginalDec_,wr.AmountInc_,wr.AmountDec_,wr.DeprecationChange_,");
        f.add("wr.ReadyInc_,wc.OriginalDecrease_ as ReadyDec_,wr.AmountYear_,wr.EndDecrease_,");
        f.add("cr.ActionNum_,cr.HandleExpense_,cr.SalvageIn_");

        // 根据是否合计折旧来完成数据连接
        if (!headIn.getBoolean("isCollect")) {
            // Detail status and amount are selected only in the detailed mode, because only that
            // mode joins `ware_share_detail`.
            f.add(",wsd.Status_,wsd.Amount_ as WSDAmount_");
        }

        f.add("from %s wi", "ware_info");
        f.add("inner join %s wc on wi.CorpNo_ = wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_ and wc.Disable_=0",
                "ware_class");
        f.add("inner join %s wst on wst.CorpNo_ = wi.CorpNo_ and wst.AssetNo_=wi.AssetNo_", "ware_share_total");

        // 根据是否合计报表
        if (!headIn.getBoolean("isCollect")) {
            // 根据是否连表
            if (headIn.hasValue("OnDetai_")) {
                // With `OnDetai_` set, assets without a matching detail row are dropped; otherwise
                // the left join keeps them with empty detail columns.
                f.add("inner join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_",
                        "ware_share_detail");
            } else {
                f.add("left join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_",
                        "ware_share_detail");
            }

            // 根据年月进行查找
            if (headIn.hasValue("YearMonth")) {
                // This text follows the join directly, so the month test becomes part of its ON
                // clause; with the left join, assets keep their row even when that month has no
                // detail.
                f.add("and YearMonth_='%s'", yearMonth);
            }
        }

        // Change and report records are left-joined, so assets without them still appear and read
        // zeros for those columns.
        f.add("left join %s wr on wr.CorpNo_ = wi.CorpNo_ and wr.AssetNo_=wi.AssetNo_", "ware_report_record");
        f.add("left join %s cr on cr.CorpNo_=wi.CorpNo_ and cr.AssetNo_=wi.AssetNo_", "ware_change_record");

        // 按查询条件文本进行查询
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] { "wi.WareCode_", "wi.ClassCode_", "wi.WareSpec_", "wc.WareName_", "wi.AssetNo_" },
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // `MaxRecord_` caps the card rows; the per-asset sums below are computed for all assets
        // regardless.
        f.open();

        DataSet ds = f.dataSet();
        ds.first();

        // The class name is looked up by the class's `Code_`, not by `ClassCode_`.
        BatchCache<WareClassRecordEntity> wareClassBatch = EntityQuery.findBatch(this, WareClassRecordEntity.class);

        // 年第一个月
        String startYearMonth = new Datetime(yearMonth).cut(Datetime.DateType.Month).getYearMonth();

        // 累计年折旧以及累计折旧
        MysqlQuery initAmount = new MysqlQuery(this);
        // One grouped query over posted rows gives, per asset, the year-to-date sum (from the
        // first month through the report month) and the sum of months before the report month.
        initAmount.add(
                "select AssetNo_,sum(case when YearMonth_ between '%s' and '%s' then Amount_ else 0 end) as Amount_,",
                startYearMonth, yearMonth);
        initAmount.add("sum(case when YearMonth_ < '%s' then Amount_ else 0 end) as All_Amount_ from %s", yearMonth,
                "ware_share_detail");
        initAmount.add("where CorpNo_= '%s' and Status_= 1", getCorpNo());
        initAmount.add("and YearMonth_ <= '%s'", yearMonth);
        initAmount.add("group by AssetNo_");
        initAmount.openReadonly();

        // The array holds index 0 = before-month total and index 1 = year-to-date total.
        Map<String, Double[]> result = new HashMap<>();
        while (initAmount.fetch()) {
            Double[] temp = new Double[2];
            temp[0] = initAmount.getDouble("All_Amount_");
            temp[1] = initAmount.getDouble("Amount_");
            result.put(initAmount.getString("AssetNo_"), temp);
        }

        // 默认值
        Double[] tacit = new Double[] { 0.0, 0.0 };

        // Assets missing from the map use the shared `{0, 0}` default, so they report no prior
        // depreciation.
        while (ds.fetch()) {
            // 资产类别
            ds.setValue("ClassName_",
                    wareClassBatch.getOrDefault(WareClassRecordEntity::getClassName_, ds.getString("Code_")));
            // 月折旧率
            ds.setValue("MonthlyDepreciationRate",
                    (1 - ds.getDouble("SalvageValuePercent_")) / ds.getDouble("TotalDeprecationMonth_"));

            // 期初折旧额、本年折旧额
            Double[] temp = result.getOrDefault(ds.getString("AssetNo_"), tacit);
            // 期初折旧额：当月之前的折旧合计
            ds.setValue("OriginalDeprecationAmount_", temp[0]);
            // 本年折旧额：本年初至当月的折旧合计
            ds.setValue("AmountYear_", temp[1]);

            // 期初净残额：（期初余额-期初折旧额）-拟减资折旧额
            ds.setValue("OriginalBalance", ds.getDouble("OriginalValue_") - ds.getDouble("OriginalDeprecationAmount_"));
            // Opening net subtracts the class's `OriginalDecrease_`, selected as both
            // `OriginalDecrease_` and `ReadyDec_`.
            ds.setValue("OriginalNet", ds.getDouble("OriginalBalance") - ds.getDouble("OriginalDecrease_"));

            // 根据资产卡片管理明细中得来，当月折旧金额
            ds.setValue("AmountMonth", ds.getInt("Status_") == 0 ? 0 : ds.getDouble("WSDAmount_"));

            // 期末余额：期初余额+本期减值+本期增值
            ds.setValue("EndValue", ds.getDouble("OriginalValue_") + ds.getDouble("OriginalInc_")
                    + ds.getDouble("OriginalDec_"));
            // 期末累计折旧：期初折旧额+拟减资增减+本期折旧额
            ds.setValue("EndAmount", ds.getDouble("OriginalDeprecationAmount_") + ds.getDouble("ReadyInc_")
                    + ds.getDouble("ReadyDec_") + ds.getDouble("AmountMonth"));
            // 期末余额：期初余额-累计折旧
            ds.setValue("EndBalance", ds.getDouble("EndValue") - ds.getDouble("EndAmount"));
            // 期末净额：期末余额-期末减值
            ds.setValue("EndNet", ds.getDouble("EndBalance") - ds.getDouble("EndDecrease_"));
            // 设定剩余折旧月份
            ds.setValue("LastMonth", ds.getDouble("TotalDeprecationMonth_") - ds.getDouble("DeprecationMonth_"));

            // `DelNum` is 1 on every row, so its total in the sum step counts the assets.
            ds.setValue("DelNum", 1);
        }

        // 定义sum对象
        SumRecord sum = new SumRecord(ds);
        // 需要统计的字段名称
        sum.addField(new String[] { "OriginalValue_", "OriginalDeprecationAmount_", "OriginalBalance",
                "OriginalDecrease_", "OriginalNet", "OriginalInc_", "OriginalDec_", "AmountInc_", "AmountDec_",
                "ReadyInc_", "ReadyDec_", "AmountMonth", "AmountYear_", "ActualAmountYear_", "EndValue", "EndAmount",
                "EndBalance", "EndNet", "EndDecrease_", "DelNum", "ActionNum_", "DeprecationChange_", "HandleExpense_",
                "SalvageIn_" });
        // Sums the listed columns over `ds`; names that the query never selects are included in
        // the list as well.
        sum.run(true);

        // Marks the record that is current after the sum step with type 2; the summary branch
        // overwrites it with 1.
        ds.setValue("AssetType_", "2");

        if (headIn.getBoolean("isCollect")) {
            ds.setValue("AssetType_", "1");
            // In summary mode only the last record of `ds` is returned; an empty `ds` has no last
            // record to copy.
            dataOut().append().copyRecord(ds.records().get(ds.size() - 1));
        } else {
            // In detailed mode every record, including the type mark, goes to the output.
            dataOut().appendDataSet(ds);
        }

        return true;
    }

    /**
     * 下载固定资产明细账
     * 
     * @return
     * @throws DataValidateException
     * @throws DataQueryException 
     */
    public boolean downloadWareDetailAccount() throws DataValidateException, DataQueryException {
        // Builds a fixed-asset ledger for one asset class between two dates from general-ledger
        // balances and posted vouchers: an opening row, one row per voucher with running balances,
        // month and year total rows at each month change, and a closing row.
        DataRow headIn = dataIn().head();

        DataSet dataOut = dataOut();

        // 以原值科目作为条件查询, 获取原值---累计折旧---减值准备的科目
        String crAccCode = "";
        String drAccCode = "";
        String mrAccCode = "";

        // The input field `ClassName_` holds the class key used to find the class record.
        String classCode = headIn.getString("ClassName_");
        Optional<WareClassRecordEntity> findOne = EntityQuery.findOne(this, WareClassRecordEntity.class, classCode);
        if (findOne.isPresent()) {
            WareClassRecordEntity current = findOne.get();
            // 资产类别的固定资产科目为原值科目，累计折旧科目（CrAccCode_）为累计折旧
            crAccCode = current.getFAAccCode_();
            drAccCode = current.getCrAccCode_();
            mrAccCode = current.getMrAccCode_();
        }

        // 供lambda中使用
        String crAccCode_ = crAccCode;
        // Effectively-final copies for the exception lambdas below.
        String drAccCode_ = drAccCode;
        String mrAccCode_ = mrAccCode;

        // All three accounts must be set on the class before anything is queried.
        DataValidateException.stopRun("原值科目代码不允许为空", Utils.isEmpty(crAccCode_));
        DataValidateException.stopRun("累计折旧科目代码不允许为空", Utils.isEmpty(drAccCode_));
        DataValidateException.stopRun("减值准备科目代码不允许为空", Utils.isEmpty(mrAccCode_));
        // 确认是否存在科目
        EntityQuery.findOne(this, Acctype2Entity.class, crAccCode)
                        .orElseThrow(() -> new DataQueryException(
                                        String.format("%s会计科目代码不存在", crAccCode_))); 
        // Each account code must also exist in `Acctype2Entity`, otherwise a `DataQueryException`
        // naming the code is thrown.
        EntityQuery.findOne(this, Acctype2Entity.class, drAccCode_)
        .orElseThrow(() -> new DataQueryException(
                        String.format("%s会计科目代码不存在", drAccCode_))); 
        EntityQuery.findOne(this, Acctype2Entity.class, mrAccCode_)
        .orElseThrow(() -> new DataQueryException(
                        String.format("%s会计科目代码不存在", mrAccCode_)));

        // 开始时间
        String startDate = headIn.getString("StartDate");
        // 结束时间
        String endDate = headIn.getString("EndDate");

        // 科目余额查询
        MysqlQuery query = new MysqlQuery(this);

        // 数据查询开始时间
        String dataYM = new Datetime(headIn.getString("StartDate")).getYearMonth();

        // 原值---累计折旧---减值准备---的发生额区间：开始时间所在年初至开始时间前一个月
        String startYM = new Datetime(headIn.getString("StartDate")).cut(Datetime.DateType.Month).getYearMonth();
        // `endYM` is the month before the start date; the debit and credit sums cover `startYM` to
        // `endYM`.
        String endYM = new Datetime(headIn.getString("StartDate")).inc(Datetime.DateType.Month, -1).getYearMonth();
        
        // When the start month is the first in its year, `endYM` falls in the previous year and
        // sorts below `startYM`, so `startYM` is pulled down to `endYM` to keep the range valid.
        if (Integer.parseInt(startYM) > Integer.parseInt(endYM)) {
            startYM = endYM;
        }

        // 期初余额 ，本期借方发生额，本期贷方发生额，期末余额

        // 1.原值
        query.add("select sum(case when AccCode_='%s' and YM_='%s' then InitAmount_ else 0 end) as InitAmount1_,", crAccCode,
                        dataYM);
        // Each account gets four conditional sums in one row: the opening balance of the start
        // month, debit and credit between `startYM` and `endYM`, and the closing balance for the
        // month equal to `endDate`.
        query.add("sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then DrAmount_ else 0 end) as DrAmount1_,",
                        crAccCode, startYM, endYM);
        query.add("sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then CrAmount_ else 0 end) as CrAmount1_,",
                        crAccCode, startYM, endYM);
        query.add("sum(case when AccCode_='%s' and YM_='%s' then EndAmount_ else 0 end) as EndAmount1_,", crAccCode,
                        endDate);
        
        // 2.累计折旧
        query.add("sum(case when AccCode_='%s' and YM_='%s' then InitAmount_ else 0 end) as InitAmount2_,", drAccCode,
                        dataYM);
        query.add("sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then DrAmount_ else 0 end) as DrAmount2_,",
                        drAccCode, startYM, endYM);
        query.add("sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then CrAmount_ else 0 end) as CrAmount2_,",
                        drAccCode, startYM, endYM);
        query.add("sum(case when AccCode_='%s' and YM_='%s' then EndAmount_ else 0 end) as EndAmount2_,", drAccCode,
                        endDate);
        
        // 3.减值准备
        query.add("sum(case when AccCode_='%s' and YM_='%s' then InitAmount_ else 0 end) as InitAmount3_,", mrAccCode,
                        dataYM);
        query.add("sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then DrAmount_ else 0 end) as DrAmount3_,",
                        mrAccCode, startYM, endYM);
        query.add("sum(case when AccCode_='%s' and YM_ between '%s' and '%s' then CrAmount_ else 0 end) as CrAmount3_,",
                        mrAccCode, startYM, endYM);
        query.add("sum(case when AccCode_='%s' and YM_='%s' then EndAmount_ else 0 end) as EndAmount3_", mrAccCode,
                        endDate);

        query.add("from %s", "AC_Amount2");

        // The row filter spans `startYM` to `endDate` and only the three accounts; the CASE tests
        // inside each sum pick the months each column needs.
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.between("YM_", startYM, endDate);
        where.in("AccCode_", Arrays.asList(crAccCode, drAccCode, mrAccCode));
        where.build();

        // The query always returns one aggregate row, so its values are read without a `fetch`.
        query.openReadonly();

        // 期初数据
        // 记录行 data_out
        dataOut.append();
        // Opening row: net book value = original value - accumulated depreciation - reserve.
        dataOut.setValue("Remark_", "期初余额");
        dataOut.setValue("OriginalAmount_", query.getDouble("InitAmount1_"));
        dataOut.setValue("DeprecationAmount_", query.getDouble("InitAmount2_"));
        dataOut.setValue("EndBalance", query.getDouble("InitAmount1_") - query.getDouble("InitAmount2_"));
        dataOut.setValue("ReadyDrAmount_", query.getDouble("InitAmount3_"));
        dataOut.setValue("EndNet", dataOut.getDouble("EndBalance") - query.getDouble("InitAmount3_"));

        // 凭证相关数据
        MysqlQuery tranQuery = new MysqlQuery(this);
        // Voucher lines are summed per voucher number, one output row per voucher with debit and
        // credit per account.
        tranQuery.add("select th.TBNo_,th.TBDate_,tb.Name_,tb.Remark_,");
        tranQuery.add("sum(case when tb.AccCode_='%s' then tb.DrAmount_ else 0 end) as DrAmount1_,", crAccCode);
        tranQuery.add("sum(case when tb.AccCode_='%s' then tb.CrAmount_ else 0 end) as CrAmount1_,", crAccCode);
        tranQuery.add("sum(case when tb.AccCode_='%s' then tb.DrAmount_ else 0 end) as DrAmount2_,", drAccCode);
        tranQuery.add("sum(case when tb.AccCode_='%s' then tb.CrAmount_ else 0 end) as CrAmount2_,", drAccCode);
        tranQuery.add("sum(case when tb.AccCode_='%s' then tb.DrAmount_ else 0 end) as DrAmount3_,", mrAccCode);
        tranQuery.add("sum(case when tb.AccCode_='%s' then tb.CrAmount_ else 0 end) as CrAmount3_", mrAccCode);

        tranQuery.add("from %s th inner join %s tb ", "AC_TranH", "AC_TranB");
        // Only vouchers with `Final_` true are counted.
        tranQuery.add("on th.CorpNo_ = tb.CorpNo_ and th.TBNo_ = tb.TBNo_ and th.It_ = tb.Pit_ and th.Final_ = true ");

        SqlWhere tranWhere = tranQuery.addWhere();
        tranWhere.eq("th.CorpNo_", this.getCorpNo());
        // The voucher range runs from the start date to the end of the month of the end date.
        tranWhere.between("th.TBDate_", new Datetime(startDate), new Datetime(endDate).toMonthEof());
        tranWhere.in("tb.AccCode_", Arrays.asList(crAccCode, drAccCode, mrAccCode));
        tranWhere.build();

        // Vouchers are ordered by date so month and year breaks in the loop follow in sequence.
        tranQuery.add("group by th.TBNo_");
        tranQuery.add("order by th.TBDate_");
        tranQuery.openReadonly();

        // 确认借贷方
        SqlWhere where1 = SqlWhere.create(Acctype2Entity.class);
        where1.eq("CorpNo_", this.getCorpNo());
        where1.in("Code_", Arrays.asList(crAccCode, drAccCode, mrAccCode));
        // Loads the three account records to learn each account's `DrCr_` side, which decides how
        // `amount` moves the balances.
        DataSet dataSet = EntityMany.open(this, Acctype2Entity.class, where1.build()).dataSet();

        // key=AccCode,result=科目借贷方标识
        Map<String, Boolean> boolMap = new HashMap<>();
        // Keyed by account code; `boolMap.get` for an account absent from this set returns null.
        while (dataSet.fetch()) {
            boolMap.put(dataSet.getString("Code_"), dataSet.getBoolean("DrCr_"));
        }
        
        // 月度合计---年度累计
        DataRow monthTotalRow = new DataRow();
        DataRow yearTotalRow = new DataRow();

        // 合计行--数据
        yearTotalRow.setValue("OriginalDrAmount_", query.getDouble("DrAmount1_"));
        // The year total starts from the debit and credit sums between year start and the month
        // before the start date, so it covers the whole year so far.
        yearTotalRow.setValue("OriginalCrAmount_", query.getDouble("CrAmount1_"));
        yearTotalRow.setValue("DeprecationDrAmount_", query.getDouble("DrAmount2_"));
        yearTotalRow.setValue("DeprecationCrAmount_", query.getDouble("CrAmount2_"));
        yearTotalRow.setValue("ReadyDecDrAmount_", query.getDouble("DrAmount3_"));
        yearTotalRow.setValue("LenderDrAmount_", query.getDouble("CrAmount3_"));

        // 累计行
        double originalAmount = query.getDouble("InitAmount1_");
        // Running balances start at the opening balances and move with each voucher.
        double deprecationAmount = query.getDouble("InitAmount2_");
        double readyDrAmount = query.getDouble("InitAmount3_");

        // 记录比较的月份
        String ym = "";
        // `ym` holds only the month number of the previous voucher, as text; empty before the
        // first voucher.
        int year = 0;
        // 先记录行--
        while (tranQuery.fetch()) {
            // 比较现记录的月份与上条记录的月份
            String ym2 = "" + tranQuery.getDatetime("TBDate_").get(Datetime.DateType.Month);

            // 月时间不同时  
            if (!"".equals(ym) && !ym.equals(ym2)) {
                // 插入月合计条
                dataOut.append();
                // At a month change the month total and year total of the finished month are
                // written before the new voucher row, and the month total starts again.
                dataOut.copyRecord(monthTotalRow);
                
                // 立即重置月合计行
                monthTotalRow = new DataRow();
                
                // 插入年合计条
                dataOut.append();
                dataOut.copyRecord(yearTotalRow);
                
                // 如果是跨年时 年合计---重构一行
                if (year < tranQuery.getDatetime("TBDate_").get(Datetime.DateType.Year)){
                    // The year total starts again only when the year of the new voucher is greater
                    // than that of the previous one.
                    yearTotalRow = new DataRow();
                }
            }
            
            // Both trackers are updated before the voucher row is written, so the month total
            // label below shows the current month.
            ym = ym2;
            year = tranQuery.getDatetime("TBDate_").get(Datetime.DateType.Year);
            
            // 插入凭证明细行
            dataOut.append();

            // ---累计行计算---
            originalAmount = amount(boolMap.get(crAccCode), originalAmount, tranQuery.getDouble("DrAmount1_"),
                            tranQuery.getDouble("CrAmount1_"));
            // Each balance moves by this voucher's debit or credit according to the account side.
            deprecationAmount = amount(boolMap.get(drAccCode), deprecationAmount, tranQuery.getDouble("DrAmount2_"),
                            tranQuery.getDouble("CrAmount2_"));
            readyDrAmount = amount(boolMap.get(mrAccCode), readyDrAmount, tranQuery.getDouble("DrAmount3_"),
                            tranQuery.getDouble("CrAmount3_"));

            // Voucher rows show date, voucher number and the line name as remark.
            dataOut.setValue("DateScope", tranQuery.getString("TBDate_"));
            dataOut.setValue("AccNo_", tranQuery.getString("TBNo_"));
            dataOut.setValue("Remark_", tranQuery.getString("Name_"));

            // 1.原值
            dataOut.setValue("OriginalDrAmount_", tranQuery.getDouble("DrAmount1_"));
            dataOut.setValue("OriginalCrAmount_", tranQuery.getDouble("CrAmount1_"));
            dataOut.setValue("OriginalAmount_", originalAmount);

            // 2.累计
            dataOut.setValue("DeprecationDrAmount_", tranQuery.getDouble("DrAmount2_"));
            dataOut.setValue("DeprecationCrAmount_", tranQuery.getDouble("CrAmount2_"));
            dataOut.setValue("DeprecationAmount_", deprecationAmount);
            dataOut.setValue("EndBalance", originalAmount - deprecationAmount);

            // 3.准备
            dataOut.setValue("ReadyDecDrAmount_", tranQuery.getDouble("DrAmount3_"));
            dataOut.setValue("LenderDrAmount_", tranQuery.getDouble("CrAmount3_"));
            dataOut.setValue("ReadyDrAmount_", readyDrAmount);

            // 4.期末净额=原值-累计折旧-减值准备
            dataOut.setValue("EndNet", originalAmount - deprecationAmount - readyDrAmount);

            // --月合计计算---
            monthTotalRow.setValue("Remark_", String.format("第%s期合计", ym));

            // 1.原值合计=上月份1.原值合计+本期借方
            monthTotalRow.setValue("OriginalDrAmount_", monthTotalRow.getDouble("OriginalDrAmount_") + tranQuery.getDouble("DrAmount1_"));
            // Month totals add up this month's debits and credits; the original-value balance is
            // the running one at the last voucher so far.
            monthTotalRow.setValue("OriginalCrAmount_", monthTotalRow.getDouble("OriginalCrAmount_") + tranQuery.getDouble("CrAmount1_"));
            
            monthTotalRow.setValue("OriginalAmount_", originalAmount);

            // 2.累计折旧合计=上月份累计折旧合计+本期借方发生
            monthTotalRow.setValue("DeprecationDrAmount_",
                            monthTotalRow.getDouble("DeprecationDrAmount_") + tranQuery.getDouble("DrAmount2_"));
            monthTotalRow.setValue("DeprecationCrAmount_",
                            monthTotalRow.getDouble("DeprecationCrAmount_") + tranQuery.getDouble("CrAmount2_"));
            
            // 直接获取月期末数据
            monthTotalRow.setValue("DeprecationAmount_", query.getDouble("EndAmount2_"));
            // The month total's depreciation and balance figures come from the period-end balance
            // query, not from the running balances.
            monthTotalRow.setValue("EndBalance", query.getDouble("EndAmount1_") - query.getDouble("EndAmount2_"));

            // 3.准备
            monthTotalRow.setValue("ReadyDecDrAmount_",
                            monthTotalRow.getDouble("ReadyDecDrAmount_") + tranQuery.getDouble("DrAmount3_"));
            monthTotalRow.setValue("LenderDrAmount_",
                            monthTotalRow.getDouble("LenderDrAmount_") + tranQuery.getDouble("CrAmount3_"));
            monthTotalRow.setValue("ReadyDrAmount_", query.getDouble("EndAmount3_"));

            // Month net uses the balance of the voucher row just written minus the period-end
            // reserve.
            monthTotalRow.setValue("EndNet", dataOut.getDouble("EndBalance") - query.getDouble("EndAmount3_"));

            // --年累计计算---
            yearTotalRow.setValue("Remark_", "本年累计");
            // 判断需要累加的科目进行累加
            // 1.原值
            yearTotalRow.setValue("OriginalDrAmount_", yearTotalRow.getDouble("OriginalDrAmount_") + tranQuery.getDouble("DrAmount1_"));
            // Year totals add debits and credits on top of the pre-period sums and carry the
            // running balances.
            yearTotalRow.setValue("OriginalCrAmount_", yearTotalRow.getDouble("OriginalCrAmount_") + tranQuery.getDouble("CrAmount1_"));
            
            yearTotalRow.setValue("OriginalAmount_", originalAmount);

            // 2.累计折旧
            yearTotalRow.setValue("DeprecationDrAmount_", yearTotalRow.getDouble("DeprecationDrAmount_") + tranQuery.getDouble("DrAmount2_"));
            yearTotalRow.setValue("DeprecationCrAmount_", yearTotalRow.getDouble("DeprecationCrAmount_") + tranQuery.getDouble("CrAmount2_"));
            yearTotalRow.setValue("DeprecationAmount_", deprecationAmount);
            yearTotalRow.setValue("EndBalance", query.getDouble("EndAmount1_") - query.getDouble("EndAmount2_"));

            // 3.准备
            yearTotalRow.setValue("ReadyDecDrAmount_", yearTotalRow.getDouble("ReadyDecDrAmount_") + tranQuery.getDouble("DrAmount3_"));
            yearTotalRow.setValue("LenderDrAmount_", yearTotalRow.getDouble("LenderDrAmount_") + tranQuery.getDouble("CrAmount3_"));
            yearTotalRow.setValue("ReadyDrAmount_", readyDrAmount);

            yearTotalRow.setValue("EndNet", originalAmount - deprecationAmount - readyDrAmount);
        }

        // 插入最后的月合计条
        dataOut.append();
        // After the loop the last month and year totals are always written, even when no voucher
        // matched and both rows are empty.
        dataOut.copyRecord(monthTotalRow);

        // 插入年合计条
        dataOut.append();
        dataOut.copyRecord(yearTotalRow);
        
        // 期末余额数据
        dataOut.append();
        // Closing row repeats the period-end balances from the first query.
        dataOut.setValue("Remark_", "期末余额");
        dataOut.setValue("OriginalAmount_", query.getDouble("EndAmount1_"));
        dataOut.setValue("DeprecationAmount_", query.getDouble("EndAmount2_"));
        dataOut.setValue("EndBalance", query.getDouble("EndAmount1_") - query.getDouble("EndAmount2_"));
        dataOut.setValue("ReadyDrAmount_", query.getDouble("EndAmount3_"));
        dataOut.setValue("EndNet", dataOut.getDouble("EndBalance") - query.getDouble("EndAmount3_"));

        return true;
    }

    // 判断科目借贷方来增加或减少余额
    private double amount(boolean drCr, double amount, double drAmount, double crAmount) {
        // Only one side moves per call: a non-zero debit ignores the credit. With `drCr` true and
        // balance 100, debit 30 gives 70; debit 0 and credit 20 gives 120; with `drCr` false the
        // signs swap.
        if (drCr) {
            // drCr为true时：借方减少，贷方增加
            if (drAmount != 0) {
                amount -= drAmount;
            } else {
                amount += crAmount;
            }
        } else {
            // drCr为false时：借方增加，贷方减少
            if (drAmount != 0) {
                amount += drAmount;
            } else {
                amount -= crAmount;
            }
        }
        return amount;
    }

    /**
     * 固定资产卡片管理表
     * 
     * @return
     */
    public boolean downloadCardManageReport() {
        // Builds the card management report: one row per card with class, department, account and
        // status details, plus opening, year-to-date and closing depreciation for a year-month.
        DataRow headIn = dataIn().head();

        // 获取yearMonth，看是否存在
        String yearMonth = headIn.getString("YearMonth");
        if (Utils.isEmpty(yearMonth))
            yearMonth = new Datetime().getYearMonth();

        BuildQuery f = new BuildQuery(this);
        f.byField("wi.CorpNo_", this.getCorpNo());

        f.add(
                "select wi.AssetNo_,wi.WareSpec_,wi.TotalDeprecationMonth_,wi.DeprecationMonth_,wi.OriginalValue_,");
        f.add("wi.Remark_,wi.DeprecationAmount_,wi.DeptCode_,wi.Price_,wi.Num_,wi.OutDate_,wi.InDate_,wi.CheckDate_,");
        f.add("wi.NetSalvage_,wi.UseStatus_,wi.OriginalDeprecationAmount_ as OriDeprecationAmount_,");
        f.add("wc.WareName_,wc.Code_,wc.SalvageValuePercent_,wc.ServiceLife_,wi.AssetType_,wc.Disable_,wi.Unit_,");
        f.add("wc.DeprecationMethod_,wc.DrAccCode_,wi.WorkUnit_,wi.EconomicUse_,wi.Location_,wi.Rate_,wi.Producer_,");
        f.add("wi.ProducerArea_,wi.Supplier_,wi.DocumentStaff_,wi.Verify_,wi.AccessEquip_,wi.IncMethod_,wi.OriginalInc_,wi.OriginalDec_,");
        f.add("wi.ValueIncMonth_,wb.Stock_,wb.Stock_+wb.UseNum_ as Total_,");
        f.add("wr.OriginalChange_,wc.OriginalDecrease_ as ReadyDec_,wr.ReadyDecChange_,wr.BuyDeprecationTotal_,wc.OriginalDeprecationAmount_,wr.DeprecationChange_,");
        f.add("cr.ActionTime_,cr.Action_,cr.HandleExpense_,cr.SalvageIn_,cr.ActionTime_,cr.Remark_ as HandleRemark,");
        f.add("wst.Amount_,wst.BuyDate_,wsd.Status_,wsd.Amount_ as WSDAmount_ from %s wi",
                "ware_info");
        // The class join has no `Disable_` test here, so cards in disabled classes are listed as
        // well.
        f.add("inner join %s wc on wi.CorpNo_ = wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_", "ware_class");
        f.add("left join %s wst on wst.CorpNo_=wi.CorpNo_ and wst.AssetNo_=wi.AssetNo_", "ware_share_total");

        // 根据是否连表
        if (headIn.hasValue("OnDetai_")) {
            // Same choice as the card report: `OnDetai_` keeps only assets with a detail row,
            // otherwise they stay with empty detail columns.
            f.add("inner join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_", "ware_share_detail");
        } else {
            f.add("left join %s wsd on wsd.CorpNo_ = wst.CorpNo_ and wsd.STuid_ = wst.UID_", "ware_share_detail");
        }
        // The month test follows the detail join, so it is part of that join's ON clause.
        f.add("and YearMonth_='%s'", yearMonth);

        // 插入库存表，库存
        f.add("inner join %s wb on wb.CorpNo_=wc.CorpNo_ and wb.ClassCode_=wc.ClassCode_ and wi.WareCode_ = wb.WareCode_", "ware_basic");

        // 插入卡片变更报表记录
        f.add("left join %s wr on wr.CorpNo_=wi.CorpNo_ and wr.AssetNo_=wi.AssetNo_", "ware_report_record");
        f.add("left join %s cr on cr.CorpNo_=wi.CorpNo_ and cr.AssetNo_=wi.AssetNo_", "ware_change_record");

        // 按资产编码查询
        if (headIn.hasValue("AssetNo_")) {
            f.byField("wi.AssetNo_", headIn.getString("AssetNo_"));
        }

        // 按查询条件文本进行查询
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] { "wi.WareCode_", "wi.ClassCode_", "wi.WareSpec_", "wc.WareName_", "wi.AssetNo_" },
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // `MaxRecord_` limits the cards; the depreciation sums below are fetched only for the
        // cards actually returned.
        f.openReadonly();

        DataSet ds = f.dataSet();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<Acctype2Entity> findBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        BatchCache<WareClassRecordEntity> wareClassBatch = EntityQuery.findBatch(this, WareClassRecordEntity.class);

        // 获取所有资产编号
        List<String> list = (List<String>) ds.records().stream().map(t -> t.getString("AssetNo_"))
                        .collect(Collectors.toList());
        
        // Year start as an integer, for the numeric comparison in the year-to-date filter.
        int startYearMonth = Integer.parseInt(new Datetime(yearMonth).cut(Datetime.DateType.Month).getYearMonth());

        Map<String, Double> originalDeprecationAmountMap = new HashMap<>();
        Map<String, Double> amountYearMap = new HashMap<>();

        // With no cards the maps stay empty and no detail query runs.
        if (!Utils.isEmpty(list)) {
            String finalYearMonth = yearMonth;
            // One query loads every posted detail row up to the report month for all listed cards.
            DataSet initAmount = EntityQuery.findDataSet(this, WareShareDetailEntity.class,
                            where -> where.eq("CorpNo_", this.getCorpNo()).in("AssetNo_", list)
                                            .eq("Status_", 1).lte("YearMonth_", finalYearMonth));

            // 计算期初汇总
            originalDeprecationAmountMap = initAmount
                            .records().stream().filter(row -> !finalYearMonth.equals(row.getString("YearMonth_")))
                            .collect(Collectors.groupingBy(g -> g.getString("AssetNo_"), Collectors.summingDouble(s -> s.getDouble("Amount_"))));
            
            // 计算年累计汇总
            amountYearMap = initAmount
                            .records().stream().filter(row -> row.getInt("YearMonth_") >= startYearMonth)
                            .collect(Collectors.groupingBy(g -> g.getString("AssetNo_"), Collectors.summingDouble(s -> s.getDouble("Amount_"))));
        }
        ds.first();
        // Per card: fallbacks for empty dates, names, salvage value, remaining months and the
        // closing figures.
        while (ds.fetch()) {
            // 资产类别
            ds.setValue("ClassName_",
                            wareClassBatch.getOrDefault(WareClassRecordEntity::getClassName_, ds.getString("Code_")));
            // An empty action time falls back to the in-stock date.
            if (ds.getDatetime("ActionTime_").isEmpty()) {
                ds.setValue("ActionTime_", ds.getValue("InDate_"));
            }

            ds.setValue("DeptName",
                            findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
            ds.setValue("SalvageValue",
                            Utils.roundTo(ds.getDouble("OriginalValue_") * ds.getDouble("SalvageValuePercent_"), -2));
            // The numeric depreciation method is replaced by its text from `TypeSet`, keyed by the
            // number as a string.
            ds.setValue("DeprecationMethod_",
                            TypeSet.getDeprecationMethod().get(String.valueOf(ds.getInt("DeprecationMethod_"))));

            ds.setValue("DrAccName", findBatch.getOrDefault(Acctype2Entity::getName_, ds.getString("DrAccCode_")));

            // 验收日期检测，没有则使用入库日期
            if (ds.getFastDate("CheckDate_").isEmpty()) {
                ds.setValue("CheckDate_", ds.getValue("InDate_"));
            }
            // `Year` is taken after the fallback, so cards without a check date use the year of
            // the in-stock date.
            ds.setValue("Year", ds.getFastDate("CheckDate_").getYear());
            // Remaining months = total months - months depreciated, for example 60 - 12 = 48.
            ds.setValue("LastDeprecation", ds.getDouble("TotalDeprecationMonth_") - ds.getDouble("DeprecationMonth_"));
            ds.setValue("EndValue", ds.getDouble("OriginalValue_"));
            // 状态为待折旧时，本期折旧为0
            ds.setValue("AmountMonth",
                            ds.getInt("Status_") == 0 ? 0 : ds.getDouble("WSDAmount_"));

            String assetNo = ds.getString("AssetNo_");

            // 1.计算年累计
            double amountYear = amountYearMap.get(assetNo) == null ? 0.0 : Utils.roundTo(amountYearMap.get(assetNo), -2);
            // 2.计算期初折旧
            double originalDeprecationAmount = originalDeprecationAmountMap.get(assetNo) == null ? 0.0 : Utils.roundTo(originalDeprecationAmountMap.get(assetNo), -2);

            // Sums come from the maps built above and are rounded to two decimals; cards with no
            // posted rows get 0.
            ds.setValue("AmountYear_", amountYear);
            ds.setValue("OriginalDeprecationAmount_", originalDeprecationAmount);
            ds.setValue("EndAmount", ds.getDouble("OriginalDeprecationAmount_")
                            + ds.getDouble("AmountMonth"));

            // 期末余额：期末原值（卡片原值，资产变动单已增减）-累计折旧
            ds.setValue("EndBalance", ds.getDouble("EndValue") - ds.getDouble("EndAmount"));

            // Takes characters 5 and 6 of the `CheckDate_` text, after the fallback above.
            ds.setValue("Between", ds.getString("CheckDate_").substring(5, 7));
        }

        // All card rows go to the output.
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Creates an asset card from the input head: checks required fields and the closed-period
     * rule, writes card, goods and stock rows, and for a fixed asset creates the depreciation
     * schedule and processes the months from the in-stock month up to the current month.
     */
    public boolean append() throws ServiceException, DataException {
        // The lock is taken before the transaction opens and released in `finally` after it
        // closes; `getAssetNo` and `createWareCode` take it again on the same thread, which
        // `ReentrantLock` allows.
        WARE_INFO_LOCK.lock();
        try (Transaction tx = new Transaction(this);) {
            DataRow record = dataIn().head();
            // The department becomes both the asset department and the keeping department of the
            // new card.
            String deptCode = (String) record.getString("DeptCode_");
            DataValidateException.stopRun("部门不得为空！", Utils.isEmpty(deptCode));
            DataValidateException.stopRun("增加方式不得为空！", Utils.isEmpty(record.getString("IncMethod_")));
            DataValidateException.stopRun("资产编号不得为空！", Utils.isEmpty(record.getString("WareCode_")));
            DataValidateException.stopRun("原值不得为空！", Utils.isEmpty(record.getString("OriginalValue_")));
            // `Num_` must be positive; `appendToWareInfo` divides by it for the unit price.
            DataValidateException.stopRun("数量不得小于等于0！", record.getDouble("Num_") <= 0);

            // 验收日期取当天，入库日期未填时也取当天
            FastDate checkDate = new FastDate();
            // An empty in-stock date means today, so back-filling further down happens only for
            // dates in earlier months.
            Datetime inDate = Utils.isEmpty(record.getString("InDate_")) ? new Datetime()
                    : record.getDatetime("InDate_");
            // The closed-period check runs on the in-stock month before anything is written.
            TAppACLockedSet.checkFinancialColse(this, inDate.getYearMonth()); // 结账检查

            // Returns the new asset number, also written to the output head for the caller.
            String assetNo = appendToWareInfo(record, deptCode, inDate, checkDate);
            // 输出资产编号
            dataOut().head().setValue("AssetNo_", assetNo);

            // 只有固定资产纳入折旧管理
            if (record.getEnum("AssetType_", AssetTypeEnum.class) == AssetTypeEnum.固定资产) {
                // 新增固定资产时，需要生成好固定资产折旧信息
                new CreateShareRecord(this, Arrays.asList(assetNo)).run(record.getString("CrAccCode_"),
                        record.getString("DrAccCode_"), record.getString("FAAccCode_"));

                // 入库月份早于当前月时，逐月处理之前月份的折旧明细
                String startShare = inDate.getYearMonth();
                // Year-months are compared as `yyyyMM` text of equal length, so string order
                // matches calendar order.
                if (startShare.compareTo(checkDate.getYearMonth()) < 0) {
                    SvrShareDetailFinish obj = Application.getBean(this, SvrShareDetailFinish.class);
                    // Calls `updateShareDetail` once per month from the in-stock month up to, but
                    // not including, the current month; three earlier months mean three calls.
                    for (String begin = startShare; begin.compareTo(checkDate.getYearMonth()) < 0; begin = new Datetime(begin).inc(Datetime.DateType.Month, 1).getYearMonth()) {
                        obj.dataIn().head().setValue("YM_", begin);
                        obj.dataIn().head().setValue("AssetNo_", assetNo);
                        obj.updateShareDetail();
                    }
                }
            }

            // Commits only after every step succeeded; an exception skips the commit while
            // `finally` still releases the lock.
            tx.commit();
        } finally {
            WARE_INFO_LOCK.unlock();
        }

        return true;
    }

    /**
     * Prepares an unsaved voucher for a card's original value: a head and two lines, debit to the
     * root asset account and credit with no account, returned in the output for the caller to
     * complete.
     */
    public boolean createAccBook() throws ServiceException, DataValidateException, DataQueryException {
        DataRow record = dataIn().head();
        String assetNo = record.getString("AssetNo_");
        if (Utils.isEmpty(assetNo)) {
            throw new DataValidateException("资产编号 %s 不得为空!");
        }

        // Stops when the asset module is not linked to the general ledger.
        if (!FinanceTools.isEnable(this, BusinessModuleImpl.PA)) {
            throw new DataValidateException("资产模组还未开启与总账连接，请先去系统参数设置！"); 
        }


        // 检查资产卡片是否已生成凭证
        WareInfoEntity wareInfoEntity = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("不存在 %s 对应的资产资料", assetNo)))
                .get();

        // A card that already has a voucher number is refused, so it gets no second voucher.
        if (!Utils.isEmpty(wareInfoEntity.getToAccNo_())) {
            throw new DataValidateException(String.format("该资产： %s 已存在会计凭证！", assetNo));
        }
        
        DataSet dataSet = new DataSet();
        // The description is built from the name of the card's increase method.
        String desc = String.format("资产卡片-%s",
                        WareInfoEntity.IncMethod.get(wareInfoEntity.getIncMethod_()).name());

        DataRow row = dataSet.head();
        row.setValue("TBDate_", wareInfoEntity.getInDate_());
        row.setValue("TB_", TBType.AC.name());
        row.setValue("TBNo_", TBType.AC.name());
        row.setValue("It_", 1);
        row.setValue("Status_", 0);
        row.setValue("Desc_", desc);
        row.setValue("Remark_", wareInfoEntity.getRemark_());
        row.setValue("AccType_", 0);
        row.setValue("Final_", false);
        row.setValue("AssetNo_", assetNo);

        // 借方增加
        String acc_1601 = AccBaseFactory.get(this).ACC_1100_ROOT();
        // The debit account is the root asset account from the account factory, with its name
        // looked up.
        String acc_1601_Name = FinanceTools.GetAccName(this, acc_1601);

        Double amount = wareInfoEntity.getOriginalValue_();
        // Both lines carry the full original value, so debit and credit are equal.
        dataSet.append().setValue("It_", 1).setValue("Pit_", 1).setValue("DrCr_", false).setValue("AccCode_", acc_1601)
                        .setValue("Name_", acc_1601_Name).setValue("Desc_", desc).setValue("DrAmount_", amount)
                        .setValue("Final_", false).setValue("Amount_", amount);

        // 贷方科目留空
        dataSet.append().setValue("It_", 2).setValue("Pit_", 1)
                                .setValue("DrCr_", true).setValue("AccCode_", "").setValue("Name_", "")
                                .setValue("Desc_", desc)
                                .setValue("CrAmount_", amount).setValue("Final_", false).setValue("Amount_", amount);
        // The prepared voucher is only returned; this method writes nothing to the database.
        dataOut().appendDataSet(dataSet, true);
        return true;
    }

    /**
     * Writes the card for `append` and returns its new asset number; called with `WARE_INFO_LOCK`
     * held and inside the caller's transaction.
     */
    private String appendToWareInfo(DataRow record, String deptCode, Datetime inDate, FastDate checkDate)
            throws ServiceException, DataException {
        String wareCode = (String) record.getString("WareCode_");
        // The ware code from the input must exist as a class record, otherwise creation stops.
        EntityOne.open(this, WareClassEntity.class, wareCode).isEmptyThrow(() -> new DataQueryException(String.format("资产档案 %s 不存在！", wareCode)));
        String wareSpec = (String) record.getString("WareSpec_");
        // Reuses the goods code of an existing goods row with the same class and spec, or makes a
        // new one.
        String wareInfoWareCode = this.getWareCode(wareCode, wareSpec);
        String unit = (String) record.getString("Unit_");
        double num = record.getDouble("Num_");
        // The goods row must exist before its stock is raised, so creation comes before
        // `updateWareStock`.
        this.createWareBasic(wareInfoWareCode, wareCode, (String) record.getString("WareName_"), unit, wareSpec);
        this.updateWareStock(wareInfoWareCode, num);
        double originalValue = record.getDouble("OriginalValue_");
        // Opened on the goods code so the new card can be inserted through it.
        EntityMany<WareInfoEntity> entityMany = EntityMany.open(this, WareInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("WareCode_", wareInfoWareCode));
        // The number is generated before the validation checks below; if one of them fails nothing
        // is inserted.
        String assetNo = this.getAssetNo(wareInfoWareCode);
        DataValidateException.stopRun("固定资产预计净残值率未设置", Utils.isEmpty(record.getString("SalvageValuePercent_")) || record.getDouble("SalvageValuePercent_") == 0.0D);
        DataValidateException.stopRun("固定资产折旧方法未设置", Utils.isEmpty(record.getString("DeprecationMethod_")) || record.getDouble("DeprecationMethod_") == 0.0D);
        // Net salvage = salvage percent * original value to four decimals; for example 0.05 *
        // 10000 = 500.
        double netSalvage = Utils.roundTo(record.getDouble("SalvageValuePercent_") * originalValue, -4);
        DataValidateException.stopRun("预计净残值不得大于固定资产原值", netSalvage > originalValue);
        DataValidateException.stopRun("预计净残值不得小于0", netSalvage < 0.0D);
        int totalDeprecationMonth = record.getInt("ServiceLife_");
        WareInfoEntity.IncMethod incMethod = (WareInfoEntity.IncMethod) record.getEnum("IncMethod_", WareInfoEntity.IncMethod.class);
        AssetTypeEnum assetType = (AssetTypeEnum) record.getEnum("AssetType_", AssetTypeEnum.class);
        // New cards start as "可领用" with no depreciation done; `SalvageValue_` starts at the full
        // original value.
        entityMany.insert((item) -> {
            item.setClassCode_(wareCode);
            item.setWareCode_(wareInfoWareCode);
            item.setWareSpec_(wareSpec);
            item.setAssetType_(assetType.ordinal());
            item.setAssetNo_(assetNo);
            item.setUnit_(unit);
            item.setDeptCode_(deptCode);
            item.setCustodyDeptCode_(deptCode);
            item.setUserCode_(this.getUserCode());
            // Unit price = original value / quantity to two decimals; for example 1000 / 3 =
            // 333.33.
            item.setPrice_(Utils.roundTo(originalValue / num, -2));
            item.setNum_(num);
            item.setUseStatus_(AssetStatus.可领用.ordinal());
            item.setRemark_(record.getString("Remark_"));
            item.setAccessEquip_(record.getString("AccessEquip_"));
            item.setVerify_(record.getString("Verify_"));
            item.setDocumentStaff_(record.getString("DocumentStaff_"));
            item.setSupplier_(record.getString("Supplier_"));
            item.setProducerArea_(record.getString("ProducerArea_"));
            item.setProducer_(record.getString("Producer_"));
            item.setRate_(record.getDouble("Rate_"));
            item.setLocation_(record.getString("Location_"));
            item.setEconomicUse_(record.getString("EconomicUse_"));
            item.setWorkUnit_(record.getString("WorkUnit_"));
            item.setCheckDate_(checkDate);
            item.setChangeDate_(checkDate);
            item.setInDate_(inDate);
            item.setOriginalValue_(originalValue);
            item.setDeprecationMethod_(record.getInt("DeprecationMethod_"));
            item.setNetSalvage_(netSalvage);
            item.setTotalDeprecationMonth_(totalDeprecationMonth);
            item.setOriginalDeprecationAmount_(0.0D);
            item.setDeprecationMonth_(0);
            item.setDeprecationAmount_(0.0D);
            item.setSalvageValue_(originalValue);
            item.setIncMethod_(incMethod.title());
        });
        (new SvrWareInfoLogs(this)).setCorpNo(this.getCorpNo()).setDeptCode(deptCode).setUserCode(this.getUserCode()).setAssetNo(assetNo).setTb("").setTbNo("").setIt(0).setAction(SvrWareInfoLogs.ActionType.生效.ordinal()).setActionTime(new Datetime()).setRemark("固定资产增加方式").setIncMethod(incMethod.name()).save();
        // A log entry with the effective action and the increase method is saved before the number
        // is returned.
        return assetNo;
    }

    /**
     * Adds the quantity to the goods row's stock; a missing row throws instead of creating one.
     */
    private void updateWareStock(String wareCode, double num) throws DataQueryException {
        EntityOne.open(this, WareBasicEntity.class, (Consumer<SqlWhere>) where -> where.eq("WareCode_", wareCode)).isEmptyThrow(() -> new DataQueryException("资产基本档不存在"))
                        .update((item) -> {
                            item.setStock_(item.getStock_() + num);
                        });
    }

    /**
     * Next asset number for a goods code: the highest five-character tail of existing numbers plus
     * one, zero-padded and upper-cased.
     */
    private String getAssetNo(String wareCode) {
        ReentrantLock lock = WARE_INFO_LOCK;
        String assetNo;
        try {
            lock.lock();
            MysqlQuery classInfo = new MysqlQuery(this);
            classInfo.add("select ifnull(Max(RIGHT(AssetNo_,5)),0) as MaxAssetNo_ from %s", new Object[]{"ware_info"});
            classInfo.addWhere().eq("CorpNo_", this.getCorpNo()).eq("WareCode_", wareCode).build();
            classInfo.open();
            // For example, goods code AB010 with a highest tail 00012 gives AB01000013; a first
            // card gives tail 00001.
            assetNo = wareCode + String.format("%05d", classInfo.getInt("MaxAssetNo_") + 1);
            assetNo = assetNo.toUpperCase();
        } finally {
            lock.unlock();
        }

        return assetNo;
    }

    /**
     * Finds the goods code by class and spec; when none exists a new one is generated.
     */
    private String getWareCode(String classCode, String wareSpec) {
        MysqlQuery wareBasic = new MysqlQuery(this);
        wareBasic.add("select * from %s", new Object[]{"ware_basic"});
        wareBasic.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ClassCode_", classCode).eq("WareSpec_", wareSpec).build();
        wareBasic.open();
        return wareBasic.eof() ? this.createWareCode(classCode) : wareBasic.getString("WareCode_");
    }

    /**
     * Next goods code in a class: the last three characters of the highest existing code are read
     * as hexadecimal and increased by one.
     */
    private String createWareCode(String classCode) {
        ReentrantLock lock = WARE_INFO_LOCK;
        String wareCode;
        try {
            lock.lock();
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select ifnull(Max(RIGHT(WareCode_,3)),0) as MaxWareCode_ from %s ", new Object[]{"ware_basic"});
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ClassCode_", classCode).build();
            ds.open();
            // 末三位按十六进制递增
            String wareCodeStr = ds.getString("MaxWareCode_");
            // For example, a highest tail 00F gives 15 + 1 = 16, written as 010, so class AB
            // yields AB010; an empty class starts at 001.
            int num = Integer.parseInt(wareCodeStr, 16) + 1;
            wareCode = classCode + String.format("%03x", num);
            wareCode = wareCode.toUpperCase();
        } finally {
            lock.unlock();
        }

        return wareCode;
    }

    /**
     * Inserts a goods row with zero stock, use and void counts only when none exists for the code;
     * an existing row is left unchanged.
     */
    private void createWareBasic(String wareCode, String classCode, String wareName, String unit, String wareSpec) {
        EntityOne.open(this, WareBasicEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("WareCode_", wareCode);
        }).orElseInsert((item) -> {
            item.setCorpNo_(this.getCorpNo());
            item.setClassCode_(classCode);
            item.setWareCode_(wareCode);
            item.setWareName_(wareName);
            item.setWareSpec_(wareSpec);
            item.setUnit_(unit);
            item.setStock_(0.0);
            item.setUseNum_(0.0);
            item.setVoidNum_(0.0);
        });
    }

    /**
     * Returns one card with its depreciation totals, the accounts of its first depreciation month
     * and names; fixed assets also get account names and a voucher flag.
     */
    public boolean downloadDetail() throws DataValidateException, DataQueryException {
        DataRow headIn = dataIn().head();
        String assetNo = headIn.getString("AssetNo_");
        if (Utils.isEmpty(assetNo)) {
            throw new DataValidateException("资产编号不允许为空！");
        } else {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select wi.*,wt.Finish_,wt.FinishYM_,wt.ShareDate_,wt.StartShare_,wd.DrAccCode_,wd.CrAccCode_,wd.FAAccCode_");
            ds.add("from %s wi", new Object[]{"ware_info"});
            ds.add("left join %s wt on wi.CorpNo_=wt.CorpNo_ and wi.AssetNo_=wt.AssetNo_", new Object[]{"ware_share_total"});
            ds.add("left join %s wd on wi.CorpNo_=wd.CorpNo_ and wi.AssetNo_=wd.AssetNo_", new Object[]{"ware_share_detail"});
            // The detail row joined is for `ShareDate_`, or `StartShare_` when `ShareDate_` is
            // empty.
            ds.add("and wd.YearMonth_=if(wt.ShareDate_ is null or wt.ShareDate_='',wt.StartShare_,wt.ShareDate_)");
            ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wi.AssetNo_", assetNo).build();
            ds.openReadonly();
            if (ds.eof()) {
                throw new DataQueryException(String.format("不存在的资产： %s ！", assetNo));
            } else {
                DataRow head = this.dataOut().head();
                head.copyValues(ds.current());
                BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
                BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                head.setValue("ClassName_", wareClass.getOrDefault(WareClassEntity::getClassName_, head.getString("ClassCode_")));
                head.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, head.getString("ClassCode_")));
                head.setValue("DeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_, head.getString("DeptCode_")));
                head.setValue("CustodyDeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_, head.getString("CustodyDeptCode_")));
                // Account names, the increase-method conversion and the voucher check apply only
                // to fixed assets.
                if (head.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal()) {
                    BatchCache<Acctype2Entity> findBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
                    head.setValue("FAAccName_", findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("FAAccCode_")));
                    head.setValue("DrAccName_", findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("DrAccCode_")));
                    head.setValue("CrAccName_", findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("CrAccCode_")));
                    head.setValue("MrAccName_", findBatch.getOrDefault(Acctype2Entity::getPName_, head.getString("MrAccCode_")));
                    // The stored increase-method title is returned as the enum's ordinal, the form
                    // `modify` reads back as input.
                    head.setValue("IncMethod_", WareInfoEntity.IncMethod.get(head.getString("IncMethod_")).ordinal());
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select YearMonth_ from %s", new Object[]{"ware_share_detail"});
                    // `HasAccNo_` is set when any transferred detail row exists; one row is
                    // enough, hence the limit of 1.
                    cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("AssetNo_", assetNo).eq("Trans_", true).build();
                    cdsTmp.setMaximum(1);
                    cdsTmp.openReadonly();
                    if (!cdsTmp.eof()) {
                        head.setValue("HasAccNo_", true);
                    }
                }

                return true;
            }
        }
    }

    /**
     * 修改资产卡片信息
     * 
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    public boolean modify() throws DataValidateException, DataQueryException {
        // Updates the descriptive fields of a card, its increase method when given, and the
        // accounts on all its depreciation rows when any account code is given, all in one
        // transaction.
        DataRow headIn = dataIn().head();

        // 待修改的资产编号
        String assetNo = headIn.getString("AssetNo_");
        if (Utils.isEmpty(assetNo)) {
            throw new DataValidateException("资产编号不允许为空！");
        }

        // Any exception below leaves the transaction uncommitted.
        try (Transaction tx = new Transaction(this)) {
            // 待更新的资产
            EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format("找不到资产卡片： %s ！", assetNo)));

            // Fixed assets need a depreciation total row, and a finished one (`Finish_` 1) blocks
            // editing.
            WareInfoEntity wareInfoEntity = wareInfo.get();
            // 处理固定资产卡片
            if (wareInfoEntity.getAssetType_() == AssetTypeEnum.固定资产.ordinal()) {
                // 固定资产需存在折旧汇总记录
                WareShareTotalEntity wareShareTotalEntity = EntityOne.open(this, WareShareTotalEntity.class, assetNo)
                        .isEmptyThrow(() -> new DataQueryException(String.format("找不到资产卡片： %s 的折旧明细！", assetNo))).get();

                // 已结账的固定资产卡片，则不可编辑
                if (wareShareTotalEntity.getFinish_() == 1) {
                    throw new DataValidateException(String.format("资产卡片： %s 已于 %s 年月结案，不允许修改！", assetNo,
                            wareShareTotalEntity.getFinishYM_()));
                }
            }

            // 增加方式判断
            boolean hasIncMethod = headIn.hasValue("IncMethod_");
            // The increase method is checked against the card's origin and voucher before anything
            // is written.
            if (headIn.hasValue("IncMethod_")) {
                WareInfoEntity.IncMethod incMethod = (WareInfoEntity.IncMethod) headIn.getEnum("IncMethod_",
                        WareInfoEntity.IncMethod.class);

                // 如果资产卡片是资产进库单流程生成的话，则增加方式只能为直接购入
                String inTBNo = wareInfoEntity.getInTBNo_();
                // Cards with an in-stock document number may only use "直接购入".
                if (!Utils.isEmpty(inTBNo) && incMethod != WareInfoEntity.IncMethod.直接购入) {
                    throw new DataValidateException("该资产卡片来源为资产进库单，增加方式必须为直接购入！");
                }

                // 凭证判断
                String toAccNo = wareInfoEntity.getToAccNo_();
                // With a voucher, the method may be resubmitted only unchanged; comparison is by
                // title.
                if (!Utils.isEmpty(toAccNo) && !incMethod.title().equals(wareInfoEntity.getIncMethod_())) {
                    throw new DataValidateException(
                            String.format(
                                    "该资产已存在会计凭证： <a href='TFrmAccBook.modify?tbNo=%s-1'>%s</a> ，不允许修改增加方式！",
                                    toAccNo, toAccNo));
                }
            }

            // The descriptive fields are written from the input every time, while the increase
            // method is changed only when given.
            wareInfo.update((item) -> {
                if (hasIncMethod) {
                    item.setIncMethod_(
                            (headIn.getEnum("IncMethod_", WareInfoEntity.IncMethod.class)).title());
                }
                item.setRemark_(headIn.getString("Remark_"));
                item.setAccessEquip_(headIn.getString("AccessEquip_"));
                item.setWorkUnit_(headIn.getString("WorkUnit_"));
                item.setEconomicUse_(headIn.getString("EconomicUse_"));
                item.setLocation_(headIn.getString("Location_"));
                item.setProducer_(headIn.getString("Producer_"));
                item.setProducerArea_(headIn.getString("ProducerArea_"));
                item.setSupplier_(headIn.getString("Supplier_"));
                item.setDocumentStaff_(headIn.getString("DocumentStaff_"));
                item.setVerify_(headIn.getString("Verify_"));
            });

            // 对折旧明细的会计科目进行更新
            if (headIn.hasValue("DrAccCode_") || headIn.hasValue("CrAccCode_") || headIn.hasValue("FAAccCode_")) {
                // An account change needs at least one detail row, otherwise a
                // `DataQueryException` is thrown.
                EntityMany<WareShareDetailEntity> wareDetail = EntityMany.open(this, WareShareDetailEntity.class,
                                (Consumer<SqlWhere>) where -> where.eq("AssetNo_", assetNo))
                                .isEmptyThrow(() -> new DataQueryException(
                                        String.format("找不到资产卡片： %s 的折旧明细！", assetNo)));

                // 如果有一条折旧明细有会计凭证号，则不可修改
                boolean isEmpty = wareDetail.stream().filter((e) -> !Utils.isEmpty(e.getAccNo_())).findFirst()
                        .isEmpty();
                // A single detail row with a voucher number blocks the account change for all
                // rows.
                if (!isEmpty) {
                    throw new DataQueryException(String.format("资产卡片： %s 已存在分摊凭证！", assetNo));
                }

                // 更新折旧明细
                wareDetail.updateAll(item -> {
                    // Only the account codes present in the input are written; the others keep
                    // their values.
                    if (headIn.hasValue("DrAccCode_")) {
                        item.setDrAccCode_(headIn.getString("DrAccCode_"));
                    }
                    if (headIn.hasValue("CrAccCode_")) {
                        item.setCrAccCode_(headIn.getString("CrAccCode_"));
                    }
                    if (headIn.hasValue("FAAccCode_")) {
                        item.setFAAccCode_(headIn.getString("FAAccCode_"));
                    }
                });
            }

            // 提交事务
            tx.commit();

        }

        // Reached after the commit.
        return true;
    }
}
