/*
 * Handles office-supply purchase requisitions of type FC. It searches headers and open lines,
 * creates a draft header with a new number, loads a document, and saves header and lines together.
 * It also moves a document between draft 0, confirmed 1 and voided -1. A normal lifecycle is
 * appendHead, then modify (repeatable while not final), then update_status. Confirming copies each
 * line into a supply info record keyed by WareCode_, and voiding a draft deletes those records.
 * Undoing a confirmation is refused while any non-voided AU document uses one of its ware codes.
 * Hand-built SQL embeds values through quoteText, and each status change writes a one-year history
 * entry.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyBEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyClassEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyHEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.bo.TAppProductBarcode;
import site.obvoro.common.pdm.entity.DeptUserPermissionEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

@Description("物品请购单")
@Component
@LastModified(name = "张三", date = "2024-04-16")
public class SvrChargeTranFC implements IService {

    /**
     * Only passes this class to ServiceSign.buildSourceCode; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranFC.class);
    }

    /**
     * 查询条件:开始时间，结束时间，单号，部门代码，员工代码，付款方式，单据状态-1作废，0草稿，1确认，-2未作废
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Builds the header query from optional filters, but the TB_ = FC restriction is always
        // applied, so other document types sharing the header table never appear.
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> {
            // Only TBDate_From is tested; TBDate_To is read as given, so callers are expected to
            // send both ends of the range together.
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            where.eq("TB_", TBType.FC.name());
            if (headIn.hasValue("TBNo_")) { //单号
                where.like("TBNo_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("DeptCode_")){
                where.eq("DeptCode_", headIn.getString("DeptCode_"));
            }
            // Status_ above -2 matches exactly: 0, 1, or -1 for voided. Exactly -2 means any
            // non-voided document (Status_ > -1, so 0 or 1). Values below -2 add no status
            // condition. Example: Status_ = -2 lists drafts and confirmed documents together.
            if (headIn.hasValue("Status_")) {
                if (headIn.getInt("Status_") > -2) {
                    where.eq("Status_", headIn.getInt("Status_"));
                } else if (headIn.getInt("Status_") == -2) {
                    where.gt("Status_", -1);
                }
            }
            if (headIn.hasValue("PayType_")) {
                where.eq("PayType_", headIn.getInt("PayType_"));
            }
            if (headIn.hasValue("HCode_")){
                where.eq("HCode_", headIn.getString("HCode_"));
            }
            // One search text is matched with like in LinkOptionEnum.All mode against remark,
            // staff code, document number and supplier name, joined with or.
            if (headIn.hasValue("SearchText_")) {
                where.AND()
                        .like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("HCode_",headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("TBNo_",headIn.getString("SearchText_"),SqlWhere.LinkOptionEnum.All).or()
                        .like("SupName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();
        // Sorts the result by document number, then by date.
        dataOut.setSort("TBNo_,TBDate_");
        // The batch finders are created once, before the loop, and reused for every row, instead
        // of one lookup call per row.
        var findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        var findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        // Adds display names to each header row. WorkerName_ and HrName_ are both resolved from
        // HCode_, and DeptName_ from DeptCode_.
        while (dataOut.fetch()) {
            dataOut.setValue("WorkerName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            dataOut.setValue("DeptName_",findDeptBatch.getOrDefault(DeptEntity::getName_,dataOut.getString("DeptCode_")));
            dataOut.setValue("HrName_",findWorkerName.getOrDefault(PhrEntity::getName_,dataOut.getString("HCode_")));
        }
        // State 1 marks the call as successful to the caller.
        return dataOut.setState(1);
    }

    /**
     * 查询条件:供应商，开始时间，结束时间，单号，员工代码，序号，仓别，物品代码/名称/规格，付款方式
     */
    public DataSet searchFC(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Lists lines of final documents that still have quantity left to receive (Num_ - InNum_ >
        // 0). Results are limited by supplier, permission-visible classes and optional filters.
        var query = new BuildQuery(handle);
        // PayType_ is read up front but only applied as a filter further down, when the caller
        // actually supplied it.
        int payType = headIn.getInt("PayType_");
        // The query may run without a supplier only when the Import flag is present; otherwise the
        // call stops with a prompt to choose a supplier.
        DataValidateException.stopRun("请选择供应商后再执行查询！",
                !headIn.hasValue("SupCode_") && !headIn.hasValue("Import"));
        query.byField("h.CorpNo_", handle.getCorpNo());
        query.byField("h.Final_", true);
        query.byField("h.TBNo_", headIn.getString("TBNo_"));
        query.byField("w.Disable_", 0);
        query.byField("h.SupCode_", headIn.getString("SupCode_"));
        // Excludes fully received lines, so only outstanding quantities are offered.
        query.byParam("b.Num_-b.InNum_>0");

        //仅显示公开的物品分类，或当前用户所在部门及授权部门可见的物品分类
        var curUser = UserList.build().get(handle.getUserCode()).map(UserInfoEntity::getDeptCode_).orElse("");
        // Collects quoted department codes, each followed by a comma: first the user's own
        // department, then every linked department. Example: own D01 plus linked D02 gives
        // 'D01','D02',.
        var deptCodes = new StringBuilder("");
        if (!Utils.isEmpty(curUser)) {
            deptCodes.append("'");
            deptCodes.append(curUser);
            deptCodes.append("'");
            deptCodes.append(",");
        }
        //获取部门级联部门
        var dataOutDept = EntityMany.open(handle, DeptUserPermissionEntity.class, handle.getUserCode()).dataSet();
        dataOutDept.first();
        while (dataOutDept.fetch() ) {
            deptCodes.append("'");
            deptCodes.append(dataOutDept.getString("LinkDeptCode_"));
            deptCodes.append("'");
            deptCodes.append(",");
        }

        // The list is empty only when the user has no department and no linked departments; then
        // only classes marked visible are shown.
        if (Utils.isEmpty(deptCodes.toString())) {
            query.byParam("w.IsVisible_ = 1");
        } else {
            // Drops the trailing comma. Example: 'D01','D02', becomes 'D01','D02'.
            String dept = deptCodes.substring(0, deptCodes.length() - 1);
            // A class passes if it is publicly visible, or if a permission row grants it to one of
            // the collected departments in the same company.
            query.byParam(String.format("w.IsVisible_ = 1 or exists(select * from %s where CorpNo_=%s and DeptCode_ in (%s) and ClassCode_=b.ClassCode_)",
                    "t_office_supply_permission", handle.getCorpNo(), dept));
        }


        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("HCode_")) {
            query.byField("h.HCode_", headIn.getString("HCode_"));
        }
        if (headIn.hasValue("It_")) {
            query.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("CWCode_")) {
            query.byField("b.CWCode_", headIn.getString("CWCode_"));
        }

        if (headIn.hasValue("SearchText_")) {
            // The search text is matched against the spec, the ware code and the class ware name.
            query.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_"}, headIn.getString("SearchText_"));
        }
        // MaxRecord_ caps how many rows the query returns.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("PayType_")) {
            query.byField("h.PayType_", payType);
        }

        query.add("select h.SupName_,h.HCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,w.WareName_,b.WareSpec_,");
        query.add("b.Unit_,b.Num_,b.Price_,b.OriAmount_,b.Remark_,b.CWCode_");
        query.add("from %s b", "t_office_supply_b");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "t_office_supply_h");
        query.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "t_office_supply_class");
        // Joins only supply info records whose Stock_ is 0.
        query.add("inner join %s wi on b.CorpNo_=wi.CorpNo_ and b.WareCode_=wi.WareCode_ and wi.Stock_=0", "t_office_supply_info");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        // Rows are opened read-only and then appended into a fresh DataSet that is returned to the
        // caller.
        dataOut.appendDataSet(query.dataSet());
        return dataOut.setState(1);
    }


    /**
     * 追加表头
     */
    @DataValidate(value = "SupCode_",message = "供应商不允许为空！")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws SupNotFindException, WorkingException, UserNotFindException {
        // All reads and the insert share one transaction, committed only after the header exists;
        // any exception before that rolls back.
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // Throws UserNotFindException when the calling user is not in the user list.
            String hCode = UserList.build()
                    .get(handle.getUserCode())
                    .orElseThrow(() -> new UserNotFindException(handle.getUserCode()))
                    .getPersonCode_();

            //若人员代码为空直接通过员工手机号码匹配
            if (Utils.isEmpty(hCode)) {
                // Fallback when the profile has no staff code: match an active employee
                // (WorkStatus_ = 1) by mobile number, taking at most one row.
                String myUserMobile = UserList.build()
                        .get(handle.getUserCode())
                        .orElseThrow(() -> new UserNotFindException(handle.getUserCode()))
                        .getMobile_();

                EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                    where.eq("Mobile_", myUserMobile);
                    where.eq("WorkStatus_", 1);
                    where.sqlText().setMaximum(1);
                });
                if (entityHr.isPresent()) {
                    hCode = entityHr.get().getCode_();
                    //并且把人员代码写入自己的用户资料内
                    var svrUserInfo = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle), DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()));
                    if (svrUserInfo.isFail()) {
                        throw new WorkingException(svrUserInfo.dataOut().message());
                    }
                }
            }
            // Copied into effectively final locals because hCode and deptCode are reassigned
            // above, and the insert lambda needs final values.
            String localHcode = hCode;
            String deptCode = "";

            // The department comes from the employee record. If no staff code was found, both
            // department and staff code stay empty on the new header.
            if (!Utils.isEmpty(hCode)) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                        .orElseThrow((() -> new WorkingException("员工代码不存在！")))
                        .getDeptCode_();
            }
            String deptCodeCopy = deptCode;

            //获取单号，公司，部门，员工
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.FC);
            String supCode = headIn.getString("SupCode_");
            // An unknown supplier code throws; otherwise the supplier's short name is stored on
            // the header.
            String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode))
                    .getShortName_();
            // Refuses a number that already has a header. Otherwise it inserts a draft: status 0,
            // not final, pay type 1, type 0, total 0, dated today.
            EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new WorkingException(String.format("【%s】办公物品请购单单号已经存在，不允许重复登记，请重试", tbNo)))
                    .orElseInsert(item -> {
                        item.setTB_(TBType.FC.name());
                        item.setTBNo_(tbNo);
                        item.setTBDate_(new FastDate());
                        item.setPayType_(1);
                        item.setSupCode_(supCode);
                        item.setSupName_(supName);
                        item.setDeptCode_(deptCodeCopy);
                        item.setHCode_(localHcode);
                        item.setType_(0);
                        item.setStatus_(0);
                        item.setFinal_(false);
                        item.setTOriAmount_(0.0);
                    });
            // Only the new document number is returned in the response head.
            dataOut.head().setValue("TBNo_",tbNo);
            tx.commit();
        }

        //返回单号
        return dataOut.setState(1);
    }


    /**
     * 下载请购单数据
     */
    @DataValidate(value = "TBNo_", message = "物品请购单单号不允许为空")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, ServiceExecuteException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("TBNo_");
        // Throws TBNoNotFindException when no header exists for the number.
        DataRow dataOutHead = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet()
                .current();

        // User codes are turned into display names. A missing department leaves DeptName_ empty
        // instead of failing.
        var updateUser = UserList.getName(dataOutHead.getString("UpdateUser_"));
        var appName = UserList.getName(dataOutHead.getString("AppUser_"));
        var deptOption = EntityQuery.findOne(handle, DeptEntity.class, dataOutHead.getString("DeptCode_"));
        var deptName = "";
        if (deptOption.isPresent()) {
            deptName = deptOption.get().getName_();
        }
        var hrName = "";
        // When the header has a requester code but no matching employee exists, the download fails
        // instead of returning a blank name.
        if (dataOutHead.hasValue("HCode_")) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dataOutHead.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException("请购人员不存在!"))
                    .getName_();
        }
        dataOut.head().setValue("HrName_", hrName);
        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);
        // The stored header fields are copied in after the computed name fields have been set.
        dataOut.head().copyValues(dataOutHead);

        // Lines are joined to the class table to add WareName_ and the IsSerialNumber_ flag, and
        // are ordered by It_.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        // Both values are escaped with quoteText because they are placed inside single-quoted SQL
        // literals.
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", quoteText(handle.getCorpNo()), quoteText(tbNo));
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();
        dataOut.appendDataSet(dsB);

        return dataOut.setState(1);
    }


    /**
     * 保存单头与单身
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "HCode_", message = "请购人不允许为空！"),
            @DataValidate(value = "SupCode_", message = "供应商不允许为空！")
    })
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, WorkingException, SupNotFindException {
        // Header edits, line deletes and line upserts all happen in one transaction; any thrown
        // check rolls everything back.
        try (Transaction tx = new Transaction(handle)) {
            // 获取单头数据
            DataRow headIn = dataIn.head();
            // Rejects input that is flagged final. The stored header is checked again below,
            // because the input flag may be missing or false while the saved record is already
            // final.
            if (headIn.getBoolean("Final_")) {
                throw new WorkingException("调用错误，不能保存已生效的数据");
            }
            //检验单头记录
            String tbNo = headIn.getString("TBNo_");
            // Throws when no header exists for the number.
            var cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow((() -> new WorkingException(String.format("单号%s不存在", tbNo))));

            //赋值单头数据
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            if (entityH.getFinal_()) {
                throw new WorkingException("调用错误，不能保存已生效的数据");
            }
            if (headIn.hasValue("TBDate_")) {
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            entityH.setRemark_(headIn.getString("Remark_"));
            entityH.setHCode_(headIn.getString("HCode_"));
            entityH.setPayType_(headIn.getInt("PayType_"));
            //供应商名称赋值
            String supCode = headIn.getString("SupCode_");
            String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode))
                    .getShortName_();
            entityH.setSupName_(supName);
            entityH.setSupCode_(supCode);

            // DeptCode_ from the input is used only when HCode_ is empty; otherwise the
            // requester's employee record decides the department.
            String deptCode = headIn.getString("DeptCode_");
            //部门赋值
            if (headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                        .orElseThrow((() -> new WorkingException("员工代码不存在！")))
                        .getDeptCode_();
            }
            entityH.setDeptCode_(deptCode);

            //单身判断
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // Loads every stored line of this document so it can be compared against the input
            // lines by It_.
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", quoteText(handle.getCorpNo()),
                    quoteText(tbNo));
            cdsTranB.open();
            //先进行删除
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }

            // The limit is checked after deletions but before any line is written. Exceeding 500
            // lines throws, and the transaction is not committed.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存!", dataIn.size() > 500);
            double totalAmount = 0;

            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // A stored line with the same It_ is edited in place. New lines copy CorpNo_,
                // TBNo_ and Final_ from the header and receive a freshly created barcode as
                // WareCode_.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    //拷贝头表的一些必要参数
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                    //对新增物品进行新的条码赋值
                    cdsTranB.setValue("WareCode_", TAppProductBarcode.CreateBarcode(handle, 1));
                }

                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                //进行判断是否属于独立单号，如果不是，则数量需要复制
                if (!dataIn.getBoolean("IsSerialNumber_")) {
                    cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                } else {
                    cdsTranB.setValue("Num_", 1);
                }

                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The amount is the input price times the input quantity, rounded to 2 decimals.
                // Example: 1.333 × 3 = 3.999 gives 4.00.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.post();
                //总价累加
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            entityH.setTOriAmount_(totalAmount);
            entityH.post();
            // Renumbers It_ as 1..n after saving, so the returned lines carry the new numbers.
            setBodyReindex(cdsTranB);
            //返回单头单身的数据
            DataSet dataOut = new DataSet();
            // The response head is taken from the header entity's current row, and the saved lines
            // follow.
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            tx.commit();
            return dataOut.setState(1);
        }
    }


    /**
     * 对应生效，撤销，作废等按钮
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        //开启事务
        try (Transaction tx = new Transaction(handle)) {
            // Maps -1 to void, 0 to undo confirmation and 1 to confirm; any other value throws.
            // The helpers run inside this transaction, so a helper that throws leaves nothing
            // committed.
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1 -> updateStatus3(tbNo, handle);
                case 0 -> updateStatus0(tbNo, handle);
                case 1 -> updateStatus1(tbNo, handle);
                default -> throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
            return true;
        }

    }

    /**
     * 拉取单身，表头数据
     */
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws WorkingException {
        // The result's head carries header fields and its rows carry the lines; cdsTranB is just
        // another name for dataOut.
        DataSet dataOut = new DataSet();
        DataRow cdsTranH = dataOut.head();
        DataSet cdsTranB = dataOut;

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_h", quoteText(handle.getCorpNo()),
                quoteText(tbNo));
        cdsTmp.open();

        // When no header row is found the head stays empty, but the line query still runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));//0草稿，1确认，-1作废
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("SupName_"));
            cdsTranH.setValue("HCode_", cdsTmp.getString("HCode_"));

            // Type_ values 0 to 3 get an expense-type label; any other value leaves TypeName_
            // unset.
            switch (cdsTmp.getInt("Type_")) {
                case 0 -> cdsTranH.setValue("TypeName_", "杂项费用");
                case 1 -> cdsTranH.setValue("TypeName_", "制造费用");
                case 2 -> cdsTranH.setValue("TypeName_", "管理费用");
                case 3 -> cdsTranH.setValue("TypeName_", "销售费用");
            }
            var findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_",deptName);
            // ReportOptions supplies the company name that is placed on the head.
            ReportOptions app = new ReportOptions(handle);
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String hrName = "";
            if (!Utils.isEmpty(cdsTmp.getString("HCode_"))) {
                hrName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("HCode_"))
                        .orElseThrow(() -> new WorkingException("请购人员不存在!"))
                        .getName_();
            }
            cdsTranH.setValue("HrName_", hrName);
            // PrintUser_ is the calling user. AppUser_ is replaced by the display name of the
            // stored code.
            String printUser = UserList.getName(handle.getUserCode());
            String appName = UserList.getName(cdsTmp.getString("AppUser_"));
            cdsTranH.setValue("PrintUser_", printUser);
            cdsTranH.setValue("AppUser_", appName);
        }
        // The same query object is cleared and reused for the lines.
        cdsTmp.clear();
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", quoteText(handle.getCorpNo()), quoteText(tbNo));
        cdsTmp.open();
        // Each line row is appended and copied field by field into the result.
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }

        return dataOut.setState(1);
    }


    /**
     * 撤销该物品请购单
     * 1.草稿或作废状态的单据不允许撤销
     * 2.单据中的物品已存在进库记录时不允许撤销
     */
    private void updateStatus0(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        //撤销权限判断
        var ps = new PassportRecord(handle, "acc.tran.charge.fc");
        // Requires the cancel right under acc.tran.charge.fc.
        DataValidateException.stopRun("您没有请购单撤销权限，不允许撤销单据！", !ps.isCancel());

        //单据状态判断
        var entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow((() -> new TBNoNotFindException(tbNo)))
                .get();
        // Only a confirmed document can be undone. Drafts are refused as a repeat, and voided ones
        // are refused with the stored update date and user.
        if (entityH.getStatus_() == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        }
        if (entityH.getStatus_() == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤消！", entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }

        //被引用判断
        DataSet db = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .dataSet()
                .disableStorage();
        // Refuses when any line's ware code already appears on a non-voided AU document.
        boolean isExists = existAU(db, handle);
        if (isExists) {
            throw new WorkingException(String.format("此单据 %s 中存在已进库的物品，不允许撤消！", tbNo));
        }

        //修改表中数据
        entityH.setStatus_(0);
        entityH.setFinal_(false);
        entityH.post();
        //修改单身的状态为false
        EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException("单身记录为空，不允许确认单据！"))
                .forEach(item -> {
                    item.setFinal_(false);
                    item.post();
                });

        //记录日志
        String tempStr = String.format("%s 撤消了已生效的物品请购单 %s", handle.getUserCode(), tbNo);
        // Records the undo in the one-year history.
        HistoryLevel.Year1.append(handle, tempStr);
    }


    /**
     * Scans the lines and stops at the first ware code with an AU reference. An empty line set
     * returns false.
     */
    private boolean existAU(DataSet cdsTranB, IHandle handle) {
        boolean result = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            //判断物品是否已存在未作废的进库单
            boolean exists = getAUNo(cdsTranB.getString("WareCode_"), handle);
            if (exists) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true when at least one line with this ware code belongs to a header with TB_ AU and
     * a status above -1, meaning not voided. setMaximum(1) reads only one row.
     */
    private boolean getAUNo(String wareCode, IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select * from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        ds.add("where b.CorpNo_='%s' and b.WareCode_='%s' and h.TB_='AU' and h.Status_>-1", quoteText(handle.getCorpNo()),
                quoteText(wareCode));
        ds.open();
        return !ds.eof();
    }

    /**
     * Makes a value fit inside a single-quoted SQL literal: null becomes an empty string, and each
     * backslash and single quote is doubled. Example: a'b\c becomes a''b\\c.
     */
    private static String quoteText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * 确认物品请购单
     * 1.物品单头保存
     * 2.修改物品单头与单身的final_为true
     * 3.判断库中是否存在，不存在就直接执行添加   存在就是修订的模式，执行修改
     */
    private void updateStatus1(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        //生效权限判断
        var ps = new PassportRecord(handle, "acc.tran.charge.fc");
        // Requires the finish right under acc.tran.charge.fc.
        DataValidateException.stopRun("您没有请购单生效权限，不允许生效单据！", !ps.isFinish());

        //单据状态判断
        var entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();
        int status = entityH.getStatus_();
        // Only a draft (0) passes these checks. A document already at 1 or voided (-1) is
        // rejected.
        if (status == 1) {
            throw new WorkingException("不可以重复确认单据！");
        }
        if (status == -1) {
            throw new WorkingException("已作废的单据不允许确认！");
        }
        // A confirmed document must name a requester.
        if (Utils.isEmpty(entityH.getHCode_())) {
            throw new WorkingException("请购人员不允许为空！");
        }

        // The header is marked confirmed and final, stamped with the caller and current time, and
        // posted before the line checks. If a later check throws, the surrounding transaction
        // discards this change.
        entityH.setStatus_(1);
        entityH.setFinal_(true);
        entityH.setUpdateUser_(handle.getUserCode());
        entityH.setUpdateDate_(new Datetime());
        entityH.post();
        //修改单身的状态为true
        EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException("单身记录为空，不允许确认单据！"))
                .forEach(item -> {
                    item.setFinal_(true);
                    item.post();
                });

        // The lines are reopened as a plain DataSet so each can be validated and copied into
        // supply info.
        DataSet dataOutB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .dataSet()
                .disableStorage();
        dataOutB.first();
        while (dataOutB.fetch()) {
            // A line without a warehouse stops confirmation, and the message names the ware from
            // its class record.
            if (Utils.isEmpty(dataOutB.getString("CWCode_"))) {
                var entity = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, dataOutB.getString("ClassCode_")).get();
                throw new WorkingException(String.format("物品 %s 的仓别为空，请选择仓别后生效，可在物品名称维护中设置默认仓别", entity.getWareName_()));
            }
            // Quantity 0 is rejected, and the message reports the line's It_.
            if (dataOutB.getDouble("Num_") == 0) {
                throw new WorkingException(String.format("序 %s 请购数量不允许为0", dataOutB.getInt("It_")));
            }
            // Pushes each valid line into supply info, using the department and requester from the
            // header.
            this.appendToWareInfo(dataOutB.current(), entityH.getDeptCode_(), entityH.getHCode_(), entityH.getTBDate_(), handle);
        }
        //记录日志
        String tempStr = String.format("%s 确认了草稿状态的物品请购单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * If a supply info record exists for the ware code, it updates department, spec, requester,
     * price, remark and warehouse, leaving class, unit and stock unchanged. Otherwise it inserts a
     * record with stock 0 and no in, out or scrap dates.
     */
    private void appendToWareInfo(DataRow record, String deptCode, String hCode, Datetime tbDate, IHandle handle) {
        String wareCode = record.getString("WareCode_");
        EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode)
                .update(itemUpdate -> {
                    //存在就进行修订操作，不存在就添加（新增物品）
                    itemUpdate.setDeptCode_(deptCode);
                    itemUpdate.setWareSpec_(record.getString("WareSpec_"));
                    itemUpdate.setHCode_(hCode);
                    itemUpdate.setPrice_(record.getDouble("Price_"));
                    itemUpdate.setRemark_(record.getString("Remark_"));
                    itemUpdate.setCWCode_(record.getString("CWCode_"));
                })
                .orElseInsert(item -> {
                    item.setClassCode_(record.getString("ClassCode_"));
                    item.setWareCode_(wareCode);
                    item.setWareSpec_(record.getString("WareSpec_"));
                    item.setUnit_(record.getString("Unit_"));
                    item.setDeptCode_(deptCode);
                    item.setHCode_(hCode);
                    item.setPrice_(record.getDouble("Price_"));
                    item.setStock_(0.0);
                    item.setRemark_(record.getString("Remark_"));
                    item.setInDate_(null);
                    item.setOutDate_(null);
                    item.setScrapDate_(null);
                    item.setCWCode_(record.getString("CWCode_"));
                });
    }


    /**
     * 作废该物品请购单
     * 1.判断是否为已经为作废状态，重复操作会产生无尽的再次修改状态和修改时间
     * 2.已生效的单据不允许直接作废，仅可作废草稿单据
     * 3.删除单身物品对应的物品资料
     */
    private void updateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        //作废权限判断
        var ps = new PassportRecord(handle, "acc.tran.charge.fc");
        // Requires the recycle right under acc.tran.charge.fc.
        DataValidateException.stopRun("您没有请购单作废权限，不允许作废！", !ps.isRecycle());

        //单号状态判断
        var entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow((() -> new TBNoNotFindException(tbNo)))
                .get();
        int status = entityH.getStatus_();
        // Voiding twice is refused. A final (confirmed) document must be undone back to draft
        // before it can be voided.
        if (status == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }
        if (entityH.getFinal_()) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }

        // Only Status_ changes to -1; Final_ is already false at this point.
        entityH.setStatus_(-1);
        entityH.post();
        // Deletes the supply info record for each line's ware code, when one exists.
        EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .forEach(item -> {
                    var entity = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, item.getWareCode_());
                    if (entity.isPresent()) {
                        entity.delete();
                    }
                });
        //记录日志
        String tempStr = String.format("%s 作废了草稿状态的物品请购单 %s", handle.getUserCode(), tbNo);
        // Records the void in the one-year history.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /*
        按记录顺序重排单身序号
    */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

}
