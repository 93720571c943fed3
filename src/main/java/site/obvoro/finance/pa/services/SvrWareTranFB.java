/*
 * Handles asset purchase requests (TB type FB), each stored as a ware_fbh header row with numbered
 * line items. search, download, getDetailData and downloadItem read headers and lines, then add
 * display names from batch caches of departments, employees, users and ware classes. append
 * creates a draft header with status 0. modify and modifyBody rewrite lines and recompute the
 * header total TOriAmount_, but refuse headers with status 1. update_status holds the lock shared
 * with SvrWareInfo and one transaction while it voids (-1), undoes (0) or confirms (1) a request.
 * Confirming can stop at status 2 through a workflow check; otherwise it assigns ware codes and
 * creates ware_basic records for the lines.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.TranFBWorkFlowUser;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareDCBEntity;
import site.obvoro.common.core.entity.WareFBBEntity;
import site.obvoro.common.core.entity.WareFBHEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.WareBasicEntity;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 资产请购单相关服务接口
 */
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-12-04")
public class SvrWareTranFB extends CustomService {

    /**
     * 查询资产请购单
     */
    public boolean search() {
        // Every filter goes into one BuildQuery before the select text is added. The company
        // filter and TB_ = FB are always applied, so results only ever contain this company's
        // purchase requests.
        DataRow headIn = this.dataIn().head();
        BuildQuery build = new BuildQuery(this);
        build.byField("CorpNo_", this.getCorpNo());

        // The date range is added only when TBDate_From is present. TBDate_To is then read from
        // the same head.
        if (headIn.hasValue("TBDate_From"))
            build.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        build.byField("TB_", TBType.FB.name());
        if (headIn.hasValue("TBNo_"))
            build.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("DeptCode_"))
            build.byField("DeptCode_", headIn.getString("DeptCode_"));
        // A Status_ above -2 matches that exact status. A value of -2 or lower keeps every status
        // above -1: for example, -2 returns drafts (0), confirmed (1) and pending-approval (2)
        // requests, but not voided (-1) ones.
        if (headIn.hasValue("Status_"))
            if (headIn.getInt("Status_") > -2)
                build.byField("Status_", headIn.getInt("Status_"));
            else
                build.byParam("Status_>-1");
        // SearchText_ is matched against the remark, the document number and the requester code
        // through byLink.
        if (headIn.hasValue("SearchText_"))
            build.byLink(new String[] { "Remark_", "TBNo_", "UserCode_" }, headIn.getString("SearchText_"));
        build.add("select * from %s", "ware_fbh");
        build.setOrderText("order by TBNo_,TBDate_");
        build.open();
        DataSet dataOut = this.dataOut().appendDataSet(build.dataSet());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);

        // For each result row, UserName_ comes from the employee cache keyed by UserCode_ and
        // DeptName_ from the department cache keyed by DeptCode_.
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }

        return true;
    }

    /**
     * 创建资产请购单
     */
    public boolean append() throws WorkingException, ServiceExecuteException, DataQueryException, UserNotFindException {
        // 生成请购单号
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.FB);
        // 打开资产请购单主表进行资料添加
        EntityOne<WareFBHEntity> entityH = EntityOne.open(this, WareFBHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException("重复的资产请购单号！"));
        // 设置请购人员工代码
        UserInfoEntity userinfo = UserList.build().get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        // The header's UserCode_ holds the employee (person) code bound to the logged-in user, not
        // the login code itself.
        String hCode = userinfo.getPersonCode_();
        // 若发现没有绑定用户代码，自动进行绑定
        if (Utils.isEmpty(hCode)) {
            // When no person code is bound, the code looks for one active employee (WorkStatus_ 1)
            // with the same mobile number, limited to one row.
            String myUserMobile = userinfo.getMobile_();
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });

            // On a match, the binding is written through a remote call to the central user
            // service, and a failed call aborts before any header exists. With no match, hCode
            // stays empty and the header is saved with an empty UserCode_, which updateStatus1
            // later refuses to confirm.
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                // 更新用户与员工的关联关系
                ServiceSign svr2 = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this),
                        DataRow.of("HCode_", hCode, "Code_", this.getUserCode()));
                if (svr2.isFail()) {
                    throw new DataQueryException(svr2.dataOut().message());
                }
            }
        }

        // 更新请购单主档资料
        String hCodeFinal = hCode;
        // The insert runs only when no header with tbNo exists, which isPresentThrow has already
        // ensured. A new request starts as an unconfirmed draft: status 0, Final_ false and a zero
        // total.
        entityH.orElseInsert(item -> {
            item.setTB_(TBType.FB.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setDeptCode_(this.dataIn().head().getString("DeptCode_"));
            item.setUserCode_(hCodeFinal);
            item.setType_(0); // 默认为杂项费用
            item.setStatus_(0);
            item.setFinal_(false);
            item.setTOriAmount_(0d);
        });

        // 返回单据号
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * 下载单据资料
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty number stops here with a validation error before any query is built.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        // 打开主档
        MysqlQuery dsH = new MysqlQuery(this);
        // tbNo is placed directly in the SQL text, so it passes through safe, which doubles quotes
        // and backslashes.
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_fbh", this.getCorpNo(), safe(tbNo));
        dsH.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
        // 返回主档资料
        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        // The full header row is copied first and then extended. The output head therefore carries
        // every ware_fbh column plus DeptName_, UpdateName_, AppName_ and UserName_.
        headOut.copyValues(dsH.current());

        // 填充部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);

        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);

        //填充更新人员
        String updateUser = dsH.getString("UpdateUser_");
        headOut.setValue("UpdateName_", UserList.getName(updateUser));

        //填充审核人员
        String appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", UserList.getName(appUser));

        //填充请购人员
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));

        // 明细表
        DataSet dsB = EntityMany.open(this, WareFBBEntity.class, tbNo).dataSet().disableStorage()
                .setSort(new String[] { "It_" });
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        dsB.first();
        while (dsB.fetch()) {
            // 填充器具类别名称
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
            // AssetType_ and DeprecationMethod_ are stored as integers. In the output rows they
            // are replaced by the labels TypeSet maps to their string form, so a stored 1 is
            // looked up under the key "1".
            dsB.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dsB.getInt("AssetType_"))));
            dsB.setValue("DeprecationMethod_", TypeSet.getDeprecationMethod().get(String.valueOf(dsB.getInt("DeprecationMethod_"))));
        }
        dataOut.appendDataSet(dsB);

        return true;
    }

    /**
     * 保存资产请购单内容
     */
    @SuppressWarnings("resource")
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // Permission is checked before the transaction opens, so a refused caller gets a failure
        // result and nothing is touched.
        if (!SecurityPolice.check(this, "ware.tran.af", "update"))
            return this.fail("权限不足，您没有资产请购单修改权限");

        // All header and line changes share this transaction. Any exception thrown before commit
        // leaves every change uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");

            // 获取单据内容
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new DataValidateException("单据编号不允许为空！");
            EntityOne<WareFBHEntity> entityH = EntityOne.open(this, WareFBHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            WareFBHEntity wareFBH = entityH.get();
            // Only confirmed (status 1) headers are refused here; headers with status 0, 2 or -1
            // pass this check.
            if (wareFBH.getStatus_() == 1)
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            EntityMany<WareFBBEntity> entityB = EntityMany.open(this, WareFBBEntity.class, tbNo);

            // 更新单据主档资料
            entityH.update(item -> {
                // Date, department and requester change only when the caller sends them, while
                // Remark_ is always written from the request.
                if (headIn.hasValue("TBDate_"))
                    item.setTBDate_(headIn.getFastDate("TBDate_"));
                if (headIn.hasValue("DeptCode_"))
                    item.setDeptCode_(headIn.getString("DeptCode_"));
                if (headIn.hasValue("UserCode_"))
                    item.setUserCode_(headIn.getString("UserCode_"));
                item.setRemark_(headIn.getString("Remark_"));
            });

            // 删除不存在于dataIn中的明细资料
            entityB.deleteIf(item -> !dataIn.locate("It_", item.getIt_()));

            // 较验最大记录数是否超过500笔
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            // 更新单据明细资料
            DataSet dataSet = entityB.dataSet();
            // Stored lines whose It_ is missing from the request were deleted just above. Each
            // request line is then matched to a stored line by It_ and updated, or inserted as new
            // when there is no match.
            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                if (dataSet.locate("It_", it)) {
                    WareFBBEntity entity = entityB.get(dataSet.recNo() - 1);// dataSet定位至第几笔，entity 索引从0开始
                    entity.setWareSpec_(dataIn.getString("WareSpec_"));
                    entity.setUnit_(dataIn.getString("Unit_"));
                    entity.setRemark_(dataIn.getString("Remark_"));
                    entity.setNum_(dataIn.getDouble("Num_"));
                    entity.setPrice_(dataIn.getDouble("Price_"));
                    entity.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    entity.post();
                } else {
                    // A new line takes AssetType_ and DeprecationMethod_ from its ware class. An
                    // unknown ClassCode_ throws, which aborts the whole save.
                    String classCode = dataIn.getString("ClassCode_");
                    WareClassEntity entity = EntityQuery.findOne(this, WareClassEntity.class, classCode)
                            .orElseThrow(() -> new DataQueryException(
                                    String.format("器具类别 %s 不存在，建档失败", classCode)));
                    entityB.insert(item -> {
                        item.setIt_(it);
                        item.setCorpNo_(this.getCorpNo());
                        item.setTBNo_(tbNo);
                        item.setFinal_(false);
                        item.setClassCode_(classCode);
                        item.setAssetType_(entity.getAssetType_());
                        item.setDeprecationMethod_(entity.getDeprecationMethod_());
                        item.setWareSpec_(dataIn.getString("WareSpec_"));
                        item.setUnit_(dataIn.getString("Unit_"));
                        item.setRemark_(dataIn.getString("Remark_"));
                        item.setNum_(dataIn.getDouble("Num_"));
                        item.setPrice_(dataIn.getDouble("Price_"));
                        item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    });
                }
                // The running total reads OriAmount_ from the stored line set's current row, not
                // from the request. For example, lines of 100 and 250.5 give a TOriAmount_ of
                // 350.5.
                totalAmount = totalAmount + dataSet.getDouble("OriAmount_");
            }

            double totalAmountFinal = totalAmount;
            entityH.update(item -> {
                item.setTOriAmount_(totalAmountFinal);
            });

            // It_ is rewritten to the value findRecNo gives for each line, so item numbers follow
            // the lines' positions after the deletions and inserts above.
            entityB.updateAll(item -> item.setIt_(entityB.findRecNo(item))); // 更新筆次

            // 将数据返回给客户端
            this.dataOut().head().copyValues(entityH.dataSet().current());
            this.dataOut().appendDataSet(entityB.dataSet());

            tx.commit();
            return true;
        }
    }

    /**
     * 更新单据状态,包括作废、撤销和生效
     */
    public boolean update_status() throws ServiceException, DataException {
        // Status changes are serialised with SvrWareInfo through its shared lock. The unlock sits
        // in finally, so a thrown validation error cannot leave the lock held.
        SvrWareInfo.WARE_INFO_LOCK.lock();
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_"); // 单号
            // The header and lines are opened here without an existence check. Each status helper
            // works on these same two objects.
            EntityOne<WareFBHEntity> entityH = EntityOne.open(this, WareFBHEntity.class, tbNo);
            EntityMany<WareFBBEntity> entityB = EntityMany.open(this, WareFBBEntity.class, tbNo);
            // The requested Status_ chooses the action: -1 voids, 0 undoes confirmation, 1
            // confirms. Any other value, such as 2, throws and leaves the transaction uncommitted.
            switch (status) {
                case -1: // 作废资产请购单
                    updateStatus3(entityH, entityB, tbNo);
                    break;
                case 0: // 撤销已生效的资产请购单
                    updateStatus0(entityH, entityB, tbNo);
                    break;
                case 1: // 确认资产请购单内容
                    updateStatus1(entityH, entityB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            // Whatever a helper changed before returning normally is committed here, including
            // updateStatus1 stopping at status 2.
            tx.commit();
            return true;
        } finally {
            SvrWareInfo.WARE_INFO_LOCK.unlock();
        }
    }

    /**
     * 打印报表、导出EXCEL数据
     */
    public boolean getDetailData() throws UserNotFindException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head(); // 传入单号
        DataRow cdsTranH = this.dataOut().head(); // 存储主表数据
        DataSet cdsTranB = this.dataOut(); // 存储明细表数据

        String tbNo = headIn.getString("TBNo_");
        EntityOne<WareFBHEntity> entityH = EntityOne.open(this, WareFBHEntity.class, tbNo);

        // When no header exists, the output head stays empty, but the line loop below still runs
        // for tbNo.
        if(entityH.isPresent()){
            WareFBHEntity wareFBH = entityH.get();
            cdsTranH.setValue("TBDate_", wareFBH.getTBDate_());
            cdsTranH.setValue("TBNo_", wareFBH.getTBNo_());
            cdsTranH.setValue("Status_", wareFBH.getStatus_());
            cdsTranH.setValue("Remark_", wareFBH.getRemark_());

            // 添加请购人员
            cdsTranH.setValue("UserCode_", wareFBH.getUserCode_());

            // Type_ values 0 to 3 map to expense-category labels. Any other value leaves TypeName_
            // unset.
            switch (wareFBH.getType_()) {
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
            }

            // 部门名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, wareFBH.getDeptCode_());
            cdsTranH.setValue("DeptName_", deptName);
            // 公司名称
            ReportOptions app = new ReportOptions(this);
            cdsTranH.setValue("CorpName_", app.getCorpName());
            // 人员姓名
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            // PrintUser_ is the caller's name. AppUser_ is overwritten with the approver's name
            // instead of the code. UserName_ is the requester's employee name.
            cdsTranH.setValue("PrintUser_", UserList.getName(this.getUserCode()));
            cdsTranH.setValue("AppUser_", UserList.getName(wareFBH.getAppUser_()));
            cdsTranH.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, wareFBH.getUserCode_()));
        }

        // 获取明细表数据源
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        // Each stored line becomes one output row holding all its entity fields plus WareName_
        // from its ware class.
        EntityMany.open(this, WareFBBEntity.class, tbNo).forEach(item -> {
            cdsTranB.append();
            cdsTranB.current().copyValues(new DataRow().loadFromEntity(item));
            cdsTranB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, (item.getClassCode_())));
        });

        return true;
    }

    /**
     * Returns one line, selected by request number and item, in the output head with its ware
     * class name added. Both keys must be present.
     */
    public boolean downloadItem() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head(); // 传入单号
        DataValidateException.stopRun("单号不能为空", !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("单序不能为空", !headIn.hasValue("It_"));

        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        DataRow ds = EntityOne.open(this, WareFBBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(
                        String.format("请购单 %s - %s 不存在", tbNo, it)))
                .dataSet().disableStorage().current();

        // WareName_ is set only when the line's ware class is found.
        EntityQuery.findOne(this, WareClassEntity.class, ds.getString("ClassCode_"))
                .ifPresent(item -> ds.setValue("WareName_", item.getWareName_()));

        this.dataOut().head().copyValues(ds);
        return true;
    }

    /**
     * Edits a single line, then recomputes the header total from all lines. Permission and a
     * header that is not confirmed are required first.
     */
    public boolean modifyBody() throws DataValidateException, DataQueryException {
        if (!SecurityPolice.check(this, "ware.tran.af", "update"))
            return this.fail("权限不足，您没有资产请购单修改权限");

        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("单号不能为空", !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("单序不能为空", !headIn.hasValue("It_"));

        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        double num = headIn.getDouble("Num_");
        double price = headIn.getDouble("Price_");

        EntityOne<WareFBHEntity> entityH = EntityOne.open(this, WareFBHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("请购单 %s 不存在", tbNo)));
        // As in modify, only status 1 is refused.
        if (entityH.get().getStatus_() == 1)
            throw new DataValidateException("已确认的单据不可以进行修改保存！");
        EntityOne.open(this, WareFBBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(
                        String.format("请购单 %s - %s 不存在", tbNo, it)))
                .update(item -> {
                    item.setWareSpec_(headIn.getString("WareSpec_"));
                    // Unlike modify, this path also lets the caller change AssetType_ and
                    // DeprecationMethod_ on an existing line.
                    item.setAssetType_(headIn.getInt("AssetType_"));
                    item.setDeprecationMethod_(headIn.getInt("DeprecationMethod_"));
                    item.setNum_(num);
                    item.setPrice_(price);
                    // The amount is always recomputed from quantity and price, unlike modify,
                    // which stores the client's OriAmount_. The header total TOriAmount_ is
                    // recalculated from all lines afterwards.
                    item.setOriAmount_(num * price);
                    item.setRemark_(headIn.getString("Remark_"));
                });

        // The lines are reopened after the update, so the edited line counts at its new amount.
        // For example, Num_ 3 at Price_ 2.5 gives 7.5, and with another line of 10 the header
        // total becomes 17.5.
        double totalAmount = 0;
        for (WareFBBEntity line : EntityMany.open(this, WareFBBEntity.class, tbNo))
            totalAmount += line.getOriAmount_();
        double totalAmountFinal = totalAmount;
        entityH.update(item -> item.setTOriAmount_(totalAmountFinal));

        return true;
    }
    
    /**
     * 更新电子签核表头表体
     *
     * @return 返回True
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");

        EntityOne<WareFBHEntity> entityH = EntityOne.open(this, WareFBHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // 检查是否已经生效
        if (entityH.get().getStatus_() == 1) {
            // A confirmed request is refused before the workflow tables are touched.
            String message = String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo);
            throw new DataValidateException(message);
        }

        // 更新电子签核的表头表体
        WorkflowConfig.updateFlowH_B(this, tbNo);

        // 转待确认的状态
        entityH.update(item -> {
            // After the workflow header and body are refreshed, the status returns to 0 from any
            // status other than 1.
            item.setStatus_(0); // -1:无效, 0:待确认, 1:已确认 , 2:待审批
        });

        return true;
    }

    /**
     * Undoes a request. It needs cancel permission, refreshes the workflow status when a workflow
     * is configured, and refuses drafts, voided requests, requests with lines already on a final
     * DCB record, and closed periods. Otherwise it clears Final_ on the header and every line.
     */
    private void updateStatus0(EntityOne<WareFBHEntity> entityH, EntityMany<WareFBBEntity> entityB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // 判断是否有权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产请购单撤销权限，不允许撤销！", !ps.isCancel());

        // 是否启用资产请购单签核
        String fbUser = Application.getBean(TranFBWorkFlowUser.class).getValue(this);
        // The workflow status update runs before the status checks below. An exception from those
        // checks still discards it, because update_status never commits.
        if (!Utils.isEmpty(fbUser)) // 已启用签核
            WorkflowConfig.updateFlowStatus(this, tbNo); // 更新电子签核状态

        WareFBHEntity wareFBH = entityH.get();
        if (wareFBH.getStatus_() == 0)
            throw new DataValidateException("不可以重复撤消单据！");
        if (wareFBH.getStatus_() == -1) { // 作废
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    wareFBH.getUpdateDate_(), wareFBH.getUpdateUser_()));
        }

        // 检查是否已采购
        if (existDC(entityB)) {
            // existDC stops at the first line it finds on a final DCB record.
            throw new DataValidateException(String.format("此单据 %s 中存在已采购的资产，不允许撤销！", tbNo));
        }

        // 检查是否已经关帐
        TAppACLockedSet.checkFinancialColse(this, wareFBH.getTBDate_().getYearMonth());

        // Requests with status 2 also pass the checks above and are reset to 0 here.
        entityH.update(item -> {
            item.setStatus_(0); // -1:无效, 0:待确认, 1:已确认, 2:待审批
            item.setFinal_(false);
        });

        // 更新单身资料
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });

        // 记录历史日志
        String tempStr = String.format("%s 撤消了已生效的资产进库单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Walks the lines in order and returns true as soon as one is referenced by a final DCB row.
     * An empty line set gives false.
     */
    private boolean existDC(EntityMany<WareFBBEntity> entityB) {
        boolean result = false;
        for(WareFBBEntity entity : entityB){
           boolean isExists = getDCNo(entity.getTBNo_(), entity.getIt_());
           if(isExists){
            result = true;
            break;
           }
        }
        return result;
    }

    /**
     * Only DCB rows with Final_ true whose FBNo_ and FBIt_ match count. The query is capped at one
     * row because only presence matters.
     */
    private boolean getDCNo(String fbNo, Integer fbIt) {
        return EntityOne.open(this, WareDCBEntity.class, where -> {
            where.eq("Final_", true);
            where.eq("FBNo_", fbNo)
            .eq("FBIt_", fbIt);
            where.sqlText().setMaximum(1);
        }).isPresent();
    }

    /**
     * Confirms a request. It needs finish permission and a request that is not voided, and may
     * divert to status 2 through the workflow check. Otherwise it requires a requester, an open
     * period and at least one line, then marks everything final and builds ware records.
     */
    private void updateStatus1(EntityOne<WareFBHEntity> entityH, EntityMany<WareFBBEntity> entityB, String tbNo) throws ServiceException, DataException {
        // 判断是否有权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产请购单生效权限，不允许生效！", !ps.isFinish());

        // ======= 新增的单据需要走电子签核再使用 =======
        WareFBHEntity wareFBH = entityH.get();
        // The voided check comes before the workflow gate, so a voided request can never reach
        // status 2 here.
        if (wareFBH.getStatus_() == -1)
            throw new DataValidateException("已作废的单据不可以确认！");
        String fbUser = Application.getBean(TranFBWorkFlowUser.class).getValue(this);
        
        // The workflow gate applies only when a workflow user is configured and the header's
        // AppUser_ differs from it. If the workflow class's check then fails, the header is set to
        // 2 and the method returns normally; update_status commits that, and no line is touched.
        if (!Utils.isEmpty(fbUser) && !fbUser.equals(wareFBH.getAppUser_())) {
            String flowClass = WorkflowConfig.getFlowClass(this, TBType.FB); // 电子签核类
            WorkflowImpl obj = Application.getBean(this, flowClass);
            if (!obj.check(entityH.dataSet().current())) {
                entityH.update(item -> {
                    item.setStatus_(2); // -1:无效, 0:待确认, 1:已确认 , 2:待审批
                });
                return; // 无权时退出
            }
        }

        // This point is reached when no workflow is configured, AppUser_ equals the configured
        // user, or the check passed.
        if (wareFBH.getStatus_() == 1)
            throw new DataValidateException("不可以重复确认单据！");
        
        if (Utils.isEmpty(wareFBH.getUserCode_())) {
            throw new DataValidateException("请购人员不允许为空！");
        }
        
        // 检查是否已经关帐
        TAppACLockedSet.checkFinancialColse(this, wareFBH.getTBDate_().getYearMonth());

        // The header is marked confirmed before the empty-line check. If there are no lines, the
        // throw that follows leaves this change uncommitted along with everything else.
        entityH.update(item -> {
            item.setStatus_(1); // -1:无效, 0:待确认, 1:已确认, 2:待审批
            item.setFinal_(true);
        });

        // 更新单身资料
        if (entityB.isEmpty()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }
        // The code is set on each line before createWareBasic reads it from that same line.
        entityB.updateAll(item -> {
            String wareCode = getWareCode(item.getClassCode_(), item.getWareSpec_());
            item.setWareCode_(wareCode);
            item.setFinal_(true);
            createWareBasic(item);
        });

        // 记录历史日志
        String tempStr = String.format("%s 确认了草稿状态的资产请购单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 内部方法
    private String getWareCode(String classCode, String wareSpec) {
        // Reuses the code of an existing ware_basic row in this company with the same class and
        // spec. A new code is generated only when no such row exists.
        MysqlQuery wareBasic = new MysqlQuery(this);
        wareBasic.add("select * from %s", "ware_basic");
        wareBasic.add("where CorpNo_='%s'", this.getCorpNo());
        wareBasic.add("and ClassCode_='%s'", safe(classCode));
        wareBasic.add("and WareSpec_='%s'", safe(wareSpec));
        wareBasic.open();
        if (wareBasic.eof()) {
            return createWareCode(classCode);
        } else {
            return wareBasic.getString("WareCode_");
        }
    }
    
    private String createWareCode(String classCode) {
        // 生成编码，锁与 SvrWareInfo 共用，由 update_status 持有至提交
        ReentrantLock lock = SvrWareInfo.WARE_INFO_LOCK;
        try {
            lock.lock();
            // 编码生成，由于是16进制，所以总是大写字母+数字，倒数3码
            MysqlQuery ds = new MysqlQuery(this);
            // ifnull yields 0 when the class has no codes yet, so the first code is the class code
            // followed by "001".
            ds.add("select ifnull(Max(RIGHT(WareCode_,3)),0) as MaxWareCode_ from %s ", "ware_basic");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and ClassCode_='%s'", safe(classCode));
            ds.open();
            // The maximum suffix is parsed as hex and incremented. For example, a maximum of "0A9"
            // is 169; plus 1 gives 170, formatted as "0aa" and uppercased to "0AA", so the result
            // is classCode + "0AA".
            String wareCode = classCode + String.format("%03x", Integer.parseInt(ds.getString("MaxWareCode_"), 16) + 1);
            return wareCode.toUpperCase();
        } finally {
            lock.unlock();
        }
    }

    // 转义SQL字符串常量中的特殊字符
    private static String safe(String value) {
        // Used for values placed inside single-quoted SQL literals. For example, a'b becomes a''b
        // and a\b becomes a\\b; null is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
    
    //创建器具档案
    private void createWareBasic(WareFBBEntity wareFBB) {
        // The ware_basic record is looked up by WareCode_ alone, and an existing one is left
        // unchanged. A new record takes its name from the line's ware class and starts with zero
        // stock, use and void counts.
        String wareCode = wareFBB.getWareCode_();
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);

        // 创建档案
        EntityOne.open(this, WareBasicEntity.class, where -> {
            where.eq("WareCode_", wareCode);
        }).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setClassCode_(wareFBB.getClassCode_());
            item.setWareCode_(wareCode);
            item.setWareName_(wareClass.getOrDefault(WareClassEntity::getWareName_, wareFBB.getClassCode_()));
            item.setWareSpec_(wareFBB.getWareSpec_());
            item.setUnit_(wareFBB.getUnit_());
            item.setStock_(0d);
            item.setUseNum_(0d);
            item.setVoidNum_(0d);
        });
    }

    /**
     * Voids a request. It needs recycle permission, refuses requests already voided or with Final_
     * set, sets the header status to -1 and leaves the lines as they are.
     */
    private void updateStatus3(EntityOne<WareFBHEntity> entityH, EntityMany<WareFBBEntity> entityB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // 判断是否有权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun("您没有资产请购单作废权限，不允许作废！", !ps.isRecycle());

        WareFBHEntity wareFBH = entityH.get();
        if (wareFBH.getStatus_() == -1)
            throw new DataValidateException("不可以重复作废单据！");
        // A confirmed request must first be undone through status 0 before it can be voided.
        if (wareFBH.getFinal_())
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        // 设置单据为作废
        entityH.update(item -> item.setStatus_(-1));

        // 记录历史日志
        String tempStr = String.format("%s 作废了草稿状态的资产请购单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }
}
