/*
 * Handles asset receipt documents (TB_ AF), with a header in ware_afh and lines in ware_afb,
 * through public service methods to search, create, load, edit, print and change status. Lines can
 * come from confirmed purchase lines in ware_dch/ware_dcb: selectFromDC and downloadDC list what
 * is still open, and createDCToAF builds a whole draft from chosen lines. update_status moves a
 * document between draft, confirmed and voided under SvrWareInfo.WARE_INFO_LOCK and one
 * transaction. Confirming adds stock, raises received quantities on purchase and requisition
 * lines, creates numbered ware_info assets with share records and posts a payable; reverting
 * undoes each of these. The revertBillNo field carries the bill number from the revert step to the
 * queue request that update_status makes after its commit.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareAFBEntity;
import site.obvoro.common.core.entity.WareAFHEntity;
import site.obvoro.common.core.entity.WareDCBEntity;
import site.obvoro.common.core.entity.WareDCHEntity;
import site.obvoro.common.core.entity.WareFBBEntity;
import site.obvoro.common.core.entity.WareFBHEntity;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WareShareDetailEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.entity.WareBasicEntity;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.SvrWareShareDetailCost;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.common.finance.pa.core.CreateShareRecord;
import site.obvoro.common.finance.pa.core.DeprecationMethodEnum;
import site.obvoro.common.finance.pa.core.WareFinish;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

@Description("资产进库单")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-03-28")
public class SvrWareTranAF extends CustomService {

    /**
     * Written only by updateStatus0 and read by update_status after the commit, and only when the
     * requested status is 0. It is instance state, and the prototype scope gives each bean lookup
     * its own instance, so the value never passes between separately obtained service objects.
     */
    private String revertBillNo = "";

    /**
     * Lists AF headers of the current corp that match the optional head filters, ordered by
     * TBDate_ then TBNo_. Name columns are then added to each output row from batch caches keyed
     * by the row's codes. It always returns true, and a search with no match leaves dataOut
     * without rows.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        // The range applies only when TBDate_From is given, and TBDate_To is read with it.
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        query.byField("TB_", TBType.AF.name());
        if (headIn.hasValue("TBNo_")) {
            query.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            query.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        // Example: Status_ -2 or lower adds the raw condition Status_>-1, so drafts (0) and
        // confirmed documents (1) match and voided ones (-1) do not. Status_ 0 matches drafts
        // only, and an absent Status_ adds no status filter at all.
        if (headIn.hasValue("Status_")) {
            // 小于等于-2时，取所有未作废的单据
            if (headIn.getInt("Status_") > -2) {
                query.byField("Status_", headIn.getInt("Status_"));
            } else {
                query.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // byLink matches the one search text against remark, number, salesperson and user code
            // columns together.
            query.byLink(new String[]{"Remark_", "TBNo_", "SalesName_", "UserCode_"},
                    headIn.getString("SearchText_"));
        }

        query.add("select * from %s", "ware_afh");
        query.setOrderText("order by TBDate_,TBNo_");
        query.open();
        // The loop below works on the rows now in dataOut and adds UserName_, DeptName_ and
        // SupName_ to each row; ware_afh itself is not edited.
        DataSet dataOut = this.dataOut().appendDataSet(query.dataSet());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);

        // Each BatchCache resolves codes in batches, so the three lookups are not per-row queries
        // written by hand here. Employee names come from PhrEntity because UserCode_ on the header
        // holds an employee code, as append writes it.
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_",
                    phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));

            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);

            dataOut.setValue("SupName_",
                    supBatch.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
        }

        return true;
    }

    /**
     * Creates an empty draft header and returns only its new TBNo_; callers then load it with
     * download and fill lines with modify or createDCToAF.
     */
    public boolean append() throws WorkingException, ServiceExecuteException, UserNotFindException {
        // 产生单据编号
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AF);

        MysqlQuery ds = new MysqlQuery(this);
        // Maximum 0 means no existing rows are loaded; the query serves only to append the new
        // header row.
        ds.setMaximum(0);
        ds.add("select * from %s", "ware_afh");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.open();

        // A session user missing from the user list throws UserNotFindException before any header
        // is written.
        UserInfoEntity userinfo = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        String hCode = userinfo.getPersonCode_();
        // 账套的员工ID为空时，通过手机号获取员工信息，绑定员工信息和用户信息
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userinfo.getMobile_();
            // Only an employee with WorkStatus_ 1 and the same mobile is taken, at most one row.
            // When none is found, hCode stays empty and the header is saved with an empty
            // UserCode_, which updateStatus1 later refuses to confirm.
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class,
                    where -> {
                        where.eq("Mobile_", myUserMobile);
                        where.eq("WorkStatus_", 1);
                        where.sqlText().setMaximum(1);
                    });
            if (phr.isPresent()) {
                // 将绑定信息写入管理模块
                hCode = phr.get().getCode_();
                // The found employee code is written as HCode_ on the current user's admin record
                // through a remote call made with a CenterToken.
                ServiceSign svr2 = AdminServices.TAppUserInfo.modify
                        .callRemote(new CenterToken(this),
                                DataRow.of("HCode_", hCode,
                                        "Code_", this.getUserCode()));
                // 更新失败后，终止程序运行，提示错误信息
                if (svr2.isFail()) {
                    throw new WorkingException(svr2.dataOut().message());
                }
            }
        }

        // The new header is a draft: Status_ 0, Final_ false, TOriAmount_ 0 and today's date.
        // DeptCode_ comes from the user record, not from any employee found above, and SupCode_
        // comes straight from the input head.
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("TB_", TBType.AF.name());
        ds.setValue("TBDate_", new FastDate());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("SupCode_", this.dataIn().head().getString("SupCode_"));
        ds.setValue("DeptCode_", userinfo.getDeptCode_());
        ds.setValue("UserCode_", hCode);
        ds.setValue("Type_", 0);
        ds.setValue("Status_", 0);
        ds.setValue("Final_", false);
        ds.setValue("TOriAmount_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        // Only the number is returned; the rest of the header is read again through download.
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Loads one AF header into dataOut's head with supplier, department, editor, approver and
     * employee names added, then appends its lines sorted by It_ with display columns. The header
     * must match TB_ AF; an empty TBNo_ or a missing document stops with DataValidateException
     * before anything is written to dataOut.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "ware_afh");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("TB_", TBType.AF.name()).build();
        dsH.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());

        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        headOut.copyValues(dsH.current());

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        headOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dsH.getString("SupCode_")));

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);

        // UpdateName_ and AppName_ are resolved through the user list, since UpdateUser_ and
        // AppUser_ hold login user codes, while UserName_ below uses the employee list.
        String updateUser = dsH.getString("UpdateUser_");
        headOut.setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", UserList.getName(appUser));

        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));

        // 表身資料
        DataSet dsB = EntityMany.open(this, WareAFBEntity.class, tbNo).dataSet().disableStorage()
                .setSort("It_");
        // Class data fills WareName_ and the depreciation span for each line; lines whose
        // ClassCode_ has no class row keep both empty.
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        dsB.first();
        while (dsB.fetch()) {
            // ServiceLife_ is multiplied by 12 here, so a life of 5 gives TotalDeprecationMonth_
            // 60.
            wareClass.get(dsB.getString("ClassCode_")).ifPresent(item -> {
                dsB.setValue("WareName_", item.getWareName_());
                dsB.setValue("TotalDeprecationMonth_", item.getServiceLife_() * 12);
            });
            // The numeric asset type is saved in IsAssetType before AssetType_ is overwritten with
            // its text from TypeSet; in the other order the code would already be lost.
            // DeprecationMethod_ is replaced by its text the same way, so these output rows carry
            // labels, not codes, in both columns.
            dsB.setValue("IsAssetType", dsB.getInt("AssetType_"));
            dsB.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dsB.getInt("AssetType_"))));
            dsB.setValue("DeprecationMethod_",
                    TypeSet.getDeprecationMethod().get(String.valueOf(dsB.getInt("DeprecationMethod_"))));
        }
        dataOut.appendDataSet(dsB);

        return true;
    }

    /**
     * Saves the editable part of a draft: the header fields, then the lines, which are matched to
     * stored lines by It_, updated or appended, with unmatched stored lines deleted. Finally the
     * lines are renumbered and the header total is rebuilt. It needs the ware.tran.af update
     * permission and returns the saved header and lines in dataOut.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, WorkingException {
        // 验证权限
        if (!SecurityPolice.check(this, "ware.tran.af", "update")) {
            return this.fail("权限不足，您没有资产进库单修改权限");
        }

        // All writes below share one transaction, and any exception thrown before tx.commit()
        // leaves the document as it was.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();
            // 为了保护数据，不允许保存已生效的数据
            if (headIn.getBoolean("Final_")) {
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            }

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new WorkingException("单据编号不允许为空！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "ware_afh");
            cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();

            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            // Only confirmed documents (Status_ 1) are rejected here; the Final_ flag in the input
            // is checked separately above.
            if (cdsTranH.getInt("Status_") == 1)
                throw new WorkingException("已确认的单据不可以进行修改保存！");

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "ware_afb");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            // 表头资料
            cdsTranH.edit();
            // TBDate_, DeptCode_, UserCode_ and SupCode_ change only when the input carries them,
            // while Remark_ is written from the input every time.
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("DeptCode_"))
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            if (headIn.hasValue("UserCode_"))
                cdsTranH.setValue("UserCode_", headIn.getString("UserCode_"));
            if (headIn.hasValue("SupCode_"))
                cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 表身资料
            cdsTranB.first();
            // Stored lines whose It_ is not in the input are deleted. next() is called only when a
            // line is kept, because delete() leaves the cursor on the row that followed; calling
            // next() after it would skip a row.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }

            // The check runs after the deletions but inside the transaction, so more than 500
            // input lines also discard those deletions.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

            double totalAmount = 0D;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // WareCode_, ClassCode_, AssetType_ and DeprecationMethod_ are set only on a newly
                // appended line, so an existing line keeps these four whatever the input says. A
                // new line also copies CorpNo_, TBNo_ and Final_ from the header.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                    cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                    cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                    cdsTranB.setValue("AssetType_", dataIn.getInt("AssetType_"));
                    cdsTranB.setValue("DeprecationMethod_", dataIn.getInt("DeprecationMethod_"));
                }
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("DCNo_", dataIn.getString("DCNo_"));
                cdsTranB.setValue("DCIt_", dataIn.getInt("DCIt_"));

                // An empty InDate_ takes the current time. Otherwise the input is parsed as a date
                // and its getDate() text must look like yyyy-MM-dd, or the whole save stops with
                // WorkingException. The stored value is the input string itself.
                if (Utils.isEmpty(dataIn.getString("InDate_"))) {
                    cdsTranB.setValue("InDate_", new Datetime());
                } else if (dataIn.getFastDate("InDate_").getDate().matches("\\d{4}-\\d{2}-\\d{2}")) {
                    cdsTranB.setValue("InDate_", dataIn.getString("InDate_"));
                } else {
                    throw new WorkingException("入库日期格式错误，格式必须为yyyy-MM-dd");
                }
                cdsTranB.post();

                // The total is rebuilt from the saved lines only. Example: lines of 100 and 250.5
                // give TOriAmount_ 350.5, written to the header below.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();

            this.setBodyReindex(cdsTranB);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * Switches existing lines between fixed asset and expense. Each input row gives the line
     * number in _it_ and the choice in IsAssetType. No header status is read; each line must exist
     * and must not be Final_, else DataValidateException ends the transaction with no line saved.
     */
    public boolean modifyBodyByTransferWI() throws DataValidateException {
        // 验证权限
        if (!SecurityPolice.check(this, "ware.tran.af", "update")) {
            return this.fail("权限不足，您没有资产进库单修改权限");
        }
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();
            DataValidateException.stopRun("进库单号不允许为空", !headIn.hasValue("TBNo_"));
            String tbNo = headIn.getString("TBNo_");

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "ware_afb");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("_it_");
                DataValidateException.stopRun(String.format("进库单 %s 中不存在单序为 %d 的记录", tbNo, it),
                        !cdsTranB.locate("It_", it));
                DataValidateException.stopRun("已确认的单据不可以进行修改保存！", cdsTranB.getBoolean("Final_"));

                boolean isAssetType = dataIn.getBoolean("IsAssetType");
                cdsTranB.edit();
                // true stores the fixed-asset key with average depreciation, and false stores the
                // expense key with DeprecationMethod_ 0.
                cdsTranB.setValue("AssetType_",
                        isAssetType ? AssetTypeEnum.固定资产.getKey() : AssetTypeEnum.费用.getKey());
                if (isAssetType) {
                    cdsTranB.setValue("DeprecationMethod_", DeprecationMethodEnum.平均折旧.getCode());
                } else {
                    cdsTranB.setValue("DeprecationMethod_", 0);
                }
                cdsTranB.post();
            }
            tx.commit();
        }

        return true;
    }

    /**
     * Dispatches on the input Status_: -1 voids a draft, 0 reverts a confirmed document to draft
     * and 1 confirms a draft, while any other value throws WorkingException. The shared lock is
     * taken before the transaction, and since try-with-resources closes the Transaction before
     * finally runs, it is released only after commit or rollback. This keeps confirmations from
     * overlapping while asset numbers are drawn. The payable queue requests further down run after
     * the commit, outside the lock.
     */
    public boolean update_status() throws ParseException, ServiceException, DataException {
        // Both queries start empty; the chosen updateStatus method fills them through
        // openTranDetail, and cdsTranH is read again after the commit.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        SvrWareInfo.WARE_INFO_LOCK.lock();
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1: // 作废
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 新增到撤消的过程
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 提交到确认的过程
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            tx.commit();
        } finally {
            SvrWareInfo.WARE_INFO_LOCK.unlock();
        }

        // cdsTranH still holds the header row that the chosen updateStatus method posted. These
        // values are therefore the state after the change, read after commit, except that a revert
        // takes the BillNo_ that updateStatus0 kept before clearing it.
        String billNo = status == 0 ? revertBillNo : cdsTranH.getString("BillNo_");
        // verifyCP gets the bill number, this document's number and its supplier, and its result
        // decides below whether a revert queues a void request.
        FinanceTools.CreateType createType = IBillSource.verifyCP(this, billNo, tbNo, false,
                cdsTranH.getString("SupCode_"));
        String tb = cdsTranH.getString("TB_");

        // After a revert, a payable bill created together with the receipt is queued for voiding.
        // Its BillNo_ is the one updateStatus0 kept before clearing it.
        if (status == 0) {
            if (createType == FinanceTools.CreateType.随单生成) {
                DataRow headOut = this.dataOut().head();
                headOut.setValue("CorpNo_", this.getCorpNo());
                headOut.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createType);
                headOut.setValue("TB_", tb);
                new QueueCP().request_作废(this, headOut);
            }
        } else if (status == 1) {
            if (FinanceTools.getSupIncome(this, cdsTranH.getString("SupCode_"))
                    == RecognitionExpenditure.ExpenditureEnum.进货即确认支出) {
                DataRow row = new DataRow();
                row.copyValues(cdsTranH.current(), "CorpNo_", "TBNo_", "SupCode_", "TBDate_", "TB_");
                new QueueCP().request_创建(this, row);
            }
        }

        return true;
    }

    /**
     * 资产进库打印使用
     */
    public boolean getDetailData() {
        // Puts header fields with names and a type label in dataOut's head, then one output row
        // per line joined with its class name. Header fields are set only when the document
        // exists, but the line query always runs; an unknown number gives an empty head and no
        // rows. Lines whose ClassCode_ has no ware_class row are dropped by the inner join.
        DataRow headIn = this.dataIn().head();
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "ware_afh");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("SupName_", EntityQuery.findBatch(this, SupInfoEntity.class)
                    .getOrDefault(SupInfoEntity::getShortName_, cdsTmp.getString("SupCode_")));
            cdsTranH.setValue("UserCode_", cdsTmp.getString("UserCode_"));
            // Type_ 0 to 3 map to the four fee labels; any other value leaves TypeName_ unset.
            // append and createDCToAF both write Type_ 0.
            switch (cdsTmp.getInt("Type_")) {
                case 0:
                    cdsTranH.setValue("TypeName_", "杂项费用");
                    break;
                case 1:
                    cdsTranH.setValue("TypeName_", "制造费用");
                    break;
                case 2:
                    cdsTranH.setValue("TypeName_", "管理费用");
                    break;
                case 3:
                    cdsTranH.setValue("TypeName_", "销售费用");
                    break;
                default:
                    break;
            }

            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);

            ReportOptions app = new ReportOptions(this);
            cdsTranH.setValue("CorpName_", app.getCorpName());

            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            cdsTranH.setValue("PrintUser_", UserList.getName(this.getUserCode()));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, cdsTmp.getString("UserCode_")));
        }

        // clear() resets the SQL text so the same query object can run the line query.
        cdsTmp.clear();
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "ware_afb");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_",
                "ware_class");
        cdsTmp.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTmp.open();

        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }
        return true;
    }

    /**
     * 选择采购单明细
     */
    public boolean selectFromDC() {
        // 抓取未完成入库采购单
        DataRow headIn = this.dataIn().head();
        // Lists confirmed purchase lines (Final_ true, Status_ 1) that are unfinished and still
        // have quantity to receive, joined with their class names and narrowed by optional number,
        // supplier, text and date filters. Lines already on the AF document named by AFTBNo_ are
        // then removed from the output, and the rest get a pending quantity and a pending amount.
        BuildQuery query = new BuildQuery(this);
        query.add("select h.TBDate_,b.*,wc.WareName_ from %s h", "ware_dch");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_dcb");
        query.add("inner join %s wc on wc.CorpNo_=b.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        query.byField("h.TB_", TBType.DC.name());
        query.byField("h.CorpNo_", this.getCorpNo());
        query.byField("h.Final_", true);
        query.byField("h.Status_", 1);
        query.byField("b.Finish_", WareFinish.未完成.ordinal());
        // This condition also drops lines fully received whose Finish_ is still unfinished.
        query.byParam("(b.Num_-b.AFNum_)>0");
        if (headIn.hasValue("TBNo_")) {
            query.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SupCode_")) {
            query.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // 按单号、资产名称、规格文本查询
            query.byLink(new String[]{"h.TBNo_", "wc.WareName_", "b.WareSpec_"},
                    headIn.getString("SearchText_"));
        }
        // 建单日期
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        query.open();
        DataSet dataOut = this.dataOut().appendDataSet(query.dataSet());
        // 删除已录入的采购单
        DataSet afH = EntityMany.open(this, WareAFBEntity.class, headIn.getString("AFTBNo_")).dataSet()
                .disableStorage();
        // A purchase row is removed when an AF line already points to it through DCNo_ and DCIt_;
        // other rows are rewritten for display only, not saved.
        dataOut.first();
        while (dataOut.fetch()) {
            if (afH.locate("DCNo_;DCIt_", dataOut.getString("TBNo_"), dataOut.getString("It_"))) {
                dataOut.delete();
            } else {
                // 待收货数量
                dataOut.setValue("WaitInNum", dataOut.getDouble("Num_") - dataOut.getDouble("AFNum_"));
                // 临时改为待入库的原币金额
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_")
                        - Utils.roundTo(dataOut.getDouble("AFNum_") * dataOut.getDouble("Price_"), -2));
                // Example: Num_ 3, AFNum_ 2, Price_ 33.33, OriAmount_ 100 give WaitInNum 1 and a
                // pending amount of 100 - 66.66 = 33.34. That amount replaces Price_, so the last
                // unit takes the rounding difference. With Num_ 5, AFNum_ 2, Price_ 100,
                // OriAmount_ 500, the amount becomes 300, WaitInNum is 3 and Price_ stays.
                if (dataOut.getDouble("WaitInNum") == 1) {
                    // 如果待收货数量等于1，将待入库金额赋给实际价格
                    dataOut.setValue("Price_", dataOut.getDouble("OriAmount_"));
                }
            }
        }
        return true;
    }

    /**
     * Returns one purchase line in dataOut's head with WaitInNum = Num_ - AFNum_; for example, 5
     * ordered and 2 received give 3. Both TBNo_ and It_ are required, and a line that is not found
     * stops with DataValidateException. Unlike selectFromDC, it checks neither Final_, Status_ nor
     * Finish_.
     */
    public boolean downloadDC() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("采购单号不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("采购单序不允许为空", !headIn.hasValue("It_"));
        String it = headIn.getString("It_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.* from %s h", "ware_dch");
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_dcb");
        cdsTmp.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TBNo_", tbNo).eq("It_", it).build();
        cdsTmp.open();
        DataValidateException.stopRun("采购单记录不存在", cdsTmp.eof());

        DataRow current = cdsTmp.current();
        current.setValue("WaitInNum", current.getDouble("Num_") - current.getDouble("AFNum_"));
        // 该计算方式为224023帐套独有
        if ("224023".equals(getCorpNo())) {
            // Other account sets receive OriAmount_ and Price_ as stored; only this one gets the
            // pending-amount arithmetic shown in selectFromDC.
            current.setValue("OriAmount_", current.getDouble("OriAmount_")
                    - Utils.roundTo(current.getDouble("AFNum_") * current.getDouble("Price_"), -2));
            if (current.getDouble("WaitInNum") == 1) {
                // 如果待收货数量等于1，将待入库金额赋给实际价格
                current.setValue("Price_", current.getDouble("OriAmount_"));
            }
        }
        this.dataOut().head().copyValues(current);
        return true;
    }

    // 已生效->草稿
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Reverts a confirmed document to draft inside update_status's transaction by undoing
        // confirmation's effects: its assets, stock, requisition and purchase quantities and the
        // payable. It needs the cancel right on ware.tran.af.
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产进库单撤销权限，不允许撤销！", !ps.isCancel());

        openTranDetail(cdsTranH, cdsTranB, tbNo);

        // When a transfer bean is registered for AF and reports that this document has reached
        // payables, the revert is refused; without a bean this check is skipped.
        ITransferAcc bean = ITransferAcc.getBean(TBType.AF);
        if (bean != null) {
            if (bean.isToAccAP(this, tbNo)) {
                throw new WorkingException("此单已抛转至财务不允许撤销！");
            }
        }

        // Drafts and voided documents are rejected before the period check and before existChange,
        // which deletes rows.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }

        // 校验是否可更改单据状态
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());

        // 撤销时已领用的不能撤销
        existChange(tbNo);

        // By now existChange has removed this receipt's ware_info rows, logs and share records, or
        // it has thrown, so the header is reset only once that has succeeded. ToBill_ goes back to
        // 待抛转.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        // BillNo_ is kept for update_status before it is cleared here, so the linked bill can
        // still be voided afterwards.
        revertBillNo = cdsTranH.getString("BillNo_");
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Each line is checked against the period of its own InDate_. Its negated quantity then
        // goes through the same three helpers that confirmation used. Example: a 3-unit line
        // passes -3, so Stock_ 10 becomes 7 and a purchase AFNum_ of 5 becomes 2.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 检查月结
            TAppACLockedSet.checkFinancialColse(this, cdsTranB.getDatetime("InDate_").getYearMonth());

            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            DataRow current = cdsTranB.current();
            double num = -current.getDouble("Num_");
            // 更新资产库存
            updateWareStock(current.getString("WareCode_"), num);
            // 更新请购单入库数量
            updateFBInNum(current.getString("DCNo_"), current.getString("DCIt_"), num);
            // 更新采购单入库信息
            updateTranDC(current.getString("DCNo_"), current.getString("DCIt_"), num, 0);
        }

        // The payable book month is the month of the header's TBDate_, the same month confirmation
        // posted to.
        if (!cdsTranH.getBoolean("IsInit_")) {
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new APAmountBook());
            APAmountData data = (APAmountData) um.add(new APAmountData());

            String supCode = cdsTranH.getString("SupCode_");
            data.setObjCode(supCode);
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(new CurrencyRate().DefaultCurrency());
            // Posts the negative of TOriAmount_, offsetting what confirmation posted. Confirmation
            // posts none for IsInit_ documents and records that on the head, so none is taken off.
            data.setAddAmount(cdsTranH.getDouble("TOriAmount_") * -1.0);
            um.execute();
        }

        String tempStr = String.format("%s 撤消了已生效的资产进库单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * 检查该资产是否存在变动
     *
     * @param tbNo
     * @throws WorkingException
     */
    private void existChange(String tbNo) throws WorkingException {
        // Each asset created by this receipt (InTBNo_) blocks the revert if it was issued,
        // scrapped or named on a non-voided change document. Otherwise its share records, its logs
        // and the ware_info row itself are deleted. If a later asset throws, the earlier deletions
        // are not committed, since update_status commits only at the end.
        MysqlQuery wareInfo = new MysqlQuery(this);
        wareInfo.add("select * from %s", "ware_info");
        wareInfo.addWhere().eq("CorpNo_", getCorpNo()).eq("InTBNo_", tbNo).build();
        wareInfo.open();
        wareInfo.first();
        while (wareInfo.fetch()) {
            // 被领走不能撤销
            if (!Utils.isEmpty(wareInfo.getString("OutTBNo_"))) {
                throw new WorkingException("资产已被领用！");
            }
            // 被报废不能撤销
            if (!Utils.isEmpty(wareInfo.getString("ScrapTBNo_"))) {
                throw new WorkingException("资产已被报废！");
            }
            String assetNo = wareInfo.getString("AssetNo_");
            AssetTypeEnum assetType = (AssetTypeEnum) wareInfo.getEnum("AssetType_", AssetTypeEnum.class);
            // 1.被资产变动使用不能撤销
            MysqlQuery dsPZ = new MysqlQuery(this);
            dsPZ.add("select h.tb_no_ from %s h", "ware_pzh");
            dsPZ.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "ware_pzb");
            // status_ >= 0 leaves voided change documents out, and one hit is enough to refuse.
            // The message carries a link to that change document's modify page.
            dsPZ.addWhere().eq("h.corp_no_", getCorpNo()).gte("h.status_", 0).eq("b.asset_no_", assetNo).build();
            dsPZ.setMaximum(1);
            dsPZ.openReadonly();
            if (!dsPZ.eof()) {
                String tbNoPZ = dsPZ.getString("tb_no_");
                String urlPZ = new UrlRecord().setSite("FrmWareTranPZ.modify").putParam("tbNo", tbNoPZ).getUrl();
                throw new WorkingException(
                        String.format("资产编号： %s 存在变动单：<a href=\"%s\">%s</a> 不允许撤销！", assetNo, urlPZ, tbNoPZ));
            }

            // 2.固定资产如果已生成凭证不允许撤销，否则删除分摊记录
            if (assetType == AssetTypeEnum.固定资产) {
                // Only fixed assets have share records. The total row's UID_ selects its detail
                // rows through Stuid_. Any detail with Trans_ 1 means a voucher exists and stops
                // the revert; the others are deleted, then the total row.
                MysqlQuery total = new MysqlQuery(this);
                total.add("select * from %s", "ware_share_total");
                total.addWhere().eq("CorpNo_", getCorpNo()).eq("AssetNo_", assetNo).build();
                total.open();
                String uid = total.getString("UID_");

                MysqlQuery detail = new MysqlQuery(this);
                detail.add("select * from %s", "ware_share_detail");
                detail.addWhere().eq("CorpNo_", getCorpNo()).eq("AssetNo_", assetNo).eq("Stuid_", uid).build();
                detail.open();
                detail.first();
                // The UIDs are gathered before the loop deletes rows, so the plugin below still
                // gets every detail UID.
                List<String> uiss = detail.records().stream().map(item -> item.getString("UID_")).collect(Collectors.toList());
                while (detail.fetch()) {
                    if (detail.getInt("Trans_") == 1) {
                        throw new WorkingException("资产已生成凭证，不可撤销！");
                    } else {
                        detail.delete();
                    }
                }

                total.delete();

                // Cost records for those UIDs are removed only when a SvrWareShareDetailCost
                // plugin is registered.
                Optional<SvrWareShareDetailCost> pluginsOne = PluginsFactory.getPluginsOne(this, SvrWareShareDetailCost.class);
                if (pluginsOne.isPresent()) {
                    SvrWareShareDetailCost wait = pluginsOne.get();
                    wait.delete(this, uiss);
                }
            }

            MysqlQuery logs = new MysqlQuery(this);
            logs.add("select * from %s", "ware_info_logs");
            logs.addWhere().eq("CorpNo_", getCorpNo()).eq("AssetNo_", assetNo).build();
            logs.open();
            logs.first();
            while (logs.fetch()) {
                logs.delete();
            }

            wareInfo.delete();
        }
    }

    /**
     * 更新采购单的入库信息
     *
     * @param dcNo   采购单号
     * @param dcIt   采购单序
     * @param num    作用数量
     * @param status 1-生效 0-撤销
     * @throws DataQueryException
     * @throws DataValidateException
     */
    private void updateTranDC(String dcNo, String dcIt, double num, int status)
            throws DataQueryException, DataValidateException {
        // Lines with no purchase link (empty DCNo_ or DCIt_) are skipped. A linked purchase line
        // must be Final_, else DataQueryException ends the status change.
        if (Utils.isEmpty(dcNo))
            return;
        if (Utils.isEmpty(dcIt))
            return;
        EntityOne<WareDCBEntity> entity = EntityOne.open(this, WareDCBEntity.class,
                        where -> where.eq("TBNo_", dcNo).eq("It_", dcIt)
                                .eq("Final_", true))
                .isEmptyThrow(() -> {
                    return new DataQueryException(
                            String.format("没有找到符合条件的采购单 %s—%s %s失败", dcNo, dcIt, status == 1 ? "生效" : "撤销"));
                });
        WareDCBEntity item = entity.get();
        double afNum = item.getAFNum_(), dcNum = item.getNum_();
        // Example: on confirm with Num_ 5, AFNum_ 3 and num 2, AFNum_ becomes 5, equal to the
        // order, so Finish_ becomes 已完成. num 3 would give 6 and stop with DataValidateException,
        // rolling back the transaction.
        if (status == 1) {
            // 生效时
            afNum += num;
            // 累加已入库的数量
            item.setAFNum_(afNum);
            DataValidateException.stopRun("入库数量不允许大于采购数量！", afNum > dcNum);
            if (afNum == dcNum) {
                // 当未入库数量为0，更新采购完成状态为已完成
                item.setFinish_(WareFinish.已完成.ordinal());

            }
        } else if (status == 0) {
            // 取消时
            // 扣减入库数量
            item.setAFNum_(afNum + num);
            // 更新采购完成状态为未完成
            item.setFinish_(WareFinish.未完成.ordinal());
        }
        // On revert the caller passes a negative num, so adding it lowers AFNum_: 5 + (-2) = 3,
        // and Finish_ goes back to 未完成. Either branch is saved by this one post.
        item.post();
    }

    // 草稿->已确定
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Confirms a draft inside update_status's transaction and needs the finish right.
        // CheckDate_ from the input, today when absent, becomes the new assets' check and change
        // date and the month up to which depreciation is filled in.
        DataRow headIn = this.dataIn().head();
        boolean hasCheckDate = headIn.hasValue("CheckDate_");
        FastDate checkDate = hasCheckDate ? headIn.getFastDate("CheckDate_") : new FastDate();

        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产进库单生效权限，不允许生效！", !ps.isFinish());

        openTranDetail(cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");
        if ("".equals(cdsTranH.getString("UserCode_")))
            throw new DataValidateException("进库人员不允许为空！");
        if (Utils.isEmpty(cdsTranH.getString("SupCode_")))
            throw new DataValidateException("供应商代码不允许为空！");

        // 校验是否可更改单据状态
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());

        // IsInit_ is taken from the input and stored, so a later revert knows whether a payable
        // was posted.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("IsInit_", headIn.getBoolean("IsInit_"));
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // The empty-lines check follows the header post, but a throw here still discards the whole
        // transaction.
        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }

        // These opening values apply to every line: OriginalDeprecationAmount_ always, and
        // NetSalvage_ when IsInit_, replace per-asset values in appendToWareInfo.
        double originalDeprecationAmount = headIn.getDouble("OriginalDeprecationAmount_");
        double initNetSalvage = headIn.getDouble("NetSalvage_");
        boolean isInit = headIn.getBoolean("IsInit_");

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // A missing InDate_ is set to now and saved first, so the period check and share start
            // below have a date.
            if (Utils.isEmpty(cdsTranB.getString("InDate_"))) {
                cdsTranB.edit();
                cdsTranB.setValue("InDate_", new Datetime());
                cdsTranB.post();
            }
            DataRow current = cdsTranB.current();

            Datetime inDate = current.getDatetime("InDate_");
            // Initial documents may carry line dates in closed periods; other documents stop here.
            if (!isInit) {
                // 检查月结
                TAppACLockedSet.checkFinancialColse(this, inDate.getYearMonth());
            }

            // 不允许入库日期大于当前月份
            String startShare = inDate.getYearMonth();
            cdsTranB.edit();
            // Year-month strings are compared as text, which orders them by calendar because they
            // have a fixed width. A line dated in a later month than the current one is moved to
            // now before Final_ is set, so its shares start in the current month.
            if (startShare.compareTo((new Datetime()).getYearMonth()) > 0) {
                Datetime dateTime = new Datetime();
                cdsTranB.setValue("InDate_", dateTime);
                inDate = dateTime;
            }
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            // The line quantity goes to stock, to the requisition line's InNum_ and to the
            // purchase line's AFNum_. The requisition department found on the way becomes the
            // asset's department, and it stays empty for lines with no purchase link. Share
            // records are then made only for the numbers appendToWareInfo returns, that is, for
            // fixed assets.
            double num = current.getDouble("Num_");
            // Recomputed because inDate may have been replaced above.
            startShare = inDate.getYearMonth();

            // 写入仓库库存
            updateWareStock(current.getString("WareCode_"), num);

            // 更新请购明细入库数量，并取得请购部门
            String deptCode = updateFBInNum(current.getString("DCNo_"), current.getString("DCIt_"), num);

            // 更新采购单已入库数量及完成状态
            updateTranDC(current.getString("DCNo_"), current.getString("DCIt_"), num, 1);

            // 写入资产信息
            List<String> assetList = appendToWareInfo(current, deptCode, inDate, originalDeprecationAmount, checkDate,
                    initNetSalvage, isInit);

            // 生成分摊信息
            new CreateShareRecord(this, assetList).run();

            // 判断是否当期计提
            if (startShare.compareTo(checkDate.getYearMonth()) < 0) {
                // When shares start before the check month, each missed month is run through
                // updateShareDetail for each new asset. Example: a start three months before the
                // check month gives three calls per asset, the check month itself excluded. One
                // bean serves all calls, and its head YM_ and AssetNo_ are overwritten each time.
                SvrShareDetailFinish obj = Application.getBean(this, SvrShareDetailFinish.class);
                for (String assetNo : assetList) {
                    String begin = startShare;
                    while (begin.compareTo(checkDate.getYearMonth()) < 0) {
                        obj.dataIn().head().setValue("YM_", begin);
                        obj.dataIn().head().setValue("AssetNo_", assetNo);
                        obj.updateShareDetail();
                        begin = new Datetime(begin).inc(Datetime.DateType.Month, 1).getYearMonth();
                    }
                }
                // Only an explicit CheckDate_ flags the share rows before the check month as
                // Trans_. existChange then treats them as vouchered and refuses a revert. With the
                // default date they are filled in but left unflagged.
                if (hasCheckDate) {
                    EntityMany.open(this, WareShareDetailEntity.class, where -> {
                                where.in("AssetNo_", assetList);
                                where.lt("YearMonth_", checkDate.getYearMonth());
                            })
                            .updateAll(item -> item.setTrans_(true));
                }
            }
        }

        // 不是初始化的单据，需要生成应付账款
        if (!isInit) {
            // 进货后审核时生成应付款
            UpdateManager um = new UpdateManager(this);
            // Posts TOriAmount_ to the supplier's payable in the book of the header's TBDate_
            // month, in the default currency; updateStatus0 posts the same amount negated.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new APAmountBook());
            APAmountData data = (APAmountData) um.add(new APAmountData());
            String supCode = cdsTranH.getString("SupCode_");

            data.setObjCode(supCode);
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(new CurrencyRate().DefaultCurrency());
            data.setAddAmount(cdsTranH.getDouble("TOriAmount_"));
            um.execute();
        }

        String tempStr = String.format("%s 确认了草稿状态的资产进库单 %s", getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * 更新请购单入库数量，返回请购部门
     *
     * @param dcNo 采购单号
     * @param dcIt 采购单序
     * @param num  数量
     * @throws DataQueryException
     */
    private String updateFBInNum(String dcNo, String dcIt, double num) throws DataQueryException {
        // Follows the purchase line to its requisition line (FBNo_/FBIt_), adds num to that line's
        // InNum_ and returns the requisition head's DeptCode_. The purchase line and the
        // requisition line must be Final_ and the requisition head must have Status_ 1, else
        // DataQueryException ends the status change. On revert num is negative, so InNum_ drops.
        if (Utils.isEmpty(dcNo))
            return "";
        if (Utils.isEmpty(dcIt))
            return "";
        WareDCBEntity wareDCBEntity = EntityOne.open(this, WareDCBEntity.class
                        , where -> where.eq("TBNo_", dcNo)
                                .eq("It_", dcIt)
                                .eq("Final_", true)).isEmptyThrow(() -> new DataQueryException(String.format("资产采购单明细： %s - %s 未确认！", dcNo, dcIt)))
                .get();
        String fbNo = wareDCBEntity.getFBNo_();
        int fbIt = wareDCBEntity.getFBIt_();

        EntityOne.open(this, WareFBBEntity.class
                        , where -> where.eq("TBNo_", fbNo)
                                .eq("It_", fbIt)
                                .eq("Final_", true))
                .isEmptyThrow(() -> new DataQueryException(String.format("资产请购单明细： %s - %s 未确认！", fbNo, fbIt)))
                // 更新请购明细入库数量
                .update(item -> item.setInNum_(item.getInNum_() + num));

        return EntityOne.open(this, WareFBHEntity.class, where -> where.eq("TBNo_", fbNo)
                        .eq("Status_", 1))
                .isEmptyThrow(() -> new DataQueryException(String.format("资产请购单： %s 未生效！", fbNo)))
                .get().getDeptCode_();
    }

    // 将资产进库信息写入资产管理库
    private List<String> appendToWareInfo(DataRow record, String deptCode, Datetime inDate,
                                          double OriginalDeprecationAmount, FastDate checkDate, double InitNetSalvage, boolean isInit)
            throws DataValidateException {
        // Creates exactly one ware_info row for the receipt line, whatever its Num_, under a fresh
        // asset number, and logs it. Only a fixed-asset line gets depreciation fields and has its
        // number returned, so the list holds zero or one number.
        String wareCode = record.getString("WareCode_");
        int assetType = record.getInt("AssetType_");
        double price = record.getDouble("Price_");

        // 编号记录集存储容器初始化
        List<String> assetList = new ArrayList<>();

        // At most one existing row of this ware code is loaded; the query only serves to append
        // the new asset.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ware_info");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("WareCode_", wareCode).build();
        ds.setMaximum(1);
        ds.open();
        // getAssetNo locks the lock that update_status already holds; ReentrantLock lets the
        // holding thread lock it again, so this does not block.
        String assetNo = getAssetNo(wareCode);
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("ClassCode_", record.getString("ClassCode_"));
        ds.setValue("WareCode_", wareCode);
        ds.setValue("WareSpec_", record.getString("WareSpec_"));
        ds.setValue("AssetType_", assetType);
        ds.setValue("AssetNo_", assetNo);
        ds.setValue("Unit_", record.getString("Unit_"));
        ds.setValue("DeptCode_", deptCode);
        ds.setValue("CustodyDeptCode_", deptCode);
        ds.setValue("UserCode_", this.getUserCode());
        ds.setValue("Price_", price);
        ds.setValue("Num_", record.getInt("Num_"));
        ds.setValue("UseStatus_", AssetStatus.可领用.ordinal());
        ds.setValue("Remark_", record.getString("Remark_"));
        ds.setValue("InTBNo_", record.getString("TBNo_"));
        ds.setValue("InTBIt_", record.getString("It_"));
        ds.setValue("AccessEquip_", record.getString("AccessEquip_"));
        ds.setValue("Verify_", record.getString("Verify_"));
        ds.setValue("DocumentStaff_", record.getString("DocumentStaff_"));
        ds.setValue("Supplier_", record.getString("Supplier_"));
        ds.setValue("ProducerArea_", record.getString("ProducerArea_"));
        ds.setValue("Producer_", record.getString("Producer_"));
        ds.setValue("Rate_", record.getDouble("Rate_"));
        ds.setValue("Location_", record.getString("Location_"));
        ds.setValue("EconomicUse_", record.getString("EconomicUse_"));
        ds.setValue("WorkUnit_", record.getString("WorkUnit_"));
        ds.setValue("CheckDate_", checkDate);
        ds.setValue("ChangeDate_", checkDate);
        ds.setValue("InDate_", inDate);
        ds.setValue("OriginalValue_", record.getDouble("OriAmount_"));

        // Example: SalvageValuePercent_ 0.05 on an OriginalValue_ of 10000 gives NetSalvage_ 500.
        // The percent comes from the class joined in openTranDetail and DeprecationMethod_ from
        // the line itself; if either is missing, confirmation stops.
        if (assetType == AssetTypeEnum.固定资产.getKey()) {
            double originalValue = ds.getDouble("OriginalValue_");
            DataValidateException.stopRun("固定资产预计净残值率未设置", !record.hasValue("SalvageValuePercent_"));
            DataValidateException.stopRun("固定资产折旧方法未设置", !record.hasValue("DeprecationMethod_"));
            // 预计净残值 = 净残值率 * 原值
            double netSalvage = Utils.roundTo(record.getDouble("SalvageValuePercent_") * originalValue, -4);
            DataValidateException.stopRun("预计净残值不得大于固定资产原值", netSalvage > originalValue);
            DataValidateException.stopRun("预计净残值不得小于0", netSalvage < 0);
            // ServiceLife_ from the class is stored as TotalDeprecationMonth_ without conversion.
            int totalDeprecationMonth = record.getInt("ServiceLife_");
            ds.setValue("DeprecationMethod_", record.getInt("DeprecationMethod_"));
            ds.setValue("NetSalvage_", netSalvage);
            // 初始化需要录入传入的预计净残值
            if (isInit) {
                ds.setValue("NetSalvage_", InitNetSalvage);
            }
            // 记录全折旧月份
            ds.setValue("TotalDeprecationMonth_", totalDeprecationMonth);
            ds.setValue("OriginalDeprecationAmount_", OriginalDeprecationAmount);
            ds.setValue("DeprecationMonth_", 0);
            ds.setValue("DeprecationAmount_", 0);
            // A new asset starts with no depreciation: DeprecationMonth_ and DeprecationAmount_ 0,
            // with SalvageValue_ equal to the original value.
            ds.setValue("SalvageValue_", originalValue);
            ds.setValue("IncMethod_", WareInfoEntity.IncMethod.直接购入.title());

            assetList.add(assetNo);
        }
        ds.post();

        // The log ties the asset to this AF number and line with the 生效 action.
        String tbNo = record.getString("TBNo_");
        int it = record.getInt("It_");

        // 记录资产入库日志
        new SvrWareInfoLogs(this).setCorpNo(getCorpNo()).setDeptCode(deptCode).setUserCode(getUserCode())
                .setAssetNo(assetNo).setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.AF.name()).setTbNo(tbNo).setIt(it).setRemark("进库单生效转固定资料档").save();
        return assetList;
    }

    // 在锁控制下，获取资产编号，类似订单号
    private String getAssetNo(String wareCode) {
        // The lock is shared with SvrWareInfo and held by update_status until its commit, so two
        // confirmations cannot read the same maximum.
        ReentrantLock lock = SvrWareInfo.WARE_INFO_LOCK;
        // Takes the highest last-five-character suffix among this ware code's AssetNo_ values,
        // adds one and pads to five digits; with no rows, ifnull gives 0 and the first number ends
        // in 00001. Example: ware code ab12 with highest suffix 00007 gives AB1200008 after
        // upper-casing. finally releases the lock even when the query throws.
        try {
            lock.lock();
            MysqlQuery classInfo = new MysqlQuery(this);
            classInfo.add("select ifnull(Max(RIGHT(AssetNo_,5)),0) as MaxAssetNo_ from %s", "ware_info");
            classInfo.addWhere().eq("CorpNo_", this.getCorpNo()).eq("WareCode_", wareCode).build();
            classInfo.open();

            int maxNo_int = classInfo.getInt("MaxAssetNo_") + 1;
            // 资产编码为 物品编码+累加的5位数字
            String assetNo = wareCode + String.format("%05d", maxNo_int);
            return assetNo.toUpperCase();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新库存数量
     *
     * @param wareCode
     * @param num 库存变化数量
     * @throws DataQueryException
     */
    private void updateWareStock(String wareCode, double num) throws DataQueryException {
        // Adds num to the Stock_ of the ware's basic record, which must exist. Confirmation passes
        // the line quantity and a revert passes its negative.
        EntityOne.open(this, WareBasicEntity.class,
                        where -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataQueryException("资产基本档不存在"))
                .update(item -> item.setStock_(item.getStock_() + num));
    }

    // 草稿->作废，已生效的单据不允许直接作废
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException, SupNotFindException,
            ServiceExecuteException {
        // Voids a draft. Only the header's Status_ and update stamp change; stock, purchase and
        // asset rows are left alone, since only confirmation applies them. A Final_ document must
        // first be reverted with status 0, and it needs the recycle right.
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产进库单作废权限，不允许作废！", !ps.isRecycle());

        openTranDetail(cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }

        if (cdsTranH.getBoolean("Final_")) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新历史记录
        String tempStr = String.format("%s 作废了草稿状态的资产进库单 %s", getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 调取生效时的数据
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        // Reloads header and lines for the status methods; clear() replaces any SQL the passed
        // queries held. A missing header stops with DataValidateException.
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "ware_afh");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new DataValidateException(String.format("找不到单据编号 %s", tbNo));
        }
        // The left join keeps lines without a class, with empty class columns. appendToWareInfo
        // reads ServiceLife_, SalvageValuePercent_ and the descriptive columns from this join.
        cdsTranB.clear();
        cdsTranB.add("select b.*,wc.Unit_,wc.ServiceLife_,wc.SalvageValuePercent_,wc.AccessEquip_,wc.Verify_,wc.DocumentStaff_,");
        cdsTranB.add("wc.Supplier_,wc.ProducerArea_,wc.Producer_,wc.Rate_,wc.Location_,wc.EconomicUse_,wc.WorkUnit_");
        cdsTranB.add("from %s b", "ware_afb");
        cdsTranB.add("left join %s as wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_",
                "ware_class");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.open();
    }

    /**
     * Rewrites It_ with the 1-based row position, closing gaps left by deleted lines.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Builds and saves a new draft AF document from chosen lines of one purchase document in a
     * single transaction. TBNo_ names the purchase document and Its_ lists its line numbers
     * separated by commas; the new number is returned in dataOut's head.
     */
    public boolean createDCToAF() throws WorkingException, ServiceExecuteException, UserNotFindException {
        DataRow headIn = this.dataIn().head();
        if (!headIn.hasValue("TBNo_")) {
            throw new WorkingException("采购单号不允许为空！");
        }
        if (!headIn.hasValue("Its_")) {
            throw new WorkingException("采购单序不允许为空！");
        }
        try (Transaction tx = new Transaction(this)) {
            // 创建进库单号
            String afTbNo = BuildTBNo.CreateOfTB(this, TBType.AF);

            UserInfoEntity userinfo = UserList.build().get(getUserCode())
                    .orElseThrow(() -> new UserNotFindException(getUserCode()));
            // Unlike append, a person code found here is not written back to the admin module.
            // When the user already has one, that employee's department replaces the user's
            // department.
            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();

            // 账套的员工ID为空时，通过手机号获取员工信息
            if (Utils.isEmpty(hCode)) {
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class,
                        where -> {
                            where.eq("Mobile_", myUserMobile);
                            where.eq("WorkStatus_", 1);
                            where.sqlText().setMaximum(1);
                        });
                if (phr.isPresent()) {
                    hCode = phr.get().getCode_();
                }
            } else {
                EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, hCode);
                if (phr.isPresent()) {
                    deptCode = phr.get().getDeptCode_();
                }
            }
            String hCodeFinal = hCode;
            String deptCodeFinal = deptCode;

            String dcTBNo = headIn.getString("TBNo_");
            // From the purchase header only SupCode_ is used.
            WareDCHEntity wareDCHEntity = EntityOne.open(this, WareDCHEntity.class, dcTBNo)
                    .isEmptyThrow(() -> new WorkingException(String.format("找不到资产采购单： %s ！", dcTBNo)))
                    .get();

            // 创建进库单头
            WareAFHEntity entityH = EntityOne.open(this, WareAFHEntity.class, afTbNo)
                    .isPresentThrow(() -> new WorkingException(String.format("重复的资产进库单： %s ", afTbNo)))
                    .orElseInsert(item -> {
                        // isPresentThrow refuses a number already in use. orElseInsert then saves
                        // the header with total 0, which is corrected after the lines are built.
                        item.setTB_(TBType.AF.name());
                        item.setTBDate_(new FastDate());
                        item.setTBNo_(afTbNo);
                        item.setSupCode_(wareDCHEntity.getSupCode_());
                        item.setDeptCode_(deptCodeFinal);
                        item.setUserCode_(hCodeFinal);
                        item.setType_(0);
                        item.setStatus_(0);
                        item.setFinal_(false);
                        item.setTOriAmount_(0D);
                    });

            List<String> list = Arrays.asList(headIn.getString("Its_").split(","));
            if (Utils.isEmpty(list)) {
                throw new WorkingException("采购单序不允许为空！");
            }
            DataSet dc = EntityMany
                    .open(this, WareDCBEntity.class, where -> where.eq("TBNo_", dcTBNo)
                            .in("It_", list)
                            .eq("Final_", true))
                    .isEmptyThrow(() -> new WorkingException(String.format("找不到资产采购单: %s ！", dcTBNo)))
                    .dataSet().disableStorage();

            EntityMany<WareAFBEntity> entityB = EntityMany.open(this, WareAFBEntity.class, afTbNo)
                    .isPresentThrow(() -> new WorkingException(String.format("资产进库单： %s 单身已存在明细！", afTbNo)));

            ArrayList<WareAFBEntity> afList = new ArrayList<>();
            // 单头汇总金额
            double amount = 0;
            dc.first();
            while (dc.fetch()) {
                // 采购数量须大于已进库数量，才可以拉取到明细中
                if (dc.getDouble("Num_") <= dc.getDouble("AFNum_")) {
                    throw new WorkingException(
                            String.format("资产采购单： %s - %s 进库数量大于或等于采购数量！", dcTBNo, dc.getInt("It_")));
                }
                WareAFBEntity entity = new WareAFBEntity();
                entity.setTBNo_(afTbNo);
                // It_ is the row's position in the loaded set (1..n); the purchase line number is
                // kept in DCIt_.
                entity.setIt_(dc.recNo());
                entity.setClassCode_(dc.getString("ClassCode_"));
                entity.setWareCode_(dc.getString("WareCode_"));
                entity.setWareSpec_(dc.getString("WareSpec_"));
                entity.setUnit_(dc.getString("Unit_"));
                entity.setAssetType_(dc.getInt("AssetType_"));
                entity.setDeprecationMethod_(dc.getInt("DeprecationMethod_"));
                // Example: Num_ 10, AFNum_ 4, Price_ 50 give a line of 6 units with OriAmount_
                // 300. For the account set matched below, the amount is instead OriAmount_ minus
                // AFNum_ times price, so a stored 499 gives 499 - 200 = 299.
                entity.setNum_(dc.getDouble("Num_") - dc.getDouble("AFNum_"));
                entity.setPrice_(dc.getDouble("Price_"));
                entity.setOriAmount_(entity.getNum_() * entity.getPrice_());
                if ("224023".equals(getCorpNo())) {
                    entity.setOriAmount_(Utils.roundTo(dc.getDouble("OriAmount_") - dc.getDouble("AFNum_") * entity.getPrice_(), -2));
                } else {
                    entity.setOriAmount_(entity.getNum_() * entity.getPrice_());
                }
                entity.setRemark_(dc.getString("Remark_"));
                entity.setDCNo_(dc.getString("TBNo_"));
                entity.setDCIt_(dc.getInt("It_"));
                entity.setInDate_(new Datetime());
                afList.add(entity);
                amount += entity.getOriAmount_();
            }
            // All lines are inserted together, then the header total is set to their sum and
            // saved; one commit covers both.
            entityB.insert(afList);
            // 更新单头金额
            entityH.setTOriAmount_(amount);
            entityH.post();
            // 返回单号
            this.dataOut().head().setValue("TBNo_", afTbNo);
            tx.commit();
        }
        return true;
    }
}
