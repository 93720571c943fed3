/*
 * Serves the asset requisition document, which is a header row in ware_bdh with TB_ BD plus
 * numbered lines in ware_bdb, always scoped to the current CorpNo_. append creates drafts, modify
 * edits them, and search, download and getDetailData read them back. update_status moves a
 * document between draft (0), confirmed (1) and voided (-1) inside one transaction. Confirming
 * takes each line's quantity out of ware_basic stock and marks the asset record as taken; undoing
 * reverses both and restores the department from the asset's last requisition log. selectFromFB
 * and downloadFB supply new lines from confirmed allocation documents, following purchase and
 * receipt lines to asset records that are still available.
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

import java.util.function.Consumer;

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
import site.obvoro.common.core.entity.WareBdbEntity;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WareShareDetailEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.WareBasicEntity;
import site.obvoro.common.finance.entity.WareBdhEntity;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.mis.other.HistoryLevel;

// 资产领用单
@Description("资产领用单")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-12-04")
public class SvrWareTranBD extends CustomService {

    // 资产领用单查询
    public boolean search() {
        // Company and document type are always applied; every other filter is added only when the
        // head carries a value for it.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // 过滤日期
        if (headIn.hasValue("TBDate_From")) {
            // Both ends come from the head, so TBDate_To is expected whenever TBDate_From is sent.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("TB_", TBType.BD.name());// 资产领用单
        // 过滤单号
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        // 单据状态
        if (headIn.hasValue("Status_")) {
            // A status above -2 filters on that exact value, so 1 gives confirmed and -1 gives
            // voided documents. A value of -2 or lower adds Status_>-1 instead, which lists drafts
            // and confirmed documents together and hides voided ones.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        // 过滤部门
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        // 按关键字对多个字段进行筛选
        if (headIn.hasValue("SearchText_")) {
            String[] items = new String[]{"Remark_", "SalesName_", "UserCode_"};
            // One search text is matched against the remark, the sales name and the requisitioner
            // code.
            f.byLink(items, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "ware_bdh");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();

        // Names are filled in after the query through batch caches keyed by code; a code with no
        // match gets the getOrDefault fallback instead of failing.
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            // 领用人名称
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            // 部门名称
            dataOut.setValue("DeptName_", deptName);
        }
        return true;
    }

    // 新增单据
    public boolean append() throws UserNotFindException, ServiceExecuteException, DataQueryException {
        // The number is reserved first, so a later failure leaves that number unused.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BD);
        UserInfoEntity userinfo = UserList.build().get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        // The header's UserCode_ holds the caller's person code, not the login code. When the
        // login has none, an active staff record (WorkStatus_ 1) with the same mobile is looked
        // up. If one is found, its code is written back to the user center so later calls find it
        // directly.
        String hCode = userinfo.getPersonCode_();
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userinfo.getMobile_();
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                ServiceSign svr2 = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this),
                        DataRow.of("HCode_", hCode, "Code_", getUserCode()));
                // A failed remote update stops the append before any header is inserted.
                if (svr2.isFail()) {
                    throw new DataQueryException(svr2.dataOut().message());
                }
            }
        }
        // Copied into a separate variable because the lambda below needs an effectively final
        // value. It can still be empty when neither the login nor a mobile match supplies a code.
        String localHcode = hCode;
        // Inserted only when no header with this number exists. The new document starts as a
        // draft: status 0, Final_ false, type 0, today's date, the caller's department and a zero
        // total.
        EntityOne.open(this, WareBdhEntity.class, new String[]{tbNo}).orElseInsert(item -> {
            item.setCorpNo_(getCorpNo());
            item.setTB_(TBType.BD.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setUserCode_(localHcode);
            item.setType_(0);
            item.setStatus_(0);
            item.setDeptCode_(userinfo.getDeptCode_());
            item.setFinal_(false);
            item.setTOriAmount_(0D);
        });
        // The new number is returned so the caller can open the draft.
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    // 下载
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 获取TBNo_
        String tbNo = headIn.getString("TBNo_");
        // A blank number is rejected before any query. The header is read with the company filter,
        // so a number belonging to another company is reported as not existing.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "ware_bdh");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());

        // The head receives every header column; display names for updater, approver, department
        // and requisitioner are then added to it.
        dataOut().head().copyValues(dsH.current());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        String updateUser = dsH.getString("UpdateUser_");
        // Updater and approver login codes are turned into names through UserList, while
        // department and requisitioner use the batch caches.
        dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", UserList.getName(appUser));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);
        dataOut().head().setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));

        // Lines are sorted by It_, and the category name is added to each row for output only.
        DataSet dsB = EntityMany.open(this, WareBdbEntity.class, tbNo).dataSet().disableStorage().setSort("It_");
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        // first() resets the cursor so that fetch() visits every line from the top.
        dsB.first();
        while (dsB.fetch()) {
            // 品类名称
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        dataOut().appendDataSet(dsB);
        return true;
    }

    /** 打印: the document's head and lines as download() gives them, with the book, the printing user and the maker. */
    public boolean getDetailData() throws DataValidateException {
        // download() fills the head and lines first; SvrWareTranAJ.printHead then adds the print
        // fields to that same head row.
        download();
        DataRow head = SvrWareTranAJ.printHead(this, dataOut().head());
        int type = head.getInt("Type_");
        // Type_ picks one of four expense labels by index, so 2 gives the third label. Any value
        // below 0 or above 3 gives an empty name.
        head.setValue("TypeName_", type >= 0 && type < 4 ? new String[] { "杂项费用", "制造费用", "管理费用", "销售费用" }[type] : "");
        return true;
    }

    // 修改单据
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // 权限校验
        if (!SecurityPolice.check(this, "ware.tran.bd", "update")) {
            // The permission check runs before the transaction opens, so a denied caller changes
            // nothing.
            return this.fail("权限不足，您没有资产领用单修改权限");
        }
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = dataIn().head();
            // This tests the Final_ flag sent by the caller; the stored status is checked
            // separately below.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }
            // The header is read through the entity layer and must exist. Only a confirmed
            // document (status 1) is refused, so drafts can be saved.
            WareBdhEntity cdsTranH = EntityOne.open(this, WareBdhEntity.class, new String[]{tbNo})
                    .isEmptyThrow(() -> new DataQueryException(String.format("%s 找不到单据编号", tbNo))).get();
            if (cdsTranH.getStatus_() == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }
            // Date, department and requisitioner change only when sent. Type and remark are always
            // overwritten with whatever the head holds.
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setDeptCode_(headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("UserCode_")) {
                cdsTranH.setUserCode_(headIn.getString("UserCode_"));
            }
            cdsTranH.setType_(headIn.getInt("Type_"));
            cdsTranH.setRemark_(headIn.getString("Remark_"));
            cdsTranH.post();

            // 更新单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "ware_bdb");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            // 删除
            cdsTranB.first();
            // A stored line whose It_ is missing from the input is deleted. The loop calls next()
            // only when a line is kept, so no row is skipped after a deletion moves the cursor.
            while (!cdsTranB.eof()) {
                if (dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }
            // The 500-line limit is checked against the input rows before any of them is written.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);

            double totalAmount = 0;
            // 保存
            dataIn().first();
            // Each input row updates the stored line with the same It_, or appends a new one. New
            // lines take company, number and Final_ from the header so they always match it.
            while (dataIn().fetch()) {
                int it = dataIn().getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", cdsTranH.getCorpNo_());// 使用单头的账套号
                    cdsTranB.setValue("TBNo_", cdsTranH.getTBNo_());// 使用单头的单号
                    cdsTranB.setValue("Final_", cdsTranH.getFinal_());
                }
                cdsTranB.setValue("ClassCode_", dataIn().getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn().getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn().getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn().getString("Unit_"));
                cdsTranB.setValue("AssetNo_", dataIn().getString("AssetNo_"));
                cdsTranB.setValue("AssetType_", dataIn().getBoolean("AssetType_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn().getDouble("Price_"));
                cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("FBNo_", dataIn().getString("FBNo_"));
                cdsTranB.setValue("FBIt_", dataIn().getInt("FBIt_"));
                cdsTranB.post();

                // The header total is the sum of the saved line amounts; lines of 100 and 250 give
                // TOriAmount_ 350. The total is posted only after the loop.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            // 汇总金额
            cdsTranH.setTOriAmount_(totalAmount);
            cdsTranH.post();

            // 重新排序
            this.setBodyReindex(cdsTranB);
            // Renumbering runs after the total is written and before commit, so the stored It_
            // values end up consecutive. Commit is reached only if every earlier step returns
            // without throwing.
            tx.commit();
            return true;
        }
    }

    // 查询已生效的领用单明细
    public boolean searchBD() throws DataValidateException {
        // Lists the lines of confirmed requisitions (h.Final_ true) for one department, with each
        // requisitioner's name, for selection by other documents.
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("部门不允许为空！", "".equals(deptCode));
        String userCode = headIn.getString("UserCode_");
        // When the caller identifies itself as a return document (TB_ AJ), a requisitioner is
        // required. Otherwise a blank requisitioner means every requisitioner in the department.
        if (TBType.AJ.name().equals(headIn.getString("TB_"))) {
            DataValidateException.stopRun("请选择领用人员后再执行查询！", "".equals(userCode));
        }
        f.byField("h.CorpNo_", this.getCorpNo()); // 账套号
        if (headIn.hasValue("TBDate_From")) { // 日期过滤
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("h.TB_", TBType.BD.name());
        f.byField("h.DeptCode_", deptCode);
        if (!"".equals(userCode)) {
            f.byField("h.UserCode_", userCode);
        }
        f.byField("h.Final_", true); // 查询已生效的单据
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("WareCode_")) {
            f.byField("b.WareCode_", headIn.getString("WareCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_"},
                    headIn.getString("SearchText_"));
        }
        // MaxRecord_ caps the number of rows returned.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select h.UserCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,w.WareName_,b.WareSpec_,b.Unit_," +
                "b.Num_,b.Price_,b.OriAmount_,b.Remark_");
        f.add("from %s b", "ware_bdb");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "ware_bdh");
        f.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "ware_class");//品类基础档
        // The ware_info join keeps only lines whose WareCode_ has a matching asset row with Stock_
        // 0; lines without such a row drop out.
        f.add("inner join %s wi on b.CorpNo_=wi.CorpNo_ and b.WareCode_=wi.WareCode_ and wi.Stock_=0", "ware_info");
        // The result of f.open() becomes the output body, and the requisitioner name is then
        // filled in for each row.
        DataSet dataOut = this.dataOut().appendDataSet(f.open());
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            // 领用人名称
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
        }
        return true;
    }


    // 判断单身是否存在还库记录
    private boolean existBFOrAJ(MysqlQuery cdsTranB) {
        // Looks for a return document (ware_ajh with TB_ AJ) whose lines point back at one of this
        // document's lines through BDNo_ and BDIt_. The first hit ends the scan.
        boolean result = false;
        // The scan moves the cursor of the caller's cdsTranB, so the caller must reset it with
        // first() before reusing it.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.setMaximum(1);
            cdsTmp.add("select * from %s b", "ware_ajb");
            cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_ajh");
            cdsTmp.addWhere()
                    .eq("b.CorpNo_", this.getCorpNo())
                    .eq("h.TB_", TBType.AJ.name())
                    .eq("b.BDNo_", cdsTranB.getString("TBNo_"))
                    .eq("b.BDIt_", cdsTranB.getString("It_"))
                    .build();
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                result = true;
                break;
            }
        }
        return result;
    }

    // 判断单身是否存在报废资产
    private boolean existBFOrBF(MysqlQuery cdsTranB) {
        // Returns true as soon as getBFOrAJNo reports one line's WareCode_; lines after the first
        // hit are not checked.
        boolean result = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean isExists = getBFOrAJNo(cdsTranB.getString("WareCode_"));
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    // 是否存在该资产未作废的报废单
    private boolean getBFOrAJNo(String wareCode) {
        // Looks for at most one header with TB_ BF, in the same company, that is not voided and
        // has a line with this WareCode_.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s b", "ware_bdb");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_bdh");
        ds.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.WareCode_", wareCode)
                .eq("h.TB_", TBType.BF.name())
                .build();
        // Added as raw text after the built WHERE clause, so it joins the conditions above it.
        ds.add("and h.Status_<>-1");
        ds.open();
        return !ds.eof();
    }

    // 确认 || 撤销 || 作废 单据
    public boolean update_status() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // Header and line queries are created once and filled by openTranDetail inside the chosen
        // branch, so every branch works within this transaction.
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // Status_ is the requested new state: -1 voids, 0 undoes a confirmation and 1
            // confirms. Any other value is rejected.
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:    // 作废
                    this.updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤销
                    this.updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 确定
                    this.updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // Reached only when the branch returns normally; an exception leaves the work
            // uncommitted.
            tx.commit();
            return true;
        }
    }

    // 撤销
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws
            TBNoNotFindException, DataValidateException, DataQueryException {
        // Steps run in this order: load, permission, state checks, scrap and return checks,
        // closed-period check, then writes. Every refusal happens before anything is changed.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);

        PassportRecord ps = new PassportRecord(this, "ware.tran.bd");
        DataValidateException.stopRun("您没有资产领用单撤销权限，不允许撤销！", !ps.isCancel());
        // Only a confirmed document can be undone; a draft (0) and a voided (-1) document are both
        // refused.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        // An asset found by either the scrap check or the return check blocks the undo for the
        // whole document.
        if (this.existBFOrBF(cdsTranB)) {
            throw new DataValidateException(String.format("此单据 %s 中存在已报废的资产，不允许撤销！", tbNo));
        }
        if (this.existBFOrAJ(cdsTranB)) {
            throw new DataValidateException(String.format("此单据 %s 中存在已还库的资产，不允许撤销！", tbNo));
        }

        // The month of the document date must still be open for accounting; the check throws
        // otherwise.
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 资产还库
        cdsTranB.first();
        // The cursor was reset just before this loop because the checks above moved it. Each line
        // is unflagged and its quantity returned to stock, with the header's requisitioner passed
        // along.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // 结存库存
            this.increaseStock(cdsTranB.getString("TBNo_"), cdsTranB.getInt("It_"), cdsTranB.getString("WareCode_"),
                    cdsTranB.getString("AssetNo_"), cdsTranH.getString("UserCode_"),
                    cdsTranB.getDouble("Num_"));
        }
        // One history entry is written for the whole document, not one per line.
        String tempStr = String.format("%s 撤消了已生效的资产领用单 %s", getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 撤销，结存库存
    public void increaseStock(String tbNo, int it, String wareCode, String assetNo, String userCode,
                              double num) throws DataValidateException, DataQueryException {
        // 增加库存
        EntityOne.open(this, WareBasicEntity.class, where -> {
                    where.eq("WareCode_", wareCode);
                }).isEmptyThrow(() -> new DataQueryException(String.format("当前资产 %s 尚未入库", wareCode)))
                .update(item -> {
                    // Moves the quantity from used back to stock; stock 3 and UseNum_ 2 with num 1
                    // become 4 and 1. A missing ware_basic row throws before this runs.
                    item.setStock_(item.getStock_() + num);
                    item.setUseNum_(item.getUseNum_() - num);
                });
        // 更新资产基本档
        EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("资产基本档 %s 没有找到资产编号 %s", wareCode, assetNo)));
        // 本次领用的日期
        Datetime datetime = wareInfo.get().getOutDate_();

        // 查找上一条领用记录
        DataRow infoLog = new SvrWareInfoLogs(this).getLastLog(this.getCorpNo(), assetNo, TBType.BD.name());
        // last领用记录中的部门代码
        String deptCode = infoLog.getString("DeptCode_");

        // The requisition date was read before this update clears OutDate_, because the
        // shared-asset step below needs its month. The department comes from the asset's latest
        // requisition log, and the status returns to available.
        wareInfo.update(item -> {
            item.setDeptCode_(deptCode);
            item.setUserCode_(userCode);    // 领用人
            item.setOutTBNo_(null);
            item.setOutTBIt_(null);
            item.setOutDate_(null);
            item.setUseStatus_(AssetStatus.可领用.ordinal());   // 可领用
        });
        // 共用资产部门调拨
        if (wareInfo.get().getAssetType_() == 1) {
            // For a shared asset (AssetType_ 1), every share-detail row from the requisition month
            // onward is moved back to that department; finding no rows throws.
            String ym = datetime.getYearMonth();
            EntityMany.open(this, WareShareDetailEntity.class, where -> {
                where.eq("AssetNo_", assetNo);
                where.gte("YearMonth_", ym);
            }).isEmptyThrow(() ->
                    new DataQueryException(String.format("资产 %s 分摊明细 %s 不存在！", assetNo, ym))
            ).forEach(item -> {
                item.setDeptCode_(deptCode);
                item.post();
            });
        }
        // 资产台账日志
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.撤销.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BD.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark("领用单撤销，还原部门代码")
                .save();
    }

    // 确定
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws
            TBNoNotFindException, DataValidateException, DataQueryException {
        // Follows the same order as the undo path: load, permission, state checks, closed-period
        // check, then writes.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);

        PassportRecord ps = new PassportRecord(this, "ware.tran.bd");
        DataValidateException.stopRun("您没有资产领用单生效权限，不允许生效！", !ps.isFinish());
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        // A blank requisitioner is refused, because decreaseStock assigns each asset record to
        // this person.
        if ("".equals(cdsTranH.getString("UserCode_"))) {
            throw new DataValidateException("领用人员不允许为空！");
        }

        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // The header is posted before this check, but throwing here still keeps update_status from
        // reaching commit.
        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }

        // 修改单身
        cdsTranB.first();
        // Each line is flagged effective and its stock taken out in turn. A failure on any line
        // stops the confirmation before commit, including for lines already handled.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            // 结出库存
            this.decreaseStock(cdsTranB.getString("TBNo_"), cdsTranB.getInt("It_"), cdsTranB.getString("WareCode_"),
                    cdsTranB.getString("AssetNo_"), cdsTranH.getString("DeptCode_"), cdsTranH.getString("UserCode_"),
                    cdsTranB.getDouble("Num_"));
        }
        String tempStr = String.format("%s 确认了草稿状态的资产领用单 %s", getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 生效，结出库存
    public void decreaseStock(String tbNo, int it, String wareCode, String assetNo, String deptCode, String userCode,
                              double num) throws DataValidateException, DataQueryException {
        // 结出库存
        WareBasicEntity entity = EntityOne
                .open(this, WareBasicEntity.class, where -> {
                    where.eq("WareCode_", wareCode);
                })
                .isEmptyThrow(() -> new DataQueryException(String.format("当前资产 %s 尚未入库", wareCode))).get();
        // Stock must cover the line quantity. Stock 2 with num 3 fails here, while stock 5 with
        // num 2 leaves 3 and raises UseNum_ by 2.
        double stock = entity.getStock_();
        if (stock < num) {
            throw new DataValidateException("库存不足，生效失败");
        }
        // 增加已领用的量
        double useNum = entity.getUseNum_();
        entity.setStock_(stock - num);
        entity.setUseNum_(useNum + num);
        entity.post();
        // The asset record must exist and be available. The stock change above is already posted
        // but is committed only together with the rest of the transaction.
        EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("资产基本档 %s 没有找到资产编号 %s", wareCode, assetNo)));
        int useStatus = wareInfo.get().getUseStatus_();
        DataValidateException.stopRun(String.format("资产编号 %s 的状态不是可领用", assetNo), useStatus != AssetStatus.可领用.ordinal());
        // One timestamp serves as both OutDate_ and the share-detail month, so the two agree.
        Datetime datetime = new Datetime();
        // 更新领用状态
        wareInfo.update(item -> {
            // Assigns the asset to the header's department and requisitioner, links it to this
            // line, clears any earlier return link and marks it taken.
            item.setDeptCode_(deptCode);
            item.setUserCode_(userCode);    // 领用人
            item.setRePayTBNo_(null);
            item.setRePayTBIt_(null);
            item.setRePayDate_(null);
            item.setOutTBNo_(tbNo);
            item.setOutTBIt_(it);
            item.setOutDate_(datetime);
            item.setUseStatus_(AssetStatus.被领用.ordinal());   // 已领用
        });
        // 共用资产部门调拨
        if (wareInfo.get().getAssetType_() == 1) {
            // For a shared asset, share-detail rows from the current month onward move to the new
            // department; finding no rows throws.
            String ym = datetime.getYearMonth();
            EntityMany.open(this, WareShareDetailEntity.class, where -> {
                        where.eq("AssetNo_", assetNo);
                        where.gte("YearMonth_", ym);
                    })
                    .isEmptyThrow(() -> new DataQueryException(String.format("资产 %s 分摊明细 %s 不存在！", assetNo, ym)))
                    .forEach(item -> {
                        item.setDeptCode_(deptCode);
                        item.post();
                    });
        }
        // 资产台账日志
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BD.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark("领用单生效")
                .save();
    }

    // 作废
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws
            TBNoNotFindException, DataValidateException {
        // Only drafts can be voided: a document that is already voided or already effective is
        // refused. Voiding touches no stock and no asset record.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);

        PassportRecord ps = new PassportRecord(this, "ware.tran.bd");
        DataValidateException.stopRun("您没有资产领用单作废权限，不允许作废！", !ps.isRecycle());
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        // Final_ stays false; only the status and updater fields change.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        String tempStr = String.format("%s 作废了草稿状态的资产领用单 %s", getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 打开单据，包括单头和单身
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException {
        // 获取单据信息
        cdsTranH.clear();
        // The query text is cleared and rebuilt so the same objects can be reused. A missing
        // header throws TBNoNotFindException, while a document without lines gives an empty line
        // set.
        cdsTranH.add("select * from %s", "ware_bdh");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        // 获取单据信息的单身，不存在时返回一个空表
        cdsTranB.clear();
        cdsTranB.add("select * from %s", "ware_bdb");
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();
    }

    // 重新编号
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Sets each line's It_ to its position from recNo(), so kept lines numbered 1, 3 and 4
        // become 1, 2 and 3 when read in that order.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    // 选择已生效的分配单明细
    public boolean selectFromFB() {
        // Returns lines of confirmed allocation documents (TB_ FB, Final_ true, status 1), each
        // with its category name and current ware_basic stock.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,b.*,wc.WareName_,wb.Stock_ from %s h", "ware_fbh");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_fbb");
        f.add("inner join %s wc on wc.CorpNo_=b.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        f.add("inner join %s wb on wb.CorpNo_=b.CorpNo_ and wb.WareCode_=b.WareCode_", "ware_basic");
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.FB.name());
        f.byField("h.Final_", true);
        f.byField("h.Status_", 1);
        // 库存不为0
        f.byParam("wb.Stock_>0");

        // Number, search text and date range are optional extra filters.
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.TBNo_", "wc.WareName_","b.WareSpec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.open();
        // Rows are returned as found; no names or quantities are adjusted here.
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 下载指定分配单明细下可领用的资产
    public boolean downloadFB() throws DataValidateException {
        // The head receives the allocation line, and the body gets one row for each available
        // asset record found below.
        DataSet dataOut = this.dataOut();
        DataRow headIn = dataIn().head();

        // Both the allocation number and the line number are required, and the query must then
        // match exactly one confirmed line.
        DataValidateException.stopRun("请购单号不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("请购单序不允许为空", !headIn.hasValue("It_"));
        String it = headIn.getString("It_");

        // 查询分配单记录
        MysqlQuery cdsFB = new MysqlQuery(this);
        cdsFB.add("select b.* from %s h", "ware_fbh");
        cdsFB.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_fbb");
        cdsFB.addWhere()
                .eq("h.CorpNo_", this.getCorpNo())
                .eq("h.TB_", TBType.FB.name())
                .eq("h.TBNo_", tbNo)
                .eq("It_", it)
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .build();
        cdsFB.open();
        DataValidateException.stopRun("请购记录不存在", cdsFB.eof());
        // More than one match is reported as a data error instead of picking one of them.
        DataValidateException.stopRun(String.format("数据异常，领用单%s，序%s出现重复", tbNo, it), cdsFB.size() > 1);
        // ------------------------------------------------------------------------------------------------分配
        dataOut.head().copyValues(cdsFB.current());
        String wareCode = cdsFB.getString("WareCode_");
        // InNum_ is the requested quantity; a blank WareCode_ stops the run before the stock
        // check.
        int num = cdsFB.getInt("InNum_");
        DataValidateException.stopRun("领用单资产编号不允许为空", Utils.isEmpty(wareCode));
        // 查询资产基本档，判断可领用库存
        MysqlQuery cdsBasic = new MysqlQuery(this);
        cdsBasic.add("select * from %s", "ware_basic");
        cdsBasic.addWhere().eq("CorpNo_", this.getCorpNo()).eq("WareCode_", wareCode).build();
        cdsBasic.openReadonly();
        DataValidateException.stopRun(String.format("资产编号 %s 尚未入库", wareCode), cdsBasic.eof());
        String wareName = cdsBasic.getString("WareName_");
        // The ware_basic stock must reach that quantity; stock 2 against a request of 3 fails
        // here.
        double stock = cdsBasic.getDouble("Stock_");
        DataValidateException.stopRun(String.format("资产： %s 可领用库存 %s 不足请购数量 %s，添加失败", wareName, stock, num),
                stock < num);
        // ------------------------------------------------------------------------------------------------选用
        // 采购单
        MysqlQuery cdsDC = new MysqlQuery(this);
        // Follows the chain from the allocation line to effective purchase lines (FBNo_, FBIt_),
        // then to their effective receipt lines (DCNo_, DCIt_), then to the asset records received
        // on each receipt line. An empty result at any level throws.
        cdsDC.add("select b.* from %s b", "ware_dcb");
        cdsDC.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.FBNo_", tbNo)
                .eq("b.FBIt_", it)
                .eq("b.Final_", true)
                .build();
        cdsDC.openReadonly();
        DataValidateException.stopRun("采购记录不存在", cdsDC.eof());
        cdsDC.first();
        while (cdsDC.fetch()) {
            // 进库记录
            MysqlQuery cdsAF = new MysqlQuery(this);
            cdsAF.add("select b.* from %s b", "ware_afb");
            cdsAF.addWhere()
                    .eq("b.CorpNo_", this.getCorpNo())
                    .eq("b.DCNo_", cdsDC.getString("TBNo_"))
                    .eq("b.DCIt_", cdsDC.getString("It_"))
                    .eq("b.Final_", true)
                    .build();
            cdsAF.openReadonly();
            DataValidateException.stopRun("进库记录不存在", cdsAF.eof());

            cdsAF.first();
            while (cdsAF.fetch()) {
                // 资产基本档记录,可领用才能放进去
                EntityMany<WareInfoEntity> wareInfo = EntityMany.open(this, WareInfoEntity.class, where -> {
                    where.eq("InTBNo_", cdsAF.getString("TBNo_"));
                    where.eq("InTBIt_", cdsAF.getString("It_"));
                    where.eq("UseStatus_", AssetStatus.可领用);
                }).isEmptyThrow(() -> new DataValidateException(String.format("资产： %s 可用资产数量不足", wareName)));

                // Each matching asset record becomes one output row.
                wareInfo.forEach(item -> {
                    dataOut.append();
                    dataOut.setValue("AssetType_", item.getAssetType_());
                    dataOut.setValue("AssetNo_", item.getAssetNo_());
                    dataOut.setValue("Num_", item.getNum_());
                    dataOut.setValue("Price_", item.getPrice_());
                    dataOut.setValue("WareName_", wareName);
                    dataOut.setValue("WareSpec_", item.getWareSpec_());
                    // Fixed assets report their own OriginalValue_; every other type reports the
                    // record's price as its original value.
                    if (item.getAssetType_() == AssetTypeEnum.固定资产.ordinal()) {
                        dataOut.setValue("OriginalValue_", item.getOriginalValue_());
                    } else {
                        dataOut.setValue("OriginalValue_", item.getPrice_());
                    }
                });
            }
        }
        // 计算记录的数量
        double sum = dataOut.records().stream().mapToDouble(value -> value.getDouble("Num_")).sum();
        // 是否满足申请的量
        DataValidateException.stopRun(String.format("资产： %s 可领用数量 %s 不足请购数量 %s，添加失败", wareName, sum, num),
                sum < num);
        // Before returning, the Num_ values of all body rows are summed and checked against
        // InNum_; two rows of 1 against a request of 3 fail.
        return true;
    }
}
