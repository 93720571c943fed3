/*
 * Manages asset purchase orders of type DC, kept as a header row in ware_dch and detail lines in
 * ware_dcb for the current company. Public methods are service entry points that read dataIn and
 * fill dataOut: they list orders, create a blank draft, load one order with names filled in, save
 * edits, build print data, and create an order from asset purchase request (FB) lines. Status
 * moves between draft 0, confirmed 1 with Final_ true, and voided -1 through update_status.
 * Confirming or reverting also adds or subtracts the ordered quantity on the linked request lines
 * in ware_fbb. The status helpers and updateFBInNum work on the header and detail queries that
 * openTranDetail has opened.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareDCBEntity;
import site.obvoro.common.core.entity.WareDCHEntity;
import site.obvoro.common.core.entity.WareFBBEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.WareFinish;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives each bean lookup its own service instance. Each public method returns true
 * on success and reports errors by throwing or, in modify, through fail.
 */
@Description("资产采购单")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-04")
public class SvrWareTranDC extends CustomService {

    /**
     * Lists DC headers of the current company, filtered only by the optional head fields, sorted
     * by date and then number. Department, person and supplier names are filled into each row.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        // The range is applied only when TBDate_From is given, but TBDate_To is read in the same
        // step.
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        builder.byField("TB_", TBType.DC.name());
        if (headIn.hasValue("TBNo_")) {
            builder.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            builder.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            // A status above -2 matches exactly, so -1 lists only voided orders. Any value of -2
            // or lower lists every order that is not voided, meaning drafts and confirmed orders.
            if (status > -2) {
                builder.byField("Status_", headIn.getInt("Status_"));
            } else {
                builder.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is applied to Remark_, TBNo_ and UserCode_ together through byLink.
            builder.byLink(new String[]{"Remark_", "TBNo_", "UserCode_"}, headIn.getString("SearchText_"));
        }
        builder.add("select * from %s", new Object[]{"ware_dch"});
        builder.setOrderText("order by TBDate_,TBNo_");
        builder.open();

        this.dataOut().appendDataSet(builder.dataSet());
        //补充其它内容
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (this.dataOut().fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);

            this.dataOut().setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, this.dataOut().getString("UserCode_")));
            this.dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("SupCode_")));
        }
        return true;
    }

    /**
     * Creates an empty draft header with a new DC number and returns that number in the head. The
     * order's person is the user's linked person code. If there is none, the person is an active
     * employee found by the user's mobile.
     */
    public boolean append() throws UserNotFindException, WorkingException, ServiceExecuteException, DataQueryException {
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.DC);

        MysqlQuery cdsTranH = new MysqlQuery(this);
        // With a maximum of 0, open loads no existing rows. The query only serves as the target
        // for the append below.
        cdsTranH.setMaximum(0);
        cdsTranH.add("select * from %s", new Object[]{"ware_dch"});
        cdsTranH.add("where CorpNo_='%s'", new Object[]{this.getCorpNo()});
        cdsTranH.open();

        // 查询useCode是否绑定员工
        UserInfoEntity userinfo = UserList.build()
                .get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        String hCode = userinfo.getPersonCode_();

        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userinfo.getMobile_();
            // Takes at most one employee with the same mobile and WorkStatus_ 1. When none
            // matches, hCode stays empty.
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                // The found person code is written back to the user record through the remote
                // admin service. A failed call aborts with that service's message before any
                // header is written.
                ServiceSign svr = AdminServices.TAppUserInfo.modify.callRemote(
                        new CenterToken(this),
                        DataRow.of("HCode_", hCode, "Code_", this.getUserCode()));
                if (svr.isFail()) {
                    throw new DataQueryException(svr.dataOut().message());
                }
            }
        }

        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        cdsTranH.setValue("TB_", TBType.DC.name());
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("TBNo_", tbNo);
        // The supplier may be empty here. Confirming the order later requires a non-empty
        // SupCode_.
        cdsTranH.setValue("SupCode_", this.dataIn().head().getString("SupCode_"));
        cdsTranH.setValue("DeptCode_", userinfo.getDeptCode_());
        // When no person could be resolved, an empty string is stored so that UserCode_ is never
        // null.
        cdsTranH.setValue("UserCode_", hCode == null ? "" : hCode);
        cdsTranH.setValue("Type_", 0);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", this.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.post();

        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Loads one order for editing. The header gets supplier, department, updater, applicant and
     * person names. The details are sorted by It_, with ware names added and type codes turned
     * into text. An empty or unknown number stops the call with a validation error.
     */
    public boolean download() throws DataValidateException {
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{
                "ware_dch", this.getCorpNo(), tbNo});
        cdsTranH.open();

        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), cdsTranH.eof());

        DataRow headOut = dataOut.head();
        // The stored header row is copied as a whole, and the name columns below are added on top
        // of it.
        headOut.copyValues(cdsTranH.current());

        // 补充供应商名称
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        headOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, headOut.getString("SupCode_")));

        // 补充人员部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);

        String updateUser = cdsTranH.getString("UpdateUser_");
        headOut.setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = cdsTranH.getString("AppUser_");
        headOut.setValue("AppName_", UserList.getName(appUser));

        // 补充子表信息
        DataSet dsB = EntityMany.open(this, WareDCBEntity.class, tbNo)
                .dataSet()
                .disableStorage()
                .setSort("It_");

        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        // first rewinds the set so that the fetch loop starts from the first detail line.
        dsB.first();
        while (dsB.fetch()) {
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
            // The integer code is replaced by its label from TypeSet, looked up by the code as a
            // string. For example, code 2 looks up key "2".
            dsB.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dsB.getInt("AssetType_"))));
            dsB.setValue("DeprecationMethod_", TypeSet.getDeprecationMethod().get(String.valueOf(dsB.getInt("DeprecationMethod_"))));
        }
        dataOut.appendDataSet(dsB);

        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, headOut.getString("UserCode_")));
        return true;
    }

    /**
     * Lists request lines that a new purchase can still draw on. These come from confirmed FB
     * headers (Final_ true, Status_ 1) of this company. The line must be unfinished, with Num_
     * above BuyNum_. Each row is joined with its ware class name.
     */
    public boolean selectFromFB() {
        DataRow headIn = this.dataIn().head();

        BuildQuery builder = new BuildQuery(this);
        builder.add("select h.TBDate_,b.*,wc.WareName_ from %s h", new Object[]{"ware_fbh"});
        builder.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"ware_fbb"});
        builder.add("inner join %s wc on wc.CorpNo_=h.CorpNo_ and b.ClassCode_=wc.ClassCode_", new Object[]{"ware_class"});
        builder.byField("h.CorpNo_", this.getCorpNo());
        builder.byField("h.TB_", TBType.FB.name());
        builder.byField("h.Final_", true);
        builder.byField("h.Status_", 1);
        builder.byField("b.Finish_", WareFinish.未完成.ordinal());
        // Lines already fully bought are excluded even when their Finish_ flag still says
        // unfinished.
        builder.byParam("(b.Num_-b.BuyNum_)>0");
        if (headIn.hasValue("TBNo_")) {
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"h.TBNo_", "wc.WareName_", "b.WareSpec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        builder.open();

        DataSet dataOut = this.dataOut().appendDataSet(builder.dataSet());
        while (dataOut.fetch()) {
            // WaitBuyNum is the quantity left to buy. For example, Num_ 10 and BuyNum_ 4 give 6.
            dataOut.setValue("WaitBuyNum", dataOut.getDouble("Num_") - dataOut.getDouble("BuyNum_"));

        }
        return true;
    }

    /**
     * Saves a draft order from dataIn: the head updates the header and the rows replace the detail
     * lines. The permission check runs before the transaction opens. Every write below commits
     * together only when tx.commit is reached.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, WorkingException {
        // 更新前进行权限检查
        if (!SecurityPolice.check(this, "ware.tran.af", "update")) {
            // fail returns false with the message, so no data is touched.
            return this.fail("权限不足，您没有资产采购单修改权限");
        }

        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();
            // This checks the Final_ flag sent by the caller. The stored status is checked
            // separately below.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            // 判断单号是否存在
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                    new Object[]{"ware_dch", this.getCorpNo(), tbNo});
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }

            // 确认单据状态是否为草稿
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }

            // 修改单头信息:
            cdsTranH.edit();
            // Header fields change only when present in the input, except Remark_, which is
            // written on every save.
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("UserCode_")) {
                cdsTranH.setValue("UserCode_", headIn.getString("UserCode_"));
            }
            if (headIn.hasValue("FBNo_")) {
                cdsTranH.setValue("FBNo_", headIn.getString("FBNo_"));
            }
            if (headIn.hasValue("FBIt_")) {
                cdsTranH.setValue("FBIt_", headIn.getString("FBIt_"));
            }
            if (headIn.hasValue("SupCode_")) {
                cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));
            }
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 删除传入数据中已不存在的单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                    new Object[]{"ware_dcb", this.getCorpNo(), tbNo});
            cdsTranB.open();

            cdsTranB.first();
            // Every stored line whose It_ is not among the input rows is deleted, so leaving a
            // line out of dataIn removes it.
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", new Object[]{cdsTranB.getInt("It_")})) {
                    cdsTranB.delete();
                }
            }

            // 修改单身内容
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // Lines are matched by It_. A new line takes CorpNo_, TBNo_ and Final_ from the
                // header, and only then gets ClassCode_, WareCode_, AssetType_ and
                // DeprecationMethod_. Those four columns therefore cannot be changed on an
                // existing line.
                if (cdsTranB.locate("It_", new Object[]{it})) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{
                            "CorpNo_", "TBNo_", "Final_"});
                    cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                    cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                    cdsTranB.setValue("AssetType_", dataIn.getString("AssetType_"));
                    cdsTranB.setValue("DeprecationMethod_", dataIn.getString("DeprecationMethod_"));

                }
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The line amount is taken as sent and is not recomputed from Num_ times Price_.
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));

                cdsTranB.setValue("FBNo_", dataIn.getString("FBNo_"));
                cdsTranB.setValue("FBIt_", dataIn.getInt("FBIt_"));
                cdsTranB.post();

                // 汇总总金额
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            // The header total is the sum of the posted line amounts. For example, lines of 100
            // and 50.5 store TOriAmount_ 150.5.
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();

            // 按记录顺序重新编排 It_ 序号
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }

            // 返回主数据的内容
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            // 事务提交
            tx.commit();
        }
        return true;
    }

    /**
     * Gathers print data for one order. The header gets supplier contact fields through a left
     * join, names, the company name and the printing user. When the number is not found, the head
     * stays empty but the detail query still runs.
     */
    public boolean getPrintData() {
        DataRow headIn = this.dataIn().head();
        DataRow headOut = this.dataOut().head();
        DataSet dataOut = this.dataOut();
        String tbNo = headIn.getString("TBNo_");

        // 获取供应商列表
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select h.*,s.Contact_,s.Address_,s.Mobile_ from %s as h", new Object[]{"ware_dch"});
        cdsTranH.add("left join %s as s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_", new Object[]{
                "supinfo", this.getCorpNo(), tbNo});
        cdsTranH.add("where h.CorpNo_='%s' and h.TBNo_='%s'",
                new Object[]{this.getCorpNo(), tbNo});
        cdsTranH.open();

        if (!cdsTranH.eof()) {
            String supCode = cdsTranH.getString("SupCode_");
            headOut.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            headOut.setValue("TBNo_", cdsTranH.getString("TBNo_"));
            headOut.setValue("Status_", cdsTranH.getInt("Status_"));
            headOut.setValue("Remark_", cdsTranH.getString("Remark_"));
            headOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, cdsTranH.getString("UserCode_")));
            // Only Type_ values 0 to 3 get a label. Any other value leaves TypeName_ unset.
            switch (cdsTranH.getInt("Type_")) {
                case 0:
                    headOut.setValue("TypeName_", "杂项费用");
                    break;
                case 1:
                    headOut.setValue("TypeName_", "制造费用");
                    break;
                case 2:
                    headOut.setValue("TypeName_", "管理费用");
                    break;
                case 3:
                    headOut.setValue("TypeName_", "销售费用");
                    break;
            }
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            headOut.setValue("DeptName_", deptName);
            ReportOptions app = new ReportOptions(this);
            headOut.setValue("CorpName_", app.getCorpName());
            headOut.setValue("PrintUser_", UserList.getName(this.getUserCode()));
            String appUser = cdsTranH.getString("AppUser_");
            headOut.setValue("AppUser_", UserList.getName(appUser));
            headOut.setValue("Contact_", cdsTranH.getString("Contact_"));
            headOut.setValue("Address_", cdsTranH.getString("Address_"));
            headOut.setValue("Mobile_", cdsTranH.getString("Mobile_"));
        }

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.*,wc.WareName_ from %s b", new Object[]{"ware_dcb"});
        // The inner join leaves out any detail line whose ClassCode_ has no ware_class row.
        cdsTranB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", new Object[]{"ware_class"});
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
        cdsTranB.open();
        // Each joined row, including WareName_, is copied into the output as a new record.
        while (cdsTranB.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsTranB.current());
            dataOut.post();
        }
        return true;
    }

    /**
     * Returns one request line for the head, but only if its FB header is confirmed. Both TBNo_
     * and It_ are required, and a missing match stops the call.
     */
    public boolean downloadFB() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        DataValidateException.stopRun("请购单号不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("请购单序不允许为空", !headIn.hasValue("It_"));
        String it = headIn.getString("It_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.* from %s h", new Object[]{"ware_fbh"});
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"ware_fbb"});
        cdsTmp.add("where h.CorpNo_='%s'", new Object[]{this.getCorpNo()});
        cdsTmp.add("and h.TB_='%s'", new Object[]{TBType.FB.name()});
        cdsTmp.add("and h.TBNo_='%s' and It_='%s'", new Object[]{tbNo, it});
        cdsTmp.add("and h.Status_=1 and h.Final_=true");
        cdsTmp.open();

        DataValidateException.stopRun("请购记录不存在", cdsTmp.eof());

        this.dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * Routes a status change: -1 voids, 0 reverts to draft and 1 confirms. Any other value is
     * refused. The header, detail and request quantity updates made by the helper commit together,
     * and only when the helper returns normally.
     */
    public boolean update_status() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            // An empty number is reported as a document-not-found error.
            if (Utils.isEmpty(tbNo)) {
                throw new TBNoNotFindException(tbNo);
            }

            switch (status) {
                case -1:
                    // 作废单据
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    // 撤销任务
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    // 确认任务
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
        }
        return true;
    }

    //撤销
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // Reverts a confirmed order to draft. The order is loaded first and then checked for the
        // cancel right. It is refused when already draft or voided, or when any of its lines is
        // used by a confirmed AF receipt. The accounting month of TBDate_ must still be open. Only
        // then are Status_ and Final_ cleared on the header and every line.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");

        DataValidateException.stopRun("您没有资产采购单撤销权限，不允许撤销！", !ps.isCancel());

        //单据状态为0，不进行撤销
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        //单据状态为-1.进行提醒不可以继续操作
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }
        //存在转资产的不可以进行撤销
        if (existAF(cdsTranB)) {
            // Reverting is blocked as soon as one line has a receipt, because existAF stops at the
            // first match.
            throw new DataValidateException(String.format("此单据 %s 中存在已入库的资产，不允许撤销！",
                    tbNo));
        }
        // 检查当月是否已经结账
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());

        // The month-closing check runs before any edit, so a closed month leaves the order
        // untouched.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 单据撤销时，回退请购单的采购数量
        updateFBInNum(cdsTranB, 0);

        // The history entry is kept at the Year1 level.
        String tempStr = String.format("%s 撤消了已生效的资产采购单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    //生效
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // Confirms a draft. This requires the finish right, a status other than 1, a non-empty
        // person and supplier, and an open accounting month. It then sets Status_ 1 and Final_
        // true on the header and all lines, and adds the ordered quantities to the request lines.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产采购单生效权限，不允许生效！", !ps.isFinish());
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        //采购人员判空
        if (("").equals(cdsTranH.getString("UserCode_"))) {
            throw new DataValidateException("采购人员不允许为空！");
        }
        //供应商判空
        if (("").equals(cdsTranH.getString("SupCode_"))) {
            throw new DataValidateException("供应商代码不允许为空！");
        }
        // 检查当月是否已经结账
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // An order without lines fails here after the header edit. The exception leaves
        // update_status before tx.commit is reached.
        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }

        // 单据生效时，更新请购单的采购数量
        updateFBInNum(cdsTranB, 1);

        String tempStr = String.format("%s 确认了草稿状态的资产采购单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    //作废
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // Voids a draft. Unlike the other two transitions, the permission check comes before the
        // order is loaded. Confirmed orders must be reverted first. Only the header changes,
        // because a draft never added quantities to request lines.
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产采购单作废权限，不允许作废！", !ps.isRecycle());
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);

        //单据状态为-1.进行提醒不可以继续操作
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        //已经生效的不可以进行作废
        if (cdsTranH.getBoolean("Final_") || cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 作废了草稿状态的资产采购单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * For each line of the order, it finds the request line named by FBNo_ and FBIt_ on a
     * confirmed request, and fails if there is none. With status 1 it adds the line quantity to
     * BuyNum_. With status 0 it subtracts it. Any other status posts the row unchanged.
     */
    private void updateFBInNum(MysqlQuery cdsTranB, int status) throws DataValidateException {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String fbNo = cdsTranB.getString("FBNo_");
            String fbIt = cdsTranB.getString("FBIt_");
            double dcNum = cdsTranB.getDouble("Num_");

            // One query is run per order line. The row is edited and posted before the next line
            // is read.
            MysqlQuery fb = new MysqlQuery(this);
            fb.add("select b.* from %s as b", new Object[]{"ware_fbb"});
            fb.add("inner join %s as h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"ware_fbh"});
            fb.add("where b.CorpNo_='%s' and b.TBNo_='%s'", new Object[]{this.getCorpNo(), fbNo});
            fb.add("and b.It_='%s' and h.Status_=%d and h.Final_=%d",
                    new Object[]{fbIt, 1, 1});
            fb.open();

            DataValidateException.stopRun(String.format("没有找到符合条件的请购单 %s—%s %s失败",
                    fbNo, fbIt, status == 1 ? "生效" : "撤销"), fb.eof());

            double buyNum = fb.getDouble("BuyNum_");   //采购数量
            double fbNum = fb.getDouble("Num_");       //请购数量

            fb.edit();
            if (status == 1) {
                buyNum += dcNum;
                fb.setValue("BuyNum_", buyNum);
                // For example, request Num_ 10, BuyNum_ 6 and an order quantity of 4 give BuyNum_
                // 10, which marks the line finished.
                if (buyNum >= fbNum) {
                    fb.setValue("Finish_", WareFinish.已完成.ordinal());
                }
            } else if (status == 0) {
                // Reverting never drives BuyNum_ below zero. For example, BuyNum_ 10 minus 4
                // leaves 6, and the line is set unfinished regardless of the remaining amount.
                DataValidateException.stopRun("采购数量异常", (dcNum > buyNum));
                fb.setValue("BuyNum_", buyNum - dcNum);
                fb.setValue("Finish_", WareFinish.未完成.ordinal());
            }
            fb.post();
        }
    }

    /**
     * 根据企业号及单据编号，查询出单头档及单身档
     *
     * @param cdsTranH 单头档内容
     * @param cdsTranB 单身档内容
     * @param tbNo     单据编号
     * @throws TBNoNotFindException 单头不存在时
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        // clear resets the SQL text, so the same query objects can be reopened. A missing header
        // throws, but an empty detail set is allowed here.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{
                "ware_dch", this.getCorpNo(), tbNo});
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{
                "ware_dcb", this.getCorpNo(), tbNo});
        cdsTranB.open();
    }

    /**
     * 判断单身是否已存在生效的资产入库记录
     *
     * @param cdsTranB 单身采购数据
     * @return 存在true、不存在false
     */
    private boolean existAF(MysqlQuery cdsTranB) {
        // Returns false when the order has no lines.
        boolean result = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean isExists = getAFInfo(cdsTranB.getString("TBNo_"), cdsTranB.getString("It_"));
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 查询采购单身是否已有生效的入库记录
     *
     * @param dcTbNo 单据编号
     * @param it     单身编号
     * @return 存在true、不存在false
     */
    private boolean getAFInfo(String dcTbNo, String it) {
        // Only existence matters, so one row is enough. Order lines are matched through the
        // receipt's DCNo_ and DCIt_ columns, and only on confirmed AF headers.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s b", new Object[]{"ware_afb"});
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"ware_afh"});
        ds.add("where b.CorpNo_='%s' and h.TB_='%s'", new Object[]{this.getCorpNo(), TBType.AF.name()});
        ds.add("and h.Status_=1 and h.Final_=1");
        ds.add("and b.DCNo_='%s' and b.DCIt_='%s'", new Object[]{dcTbNo, it});
        ds.open();
        return !ds.eof();
    }

    //生成资产采购单
    public boolean createFBToDC() throws WorkingException, ServiceExecuteException, DataValidateException, DataQueryException, UserNotFindException {
        // Builds a new draft order from the request lines listed in Its_. Inside one transaction
        // it takes a new DC number and resolves the person and department. It inserts the header,
        // creates one line per request line for the quantity still open, and stores the total. Any
        // failure before commit leaves nothing committed by this call.
        DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn.head();

        // 检查单号是否存在
        if (!headIn.hasValue("TBNo_")) {
            throw new DataValidateException("请购单号不允许为空！");
        }

        // 检查请购序是否存在
        if (!headIn.hasValue("Its_")) {
            throw new DataValidateException("请购单序不允许为空！");
        }

        try (Transaction tx = new Transaction(this)) {
            // 生成单据编号
            String dcTbNo = BuildTBNo.CreateOfTB(this, TBType.DC);

            // 查询useCode是否绑定员工
            UserInfoEntity userinfo = UserList.build()
                    .get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();

            // When a person is found, their department replaces the user's department. Unlike
            // append, the found person code is not written back to the user record.
            if (Utils.isEmpty(hCode)) {
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("Mobile_", myUserMobile);
                    where.eq("WorkStatus_", 1);
                    where.sqlText().setMaximum(1);
                });
                if (phr.isPresent()) {
                    hCode = phr.get().getCode_();
                    deptCode = phr.get().getDeptCode_();
                }
            } else {
                EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, hCode);
                if (phr.isPresent()) {
                    deptCode = phr.get().getDeptCode_();
                }
            }

            // These copies are needed because the lambda below can only capture effectively final
            // variables.
            String hCodeFinal = hCode;
            String deptCodeFinal = deptCode;
            // The insert fails with an error if a header with the newly generated number already
            // exists.
            WareDCHEntity entityH = EntityOne.open(this, WareDCHEntity.class, dcTbNo)
                    .isPresentThrow(() -> new WorkingException(String.format(
                            "重复的资产采购单： %s ", dcTbNo)))
                    .orElseInsert((item) -> {
                        item.setTB_(TBType.DC.name());
                        item.setTBDate_(new FastDate());
                        item.setTBNo_(dcTbNo);
                        item.setSupCode_("");
                        item.setDeptCode_(deptCodeFinal);
                        item.setUserCode_(hCodeFinal);
                        item.setType_(0);
                        item.setStatus_(0);
                        item.setFinal_(false);
                        item.setTOriAmount_(0.0);
                    });

            // 解析请购单序
            List<String> list = Arrays.asList(headIn.getString("Its_").split(","));
            if (Utils.isEmpty(list)) {
                throw new DataValidateException("请购单序不允许为空！");
            }

            // 读取请购单的单身
            String fbTBNo = headIn.getString("TBNo_");

            // Only confirmed request lines are read. If none match, the call fails before any line
            // is created.
            DataSet fb = EntityMany.open(this, WareFBBEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("TBNo_", fbTBNo);
                        where.in("It_", list);
                        where.eq("Final_", true);
                    }).isEmptyThrow(() -> new DataQueryException(String.format("找不到资产请购单: %s ！", fbTBNo)))
                    .dataSet()
                    .disableStorage();


            // 初始化采购单的单身
            EntityMany<WareDCBEntity> entityB = EntityMany.open(this, WareDCBEntity.class, dcTbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format(
                            "资产采购单： %s 单身已存在明细！", dcTbNo)));

            ArrayList<WareDCBEntity> dcList = new ArrayList<>();
            fb.first();
            double amount = 0;
            while (fb.fetch()) {

                // 如果请购单的采购数大于等于请购数，则报错
                if (fb.getDouble("Num_") <= fb.getDouble("BuyNum_")) {
                    throw new DataValidateException(
                            String.format("资产请购单： %s - %s 采购数量大于或等于请购数量！", fbTBNo, fb.getInt("It_")));
                }

                WareDCBEntity entity = new WareDCBEntity();
                entity.setTBNo_(dcTbNo);
                // New line numbers follow the order in which the request lines were loaded, not
                // the request's own It_.
                entity.setIt_(fb.recNo());
                entity.setClassCode_(fb.getString("ClassCode_"));
                entity.setWareCode_(fb.getString("WareCode_"));
                entity.setWareSpec_(fb.getString("WareSpec_"));
                entity.setUnit_(fb.getString("Unit_"));
                entity.setAssetType_(fb.getInt("AssetType_"));
                entity.setDeprecationMethod_(fb.getInt("DeprecationMethod_"));
                // For example, a request line with Num_ 10 and BuyNum_ 4 gives an order quantity
                // of 6.
                entity.setNum_(fb.getDouble("Num_") - fb.getDouble("BuyNum_"));
                entity.setAFNum_(0.0);
                entity.setPrice_(fb.getDouble("Price_"));
                // For this one company number, the amount is the request amount minus the already
                // bought part, rounded by Utils.roundTo with -2. For example, OriAmount_ 1000,
                // BuyNum_ 4 and Price_ 99.5 give 602. Other companies get 6 times 99.5, or 597.
                if ("224023".equals(this.getCorpNo())) {
                    // 按请购金额扣减已采购金额计算
                    entity.setOriAmount_(Utils.roundTo(fb.getDouble("OriAmount_") - fb.getDouble("BuyNum_") * entity.getPrice_(), -2));
                } else {
                    entity.setOriAmount_(entity.getNum_() * entity.getPrice_());
                }

                entity.setRemark_(fb.getString("Remark_"));
                entity.setFBNo_(fb.getString("TBNo_"));
                entity.setFBIt_(fb.getInt("It_"));
                //完成标记
                entity.setFinish_(0);
                entity.setFinishRemark_("");
                dcList.add(entity);

                amount += entity.getOriAmount_();
            }

            // All lines are inserted together. The header total is then posted from the summed
            // amounts.
            entityB.insert(dcList);

            // 主档金额
            entityH.setTOriAmount_(amount);
            entityH.post();

            // The new order number is returned. The request quantities are not touched here, only
            // when the order is confirmed.
            this.dataOut().head().setValue("TBNo_", dcTbNo);
            tx.commit();
        }
        return true;
    }
}
