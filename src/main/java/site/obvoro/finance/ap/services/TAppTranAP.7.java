package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.scm.entity.SupInfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    // 根据 YM_ 取开始月与结束月之间的所有供应商的合计余额
    public boolean getAPInfoByYMFromTo() {
        BuildQuery builder = new BuildQuery(this);
        MysqlQuery cdsInit = new MysqlQuery(this);
        MysqlQuery cdsJanuary = new MysqlQuery(this);
        MysqlQuery cdsEnd = new MysqlQuery(this);

        DataRow headIn = this.dataIn().head();

        String ym1 = headIn.getString("YMFrom_");
        String ym2 = headIn.getString("YMTo_");
        builder.byField("a.CorpNo_", this.getCorpNo());
        builder.byBetween("a.YM_", ym1, ym2);
        builder.byField("a.TB_", headIn.getString("TB_"));
        if (headIn.hasValue("Disable_"))
            builder.byField("si.Disable_", headIn.getBoolean("Disable_"));
        if (headIn.hasValue("SupCode_")) {
            builder.byField("si.Code_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SupName_")) {
            builder.byField("si.ShortName_", headIn.getString("SupName_"));
        }
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"si.Code_", "si.PYCode_", "si.ShortName_", "si.Contact_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Currency_")) {
            builder.byField("a.Currency_", headIn.getString("Currency_"));
        }

        // The SearchText_ value is trimmed before this test. If it is missing from the input, the
        // call depends on getString not returning null.
        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        // The object-type filter applies only when there is no free-text search, no supplier code,
        // and this is not an export. The same test repeated further down decides whether the
        // per-type totals are built, so both tests must be changed together.
        if (!hasSearchText && !headIn.hasValue("SupCode_") && headIn.hasValue("ObjType_") && !headIn.getBoolean("isExport")) {
            builder.byField("si.ObjType_", headIn.getString("ObjType_"));
        }
        // 隐藏历史资料
        Variant day = new Variant();
        boolean hideHistoryData = HideHistory.isHideHistoryData(this, day);
        if (hideHistoryData) {
            // The cutoff month is the month after the day that lies `day` days back from today.
            // For example, with today at 2024-04-29 and 60 days, that gives 2024-02-29, then
            // 2024-03-29, so only YM_ >= 202403 is kept. The value goes in unquoted, as a number.
            builder.byParam(String.format("a.YM_>=%s", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));
        }

        builder.add("select a.UID_,a.CorpNo_,a.YM_,a.ObjCode_,a.TB_,a.Remark_,si.Name_,si.ShortName_,sum(a.AddAmount_) as AddAmount_,");
        builder.add("sum(a.AddCrCpAmount_) as AddCrCpAmount_,sum(a.BackCrCpAmount_) as BackCrCpAmount_,");
        builder.add("sum(a.BackAmount_) as BackAmount_,sum(a.ActualAmount_) as ActualAmount_,sum(a.AdjAmount_) as AdjAmount_,");
        builder.add("sum(a.TaxAmount_) as TaxAmount_,sum(a.BillAmount_) as BillAmount_,si.Code_,si.Remark_ as SupRemark,si.ObjType_");
        builder.add("from %s a", "ARAPamount");
        builder.add("inner join %s si on si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_", "supinfo");
        builder.setOrderText("group by a.ObjCode_ order by a.ObjCode_");
        MysqlQuery ds = builder.open();

        OpenInitAndEndDetail(cdsInit, ym1, headIn.getString("Currency_"), hideHistoryData, day);
        // The end balance ignores the hide-history setting, so it is always read for ym2 whatever
        // the cutoff.
        OpenInitAndEndDetail(cdsEnd, ym2, headIn.getString("Currency_"), false, day);
        // January of the current year gives the year-opening balance. It uses today's year, not
        // the queried year range.
        OpenInitAndEndDetail(cdsJanuary, new FastDate().format("yyyy01"), headIn.getString("Currency_"), hideHistoryData, day);

        dataOut().fields().add("IsType_");
        // Must match the filter test above. The per-type rows are put into dataOut() before the
        // per-supplier rows are appended after them.
        if (!hasSearchText && !headIn.hasValue("SupCode_") && headIn.hasValue("ObjType_") && !headIn.getBoolean("isExport")) {
            PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");
            dataOut().first();
            while (dataOut().fetch()) {
                GetObjTypesumAmount(dataOut().getString("Code_"), ym1, ym2, headIn.getString("Currency_"), hideHistoryData, day);
            }
        }

        String dateFrom = new Datetime(ym1).toMonthBof().getDate();
        String dateTo = new Datetime(ym2).toMonthEof().getDate();
        BatchCache<ObjectTypeEntity> typeList = EntityQuery.findBatch(this, ObjectTypeEntity.class);

        ds.first();
        while (ds.fetch()) {
            dataOut().append().current().copyValues(ds.current());

            // 按每 4 位一级向上拼接类别名称
            String objType = dataOut().getString("ObjType_");
			// Type 1002 is the unclassified bucket, so its name starts from that label and the
			// parent names are added in front of it.
			String objName = "1002".equals(objType) ? "未分类" : null;
            // Walks the type code up one level per pass, dropping the last 4 characters each time,
            // and prepends each level's name. For example "100200030004" yields
            // "name(100200030004)-name(10020003)", and the loop stops once 4 characters are left.
            // A code of 4 characters or fewer gets no name unless it is "1002".
            while (objType.length() > 4) {
                String temp = typeList.getOrDefault(ObjectTypeEntity::getName_, objType);
                objName = objName != null ? String.join("-", temp, objName) : temp;
                objType = objType.substring(0, objType.length() - 4);
            }
            dataOut().setValue("ObjName_", objName);

            // Starts from 0 so that a supplier with no matching opening or closing record shows
            // zero instead of an empty value. JanuaryAmount_ is not given a default and stays
            // empty when no match is found.
            dataOut().setValue("InitAmount_", 0);
            dataOut().setValue("EndAmount_", 0);

            dataOut().setValue("TBDate_From", dateFrom);
            dataOut().setValue("TBDate_To", dateTo);
            dataOut().setValue("Currency_", headIn.getString("Currency_"));
            // 将期初、期末合并
            if (cdsInit.locate("ObjCode_", ds.getString("ObjCode_")))
                dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
            if (cdsEnd.locate("ObjCode_", ds.getString("ObjCode_")))
                dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
            if (cdsJanuary.locate("ObjCode_", ds.getString("ObjCode_")))
                dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));

            // 该帐套的备注取供应商备注
            if ("184022".equals(this.getCorpNo()))
                dataOut().setValue("Remark_", ds.getString("SupRemark"));
        }
        return true;
    }

    public DataSet getExportDetail(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        // Rejects an empty input. Every input row gives one document number for the IN range.
        DataValidateException.stopRun("单号不允许为空！", dataIn.eof());
        List<String> tbNos = new ArrayList<>();
        dataIn.records().forEach(row -> {
            tbNos.add(row.getString("TBNo_"));
        });

        BuildQuery builder = new BuildQuery(this);
        builder.add("select h.*,b.It_,b.Subject_ as BSubject_,b.Amount_ as BAmount");
        builder.add("from %s h", "APCashH");
        builder.add("inner join %s b", "APCashB");
        builder.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        builder.byField("h.CorpNo_", getCorpNo());
        builder.byRange("h.TBNo_", tbNos.toArray(new String[0]));

        MysqlQuery query = builder.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("AppName_", UserList.getName(query.getString("AppUser_")));
            query.setValue("UpdateName_", UserList.getName(query.getString("UpdateUser_")));
            query.setValue("SellsName_", UserList.getName(query.getString("SalesCode_")));
            String accCode = query.getString("AccCode_");
            if (!Utils.isEmpty(accCode)) {
                query.setValue("AccName_", FinanceTools.GetAccName(this, accCode));
            }
        }
        // The result is read-only and marked with state 1. The display-name fields are only set on
        // the rows returned, not written back.
        return query.setState(1).disableStorage();
    }

    public boolean supAnalysis() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("发货单位不允许为空！", "".equals(recCode));

        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            builder.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        // AB 蓝字，BG 红字
        builder.byParam("TB_ in('AB','BG')");

        builder.byField("RecCode_", recCode);
        builder.byField("Final_", true);
        builder.add("select SupCode_,");
        builder.add("sum(case when TB_='AB' then TOriAmount_ else 0 end) as AddAmount_,");
        builder.add("sum(case when TB_='BG' then TOriAmount_ else 0 end) as BackAmount_,");
        // A BG amount is subtracted, so TotalAmount_ = AddAmount_ - BackAmount_. For example, AB
        // 1000 and BG 200 give 800.
        builder.add("sum(case when TB_='AB' then TOriAmount_ else -TOriAmount_ end) as TotalAmount_");
        builder.add("from %s", "TranA2H");
        builder.setOrderText("group by SupCode_");
        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        BatchCache<SupInfoEntity> supCache = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The row cursor has not been reset here. The loop relies on appendDataSet leaving
        // dataOut() positioned before the first row.
        while (dataOut().fetch())
            dataOut().setValue("SupName_",
                    supCache.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        return true;
    }

    public boolean detailExportExcel() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("发货单位不允许为空！", "".equals(recCode));

        BuildQuery builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // AB 蓝字，BG 红字
        builder.byParam("h.TB_ in('AB','BG')");

        builder.byField("h.RecCode_", recCode);
        builder.byField("b.Final_", true);
        builder.add("select ph.ManageNo_,h.SupCode_,h.TBDate_,b.* from %s as b ", "TranA2B");
        builder.add("inner join %s as h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        builder.add("left join %s as ph on ph.CorpNo_=b.CorpNo_ and ph.TBNo_=b.PurNo_", "PurH");
        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        BatchCache<SupInfoEntity> supCache = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch())
            dataOut().setValue("SupName_",
                    supCache.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        return true;
    }

    public boolean supDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("收款供应商不允许为空！", "".equals(supCode));
        DataValidateException.stopRun("发货单位不允许为空！", "".equals(recCode));

        // AB 蓝字，BG 红字
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,h.TBDate_,h.TB_ from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.add("where h.CorpNo_='%s'", this.getCorpNo());
        // TBDate_From and TBDate_To are both used without a presence check, unlike the
        // builder-based methods.
        ds.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        ds.add("and h.TB_ in('AB','BG') and h.SupCode_='%s' and h.RecCode_='%s' and h.Final_=1", escapeSqlText(supCode),
                escapeSqlText(recCode));
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            ds.add("and h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        ds.open();

        dataOut().appendDataSet(ds);
        // Quantity and amount are negated on BG (red) rows so that the rows add up to a net total.
        // For example, Num_ 5 on a BG row becomes -5.
        while (dataOut().fetch()) {
            if (TBType.BG.name().equals(dataOut().getString("TB_"))) {
                dataOut().setValue("Num_", -dataOut().getDouble("Num_"));
                dataOut().setValue("OriAmount_", -dataOut().getDouble("OriAmount_"));
            }
        }
        return true;
    }

    public boolean Update_PayRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("错误的调用：单号不允许为空！", !headIn.hasValue("TBNo_"));
        String remark = headIn.getString("Remark_");
        String payRemark = headIn.getString("PayRemark_");
        String tb = headIn.getString("TB_");
        String table;
        // AB and BG documents live in TranA2H. Any other TB_ value is treated as a payment
        // document in APCashH.
        if (TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb))
            table = "TranA2H";
        else
            table = "APCashH";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and TBNo_='%s'", escapeSqlText(headIn.getString("TBNo_")));
        ds.open();
        // If the document number is not found, nothing is updated and the method still returns
        // true.
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Remark_", remark);
            ds.setValue("PayRemark_", payRemark);
            ds.post();
        }
        return true;
    }

    /**
     * 查询采购订单对帐单开票情况
     */
    public boolean searchDABill() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        String supCode = headIn.getString("SupCode_");

        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());
        builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("h.TB_", TBType.DA.name());
        if (!Utils.isEmpty(supCode)) {
            builder.byField("h.SupCode_", supCode);
        }
        builder.byField("h.Status_", 1);
        if (headIn.hasValue("TBNo_")) {
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            builder.byBetween("h.ReceiveDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("Type_")) {
            switch (headIn.getString("Type_")) {
                case "0":
                    // Type_ "0" means the payment is below the invoiced amount, and "1" means it
                    // is fully paid against a nonzero invoice. Any other value means nothing has
                    // been invoiced yet.
                    builder.byParam("ifnull(s1.APAmount_,0)<ifnull(s2.ABAmount_,0)");
                    break;
                case "1":
                    builder.byParam("ifnull(s1.APAmount_,0)=ifnull(s2.ABAmount_,0) and ifnull(s2.ABAmount_,0)>0");
                    break;
                default:
                    builder.byParam("ifnull(s2.ABAmount_,0)=0");
                    break;
            }
        }
        //是否结案
        if (headIn.hasValue("Finish_")) {
            switch (headIn.getString("Finish_")) {
                case "0":
                    // Finish_ "0" means at least one line is unfinished, and "1" means every line
                    // is 1. Any other value means at least one line has Finish_ 2. This matches
                    // the FinishName mapping below.
                    builder.byParam("s3.MinFinish=0");
                    break;
                case "1":
                    builder.byParam("s3.MinFinish=1 and s3.MaxFinish=1");
                    break;
                default:
                    builder.byParam("s3.MaxFinish=2");
                    break;
            }
        }
        builder.add("select h.SupCode_,h.TBNo_,h.ManageNo_,h.TBDate_,h.ReceiveDate_,h.Amount_,h.Currency_,h.Remark_,");
        builder.add("s2.ABAmount_,s1.APAmount_,s3.MaxFinish,s3.MinFinish from %s h", "PurH");
        builder.add("left join (select b.CorpNo_,b.DANo_,sum(b.Amount_) as APAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH", "APCashB");
        builder.add("where h.CorpNo_='%s'", this.getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.ObjCode_='%s'", escapeSqlText(supCode));
        }
        // APCashH is filtered on the ordinal of TBStatusEnum.已生效, while the other subqueries use a
        // literal 1. Changing the enum's order changes this filter.
        builder.add("and h.Status_=%s and b.DANo_<>'' and b.DANo_ is not null group by b.DANo_)s1", TBStatusEnum.已生效.ordinal());
        builder.add("on s1.CorpNo_=h.CorpNo_ and s1.DANo_=h.TBNo_");
        builder.add("left join (select b.CorpNo_,b.PurNo_,sum(b.OriAmount_) as ABAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H", "TranA2B");
        builder.add("where h.CorpNo_='%s'", this.getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", escapeSqlText(supCode));
        }
        builder.add("and h.TB_='%s' and h.Status_=1 and b.PurNo_<>'' and b.PurNo_ is not null group by b.PurNo_)s2", TBType.AB.name());
        builder.add("on s2.CorpNo_=h.CorpNo_ and s2.PurNo_=h.TBNo_");

        builder.add("left join(select h.CorpNo_,h.TBNo_,max(b.Finish_) as MaxFinish,min(b.Finish_) as MinFinish");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH", "PurB");
        builder.add("where h.CorpNo_='%s'", this.getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", escapeSqlText(supCode));
        }
        builder.add("and h.Status_=1 group by h.TBNo_)s3");
        builder.add("on s3.CorpNo_=h.CorpNo_ and s3.TBNo_=h.TBNo_");

        builder.setOrderText("order by h.TBDate_,h.TBNo_");
        builder.openReadonly();
        dataOut().appendDataSet(builder.dataSet());

        BatchCache<SupInfoEntity> supCache = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_",
                    supCache.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            if (dataOut().getInt("MinFinish") == 1 && dataOut().getInt("MaxFinish") == 1) {
                dataOut().setValue("FinishName", "已完成");
            } else
                dataOut().setValue("FinishName", dataOut().getInt("MinFinish") == 0 ? "未完成" : "已结案");
            // A missing APAmount_ (no payment rows) is read as 0 here, so an unpaid order shows
            // its full amount.
            dataOut().setValue("NotPayAmount_", dataOut().getDouble("Amount_") - dataOut().getDouble("APAmount_"));
        }
        return true;
    }

    /**
     * Doubles backslashes first and then doubles single quotes, so the result can sit inside a
     * '...' SQL literal. For example, O'Brien becomes O''Brien. A null input stays null.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
