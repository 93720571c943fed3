/*
 * Serves the asset return document (TB type AJ): a header in ware_ajh and numbered lines in
 * ware_ajb. append creates a draft with status 0, and modify edits it while it is still a draft.
 * update_status then either confirms or voids it; confirming runs increaseStock for each line,
 * which moves the asset back into stock, assigns it to the goal department and returner, and
 * stamps the return on the original issue line. search and download read documents back with
 * department and person names filled in, getDetailData adds print fields, and selectFromBD lists
 * confirmed issue lines not yet returned so they can be picked as return lines. The writes in
 * modify and update_status run inside one transaction that is committed only at the very end.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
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

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareAJBEntity;
import site.obvoro.common.core.entity.WareBdbEntity;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WareShareDetailEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.WareAjhEntity;
import site.obvoro.common.finance.entity.WareBasicEntity;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested; the public
 * boolean methods are service entries that read dataIn and write dataOut.
 */
@Description("资产还库单")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-04")
public class SvrWareTranAJ extends CustomService {

    /**
     * Lists return headers of the current corp, ordered by number then date, with every filter
     * optional and all given filters combined; the rows are then enriched in place with the
     * returner name and both department names.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            query.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        query.byField("TB_", TBType.AJ.name());
        if (headIn.hasValue("TBNo_"))
            query.byField("TBNo_", headIn.getString("TBNo_"));
        // A Status_ of -1, 0 or 1 matches that exact status; any value of -2 or below means every
        // document not voided (Status_ > -1), so -2 returns drafts and confirmed ones together.
        if (headIn.hasValue("Status_"))
            if (headIn.getInt("Status_") > -2)
                query.byField("Status_", headIn.getInt("Status_"));
            else
                query.byParam("Status_>-1");
        if (headIn.hasValue("OldDeptCode_"))
            query.byField("OldDeptCode_", headIn.getString("OldDeptCode_"));
        if (headIn.hasValue("GoalDeptCode_"))
            query.byField("GoalDeptCode_", headIn.getString("GoalDeptCode_"));
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[]{"Remark_", "SalesName_", "UserCode_"}, headIn.getString("SearchText_"));

        query.add("select * from %s", "ware_ajh");
        query.setOrderText("order by TBNo_,TBDate_");
        query.open();

        DataSet dataOut = dataOut().appendDataSet(query.dataSet());
        // The batch finders are created once before the loop and shared by every row.
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            // The header's UserCode_ holds a personnel code (append writes the person code there),
            // so it is resolved through PhrEntity.
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("OldDeptCode_"));
            dataOut.setValue("OldDeptName_", deptName);
            var goalDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("GoalDeptCode_"));
            dataOut.setValue("GoalDeptName_", goalDeptName);
        }

        return true;
    }

    /**
     * Creates an empty draft header under a freshly built AJ number and returns that number in the
     * output head; lines are added later through modify.
     */
    public boolean append() throws WorkingException, ServiceExecuteException, DataQueryException, UserNotFindException {
        // The number is built first so it can key both the insert and the output.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AJ);

        // 用户未绑定人员编号时，按手机号从人事档中查找在职员工，并回写至用户档
        var userinfo = UserList.build().get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode()));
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
                // 将查到的人员编号更新至当前用户档
                ServiceSign signResult = AdminServices.TAppUserInfo.modify.callRemote(
                        new CenterToken(this), DataRow.of("HCode_", hCode, "Code_", getUserCode()));
                if (signResult.isFail()) {
                    throw new DataQueryException(signResult.dataOut().message());
                }

            }

        }
        // hCode may be reassigned above, so this effectively final copy is what the lambda below
        // may capture; the header is written with whatever it holds, possibly no person code.
        var localHcode = hCode;
        // The user record is read for its department, which becomes the returning (old) department
        // of the new document.
        var userRecord = UserList.build().get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode()));

        // orElseInsert writes only when no header with this number exists; the new one starts as a
        // draft (Status_ 0, Final_ false) with a zero total, and its goal department comes from
        // the caller's DeptCode_.
        EntityOne.open(this, WareAjhEntity.class, tbNo).orElseInsert(item -> {
            item.setCorpNo_(getCorpNo());
            item.setTB_(TBType.AJ.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setType_(0);
            item.setStatus_(0);
            item.setOldDeptCode_(userRecord.getDeptCode_());
            item.setGoalDeptCode_(dataIn().head().getString("DeptCode_"));
            item.setUserCode_(localHcode);
            item.setFinal_(false);
            item.setTOriAmount_(0.0);
        });
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Loads one header by number and its lines sorted by It_; the header's codes are expanded into
     * names for the updater, approver, both departments and returner, and each line gets its class
     * name as WareName_.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        // An empty number stops the call before any query; a number that matches no header stops
        // it after the query.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        // The number is spliced into the SQL text, so it goes through safeValue first.
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajh", this.getCorpNo(), safeValue(tbNo));
        dsH.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());

        DataRow headOut = dataOut().head();
        headOut.copyValues(dsH.current());

        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        String updateUser = dsH.getString("UpdateUser_");
        headOut.setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", UserList.getName(appUser));
        var oldDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("OldDeptCode_"));
        headOut.setValue("OldDeptName_", oldDeptName);
        var goalDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("GoalDeptCode_"));
        headOut.setValue("GoalDeptName_", goalDeptName);
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));

        // Sorting by It_ returns lines in the 1..n numbering that modify leaves behind.
        DataSet dsB = EntityMany.open(this, WareAJBEntity.class, tbNo).dataSet()
                .disableStorage()
                .setSort("It_");
        var wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        dsB.first();
        while (dsB.fetch()) {
            dsB.setValue("WareName_", wareClass
                    .getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        dataOut().appendDataSet(dsB);

        return true;
    }

    /** 打印: the document's head and lines as download() gives them, with the book, the printing user and the maker. */
    public boolean getDetailData() throws DataValidateException {
        // download fills dataOut's head and lines, and the print fields are then added to that
        // same head row.
        download();
        DataRow head = printHead(this, dataOut().head());
        // The returning department's name is printed as DeptName_.
        head.setValue("DeptName_", head.getString("OldDeptName_"));
        return true;
    }

    /** The head of a printed asset document (还库单, 领用单 and 处置单): the book, the printing user and the maker. */
    static DataRow printHead(IHandle handle, DataRow head) {
        // AppUser_ is overwritten with the approver name that download placed in AppName_, so
        // afterwards the head holds a name there, not a user code; AppName_ must already be filled
        // before this call.
        head.setValue("CorpName_", new ReportOptions(handle).getCorpName());
        head.setValue("PrintUser_", UserList.getName(handle.getUserCode()));
        return head.setValue("AppUser_", head.getString("AppName_"));
    }

    /**
     * Saves a draft in this order: header fields, then lines matched to stored lines by It_, then
     * the header total, then renumbering; a failed permission check returns through fail and
     * touches no data.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataValidateException {
        if (!SecurityPolice.check(this, "ware.tran.aj", "update"))
            return this.fail("权限不足，您没有资产还库单修改权限");

        // Any exception below leaves the block before tx.commit, so none of these writes are
        // committed.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            //A、检查当前单据是否已生效
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");

            //B、提交单头修改
            String tbNo = headIn.getString("TBNo_");
            // The header must exist, and the lookup below throws TBNoNotFindException if it does
            // not.
            if ("".equals(tbNo))
                throw new DataValidateException("单据编号不允许为空！");

            WareAjhEntity cdsTranH = EntityOne.open(this, WareAjhEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                    .get();
            // Confirmed documents (Status_ 1) are locked; voided ones (-1) do not stop at this
            // check.
            if (cdsTranH.getStatus_() == 1)
                throw new DataValidateException("已确认的单据不可以进行修改保存！");

            // Only fields present in the input are changed, except Remark_, which is always
            // overwritten with the input value.
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setTBDate_(headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("OldDeptCode_"))
                cdsTranH.setOldDeptCode_(headIn.getString("OldDeptCode_"));
            if (headIn.hasValue("GoalDeptCode_"))
                cdsTranH.setGoalDeptCode_(headIn.getString("GoalDeptCode_"));
            if (headIn.hasValue("UserCode_"))
                cdsTranH.setUserCode_(headIn.getString("UserCode_"));
            cdsTranH.setRemark_(headIn.getString("Remark_"));

            cdsTranH.post();

            //C、删除已不在提交数据中的明细
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // The stored lines are read into a query that is then edited row by row and written
            // back.
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajb", this.getCorpNo(), safeValue(tbNo));
            cdsTranB.open();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // A stored line whose It_ is absent from the submitted rows is deleted, so the
                // input must carry every line to keep.
                if (!dataIn().locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.delete();
            }

            // The 500-line limit counts submitted rows and runs after the deletions; throwing here
            // still leaves everything uncommitted.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            //D、提交单身
            double totalAmount = 0;
            dataIn().first();
            while (dataIn().fetch()) {
                int it = dataIn().getInt("It_");
                // A matching It_ updates the stored line, while an unknown one appends a new line
                // carrying the header's corp, number and Final_.
                if (cdsTranB.locate("It_", it))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", cdsTranH.getCorpNo_());
                    cdsTranB.setValue("TBNo_", cdsTranH.getTBNo_());
                    cdsTranB.setValue("Final_", cdsTranH.getFinal_());
                }

                cdsTranB.setValue("ClassCode_", dataIn().getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn().getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn().getString("WareSpec_"));
                cdsTranB.setValue("AssetNo_", dataIn().getString("AssetNo_"));
                cdsTranB.setValue("Unit_", dataIn().getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn().getDouble("Price_"));
                cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("BDNo_", dataIn().getString("BDNo_"));
                cdsTranB.setValue("BDIt_", dataIn().getString("BDIt_"));
                cdsTranB.post();

                // The total sums each line's amount as posted, not Num_ times Price_; for example,
                // lines of 100.0 and 50.5 give TOriAmount_ 150.5.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            cdsTranH.setTOriAmount_(totalAmount);
            // The header is posted a second time to store the total.
            cdsTranH.post();

            setBodyReindex(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * Changes a document's status in one transaction: Status_ 1 confirms it, -1 voids it, and any
     * other value throws.
     */
    public boolean update_status() throws TBNoNotFindException, DataValidateException, DataQueryException {

        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            // Both queries start empty; openTranDetail fills them with the header and its lines.
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Confirms a draft. It needs the finish right, a header neither confirmed nor voided, a
     * returner and an unlocked accounting month, then marks the header and lines final and applies
     * each line to the asset records.
     */
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, DataQueryException {
        PassportRecord ps = new PassportRecord(this, "ware.tran.aj");
        DataValidateException.stopRun("您没有资产还库单生效权限，不允许生效！", !ps.isFinish());

        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        //A、检查当前单头状态
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");

        if ("".equals(cdsTranH.getString("UserCode_")))
            throw new DataValidateException("还库人员不允许为空！");

        //B、检查当前日期是否已锁账
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());

        //C、修改单号状态
        cdsTranH.edit();
        // Status_ 1 and Final_ true together mark the document confirmed; updateStatus3 refuses to
        // void anything with Final_ set.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        //D、检测单身资料，标记 Final = 1
        if (cdsTranB.eof())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        // Each line is flagged final and then applied with the header's goal department and
        // returner, so every asset on the document goes to the same department and person.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            this.increaseStock(cdsTranB.getString("TBNo_"), cdsTranB.getInt("It_"), cdsTranB.getString("WareCode_"), cdsTranB.getString("AssetNo_"), cdsTranH.getString("GoalDeptCode_"), cdsTranH.getString("UserCode_"), cdsTranB.getDouble("Num_"));
        }

        // One history entry is written per confirmation, kept at the Year1 level.
        String tempStr = String.format("%s 确认了草稿状态的资产还库单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * 还库生效：更新资产基本档、资产档、分摊明细与原领用单记录，并记录操作日志
     */
    public void increaseStock(String tbNo, int it, String wareCode, String assetNo, String deptCode, String userCode, double num) throws DataValidateException, DataQueryException {
        //设置基本档相关信息
        EntityOne.open(this, WareBasicEntity.class, where -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format("当前资产 %s 尚未入库", wareCode)))
                .update(item -> {
                    // A return moves quantity from in-use back to stock; for example, Stock_ 3 and
                    // UseNum_ 2 with num 1 become 4 and 1. A missing basic record stops the call
                    // before any change.
                    item.setStock_(item.getStock_() + num);
                    item.setUseNum_(item.getUseNum_() - num);
                });

        //设置资产档相关信息
        var wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("资产基本档 %s 没有找到当前订单的领用记录", wareCode, assetNo)));

        // One timestamp serves as the return date and as the month after which share details move.
        var datetime = new Datetime();
        wareInfo.update(item -> {
            // Both the owning and the custody department become the target department, and the
            // asset is marked available for issue again.
            item.setDeptCode_(deptCode);
            item.setCustodyDeptCode_(deptCode);
            item.setUserCode_(userCode);
            item.setRePayTBNo_(tbNo);
            item.setRePayTBIt_(it);
            item.setRePayDate_(datetime);
            item.setUseStatus_(AssetStatus.可领用.ordinal());
        });

        //将当前月份之后的资产分摊明细的部门编号进行修改
        var ym = datetime.getYearMonth();
        // Only months strictly after the current one change: rows with YearMonth_ equal to ym keep
        // their old department, and later ones take deptCode.
        EntityMany<WareShareDetailEntity> detail = EntityMany.open(this, WareShareDetailEntity.class,where -> {
            where.eq("AssetNo_", assetNo);
            where.gt("YearMonth_", ym);
        });
        if (detail.isPresent())
            detail.forEach(item ->{
                item.setDeptCode_(deptCode);
                item.post();
            });

        //原资产领出单单序号
        WareInfoEntity entity = wareInfo.get();
        // The issue line that gave the asset out is found through the out number and line stored
        // on the asset; stamping AJNo_ and AJIt_ on it removes that line from selectFromBD
        // results.
        EntityOne.open(this, WareBdbEntity.class, entity.getOutTBNo_(), entity.getOutTBIt_().toString())
                .isEmptyThrow(() -> new DataQueryException(String.format("资产领用单 %s 没有找到当前资产的领用记录", assetNo)))
                .update(item -> {
                    item.setAJNo_(tbNo);
                    item.setAJIt_(it);
                });

        //记录操作日志
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.AJ.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark("还库单生效")
                .save();
    }

    /**
     * Voids a draft: it needs the recycle right and a header that is neither voided nor final.
     * Only the header changes, and the lines and asset records stay as they are.
     */
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, DataQueryException {
        PassportRecord ps = new PassportRecord(this, "ware.tran.aj");
        DataValidateException.stopRun("您没有资产还库单作废权限，不允许作废！", !ps.isRecycle());

        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        //A、检查当前单头状态
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        //B、修改单号状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 作废了草稿状态的资产还库单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    //打开单据数据
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        //打开单头
        cdsTranH.clear();
        // The header and lines are matched by corp and number. A missing header throws
        // TBNoNotFindException, while zero lines are allowed here and left for the callers to
        // judge.
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajh", this.getCorpNo(), safeValue(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        //打开单身
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajb", this.getCorpNo(), safeValue(tbNo));
        cdsTranB.open();
    }

    // 转义拼入SQL字符串常量的值中的反斜杠与单引号
    private static String safeValue(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes so the added characters are not escaped again; for
        // example, a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Sets It_ to each row's record number, so the lines read back as 1..n in the order the query
     * holds them.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        //设置单身顺序
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * 查询指定部门下已生效、尚未还库且资产处于被领用状态的领用单明细
     */
    public boolean selectFromBD() throws DataValidateException {
        // Combines the corp, assets still issued, BD documents of the given department, final
        // headers and no return stamp with optional date, user, number, line, ware code and text
        // filters; MaxRecord_ caps the row count.
        BuildQuery query = new BuildQuery(this);
        DataRow headIn = dataIn().head();

        var deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("部门不允许为空！", "".equals(deptCode));
        var userCode = headIn.getString("UserCode_");

        // A returner is required only when the request is marked as an AJ one; other callers may
        // leave UserCode_ empty and get lines of every user.
        if (TBType.AJ.name().equals(headIn.getString("TB_")))
            DataValidateException.stopRun("请选择领用人员后再执行查询！", "".equals(userCode));

        query.add("select h.UserCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,b.WareSpec_,b.Unit_,b.Num_,b.Price_,b.OriAmount_,b.Remark_,");
        query.add("w.WareName_,wi.AssetType_,wi.AssetNo_,wi.UseStatus_,wi.OutDate_");
        query.add("from %s b", "ware_bdb");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "ware_bdh");
        query.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "ware_class");
        query.add("inner join %s wi on b.CorpNo_=wi.CorpNo_ and b.AssetNo_=wi.AssetNo_", "ware_info");

        query.byField("h.CorpNo_", this.getCorpNo());
        query.byField("wi.UseStatus_", AssetStatus.被领用.ordinal());
        query.byField("h.TB_", TBType.BD.name());
        query.byField("h.DeptCode_", deptCode);
        // AJNo_ and AJIt_ are what increaseStock stamps when a return is confirmed, so rows
        // without them are still out on issue.
        query.byParam("b.AJNo_ is null or b.AJNo_ = ''");
        query.byParam("b.AJIt_ is null or b.AJIt_ = ''");

        if (headIn.hasValue("TBDate_From"))
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (!"".equals(userCode))
            query.byField("h.UserCode_", userCode);

        query.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            query.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            query.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("WareCode_"))
            query.byField("b.WareCode_", headIn.getString("WareCode_"));
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_", "wi.AssetNo_"}, headIn.getString("SearchText_"));

        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));

        // Rows go straight to the output, and UserName_ is then filled from the issue header's
        // personnel code.
        DataSet dataOut = dataOut().appendDataSet(query.open());

        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
        }

        return true;
    }
}
