/*
 * Serves asset disposal documents of type BF, kept as a ware_bfh header and ware_bfb lines. It
 * lists headers, opens a new draft, loads one document with display names, saves header and lines
 * with recomputed totals, moves the status and assembles a draft voucher. update_status runs
 * updateStatus0, updateStatus1 or updateStatus3 in one transaction, and only then queues the new
 * state for the accounting transfer bean. updateStatus1 calls decreaseStock per line and
 * updateStatus0 calls increaseStock per line. These two mirror each other on stock and void
 * counts, the asset record's disposal fields, the asset log and the depreciation total.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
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

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareBFBEntity;
import site.obvoro.common.core.entity.WareBFHEntity;
import site.obvoro.common.core.entity.WareBFHEntity.DisposalModeEnum;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WareShareTotalEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.WareBasicEntity;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes Spring build a new instance of this component for each lookup.
 */
@Description("资产处置单")
@Component
@Scope("prototype")
@LastModified(main = "张明", name = "赵强", date = "2024-04-08")
public class SvrWareTranBF extends CustomService {

    /**
     * Builds a query over ware_bfh limited to the caller's corp and to BF documents. Each optional
     * head field adds its condition only when it has a value, so an empty head lists every BF
     * document of the corp.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // 开始日期搜索
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 按单据类型TB查询
        f.byField("TB_", TBType.BF.name());
        String TBNo = headIn.getString("TBNo_");
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", TBNo);
        }
        // A Status_ above -2 matches that status exactly, so -1 lists only voided documents. A
        // value of -2 or lower switches to Status_>-1, which keeps drafts (0) and effective ones
        // (1) and drops voided ones. Without Status_ in the head, no status filter applies.
        if (headIn.hasValue("Status_")) {
            // 默认查询1（确认的）和0（未生效的）
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("DisposalMode_")) {
            f.byField("DisposalMode_", headIn.getInt("DisposalMode_"));
        }
        String key = headIn.getString("SearchText_");
        // The search text is matched through byLink against the remark, SalesName_ and the
        // disposer code together.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Remark_", "SalesName_", "UserCode_"}, key);
        }
        // Rows come back ordered by document number, then by date.
        f.add("select * from %s", "ware_bfh")
                .setOrderText("order by TBNo_,TBDate_")
                .open();

        // The result goes into dataOut, and the loop below adds DeptName_ and UserName_ to those
        // output rows. The names come from the department and employee batch caches, keyed by
        // DeptCode_ and UserCode_.
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        // 查询处理人、部门
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
        }
        return true;
    }

    public boolean append() throws DataValidateException, ServiceExecuteException, DataQueryException, WorkingException, UserNotFindException {
        // 新建单据编号
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BF);
        // The new number must not already have a header; isPresentThrow stops here with
        // WorkingException. That check is why orElseInsert below always takes the insert path.
        EntityOne<WareBFHEntity> dsH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException("单号已存在"));
        // 先初始化人员资料
        UserInfoEntity userInfo = UserList.build().get(getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode()));
        // The disposer code is the login user's person code. When it is empty, the first working
        // employee (WorkStatus_ 1) with the same mobile number supplies it, and that code is
        // written back to the user's record through the central service. A failed remote update
        // fails the call. If no such employee exists, the header is created with an empty
        // disposer, which updateStatus1 later refuses.
        String hCode = userInfo.getPersonCode_();
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userInfo.getMobile_();
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                ServiceSign svr2 = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this),
                        DataRow.of("HCode_", hCode, "Code_", this.getUserCode()));
                if (svr2.isFail()) {
                    throw new DataQueryException(svr2.dataOut().message());
                }
            }
        }
        // hCode is reassigned above, so it is copied into a variable that the insert lambda can
        // capture.
        String userCode = hCode;
        // The new header starts as an unconfirmed draft (Status_ 0, Final_ false) in scrap mode,
        // with every amount and tax at zero. modify later fills the totals from the lines.
        dsH.orElseInsert((item) -> {
            item.setTB_(TBType.BF.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setType_(0);
            item.setStatus_(0);
            item.setUserCode_(userCode);
            item.setDeptCode_(userInfo.getDeptCode_());
            item.setFinal_(false);
            item.setTOriAmount_(0d);
            item.setDisposalMode_(DisposalModeEnum.报废);
            item.setTax_(0d);
            item.setTaxRate_(0d);
            // 生成凭证
            item.setToAccNo_("");
            item.setToAcc_(0);
            // 清理费用收入
            item.setTCleanInc_(0d);
            // 清理费用
            item.setTCleanCost_(0d);
            // 原值合计
            item.setTNetValue_(0d);
        });
        // 返回单号
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Loads one document. The header is found by corp and number and gets names for the updater,
     * approver, department, disposer and customer. The lines are sorted by It_, with the asset
     * class name added as WareName_.
     */
    public boolean download() throws DataValidateException {

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Only an exact empty string is refused here; an unknown number fails at the eof check
        // below.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "ware_bfh");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .build();
        dsH.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
        // The stored header row is copied into dataOut's head, and the name fields below are added
        // to that head only.
        DataRow headOut = this.dataOut().head();
        headOut.copyValues(dsH.current());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        String updateUser = dsH.getString("UpdateUser_");
        headOut.setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", UserList.getName(appUser));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));
        // CusName_ is set only when the customer code resolves to a record; otherwise the head
        // carries no customer name.
        EntityQuery.findOne(this, CusInfoEntity.class, dsH.getString("CusCode_"))
                .ifPresent((item) -> headOut.setValue("CusName_", item.getShortName_()));
        // 返回单身
        DataSet dsB = EntityMany.open(this, WareBFBEntity.class, tbNo).dataSet()
                .disableStorage()
                .setSort("It_");

        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        // Storage is turned off on the lines' dataset before WareName_ is written into each row.
        // first() resets the cursor and fetch() then walks every line.
        for (dsB.first(); dsB.fetch(); ) {
            // 资产名称
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        this.dataOut().appendDataSet(dsB);

        return true;
    }

    /** 打印: the document's head and lines as download() gives them, with the book, the printing user and the maker. */
    public boolean getDetailData() throws DataValidateException {
        // download() must run first, because it fills dataOut's head, which printHead then extends
        // for printing.
        download();
        SvrWareTranAJ.printHead(this, dataOut().head());
        return true;
    }

    // 修改单头与单身
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataQueryException {

        // The update right is checked before any transaction opens, so a refusal returns a failed
        // result without changing any data.
        if (!SecurityPolice.check(this, "ware.tran.bf", "update")) {
            return fail("权限不足，您没有资产处置单修改权限");
        }

        // Everything below runs in one transaction. Any exception before tx.commit() leaves the
        // header update, the line deletions and the inserts uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();
            // Both the Final_ flag sent by the caller and the stored Status_ checked below block
            // saving, so an effective document cannot be edited through this path.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }
            if (!headIn.hasValue("DisposalMode_")) {
                throw new DataValidateException("处置方式不允许为空！");
            }

            // 单头修改
            EntityOne<WareBFHEntity> entityH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format("%s 找不到单据编号", tbNo)));
            if (entityH.isEmpty()) {
                throw new TBNoNotFindException(tbNo);
            }
            WareBFHEntity bfH = entityH.get();
            if (bfH.getStatus_() == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }
            DisposalModeEnum disposalModeEnum = headIn.getEnum("DisposalMode_", DisposalModeEnum.class);
            // dataIn.size() counts the lines sent with this request, not the stored ones. A
            // document stored as scrap with two incoming lines and DisposalMode_ set to sale is
            // refused. The same change with no lines passes, and deleteIf below then removes every
            // stored line.
            if (dataIn.size() > 0 && disposalModeEnum != bfH.getDisposalMode_()) {
                throw new DataValidateException("存在单身明细，不允许修改处置方式！");
            }

            // TBDate_, DeptCode_, UserCode_ and CusCode_ change only when sent. DisposalMode_,
            // TaxRate_ and Remark_ are always overwritten from the head.
            entityH.update(item -> {
                if (headIn.hasValue("TBDate_")) {
                    item.setTBDate_(headIn.getFastDate("TBDate_"));
                }
                if (headIn.hasValue("DeptCode_")) {
                    item.setDeptCode_(headIn.getString("DeptCode_"));
                }
                if (headIn.hasValue("UserCode_")) {
                    item.setUserCode_(headIn.getString("UserCode_"));
                }
                item.setDisposalMode_(disposalModeEnum);
                item.setTaxRate_(headIn.getDouble("TaxRate_"));
                item.setRemark_(headIn.getString("Remark_"));
                if (headIn.hasValue("CusCode_")) {
                    item.setCusCode_(headIn.getString("CusCode_"));
                }
            });

            // 单身修改
            EntityMany<WareBFBEntity> entityB = EntityMany.open(this, WareBFBEntity.class, tbNo);
            // 检查数据，如果单身不存在，则删除
            entityB.deleteIf(item -> !this.dataIn().locate("It_", item.getIt_()));

            DataSet dsB = entityB.dataSet();

            // The limit is checked after the deletion but inside the transaction. A request over
            // 500 lines therefore throws and commits none of the deletions.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);
            double totalAmount = 0;
            double totalCleanInc = 0;
            double totalCleanCost = 0;
            double totalNetValue = 0;
            double totalTax = 0;
            // rate is a fraction, and each line's tax is split out of its tax-included clean
            // income. CleanInc_ 113 with TaxRate_ 0.13 gives 113 / 1.13 * 0.13 = 13.00, rounded to
            // two decimals.
            double rate = headIn.getDouble("TaxRate_");
            for (dataIn.first(); dataIn.fetch(); ) {
                int it = dataIn.getInt("It_");
                // A line whose It_ already exists is updated in place and posted. recNo() is
                // 1-based, so recNo() - 1 picks the matching entity. Any other It_ becomes a new
                // line.
                if (dsB.locate("It_", it)) {
                    WareBFBEntity entity = entityB.get(dsB.recNo() - 1);
                    entity.setClassCode_(dataIn.getString("ClassCode_"));
                    entity.setWareCode_(dataIn.getString("WareCode_"));
                    entity.setWareSpec_(dataIn.getString("WareSpec_"));
                    entity.setAssetNo_(dataIn.getString("AssetNo_"));
                    entity.setUnit_(dataIn.getString("Unit_"));
                    entity.setAssetType_(dataIn.getInt("AssetType_"));
                    entity.setDeprecationMethod_(dataIn.getInt("DeprecationMethod_"));
                    entity.setNum_(dataIn.getDouble("Num_"));
                    entity.setPrice_(dataIn.getDouble("Price_"));
                    entity.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    entity.setRemark_(dataIn.getString("Remark_"));
                    entity.setCleanInc_(dataIn.getDouble("CleanInc_"));
                    entity.setCleanCost_(dataIn.getDouble("CleanCost_"));
                    entity.setTax_(Utils.roundTo(dataIn.getDouble("CleanInc_") / (1 + rate) * rate, -2));
                    entity.post();
                } else {
                    // A new line takes the corp, the document number and the It_ sent in the
                    // request, and fills the same fields as an update.
                    entityB.insert(item -> {
                        item.setCorpNo_(getCorpNo());
                        item.setTBNo_(tbNo);
                        item.setIt_(it);
                        item.setClassCode_(dataIn.getString("ClassCode_"));
                        item.setWareCode_(dataIn.getString("WareCode_"));
                        item.setWareSpec_(dataIn.getString("WareSpec_"));
                        item.setUnit_(dataIn.getString("Unit_"));
                        item.setAssetNo_(dataIn.getString("AssetNo_"));
                        item.setAssetType_(dataIn.getInt("AssetType_"));
                        item.setDeprecationMethod_(dataIn.getInt("DeprecationMethod_"));
                        item.setNum_(dataIn.getDouble("Num_"));
                        item.setPrice_(dataIn.getDouble("Price_"));
                        item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                        item.setRemark_(dataIn.getString("Remark_"));
                        item.setCleanInc_(dataIn.getDouble("CleanInc_"));
                        item.setCleanCost_(dataIn.getDouble("CleanCost_"));
                        item.setTax_(Utils.roundTo(dataIn.getDouble("CleanInc_") / (1 + rate) * rate, -2));
                    });
                }
                // The totals are read from dsB's current record rather than from dataIn, so the
                // header tax sums the computed Tax_ values. TOriAmount_ adds Price_ without Num_:
                // lines priced 100 and 50 total 150 whatever their quantities. TNetValue_ adds
                // OriAmount_.
                totalTax += dsB.getDouble("Tax_");
                totalAmount += dsB.getDouble("Price_");
                totalCleanInc += dsB.getDouble("CleanInc_");
                totalCleanCost += dsB.getDouble("CleanCost_");
                totalNetValue += dsB.getDouble("OriAmount_");
            }

            // 单头更新
            double tTax = totalTax;
            double tAmount = totalAmount;
            double tCleanInct = totalCleanInc;
            double tCleanCost = totalCleanCost;
            double tNetValue = totalNetValue;
            entityH.update(item -> {
                item.setTax_(tTax);
                item.setTOriAmount_(tAmount);
                item.setTCleanInc_(tCleanInct);
                item.setTCleanCost_(tCleanCost);
                item.setTNetValue_(tNetValue);
            });

            // After the totals are written, It_ is renumbered to each line's position. Lines kept
            // as 1, 3 and 4 become 1, 2 and 3.
            entityB.updateAll((item -> item.setIt_(item.findRecNo())));

            // The output is the refreshed header plus the lines. Commit comes last, so a failure
            // while filling the output still leaves everything uncommitted.
            this.dataOut().head().copyValues(entityH.dataSet().current());
            this.dataOut().appendDataSet(dsB);
            tx.commit();
        }

        return true;
    }

    // 更新 单据状态：0=未审核；1=已审核；-1=作废
    public boolean update_status() throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
        // Status_ requests a move to -1 (void), 0 (draft) or 1 (effective). Any other value is
        // refused inside the transaction.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");

        // The header and lines are loaded before the transaction and handed to the chosen handler.
        // An unknown number fails here with TBNoNotFindException.
        EntityOne<WareBFHEntity> entityH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        EntityMany<WareBFBEntity> entityB = EntityMany.open(this, WareBFBEntity.class, tbNo);

        try (Transaction tx = new Transaction(this)) {
            // Each handler checks its own right and the current state, then changes the header
            // and, where needed, the lines and assets.
            switch (status) {
                case -1 -> updateStatus3(entityH, entityB, tbNo);
                case 0 -> updateStatus0(entityH, entityB, tbNo);
                case 1 -> updateStatus1(entityH, entityB, tbNo);
                default ->
                        throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
        }

        // 通知总账
        ITransferAcc bean = ITransferAcc.getBean(TBType.BF);
        // The accounting queue is notified only after commit. The requested status is mapped to
        // void, draft or effective and sent with the header's document date. With no transfer bean
        // for BF, nothing is queued.
        WareBFHEntity wareBF = entityH.get();
        if (bean != null) {
            TbStateEnum state;
            switch (status) {
                case -1 -> state = TbStateEnum.作废;
                case 0 -> state = TbStateEnum.草稿;
                case 1 -> state = TbStateEnum.生效;
                default -> throw new DataValidateException("Unexpected value: " + status);
            }
            bean.sendToAccQueue(this, tbNo, wareBF.getTBDate_().toFastDate(), TBType.BF, state);
        }
        return true;

    }

    // 草稿
    private void updateStatus0(EntityOne<WareBFHEntity> entityH, EntityMany<WareBFBEntity> entityB, String tbNo)
            throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
        // 验证当前登录者是否有 资产处置单 “撤销” 权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // Needs the cancel right. A draft (0) or a voided (-1) document is refused, so an
        // effective one (1) passes. It must also not be transferred to accounting, must name a
        // disposer and must fall in an open period.
        DataValidateException.stopRun("您没有资产处置单撤销权限，不允许撤销！", !ps.isCancel());

        // 检查单据状态
        WareBFHEntity bfH = entityH.get();
        Integer status = bfH.getStatus_();
        if (status == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        } else if (status == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        // 已抛转至财务
        ITransferAcc bean = ITransferAcc.getBean(TBType.BF);
        if (bean != null && bean.isToAcc(this, tbNo)) {
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        }
        String hCode = bfH.getUserCode_();
        if (Utils.isEmpty(hCode)) {
            throw new DataValidateException("处置人员不允许为空！");
        }

        // 检查日期所属财务期间是否已关闭
        TAppACLockedSet.checkFinancialColse(this, bfH.getTBDate_().getYearMonth());

        // The header returns to draft before the lines are processed. A failure in increaseStock
        // throws inside the caller's transaction, so the header change is not committed either.
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });

        // 增加库存
        DisposalModeEnum disposalMode = bfH.getDisposalMode_();
        // Each line reverses its disposal using the header's disposer and mode, and its Final_
        // flag is cleared and posted.
        for (WareBFBEntity item : entityB) {
            increaseStock(item.getTBNo_(), item.getIt_(), item.getWareCode_(), item.getAssetNo_(),
                    hCode, item.getNum_(), disposalMode, item.getAssetType_());
            item.setFinal_(false);
            item.post();
        }
        // The undo is appended to the HistoryLevel.Year1 log under the caller's user code.
        String tempStr = String.format("%s 撤消了已生效的资产处置单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Undoes decreaseStock for one asset line by moving num back from VoidNum_ to Stock_. For
     * example, Stock_ 0 and VoidNum_ 1 with num 1 become 1 and 0. The stock row must exist, or the
     * call fails.
     */
    public void increaseStock(String tbNo, int it, String wareCode, String assetNo, String userCode,
                              double num, DisposalModeEnum disposalMode, Integer assetType)
            throws DataValidateException, DataQueryException {
        // 增加库存
        EntityOne.open(this, WareBasicEntity.class, where -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format("当前资产 %s 尚未入库", wareCode)))
                .update((item) -> {
                    item.setStock_(item.getStock_() + num);
                    item.setVoidNum_(item.getVoidNum_() - num);
                });

        // 更新处置人
        EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, where -> {
            where.eq("WareCode_", wareCode);
            where.eq("AssetNo_", assetNo);
        }).isEmptyThrow(() -> new DataQueryException(String.format("资产基本档 %s 没有找到资产编号 %s", wareCode, assetNo)));

        // 查找上一次调拨单的部门代码，将资产撤销到原部门
        DataRow infoLog = new SvrWareInfoLogs(this).getLastLog(getCorpNo(), assetNo, TBType.BD.name());
        // The asset returns to the department of its latest BD log entry, found through
        // getLastLog. Its user becomes the document's disposer, passed in as userCode.
        String deptCode = infoLog.getString("DeptCode_");
        wareInfo
                .update((item) -> {
                    item.setDeptCode_(deptCode);
                    item.setUserCode_(userCode);
                    // 清空报废单号
                    item.setScrapTBNo_(null);
                    item.setScrapTBIt_(null);
                    item.setScrapDate_(null);
                    // Clearing the scrap number, line and date and setting the status to 可领用 lets
                    // a later decreaseStock accept this asset again. That method refuses only 已报废
                    // and 已出售.
                    item.setUseStatus_(AssetStatus.可领用.ordinal());
                });
        // 日志
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.撤销.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BF.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark("处置单撤销。还原部门代码")
                .save();

        // 更新折旧总表是否完成变量为否
        if (assetType == 1) {
            // For assetType 1, the depreciation total is reopened (Finish_ 0, FinishYM_ cleared),
            // undoing what decreaseStock set. The total must exist, or the call fails.
            EntityOne.open(this, WareShareTotalEntity.class, assetNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format("资产编号： %s 找不到资产折旧总表！", assetNo)))
                    .update((item) -> {
                        item.setFinish_(0);
                        item.setFinishYM_(null);
                    });
        }
    }

    // 生效
    private void updateStatus1(EntityOne<WareBFHEntity> entityH, EntityMany<WareBFBEntity> entityB, String tbNo)
            throws TBNoNotFindException, DataValidateException, DataQueryException {
        // 验证当前登录者是否有 资产处置单 “生效” 权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // Needs the finish right. Drafts pass, while effective and voided documents are refused.
        // The header must then name a disposer and a mode, name a customer when selling, and carry
        // no negative tax or clean totals.
        DataValidateException.stopRun("您没有资产处置单生效权限，不允许生效！", !ps.isFinish());

        // 检查单据状态
        WareBFHEntity bfH = entityH.get();
        Integer status = bfH.getStatus_();
        if (status == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        } else if (status == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }

        // 检查处置人与处置方式
        String hCode = bfH.getUserCode_();
        if (Utils.isEmpty(hCode)) {
            throw new DataValidateException("处置人员不允许为空！");
        }
        DisposalModeEnum disposalMode = bfH.getDisposalMode_();
        if (disposalMode == null) {
            throw new DataValidateException("处置方式不允许为空！");
        }
        if (disposalMode == DisposalModeEnum.出售 && Utils.isEmpty(bfH.getCusCode_())) {
            throw new DataValidateException("客户不允许为空！");
        }
        if (bfH.getTax_() < 0) {
            throw new DataValidateException("税金不允许小于0！");
        }
        if (bfH.getTCleanInc_() < 0) {
            throw new DataValidateException("总清理收入不允许小于0！");
        }
        if (bfH.getTCleanCost_() < 0) {
            throw new DataValidateException("总清理费用不允许小于0！");
        }

        // 检查日期所属财务期间是否已关闭
        TAppACLockedSet.checkFinancialColse(this, bfH.getTBDate_().getYearMonth());

        // The header flips to effective before the line checks. An empty line list or any failing
        // line throws inside the caller's transaction, so nothing is committed.
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });

        // 减少库存
        if (entityB.isEmpty()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }
        // Every line's asset is moved to the header's department and disposer as it is disposed,
        // and the line is marked Final_.
        String deptCode = bfH.getDeptCode_();
        for (WareBFBEntity item : entityB) {
            if (item.getCleanCost_() < 0) {
                throw new DataValidateException(String.format("序： %s ，清理费用不允许小于0！", item.getIt_()));
            }
            if (item.getCleanInc_() < 0) {
                throw new DataValidateException(String.format("序： %s ，清理收入不允许小于0！", item.getIt_()));
            }
            // 减少库存
            decreaseStock(item.getTBNo_(), item.getIt_(), item.getWareCode_(), item.getAssetNo_(),
                    deptCode, hCode, item.getNum_(), disposalMode, item.getAssetType_());
            item.setFinal_(true);
            item.post();
        }
        String tempStr = String.format("%s 确认了草稿状态的资产处置单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Disposes one asset line. Stock_ must cover num, and then num moves from Stock_ to VoidNum_.
     * For example, Stock_ 1 and VoidNum_ 0 with num 1 become 0 and 1, while Stock_ 0.5 with num 1
     * is refused.
     */
    public void decreaseStock(String tbNo, int it, String wareCode, String assetNo, String deptCode,
                              String userCode, double num, DisposalModeEnum disposalMode, Integer assetType)
            throws DataValidateException, DataQueryException {
        // 减少库存
        WareBasicEntity entity = EntityOne.open(this, WareBasicEntity.class,
                        where -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format("当前资产 %s 尚未入库", wareCode))).get();
        double stock = entity.getStock_();
        if (stock < num) {
            throw new DataValidateException("库存不足，处置失败");
        }
        double voidNum = entity.getVoidNum_();
        entity.setStock_(stock - num);
        entity.setVoidNum_(voidNum + num);
        // The stock row is posted before the asset status check below. If that check fails, the
        // exception inside the caller's transaction keeps this change uncommitted.
        entity.post();

        // 更新处置人
        EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, where -> {
            where.eq("WareCode_", wareCode);
            where.eq("AssetNo_", assetNo);
        }).isEmptyThrow(() -> new DataQueryException(String.format("资产基本档 %s 没有找到资产编号 %s", wareCode, assetNo)));

        // 判断资产是否为已报废或已出售，如果是则不允许确认
        int useStatus = wareInfo.get().getUseStatus_();
        // An asset already scrapped or sold cannot be disposed again; only increaseStock resets it
        // to 可领用.
        DataValidateException.stopRun(String.format("资产编号 %s 已报废或已出售！", assetNo),
                (useStatus == AssetStatus.已报废.ordinal()) || (useStatus == AssetStatus.已出售.ordinal()));

        wareInfo
                .update((item) -> {
                    item.setDeptCode_(deptCode);
                    item.setUserCode_(userCode);
                    // The asset records which document line disposed of it and when.
                    item.setScrapTBNo_(tbNo);
                    item.setScrapTBIt_(it);
                    item.setScrapDate_(new Datetime());

                    // 报废 marks the asset 已报废, and every other mode, such as 出售, marks it 已出售.
                    if (disposalMode == DisposalModeEnum.报废) {
                        item.setUseStatus_(AssetStatus.已报废.ordinal());
                    } else {
                        item.setUseStatus_(AssetStatus.已出售.ordinal());
                    }
                });
        // 日志
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BF.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark("处置单生效")
                .save();

        // 更新折旧总表为已完成
        if (assetType == 1) {
            // For assetType 1, the depreciation total is closed with the current year-month, not
            // with the document date.
            EntityOne.open(this, WareShareTotalEntity.class, assetNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format("资产编号： %s 找不到资产折旧总表！", assetNo)))
                    .update((item) -> {
                        item.setFinish_(1);
                        item.setFinishYM_(new Datetime().getYearMonth());
                    });
        }
    }

    // 作废
    private void updateStatus3(EntityOne<WareBFHEntity> entityH, EntityMany<WareBFBEntity> entityB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // 验证当前登录者是否有 资产处置单 “作废” 权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // Needs the recycle right. Already voided documents, effective (Final_) documents and
        // documents transferred to accounting (ToAcc_ 1) are all refused.
        DataValidateException.stopRun("您没有资产处置单作废权限，不允许作废！", !ps.isRecycle());

        // 检查单据状态
        WareBFHEntity bfH = entityH.get();
        Integer status = bfH.getStatus_();
        if (status == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        } else if (bfH.getFinal_()) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        DataValidateException.stopRun(String.format("资产变动单 %s 已抛转到会计总账，不允许作废单据", tbNo), (bfH.getToAcc_() == 1));

        // Only the header status changes. Stock is decreased only by updateStatus1, which also
        // sets Final_, and Final_ documents are refused above.
        entityH.update(item -> item.setStatus_(-1));

        String tempStr = String.format("%s 作废了草稿状态的资产处置单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Builds a draft voucher for an effective document that has not been transferred, checking the
     * period through GetLock. This method adds the voucher to dataOut only.
     */
    public boolean createAccBook() throws ServiceException, DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty number fails before any lookup is made.
        if (Utils.isEmpty(tbNo)) {
            throw new TBNoNotFindException(tbNo);
        }
        EntityOne<WareBFHEntity> entityH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("找不到资产处置单： %s ！", tbNo)));
        WareBFHEntity wareBFHEntity = entityH.get();
        if (wareBFHEntity.getStatus_() != 1) {
            throw new DataValidateException("单据不是生效状态，不允许生成会计凭证！");
        }
        if (wareBFHEntity.getToAcc_() == 1) {
            throw new DataValidateException("不允许重复生成会计凭证！");
        }
        // 检查日期所属财务期间是否已关闭
        TAppACLockedSet.GetLock(this, wareBFHEntity.getTBDate_().getYearMonth(), true);

        DataSet dataSet = new DataSet();
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        EntityMany<WareBFBEntity> entityB = EntityMany.open(this, WareBFBEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("找不到资产处置单： %s ！", tbNo)));
        // Each line contributes its asset class name, resolved through the class cache by
        // ClassCode_.
        List<String> list = entityB.stream()
                .map(t -> wareClass.getOrDefault(WareClassEntity::getWareName_, t.getClassCode_()))
                .collect(Collectors.toList());
        // The description is 资产处置单-, then the mode name, then the class names joined by commas,
        // with no separator after the mode. Over 255 characters it is cut to 252 characters plus
        // "...", exactly 255.
        String desc = "资产处置单-" + wareBFHEntity.getDisposalMode_().name() + String.join(",", list);
        if (desc.length() > 255) {
            desc = desc.substring(0, 252) + "...";
        }
        // The voucher head is an AC document whose BusNo_ points back to this disposal number; the
        // AC type name also fills TBNo_.
        DataRow row = dataSet.head();
        row.setValue("TBDate_", wareBFHEntity.getTBDate_());
        row.setValue("TB_", TBType.AC.name());
        row.setValue("TBNo_", TBType.AC.name());
        row.setValue("It_", 1);
        row.setValue("Status_", 0);
        row.setValue("Desc_", desc);
        row.setValue("Remark_", wareBFHEntity.getRemark_());
        row.setValue("AccType_", 0);
        row.setValue("Final_", false);
        row.setValue("BusNo_", tbNo);
        MysqlQuery dsB = new MysqlQuery(this);
        // The lines are summed per asset class: t_amount is the total Price_ and t_net_value the
        // total OriAmount_ of that class.
        dsB.add("select ClassCode_,sum(Price_) as t_amount,sum(OriAmount_) as t_net_value from %s", "ware_bfb");
        dsB.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .build();
        dsB.add("group by ClassCode_");
        dsB.openReadonly();
        // The root code and name of account 1606 serve the net value, clean income and clean cost
        // rows.
        String acc_1606 = AccBaseFactory.get(this).ACC_1606_ROOT();
        String acc_1606_Name = FinanceTools.GetAccName(this, acc_1606);
        double tNetValue = wareBFHEntity.getTNetValue_();
        // DrCr_ false marks a debit row, which fills DrAmount_; true marks a credit row, which
        // fills CrAmount_.
        for (dsB.first(); dsB.fetch(); ) {
            String classCode = dsB.getString("ClassCode_");
            Optional<WareClassEntity> wareClassEntity = wareClass.get(classCode);
            DataValidateException.stopRun(String.format("找不到资产类别： %s ！", classCode), wareClass.get(classCode).isEmpty());
            String crAccCode = wareClassEntity.get().getCrAccCode_();
            DataValidateException.stopRun(String.format("资产类别： %s ，不存在累计折旧科目！", classCode), Utils.isEmpty(crAccCode));
            String crAccName = FinanceTools.GetAccName(this, crAccCode);
            // Each class debits its accumulated depreciation account with price minus net value,
            // rounded to two decimals. t_amount 1000 and t_net_value 600 give 400. A class that is
            // missing or has no such account stops the build.
            double amount = Utils.roundTo(dsB.getDouble("t_amount") - dsB.getDouble("t_net_value"), -2);
            // 累计折旧
            dataSet.append()
                    .setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", crAccCode)
                    .setValue("Name_", crAccName)
                    .setValue("Desc_", desc)
                    .setValue("DrAmount_", amount)
                    .setValue("Final_", false)
                    .setValue("Amount_", amount);
        }
        // 累计摊销对应原值
        if (tNetValue != 0) {
            dataSet.append()
                    .setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", acc_1606)
                    .setValue("Name_", acc_1606_Name)
                    .setValue("Desc_", desc)
                    .setValue("DrAmount_", tNetValue)
                    .setValue("Final_", false)
                    .setValue("Amount_", tNetValue);
        }
        // 贷方数据
        for (dsB.first(); dsB.fetch(); ) {
            // Each class is then credited on its fixed asset account with its price total rounded
            // to two decimals. A class without that account stops the build.
            String classCode = dsB.getString("ClassCode_");
            Optional<WareClassEntity> wareClassEntity = wareClass.get(classCode);
            DataValidateException.stopRun(String.format("找不到资产类别： %s ！", classCode), wareClass.get(classCode).isEmpty());
            String faAccCode = wareClassEntity.get().getFAAccCode_().orElse("");
            DataValidateException.stopRun(String.format("资产类别： %s ，不存在固定资产科目！", classCode), Utils.isEmpty(faAccCode));
            String faAccName = FinanceTools.GetAccName(this, faAccCode);
            // 固定资产
            dataSet.append()
                    .setValue("Pit_", 1)
                    .setValue("DrCr_", true)
                    .setValue("AccCode_", faAccCode)
                    .setValue("Name_", faAccName)
                    .setValue("Desc_", desc)
                    .setValue("CrAmount_", Utils.roundTo(dsB.getDouble("t_amount"), -2))
                    .setValue("Final_", false)
                    .setValue("Amount_", Utils.roundTo(dsB.getDouble("t_amount"), -2));
        }
        // When clean income is nonzero, it adds a debit with an empty account code and an equal
        // credit to 1606.
        double tCleanInc = wareBFHEntity.getTCleanInc_();
        // 清理收入
        if (tCleanInc != 0) {
            dataSet.append()
                    .setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", "")
                    .setValue("Name_", "")
                    .setValue("Desc_", desc)
                    .setValue("DrAmount_", tCleanInc)
                    .setValue("Final_", false)
                    .setValue("Amount_", tCleanInc);
            // 累计摊销对应清理收入
            dataSet.append()
                    .setValue("Pit_", 1)
                    .setValue("DrCr_", true)
                    .setValue("AccCode_", acc_1606)
                    .setValue("Name_", acc_1606_Name)
                    .setValue("Desc_", desc)
                    .setValue("CrAmount_", tCleanInc)
                    .setValue("Final_", false)
                    .setValue("Amount_", tCleanInc);
        }
        // The clean cost rows are added even at zero: a debit to 1606 and an equal credit with an
        // empty account code.
        double tCleanCost = wareBFHEntity.getTCleanCost_();
        // 累计摊销
        dataSet.append()
                .setValue("Pit_", 1)
                .setValue("DrCr_", false)
                .setValue("AccCode_", acc_1606)
                .setValue("Name_", acc_1606_Name)
                .setValue("Desc_", desc)
                .setValue("DrAmount_", tCleanCost)
                .setValue("Final_", false)
                .setValue("Amount_", tCleanCost);
        // 清理费用
        dataSet.append()
                .setValue("Pit_", 1)
                .setValue("DrCr_", true)
                .setValue("AccCode_", "")
                .setValue("Name_", "")
                .setValue("Desc_", desc)
                .setValue("CrAmount_", tCleanCost)
                .setValue("Final_", false)
                .setValue("Amount_", tCleanCost);
        // It_
        for (dataSet.first(); dataSet.fetch(); ) {
            // It_ numbers the rows 1, 2, 3 and so on by position, once all rows exist.
            dataSet.setValue("It_", dataSet.recNo());
        }
        this.dataOut().appendDataSet(dataSet, true);
        return true;
    }

}
