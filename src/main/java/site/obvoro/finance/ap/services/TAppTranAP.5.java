package site.obvoro.finance.ap.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.ArBillEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.ap.queue.QueueAPToThreePaymentImpl;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    private void updateCP(String tbNo, int it, TBStatusEnum status, String apNo, double billAmount)
            throws WorkingException, ServiceExecuteException, DataValidateException {
        // 读取应付对账单明细
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cpbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format("应付对账单 %s 不存在", tbNo));
        }

        // 更新指定序号的明细
        if (ds.locate("It_", it)) {
            ds.edit();
            if (status == TBStatusEnum.已生效) {
                // 已生效时以明细金额作为冲账金额
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else {
                // 判断是否应付款单
                if (TBType.AP.name().equals(ds.getString("SrcTB_"))) {
                    MysqlQuery dsAP = new MysqlQuery(this);
                    dsAP.add("select RemainAmount_,Amount_ from %s", "APCashH");
                    dsAP.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), ds.getString("SrcNo_"));
                    dsAP.open();
                    ds.setValue("BillAmount_", dsAP.getDouble("RemainAmount_") - dsAP.getDouble("Amount_"));
                } else {
                    ds.setValue("BillAmount_", 0);
                }
            }
            ds.setValue("APStatus_", status == TBStatusEnum.已生效 ? CPBillBEntity.APStatusEnum.已冲账 : CPBillBEntity.APStatusEnum.待冲账);
            ds.setValue("APNo_", apNo);
            ds.post();
        }

        // 明细单据冲回累计金额
        double totalBill = ds.records().stream().mapToDouble((DataRow r) -> r.getDouble("BillAmount_")).sum();
        ds.clear();
        ds.add("select * from %s", "cpbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format("应付对账单 %s 不存在", tbNo));
        }
        ds.edit();
        ds.setValue("BillAmount_", totalBill);
        ds.post();
    }

    private void UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException,
            ServiceExecuteException, SupNotFindException {
        // 异步调用时不检查作废权限
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        // 测试权限
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun("您没有付款单作废权限，不允许作废！", !ps.isRecycle() && !isAsync);
        // 打开单据
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        // 将付款单改为已作废
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("SyncStatus_", 0);// 重置同步状态
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 还原关联票据的处理状态
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String billNumber = cdsTranB.getString("BillNumber_");
            if (Utils.isEmpty(billNumber)) {
                continue;
            }
            EntityOne<ArBillEntity> arbillOne = EntityOne.open(this, ArBillEntity.class, billNumber);
            // 存在时
            if (!(arbillOne.isEmpty())) {
                arbillOne.update(r -> {
                    r.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
                    r.setEndorsee_("");
                    r.setProcess_amount_(0.0);
                    r.setAcc_no_("");
                });
            }
        }

        // 小象电子钱包付款时加入第三方支付队列
        QueueAPToThreePaymentImpl queue = null;
        if (Application.containsBean(QueueAPToThreePaymentImpl.class))
            queue = (QueueAPToThreePaymentImpl) Application.getBean(QueueAPToThreePaymentImpl.class);
        if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
            queue.append(this, tbNo, false);
        }

        // 历史记录
        String tempStr = String.format("%s 作废了草稿状态的付款单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    public boolean updateLock() throws DataValidateException {
        DataRow head = dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun("公司别不允许为空！", !head.hasValue("CorpNo_"));

        // 更新付款单的锁定状态
        BatchScript bs = new BatchScript(this);
        while (dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'",
                    "APCashH", status, escapeSqlText(head.getString("CorpNo_")),
                    escapeSqlText(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();

        return true;
    }

    private static String escapeSqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean Search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("ah.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ah.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("ObjCode_")) {
            f.byField("ah.ObjCode_", headIn.getString("ObjCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("ah.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("BankName_")) {
            f.byParam(String.format("ah.BankName_=N'%s' ",
                    headIn.getString("BankName_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("ah.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("Remark_")) {
            f.byLink(new String[]{"ah.Remark_", "ah.ManageNo_"}, headIn.getString("Remark_"));
        }
        if (headIn.hasValue("OffsetStatus_")) {
            f.byField("ah.OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            f.byParam("ah.BillNo_='' or ah.BillNo_ is null");
        }

        // 按冲账标记筛选
        DataCell isOffsetWork = headIn.bind("isOffsetWork");
        if (isOffsetWork.hasValue() && isOffsetWork.getBoolean()) {
            f.byField("ah.Offset_", isOffsetWork.getBoolean());
        }

        // 增加状态条件的判断
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("ah.Status_", headIn.getInt("Status_"));
            } else if (headIn.getInt("Status_") == -2) {
                f.byParam(String.format("ah.Status_<>%d", TBStatusEnum.已作废.ordinal()));
            }
        }
        if (headIn.hasValue("OriAmount_From") && headIn.hasValue("OriAmount_To")) {
            f.byBetween("ah.OriAmount_", headIn.getDouble("OriAmount_From"), headIn.getDouble("OriAmount_To"));
        }

        //超级查询方案
        if (headIn.hasValue("SuperSearchText_")) {
            f.byLink(new String[]{"ah.ObjCode_", "ah.ObjName_"}, headIn.getString("SuperSearchText_"));
        }
        // 标准查询方案
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ah.Remark_", "ah.Subject_", "ah.SupAccountBank_", "ah.TBNo_", "ah.BankName_"}, headIn.getString("SearchText_"));
        }

        // 按明细的管理编号查询
        if (headIn.hasValue("manage_no_")) {
            SqlText sqlText = new SqlText("exists(select UID_ from %s b", "APCashB");
            sqlText.add("where b.CorpNo_='%s' and b.TBNo_=ah.TBNo_ and b.ManageNo_ like '%%%s%%')", this.getCorpNo(), headIn.getString("manage_no_"));
            f.byParam(sqlText.text());
        }

        // 隐藏历史资料
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("ah.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        f.add("select * from %s ah", "APCashH");
        f.setOrderText("order By ah.TBNo_,ah.TBDate_");
        MysqlQuery cdsTmp = f.open();

        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));

            // 更新人
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));

            // 业务员
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", UserList.getName(salesCode));
            cdsTmp.setValue("Name_", UserList.getName(salesCode));

            // 送签中的单据取审核记录
            if (cdsTmp.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                DataRow result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of("TBNo_", cdsTmp.getString("TBNo_"), "data", "")).getHeadOutElseThrow();
                String record = result.getString("result");
                cdsTmp.setValue("CheckRecord", record.replace("<br>", "&nbsp;"));// 转换字串
            }
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 查询供应商应付余额
    public boolean Download_AccAmount() {
        DataRow headIn = this.dataIn().head();
        String ym = new FastDate().format("yyyyMM");// 当前年月
        String lastMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth(); // 上一个月
        BatchScript bs = new BatchScript(this);
        // 将上一期的期末余额复制到本期的期初
        bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,", "AC_Amount2");
        bs.add("CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_)");
        bs.add("select AA.CorpNo_,'%s',AA.ParentCode_,AA.AccCode_,AA.EndAmount_,0,0,0,", ym);
        bs.add("AA.EndAmount_,'%s',getdate(),newid() from %s AA", this.getUserCode(), "AC_Amount2");
        bs.add("inner join %s AC on AA.CorpNo_=AC.CorpNo_ and AA.AccCode_=AC.Code_", "AccType2");
        bs.add("and AA.CorpNo_='%s' and AA.YM_='%s' and AA.EndAmount_<>0 and not exists(", getCorpNo(), lastMonth);
        bs.add("select AccCode_ from %s where CorpNo_=N'%s' and YM_='%s' and AccCode_=AA.AccCode_)",
                "AC_Amount2", getCorpNo(), ym);
        bs.exec();

        // 取得供应商的期初余额资料
        String rootCode = AccBaseFactory.get(this).ACC_2100_ROOT();// 供应商根科目
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("aa.CorpNo_", this.getCorpNo());
        f1.byField("aa.ParentCode_", rootCode);
        f1.byField("sc.Disable_", false);
        f1.byField("aa.YM_", ym);
        // 无查询文字时按供应商分类查询
        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        if (!hasSearchText && headIn.hasValue("ObjType_")) {
            f1.byField("sc.ObjType_", headIn.getString("ObjType_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f1.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f1.add("select aa.AccCode_,at2.Name_ as AccName,aa.InitAmount_,");
        f1.add("aa.DrAmount_,aa.CrAmount_,aa.ProfitAmount_,aa.EndAmount_,sc.*");
        f1.add("from %s sc ", "supinfo");// 供应商
        f1.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        f1.add("inner join %s at2 on aa.CorpNo_=at2.CorpNo_ and aa.AccCode_=at2.Code_ ", "AccType2");
        f1.setOrderText("order By sc.Code_");
        MysqlQuery cdsAmount = f1.open();

        double initAmount = 0, drAmount = 0, crAmount = 0, endAmount = 0;

        // 按供应商分类
        this.dataOut().fields().add("IsType_");
        if (!hasSearchText && headIn.exists("ObjType_")) {
            PdmTools.getObjTypeList(this, this.dataOut(), headIn.getString("ObjType_"), "ShortName_");
            this.dataOut().first();
            while (dataOut().fetch()) {
                /*统计供应商分类的金额
                   计算出每个分类的期初,本期增加,本期减少,当前余额的合计*/
                GetObjTypeAmount(dataOut().getString("Code_"));
                initAmount += dataOut().getDouble("InitAmount_");
                drAmount = drAmount + dataOut().getDouble("DrAmount_");
                crAmount = crAmount + dataOut().getDouble("CrAmount_");
                endAmount = endAmount + dataOut().getDouble("EndAmount_");
            }
        }
        // 设置供应商资料
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            this.dataOut().append().current().copyValues(cdsAmount.current());
            initAmount += cdsAmount.getDouble("InitAmount_");
            drAmount += cdsAmount.getDouble("DrAmount_");
            crAmount += cdsAmount.getDouble("CrAmount_");
            endAmount += cdsAmount.getDouble("EndAmount_");
        }
        // 显示没有应付款余额的供应商
        if (this.dataIn().head().getBoolean("IsShow_")) {
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("sc.CorpNo_", this.getCorpNo());
            f2.byField("sc.Disable_", false);
            if (headIn.hasValue("ObjType_")) {
                f2.byField("sc.ObjType_", headIn.getString("ObjType_"));
            }
            if (headIn.hasValue("SearchText_")) {
                f2.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"},
                        headIn.getString("SearchText_"));
            }
            if (headIn.hasValue("MaxRecord_")) {
                f2.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
            }
            f2.add("select at2.Name_ as AccName,sc.*");
            f2.add("from %s sc ", "supinfo");// 供应商
            f2.add("inner join %s at2 on sc.CorpNo_=at2.CorpNo_ and sc.AccCode_=at2.Code_",
                    "AccType2");
            f2.add("and not exists(select AccCode_ from %s ", "AC_Amount2");
            f2.add("where CorpNo_='%s' and YM_=N'%s' and sc.AccCode_=AccCode_ and ParentCode_=N'%s') ",
                    this.getCorpNo(), ym, rootCode);
            MysqlQuery cdsTmp = f2.open();

            // 生成供应商资料
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
                this.dataOut().setValue("InitAmount_", 0);
                this.dataOut().setValue("DrAmount_", 0);
                this.dataOut().setValue("CrAmount_", 0);
                this.dataOut().setValue("EndAmount_", 0);
            }
        }

        // 当前月份需提示时设置提示标记
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            this.dataOut().head().setValue("toAccWarn_", true);
        }

        // 计算合计行
        dataOut().append();
        dataOut().setValue("AccCode_", "合计");
        dataOut().setValue("InitAmount_", initAmount);
        dataOut().setValue("DrAmount_", drAmount);
        dataOut().setValue("CrAmount_", crAmount);
        dataOut().setValue("EndAmount_", endAmount);
        dataOut().post();

        return true;
    }

    // 按供应商分类，统计该分类的期初，期末余额
    private void GetObjTypeAmount(String ObjType) {
        BuildQuery f = new BuildQuery(this);
        f.byField("aa.CorpNo_", this.getCorpNo());
        f.byField("aa.ParentCode_", 2100);
        f.byField("sc.Disable_", false);
        f.byField("aa.YM_", new FastDate().format("yyyyMM"));
        // 按供应商分类
        if (Utils.pos("*", ObjType) == 0) {
            ObjType = ObjType + "*";
        }
        f.byField("sc.ObjType_", ObjType);
        f.add("select sum(aa.InitAmount_) as InitAmount,sum(aa.DrAmount_) as DrAmount,");
        f.add("sum(aa.CrAmount_) as CrAmount,sum(aa.EndAmount_) as EndAmount");
        f.add("from %s sc ", "supinfo");// 供应商
        f.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ",
                "AC_Amount2");

        MysqlQuery cdsAmount = f.open();
        if (!cdsAmount.eof()) {
            this.dataOut().setValue("InitAmount_", cdsAmount.getDouble("InitAmount"));
            this.dataOut().setValue("DrAmount_", cdsAmount.getDouble("DrAmount"));
            this.dataOut().setValue("CrAmount_", cdsAmount.getDouble("CrAmount"));
            this.dataOut().setValue("EndAmount_", cdsAmount.getDouble("EndAmount"));
        }
    }

}
