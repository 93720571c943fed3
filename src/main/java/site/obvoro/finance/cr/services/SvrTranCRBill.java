/*
 * Keeps receivable statements for the current corp, stored as a header in crbillh and body rows in
 * crbillb. Body rows come from source documents offered by IBillSource beans, or from manual
 * lines. Each import or edit recomputes the header Amount_, BillAmount_ and NotAmount_ as sums
 * over the body rows. updateStatus sends a bill to updateStatus0 (revert to 未生效), updateStatus1
 * (confirm, or send for sign-off) or updateStatus3 (void), all inside one transaction; confirming
 * and reverting post equal amounts of opposite sign to the balance books through UpdateManager.
 * The with-source flows (createCRBill, importExcel, reconciliationCompleted) chain append,
 * openTranDetail, appendBody or import, and updateStatus1. They may go on to create receivable
 * cash documents through readyAR and createAR. Most methods first call openTranDetail, which fills
 * two caller-owned MysqlQuery objects that the caller then keeps editing.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.AutoGenerateStatusEnum;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Arcashb;
import site.obvoro.common.core.entity.Arcashh;
import site.obvoro.common.core.entity.InvoiceMonthAmountEntity;
import site.obvoro.common.core.entity.Tranb2b;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.ASAmountBook;
import site.obvoro.common.finance.CRIVAmountBook;
import site.obvoro.common.finance.CRIVAmountData;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ObjTypeAmountBook;
import site.obvoro.common.finance.ObjTypeAmountData;
import site.obvoro.common.finance.SvrCrBillType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.config.SvrArrangeCarModifyChild_Center;
import site.obvoro.common.finance.core.VipAmountData;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.finance.entity.CrbillTypeEntity;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.stock.entity.Tranb1bEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.retail.services.VipAmountBook;
import site.obvoro.finance.accounting.entity.CollectionRegisterEntity;
import site.obvoro.finance.ar.services.TAppTranAR;
import site.obvoro.finance.cp.services.SvrTranCPBill;
import site.obvoro.finance.plugins.ISvrTranCRCPAPBill_UpdateStatus;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives each bean request its own instance. Besides the logger, the only instance
 * state is the injected currencyRate, so no call leaves data behind for a later call.
 */
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "赵强", date = "2024-04-22")
public class SvrTranCRBill implements IService {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SvrTranCRBill.class);
    /**
     * Supplies the default currency used by append and sourceToPay when the FrmCurrencyRate menu
     * check fails for the user.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Lists statement headers joined to their customer. The date range is required and the other
     * filters are optional. Each row gets SalesName_, and bills waiting for sign-off also get
     * their audit trail in CheckRecord. The result is read-only.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.TBDate_,h.DueDate_,h.Amount_,h.CreateType_,h.Currency_,");
        ds.add("h.ManageNo_,h.Remark_,c.ShortName_ as CusName_,c.SalesCode_,h.Status_,h.PrintTimes_,");
        ds.add("h.InvoiceStatus_,h.InvoiceNo_,h.BillAmount_");
        ds.add("from %s h", "crbillh");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=C.Code_", "cusinfo");
        // Binding headIn lets the single-argument eq calls below (TBNo_, CusCode_, SalesCode_)
        // take their values from the matching headIn fields.
        var where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.TBNo_").eq("h.CusCode_").eq("c.SalesCode_");
        // When the hide-history option is on, day receives a day count and older bills are cut
        // off. For example, day 90 keeps only bills dated on or after today minus 90 days.
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        // 状态
        if (headIn.hasValue("Status_")) {
            // Ordinals are never negative, so a status at or above 未生效's ordinal filters for that
            // exact status. The value -2 instead selects every bill except voided ones, and any
            // other negative value adds no status filter.
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("h.Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("h.Status_", TBStatusEnum.已作废);
            }
        }
        // 开票状态
        if (headIn.hasValue("InvoiceStatus_")) {
            where.eq("h.InvoiceStatus_", headIn.getInt("InvoiceStatus_"));
        }
        // 支持单据号、备注、订单号、客户简称模糊匹配
        if (headIn.hasValue("SearchText_")) {
            // The four LIKE tests form one OR group joined to the rest with AND, so a text matches
            // when it appears in the bill number, remark, order number or customer short name.
            var searchText = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).
                    or().like("h.Remark_", searchText, SqlWhere.LinkOptionEnum.All).
                    or().like("h.ManageNo_", searchText, SqlWhere.LinkOptionEnum.All).
                    or().like("c.ShortName_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        //判断客户编码权限
        List<String> allCusList = RolePassport.getAllCusList(handle);
        // An empty list from RolePassport leaves customer codes unrestricted. A non-empty list
        // limits rows to those customer codes.
        if (!Utils.isEmpty(allCusList)) {
            where.in("h.CusCode_", allCusList);
        }

        // 按订单号进行筛选的功能
        if (headIn.hasValue("manage_no_")) {
            // Finds bills whose body rows carry a matching ManageNo_ before the main query is
            // built. When none match, an empty successful set is returned and the header query
            // never runs.
            MysqlQuery dsManage = new MysqlQuery(handle);
            dsManage.add("select distinct TBNo_ from %s", "crbillb");
            dsManage.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .like("ManageNo_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All).build();
            dsManage.openReadonly();
            List<String> manageTBNos = dsManage.records().stream().map(row -> row.getString("TBNo_"))
                    .collect(Collectors.toList());
            if (manageTBNos.isEmpty()) {
                return new DataSet().setState(1).disableStorage();
            }
            where.in("h.TBNo_", manageTBNos);
        }

        where.build();

        // 只显示本人负责的客户或本人建立的单据
        if (!ShowAllCus.isOn(handle)) {
            // Appended after where.build(), so it extends the built condition with AND. It keeps
            // only bills whose customer's salesman is the user or that the user created.
            ds.add("and (c.SalesCode_='%s' or h.AppUser_='%s')", handle.getUserCode(), handle.getUserCode());
        }

        // 客户权限
        if (PdmTools.enableUserAccredit(handle)) {
            // The prefix test accepts a customer whose category code starts with any object code
            // granted to the user. For example, a grant of 0101 matches category 01010203.
            ds.add("and exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode());
        }

        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));

            // Only bills in 已送签 state fetch their audit record from the workflow service. The
            // record's <br> breaks are replaced with &nbsp; before the text is stored in
            // CheckRecord.
            if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of(
                        "TBNo_", ds.getString("TBNo_"),
                        "data", ""
                )).getHeadOutElseThrow().getString("result");
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setState(1).disableStorage();
    }

    /**
     * Creates a statement header for the customer and returns its number in the head. For 随单生成 and
     * 自动生成, a non-void bill with the number in CRNo_ and the same CreateType_ is returned instead
     * of a new one, so repeated source-driven calls reuse one statement. For other types, a
     * freshly built number that already exists is rejected.
     */
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws CusNotFindException, DataValidateException, DataQueryException {
        //判断是否为业务中心，是则提示
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！",
                ObvoroCommon.isServiceCenter(handle));

        var cusCode = headIn.getString("CusCode_");
        // A customer code with no customer record stops here with CusNotFindException, before any
        // number is built.
        var entity = EntityOne.open(handle, CusInfoEntity.class, cusCode)
                .getElseThrow(() -> new CusNotFindException(cusCode));
        // 按客户账期计算到期日
        var dueDate = getDueDate(entity, handle.getCorpNo());

        DataSet dataOut = new DataSet();
        // 1.生成表头
        var createType = headIn.getEnum("CreateType_", FinanceTools.CreateType.class);
        // The number is built before the create type is examined, so one is generated even when an
        // existing bill is returned below.
        var tbNo = BuildTBNo.CreateOfTB(handle, TBType.CR);
        FastDate tbDate = new FastDate();
        // TBDate_ from headIn overrides today's date when given.
        if (headIn.hasValue("TBDate_")) {
            tbDate = headIn.getFastDate("TBDate_");
        }

        // New headers always take the default statement type; modify can change it later.
        CrbillTypeEntity entityCrType = SvrCrBillType.getDefaultCrType(handle);
        var dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        // The existing-bill lookups for 随单生成 and 自动生成 compare CreateType_ with the literals 1 and
        // 2, and ignore voided bills.
        if (createType == FinanceTools.CreateType.随单生成) {
            // 随单生成
            dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("CRNo_"))
                    .eq("CreateType_", 1).neq("Status_", TBStatusEnum.已作废.ordinal()).build();
            dsH.open();
            if (!dsH.eof()) {
                // 若应收存在，则直接返回应收对账单号码
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else if (createType == FinanceTools.CreateType.自动生成) {
            // 自动生成
            dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("CRNo_"))
                    .eq("CreateType_", 2).neq("Status_", TBStatusEnum.已作废.ordinal()).build();
            dsH.open();
            if (!dsH.eof()) {
                // 若应收存在，则直接返回应收对账单号码
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else {
            // This branch uses the number built above and rejects it if a header with that number
            // already exists.
            dsH.add("where CorpNo_='%s' and TBNo_='%s'",
                    handle.getCorpNo(), tbNo);
            dsH.open();
            if (!dsH.eof()) {
                throw new DataValidateException(String.format("结账单 %s 已存在，请重新新增！", tbNo));
            }
        }

        dsH.append();
        dsH.setValue("CorpNo_", handle.getCorpNo());
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("TBDate_", tbDate);
        dsH.setValue("CusCode_", cusCode);
        // 标签
        dsH.setValue("Tag1_", headIn.getString("Tag1_"));
        dsH.setValue("Tag2_", headIn.getString("Tag2_"));
        dsH.setValue("Tag3_", headIn.getString("Tag3_"));

        // The customer's own currency is used only when the FrmCurrencyRate menu check passes for
        // the user. Otherwise the default currency from currencyRate is used.
        dsH.setValue("Currency_", CusMenus.isOrderMenu(handle, "FrmCurrencyRate") ? entity.getCurrency_() : currencyRate.DefaultCurrency());
        // A DueDate_ in headIn wins over the one computed from the customer's terms.
        dsH.setValue("DueDate_", headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : dueDate);//账期天数得到的到期日期
        dsH.setValue("CreateType_", createType);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        if (headIn.hasValue("ManageNo_")) {
            dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        }
        dsH.setValue("CrBillType_", entityCrType.getType_code_());

        dsH.post();

        // 返回单号
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    /**
     * Due date from customer terms. MonthDay_ is the number of days added and ArDay_ is the day of
     * the month the statement falls on; null fields count as 0. The result is built as a
     * yyyy-MM-dd string, with the day capped at the month's last day. Example: the base date falls on the 25th and
     * ArDay_ is 10, so the result is the 10th of the next month, written "-10". With ArDay_ 5 it
     * is written "-05".
     */
    private String getDueDate(CusInfoEntity entity, String corpNo) {
        // 账期天数
        int monthDay = entity.getMonthDay_() != null ? entity.getMonthDay_() : 0;
        // 对账日
        int arDay = entity.getArDay_() != null ? entity.getArDay_() : 0;

        // arDate is the base date: today plus monthDay days, or the month's last day plus monthDay
        // days in the special case below.
        FastDate arDate = null;
        int payType = entity.getPayType_() == null ? 0 : entity.getPayType_();
        // For corp code 131001 with a payType of 0 (null counts as 0), counting starts from the
        // last day of the current month instead of from today.
        if ("131001".equals(corpNo) && (payType == 0)) {
            arDate = new FastDate().toMonthEof().inc(Datetime.DateType.Day, monthDay).toFastDate();
        } else {
            arDate = new FastDate().inc(Datetime.DateType.Day, monthDay).toFastDate();
        }
        // When arDay is 0, the base date itself, as yyyy-MM-dd, is the due date.
        String dueDate = arDate.getDate();
        if (arDay != 0) {
            // The choice between this month and next month is a strict greater-than test, so a
            // base date that falls exactly on arDay stays in the current month.
            if (arDate.get(Datetime.DateType.Day) > arDay) {
                // 日期已过对账日，取下一个月的对账日
                if (arDay < 10) {
                    // Days 1 to 9 exist in every month, so this branch only pads with a zero and
                    // needs no month-end cap.
                    dueDate = arDate.inc(Datetime.DateType.Month, 1).format("yyyy-MM") + "-0" + arDay;
                } else {
                    var nextMonth = arDate.inc(Datetime.DateType.Month, 1);
                    // Caps arDay at the next month's length. For example, arDay 31 with February
                    // (28 days) as the next month gives "-28".
                    dueDate = nextMonth.format("yyyy-MM") + "-" + Math.min(arDay, nextMonth.toMonthEof().get(Datetime.DateType.Day));
                }
            } else {
                // 日期未过对账日，取当月的对账日
                if (arDay < 10) {
                    dueDate = arDate.format("yyyy-MM") + "-0" + arDay;
                } else {
                    // The same cap within the current month: a base date on the 8th with arDay 31
                    // in a 30-day month gives "-30".
                    dueDate = arDate.format("yyyy-MM") + "-" + Math.min(arDay, arDate.toMonthEof().get(Datetime.DateType.Day));
                }
            }
        }
        return dueDate;
    }

    /**
     * Returns the body rows of one statement, with the header values copied into the result's
     * head. Header values are enriched with the statement type name, its enable_init_ flag,
     * customer short name, user names and a printable version tag. Body rows get a type title and,
     * from plugins, an unload pound list.
     */
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        var tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        var dsB = new MysqlQuery(handle);
        //表头数据集和表体数据集
        openTranDetail(handle, dsH, dsB, tbNo);

        // A statement type that cannot be found by getCrType is not checked here before its name
        // is read.
        CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, dsH.getString("CrBillType_"));
        dsH.setValue("CrBillTypeName_", entityCrType.getType_name_());
        dsH.setValue("enable_init_", entityCrType.getEnable_init_());

        // getOrDefault falls back to the customer code itself when no short name is found.
        var cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        dsH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsH.getString("CusCode_")));

        var updateUser = dsH.getString("UpdateUser_");
        dsH.setValue("UpdateName_", UserList.getName(updateUser));

        var appUser = dsH.getString("AppUser_");
        dsH.setValue("AppName_", UserList.getName(appUser));

        //打印变更版本号
        if (dsH.current().hasValue("ChangeVersion_")) {
            if (dsH.getInt("ChangeVersion_") != 0) {
                dsH.setValue("Version_", "v" + dsH.getString("ChangeVersion_"));
            }
        }
        // The header row is copied into the head of the body set so the caller gets header and
        // rows in one DataSet.
        dsB.head().copyValues(dsH.current());
        // Uses the download plugin interface declared by SvrTranCPBill. Each plugin overwrites
        // unload_pound_list_, so with several plugins the last one's value remains.
        var pluginsList = PluginsFactory.getPluginsList(handle, SvrTranCPBill.SvrTranCPBill_downloadImpl.class);
        while (dsB.fetch()) {
            // TBName_ is the title of the source bill type taken from SrcTB_.
            dsB.setValue("TBName_", TBType.of(dsB.getString("SrcTB_")).title());

            // Rows whose type title is that fixed unknown-type text are labelled 手工录入 instead.
            if ("不知道的单别".equals(dsB.getString("TBName_"))) {
                dsB.setValue("TBName_", "手工录入");
            }
            for (var plugins : pluginsList) {
                dsB.setValue("unload_pound_list_", plugins.download_getUnloadPoundList(dsB.current()));
            }
        }
        dsB.head().copyValues(dsH.current());

        return dsB.setState(1).disableStorage();
    }


    /**
     * Saves edits to a statement that is not 已生效. Header fields come from the head of dataIn, and
     * only Remark_ and Subject_ can change on kept body rows. Rows whose It_ is absent from dataIn
     * are deleted and their sources released. Header totals are rebuilt from dataIn, and body rows
     * are renumbered.
     */
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        //判断是否为业务中心，是则提示
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！",
                ObvoroCommon.isServiceCenter(handle));
        var headIn = dataIn.head();
        var tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        var dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        var crBillType = headIn.getString("CrBillType_");
        // The type in headIn must exist, otherwise the save stops before anything is written.
        var entityCrType = EntityOne.open(handle, CrbillTypeEntity.class, crBillType)
                .isEmptyThrow(() -> new DataValidateException("应收类型不存在！"));
        // For an opening-balance type, TBDate_ in headIn is forced to the first day of the
        // accounting start year-month. Any date sent by the client is overwritten.
        if (entityCrType.get().getEnable_init_()) {
            var YearMonth = ((AccInitYearMonth) Application.getBean(AccInitYearMonth.class)).getValue(handle);
            var initDate = new Datetime(YearMonth).toMonthBof().toFastDate();
            headIn.setValue("TBDate_", initDate);
        }
        // Only the 已生效 state blocks saving here; drafts, bills waiting for sign-off and voided
        // bills still pass.
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException("已确认的单据不可以进行修改保存！");
        }
        dsH.edit();
        // TBDate_ and DueDate_ are written only when supplied. ManageNo_, Remark_ and the type are
        // written on every save.
        if (headIn.hasValue("TBDate_"))
            dsH.setValue("TBDate_", headIn.getFastDate("TBDate_"));

        if (headIn.hasValue("DueDate_")) {
            dsH.setValue("DueDate_", headIn.getFastDate("DueDate_"));
        }
        dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        dsH.setValue("Remark_", headIn.getString("Remark_"));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("CrBillType_", crBillType);
        dsH.post();

        // 删除前端已移除的明细，并还原来源单据的对账单号
        dsB.first();
        // Collects the source numbers of removed TC rows for the car-arrangement update below.
        List<String> srcNos = new ArrayList<>();
        while (dsB.eof() == false) {
            // 前端仍存在的明细则保留
            if (dataIn.locate("It_", dsB.getInt("It_"))) {
                dsB.next();
                continue;
            }
            // TC rows are remembered before deletion, since their source numbers are lost after
            // delete().
            if (TBType.TC.name().equals(dsB.getString("SrcTB_"))) {
                srcNos.add(dsB.getString("SrcNo_"));
            }
            if (!Utils.isEmpty(dsB.getString("SrcTB_"))) {
                // The source bill's bean takes back its link to this statement, with status 未生效.
                IBillSource obj = IBillSource.getBean(dsB.getString("SrcTB_"));
                obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.未生效);
            }

            dsB.delete();
        }
        // Totals are summed from the amounts the client sent in dataIn, not from the stored body
        // rows. For example, rows of 100 and 250 give an Amount_ of 350 even though body amounts
        // are not edited here.
        double amount = 0, ivAmount = 0, notAmount = 0;
        while (dataIn.fetch()) {
            var it = dataIn.getInt("It_");
            // Only Remark_ and Subject_ are copied onto kept rows. Amount fields in crbillb are
            // left as stored.
            if (dsB.locate("It_", it)) {
                dsB.edit();
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
                dsB.post();
            }
            amount += dataIn.getDouble("Amount_");
            notAmount += dataIn.getDouble("NotAmount_");
            ivAmount += dataIn.getDouble("IVAmount_");
        }
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("IVAmount_", ivAmount);
        dsH.post();
        // Rows visited here get It_ set to their position, so numbering closes up after deletions.
        // For example, rows 1, 2 and 3 with row 2 removed become 1 and 2.
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        // 成本云 更新调车数据
        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
            // Car-arrangement plugins run only when TC rows were removed and business-centre mode
            // is on.
            var pluginsList = PluginsFactory.getPluginsList(handle, SvrArrangeCarModifyChild_Center.class);
            for (var plugins : pluginsList) {
                plugins.updateArrangeCar(handle, srcNos);
            }
        }
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * Loads the header and body of one statement for the current corp into the two given queries,
     * and throws when the header is missing. An empty body is allowed. Both queries are cleared
     * first, so the same objects can be reopened several times inside one operation, as
     * updateStatus0 does. Callers then edit and post through these objects.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        // clear() drops any SQL text left from an earlier open; otherwise the new statement would
        // be appended to the old one.
        dsH.clear();
        dsH.add("select * from %s", "crbillh");
        var where = dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format("找不到单据编号：%s", tbNo));
        }

        dsB.clear();
        dsB.add("select * from %s", "crbillb");
        var where2 = dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where2.build();
        dsB.open();
    }

    /**
     * Looks up the statement to get its customer and then lists candidate sources for that
     * customer.
     */
    @DataValidates({
            @DataValidate(value = "TBDate_From", message = "起始时间不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！"),
            @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    })
    public DataSet selectSourceTB(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        var tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // The customer always comes from the stored header, replacing any CusCode_ the caller
        // sent.
        headIn.setValue("CusCode_", dsH.getString("CusCode_"));
        DataSet data = selectSourceToCR(handle, headIn);
        return data.setState(1);
    }

    /**
     * Gathers candidate source rows for a customer up to TBDate_To from every IBillSource bean. It
     * can filter by order number or bill-number text, adds a type title and customer short name to
     * each row, and sorts by date and number.
     */
    @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！")
    public DataSet selectSourceToCR(IHandle handle, DataRow headIn) {
        var cusCode = headIn.getString("CusCode_");
        var fromDate = headIn.getFastDate("TBDate_From");
        var toDate = headIn.getFastDate("TBDate_To");
        var toBill = headIn.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class);

        var data = new DataSet();
        var billSources = Application.getContext().getBeanNamesForType(IBillSource.class);
        for (var source : billSources) {
            IBillSource obj = Application.getBean(source, IBillSource.class);
            // A null result means that source type has nothing to offer for these inputs, and it
            // is skipped.
            var arSource = obj.arSource(handle, cusCode, fromDate, toDate, headIn.getString("Currency_"), toBill);
            if (arSource != null) {
                // 按订单号过滤
                if (headIn.hasValue("ManageNo_")) {
                    while (arSource.fetch()) {
                        if (arSource.getString("ManageNo_").equals(headIn.getString("ManageNo_"))) {
                            data.append();
                            data.copyRecord(arSource.current());
                        }
                    }
                } else if (headIn.hasValue("SearchText_")) {
                    // The search text is trimmed and matched as a substring of the source bill
                    // number only.
                    var searchText = headIn.getString("SearchText_").trim();
                    while (arSource.fetch()) {
                        if (arSource.getString("TBNo_").contains(searchText)) {
                            data.append();
                            data.copyRecord(arSource.current());
                        }
                    }
                } else {
                    // With no filter, every row from the source is taken as is.
                    data.appendDataSet(arSource);
                }
            }
        }

        var cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (data.fetch()) {
            // TB_ on the candidate rows carries the source type used to build the title.
            data.setValue("TBName_", TBType.of(data.getString("TB_")).title());
            data.setValue("ShortName_", cusBatch.getOrDefault(g -> g.getShortName_(), data.getString("CusCode_")));
        }

        data.setSort(new String[]{"TBDate_ ", "TBNo_"});
        return data.setState(1);
    }

    /**
     * Adds source documents to an existing statement, one body row per source number. Rows come
     * from the SelectSource JSON, or, when that is empty, from every IBillSource up to the header
     * date. Each added source is linked to this statement with status 已生效 as soon as its row is
     * posted. Header totals are then recomputed over all body rows.
     */
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet importTB(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        //判断是否为业务中心，是则提示
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！",
                ObvoroCommon.isServiceCenter(handle));

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        String cusCode = dsH.getString("CusCode_");
        var toBill = headIn.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class);
        // With an explicit selection, each row is checked by the bean of its TB_.
        var data = new DataSet().setJson(headIn.getString("SelectSource"));
        // With nothing selected, every open source of the customer up to the header date is
        // imported, with no start date, in the header currency.
        if (data.eof()) {
            String[] billSources = Application.getContext().getBeanNamesForType(IBillSource.class);
            for (String source : billSources) {
                IBillSource obj = Application.getBean(source, IBillSource.class);
                DataSet arSource = obj.arSource(handle, cusCode, null, dsH.getFastDate("TBDate_"), dsH.getString("Currency_"), toBill);
                if (arSource != null) {
                    data.appendDataSet(arSource);
                }
            }
        } else {
            // 由来源单据的业务类校验传入的数据
            while (data.fetch()) {
                DataRow current = data.current();
                IBillSource bean = IBillSource.getBean(current.getString("TB_"));
                bean.verifyData(handle, current);
            }
        }

        // 记录运费单号
        List<String> srcNos = new ArrayList<>();

        // Rewinds the selection, because the verification loop above leaves the cursor at the end.
        data.first();

        //获取客户对应税率
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        //税率
        double taxRate = 0d;
        // A customer missing from the cache leaves the tax rate at 0, so TC rows get no tax.
        Optional<CusInfoEntity> cusOptional = cusBatch.get(cusCode);
        if (cusOptional.isPresent()) {
            taxRate = cusOptional.get().getTaxRate_();
            // Rates of 1 or more are read as percentages. For example, 13 becomes 0.13, while 0.13
            // is used as given.
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
        }

        // Any non-void statement that already holds this source number stops the import with an
        // error. This includes the statement being filled.
        while (data.fetch()) {
            DataValidateException.stopRun(String.format("运单 %s 已存在有效应收对账单！", data.getString("TBNo_")),
                    checkTCNo(handle, data.getString("TBNo_")));
            // A source already present in this statement's rows is skipped.
            if (!dsB.locate("SrcNo_", data.getString("TBNo_"))) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                // It_ takes the new row's position, so rows appended after three existing ones get
                // 4, 5 and so on.
                dsB.setValue("It_", dsB.recNo());
                dsB.setValue("SrcTB_", data.getString("TB_"));
                dsB.setValue("SrcNo_", data.getString("TBNo_"));
                dsB.copyRecord(data.current(), "Subject_", "BankAccount_",
                        "BankNo_", "BankName_", "Remark_", "ObjCode_");
                dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
                dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
                // 待冲账输入默认为需要冲账的金额
                dsB.setValue("Amount_", data.getDouble("Amount_"));
                dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
                // An AR source whose Amount_ equals its BillAmount_ (for example, 500 and 500) is
                // marked 自动冲账 instead of waiting for settlement.
                if (data.getDouble("Amount_") == data.getDouble("BillAmount_") && TBType.AR.name().equals(data.getString("TB_"))) {
                    dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
                }
                // TaxAmount_ is first copied from the source; for TC rows it is then recomputed
                // from the customer rate. For example, Amount_ 113 at 0.13 gives 113 / 1.13 × 0.13
                // = 13.00, so NotAmount_ is 100.
                dsB.setValue("TaxAmount_", data.getDouble("TaxAmount_"));
                // 运费数据
                if (TBType.TC.name().equals(data.getString("TB_"))) {
                    // 税金=金额/（1+客户相对税率）*客户相对税率
                    dsB.setValue("TaxAmount_", Utils.roundTo((data.getDouble("Amount_") / (1 + taxRate) * taxRate), -2));
                }
                // 传入订单号
                dsB.setValue("ManageNo_", data.getString("ManageNo_"));
                //设置未税金额
                dsB.setValue("NotAmount_", dsB.getDouble("Amount_") - dsB.getDouble("TaxAmount_"));
                dsB.post();
                IBillSource obj = IBillSource.getBean(dsB.getString("SrcTB_"));
                // The source is marked as linked with 已生效 even though the statement itself may
                // still be a draft.
                obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
                //记录下运费
                if (TBType.TC.name().equals(data.getString("TB_"))) {
                    srcNos.add(data.getString("TBNo_"));
                }
            }
        }
        // The sums cover every body row, old and new, so header totals never drift from the body.
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        // 成本云 更新调车数据
        if (!headIn.getBoolean("isAuto") && !Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
            // Skipped when isAuto is set, as reconciliationCompleted does, and also when no TC
            // rows were added or business-centre mode is off.
            var pluginsList = PluginsFactory.getPluginsList(handle, SvrArrangeCarModifyChild_Center.class);
            for (var plugins : pluginsList) {
                plugins.updateArrangeCar(handle, srcNos);
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Line-level variant of importTB. Each selected row names a source bill and its line It_, and
     * becomes one body row keyed by SrcNo_ and SrcIt_. Lines of one source bill must be imported
     * all together.
     */
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet importSrcTBDetail(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        //判断是否为业务中心，是则提示
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！",
                ObvoroCommon.isServiceCenter(handle));

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        String cusCode = dsH.getString("CusCode_");
        var data = new DataSet().setJson(headIn.getString("SelectSource"));

        // An empty SelectSource stops the import.
        DataValidateException.stopRun("您没有选择对账数据，请选择！", data.eof());
        // 由来源单据的业务类校验传入的数据
        DataRow current = data.current();
        // The bean for the current row's TB_ checks that row.
        IBillSource bean = IBillSource.getBean(current.getString("TB_"));
        bean.verifyData(handle, current);

        DataSet dataList = new DataSet();
        String[] billSources = Application.getContext().getBeanNamesForType(IBillSource.class);
        for (String source : billSources) {
            IBillSource obj = Application.getBean(source, IBillSource.class);
            // Lists every open line of the customer in the header currency, without a date limit,
            // as the reference for the completeness check below.
            DataSet arSource = obj.arSource(handle, cusCode, dsH.getString("Currency_"), headIn.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class));
            if (arSource != null) {
                dataList.appendDataSet(arSource);
            }
        }

        /** 检查业务单据是否完全选择 */
        Map<String, List<DataRow>> srcNoMap = data.records().stream().collect(Collectors.groupingBy(item -> item.getString("TBNo_")));
        // Groups the candidate lines by source number. For each selected source, the selected line
        // count must equal the candidate line count; for example, picking 2 of a sale's 3 open
        // lines throws.
        Map<String, List<DataRow>> srcNoSourceMap = dataList.records().stream().collect(Collectors.groupingBy(item -> item.getString("TBNo_")));
        for (Map.Entry<String, List<DataRow>> entry : srcNoMap.entrySet()) {
            String srcNo = entry.getKey();
            List<DataRow> srcList = srcNoSourceMap.get(srcNo);
            DataValidateException.stopRun(String.format("业务单：%s，请选择该业务单所有明细，在进行对账！", srcNo), srcList == null || srcList.size() != entry.getValue().size());
        }
        //客户税率
        double taxRate = TAppCusInfo.getTaxRate(handle, cusCode);

        // The duplicate check here works per source line, through checkTCNoIt, rather than per
        // source bill.
        while (data.fetch()) {
            DataValidateException.stopRun(String.format("业务单 %s 已存在有效应收对账单！", data.getString("TBNo_")),
                    checkTCNoIt(handle, data.getString("TBNo_"), data.getString("It_")));
            // A line already present in this statement, matched by SrcNo_ and SrcIt_, is skipped.
            if (!dsB.locate("SrcNo_;SrcIt_", data.getString("TBNo_"), data.getString("It_"))) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("It_", dsB.recNo());
                dsB.setValue("SrcTB_", data.getString("TB_"));
                dsB.setValue("SrcNo_", data.getString("TBNo_"));
                dsB.setValue("SrcIt_", data.getString("It_"));
                dsB.copyRecord(data.current(), "BankAccount_",
                        "BankNo_", "BankName_", "Remark_", "ObjCode_");
                dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
                dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
                // 待冲账输入默认为需要冲账的金额
                dsB.setValue("Amount_", data.getDouble("Amount_"));
                // Unlike importTB, TaxAmount_ below is computed from TAppCusInfo's rate for every
                // line, not only for TC. For example, Amount_ 226 at 0.13 gives 26.00 and a
                // NotAmount_ of 200.
                dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
                if (data.getDouble("Amount_") == data.getDouble("BillAmount_") && TBType.AR.name().equals(data.getString("TB_"))) {
                    dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
                }
                // 税金=金额/（1+客户相对税率）*客户相对税率
                dsB.setValue("TaxAmount_", Utils.roundTo(data.getDouble("Amount_") / (1 + taxRate) * taxRate, -2));
                // 传入订单号
                dsB.setValue("ManageNo_", data.getString("ManageNo_"));
                //设置未税金额
                dsB.setValue("NotAmount_", dsB.getDouble("Amount_") - dsB.getDouble("TaxAmount_"));
                // Subject_ is built from the line's description, spec, unit, price and quantity,
                // then cut to 240 characters.
                String subject = String.format("品名规格：%s%s，单位：%s，单价：%s，数量：%s", data.getString("Desc_"), data.getString("Spec_"), data.getString("Unit_"), data.getString("OriUP_"), data.getString("Num_"));
                if (subject.length() > 240) {
                    subject = subject.substring(0, 240);
                }
                dsB.setValue("Subject_", subject);
                dsB.post();
                IBillSource obj = IBillSource.getBean(dsB.getString("SrcTB_"));
                obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
            }
        }
        // Header totals are recomputed over every body row after the lines are added.
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return new DataSet().setState(1);
    }

    /**
     * Returns true when any non-void statement of the corp has a body row with this source number.
     * The statement being filled is included.
     */
    private boolean checkTCNo(IHandle handle, String tcNo) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_ from %s h", "crbillh");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        mq.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("b.SrcNo_", tcNo).neq("h.Status_", TBStatusEnum.已作废).build();
        mq.openReadonly();
        return !mq.eof();
    }

    /**
     * Same test as checkTCNo, narrowed to one source line by SrcIt_.
     */
    private boolean checkTCNoIt(IHandle handle, String tcNo, String it) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_ from %s h", "crbillh");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        mq.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("b.SrcNo_", tcNo).eq("b.SrcIt_", it)
                .neq("h.Status_", TBStatusEnum.已作废.ordinal()).build();
        mq.openReadonly();
        return !mq.eof();
    }

    /**
     * Changes a statement's status inside one transaction, choosing the handler from the requested
     * Status_. The transaction is committed only when the handler returns true. Afterwards, unless
     * the bill went to sign-off, the reloaded rows are queued for accounting with a state mapped
     * from the requested status, and TC sources trigger a car-arrangement update. The head of the
     * result echoes WorkFlow_.
     */
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        //判断是否为业务中心，是则提示
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！",
                ObvoroCommon.isServiceCenter(handle));

        boolean result;
        var tbNo = headIn.getString("TBNo_");
        var status = headIn.getEnum("Status_", TBStatusEnum.class);
        // Everything the handler writes, plus the plugin calls, is committed only by tx.commit();
        // a thrown error leaves the block without committing.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            switch (status) {
                case 未生效: // 撤销
                    result = updateStatus0(handle, cdsTranH, cdsTranB, headIn);
                    break;
                case 已生效: // 已生效
                    result = updateStatus1(handle, cdsTranH, cdsTranB, headIn);
                    break;
                case 已作废: // 已作废
                    result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    // Only the three states above are accepted; for example, a direct request for
                    // 已送签 is rejected here.
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status.ordinal()));
            }
            if (result) {
                // 未送签时通知插件
                if (!headIn.getBoolean("WorkFlow_")) {
                    for (var plugins : PluginsFactory.getPluginsList(handle, ISvrTranCRCPAPBill_UpdateStatus.class)) {
                        // Plugins receive the body query, with its cursor where the handler left
                        // it.
                        plugins.updateStatus_after(handle, TBType.CR, status, cdsTranB);
                    }
                }
                tx.commit();
            }
        }

        if (result && !headIn.getBoolean("WorkFlow_")) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // Reloads the committed header and body, since the handler's queries were opened
            // inside the transaction.
            openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
            // isCrInit is written into headIn by updateStatus0 and updateStatus1 for
            // opening-balance types. updateStatus3 never sets it, so voiding always reaches the
            // queue.
            if (!headIn.getBoolean("isCrInit")) {
                AcSourceDataEntity.TbStateEnum tse;
                // 状态
                switch (status) {
                    // Maps the requested bill status onto the accounting source state: revert
                    // becomes 草稿, confirm becomes 生效, void becomes 作废.
                    case 未生效, 已送签:
                        tse = AcSourceDataEntity.TbStateEnum.草稿;
                        break;
                    case 已生效:
                        tse = AcSourceDataEntity.TbStateEnum.生效;
                        break;
                    case 已作废:
                        tse = AcSourceDataEntity.TbStateEnum.作废;
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                AcSourceDataEntity.TbStateEnum state = tse;
                // 凭证站
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
                    var bean = ITransferAcc.getBean(tbType, TBType.CR);
                    // A null bean means the source type has no accounting transfer for statements,
                    // and the row is skipped.
                    if (bean != null) {
                        bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"),
                                tbType, state);
                    }
                }
            }
            // Distinct TC source numbers across all body rows, so each car arrangement is updated
            // once.
            List<String> srcNos = cdsTranB.records().stream().filter(f -> TBType.TC.name().equals(f.getString("SrcTB_")))
                    .map(m -> m.getString("SrcNo_")).distinct().collect(Collectors.toList());
            // 成本云 更新调车数据
            if (!headIn.getBoolean("isAuto") && !Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
                var pluginsList = PluginsFactory.getPluginsList(handle, SvrArrangeCarModifyChild_Center.class);
                for (var plugins : pluginsList) {
                    //同步更新调车数据
                    plugins.updateArrangeCar(handle, srcNos);
                }
            }
        }

        DataSet data = new DataSet();
        data.head().setValue("WorkFlow_", headIn.getBoolean("WorkFlow_"));
        return data.setOk();
    }

    /**
     * Revert entry for users: not async and no caller bill type, so all permission and origin
     * checks apply.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn)
            throws ServiceException, DataException {
        return updateStatus0(handle, cdsTranH, cdsTranB, headIn, false, "");
    }

    /**
     * Reverts a statement to 未生效. Non-async calls need the cancel permission, a manually created
     * bill, no linked payment request and no source already transferred to accounting. Async
     * calls, from cancelCRBill, skip those checks and instead undo settlements. A second pass
     * posts the negated amounts of each open row to the same books updateStatus1 used, clears
     * Final_ and marks the header 未生效. It returns true or throws.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn, boolean isAsync, String srcTb)
            throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");//權限"acc.ar.manage";
        DataValidateException.stopRun("您没有应收对账单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);
        var tbNo = headIn.getString("TBNo_");
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        boolean isManual = cdsTranH.getEnum("CreateType_", FinanceTools.CreateType.class) == FinanceTools.CreateType.手动建立;
        // For manual bills with CR workflow enabled, the flow status is updated here, before the
        // status checks below run.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of(
                "tb", TBType.CR.name()
        )).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled && isManual) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        // Bills carried over from history can never be reverted, not even asynchronously.
        if (cdsTranH.getEnum("CreateType_", FinanceTools.CreateType.class) == FinanceTools.CreateType.历史结转) {
            throw new DataValidateException("此单据由历史数据结转生成，不允许撤销！");
        }
        // A non-manual bill can only be reverted through the async path. The message names the
        // source number of the body row under the cursor.
        if (!isManual && !isAsync) {
            throw new DataValidateException(String.format("此单据 %s 不是手动建立，不允许撤销! 请撤销对应原始单据 %s", tbNo, cdsTranB.getString("SrcNo_")));
        }
        //财务关账校验
        TAppACLockedSet.checkFinancialColse(handle, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 非异步时校验是否已抛转请款单
        if (!isAsync) verifyRF(handle, cdsTranH);

        // The opening-balance flag goes back to the caller through headIn, so updateStatus and
        // cancelCRBill can skip the accounting queue.
        CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, cdsTranH.getString("CrBillType_"));
        boolean isCrInit = entityCrType.getEnable_init_();
        headIn.setValue("isCrInit", isCrInit);

        // UpdateManager gathers all book entries and writes them in one execute() call at the end,
        // in the month of the bill date.
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth()); // 读取单据日期
        um.addBook(new ARAmountBook());
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());
        um.addBook(new ObjTypeAmountBook());
        um.addBook(new CRIVAmountBook());
        cdsTranB.first();
        // First pass: only checks and settlement undo; book entries are added in the second pass.
        while (cdsTranB.fetch()) {
            TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
            var bean = ITransferAcc.getBean(tbType, TBType.CR);
            // A source already transferred to AR accounting blocks a user revert; async calls
            // pass.
            if (bean != null && bean.isToAccAR(handle, cdsTranB.getString("SrcNo_")) && !isAsync)
                throw new DataValidateException(String.format("业务单据：%s已抛转至财务不允许撤销！", cdsTranB.getString("SrcNo_")));

            // Any invoiced amount on a row blocks reverting, async or not.
            if (cdsTranB.getDouble("IVAmount_") != 0) {
                throw new DataValidateException(String.format("单据 %s-%s 已开票，不允许撤销！",
                        cdsTranB.getString("TBNo_"), cdsTranB.getString("It_")));
            }

            // For settled rows, the async path reverts the AR cash document named in ARNo_ and,
            // only if that succeeds, voids it. User calls must void that document first.
            if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已冲账) {
                if (isAsync) {
                    //如果经过在账款管理冲过账的则撤销掉冲账
                    LocalService svr = new LocalService(handle, "TAppTranAR.update_status");
                    if (svr.exec("Status_", TBStatusEnum.未生效, "TBNo_", cdsTranB.getString("ARNo_"), "isAsync", true)) {
                        svr.exec("Status_", TBStatusEnum.已作废, "TBNo_", cdsTranB.getString("ARNo_"), "isAsync", true);
                    }

                    //是运费的话 如果经过费用合同的垫支款项有核销的话，则不允许删除
                    if (cdsTranB.getString("SrcTB_").equals(TBType.TC.name())) {
                        // A TC row also needs the advance-payment check to pass, otherwise the
                        // revert stops with that service's message.
                        ServiceSign svr1 = FplCommonServices.SvrTranAdvance.verifyCR.callLocal(handle, DataRow.of("srcNo", cdsTranB.getString("SrcNo_")));
                        if (svr1.isFail()) {
                            throw new DataValidateException(String.format("%s-%s%s", tbNo, cdsTranB.recNo(), svr1.message()));
                        }
                    }
                } else {
                    throw new DataValidateException(String.format("%s 已冲账，如需撤销，请先将单据 %s 撤销作废！",
                            cdsTranB.getString("SrcNo_"), cdsTranB.getString("ARNo_")));
                }
            }

            // On the async path, unsettled rows drop cash-document body rows for the same source
            // whose header is still 未生效.
            if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.待冲账 && isAsync) {
                var b = EntityMany.open(handle, Arcashb.class, where -> where.eq("SrcNo_", cdsTranB.getString("SrcNo_")));
                b.deleteIf(item -> {
                    var h = EntityOne.open(handle, Arcashh.class, item.getTBNo_());
                    return h.isPresent() && h.get().getStatus_() == TBStatusEnum.未生效;
                });
            }
        }
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // The category code comes from the batch cache; if it is blank there, the customer record
        // is read directly.
        var objType = cl.get(cdsTranH.getString("CusCode_"))
                .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_"))).getObjType_();
        if (objType == null || "".equals(objType)) {
            objType = EntityOne.open(handle, CusInfoEntity.class, cdsTranH.getString("CusCode_"))
                    .isEmptyThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                    .get().getObjType_();
        }
        // Reloads header and body so the second pass starts from the first row and sees changes
        // made above.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // 计入开票金额的来源单别
        var listCR = InvoiceMonthAmountEntity.listCR;

        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // Only 待冲账 rows of non-opening types with a non-zero amount post to the books. Each
            // amount is negated, so a row confirmed at 500 now posts -500.
            if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.待冲账 && !isCrInit) {
                if (cdsTranB.getDouble("Amount_") != 0 || cdsTranB.getDouble("ReduceAmount_") != 0 || cdsTranB.getDouble("AddAmount_") != 0) {
                    // Rows with an ObjCode_ go to the card-holder book under that card; the others
                    // go to the customer AR book.
                    if (!Utils.isEmpty(cdsTranB.getString("ObjCode_"))) {
                        VipAmountData data = um.add(new VipAmountData());
                        data.setCusCode(cdsTranH.getString("CusCode_"));
                        data.setCardNo(cdsTranB.getString("ObjCode_"));
                        data.setCurrency(cdsTranH.getString("Currency_"));
                        data.setDate(cdsTranH.getFastDate("TBDate_")); // 读取单据日期
                        data.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                        data.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_") * -1);
                        data.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_") * -1);
                    } else {
                        ARAmountData arData = um.add(new ARAmountData());
                        arData.setCusCode(cdsTranH.getString("CusCode_"));
                        arData.setDate(cdsTranH.getFastDate("TBDate_")); // 读取单据日期
                        arData.setCurrency(cdsTranH.getString("Currency_"));
                        arData.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                        // TC rows also reverse the added amount and the tax amount.
                        if (TBType.TC.name().equals(cdsTranB.getString("SrcTB_"))) {
                            arData.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
                            arData.setTaxAmount(cdsTranB.getDouble("TaxAmount_") * -1);
                        }
                        arData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_") * -1);
                        arData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_") * -1);

                        // Posts to the customer's category and each parent category by dropping 4
                        // characters per step, down to 8 characters. Example: a 12-character type
                        // posts at 12 and then 8, and stops before 4. A copy of objType is
                        // shortened, so every such line gets the category postings.
                        var lineObjType = objType;
                        while (lineObjType.length() >= 8) {
                            ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                            data2.setObjType(lineObjType);
                            data2.setCurrency(cdsTranH.getString("Currency_"));
                            data2.setDate(cdsTranH.getFastDate("TBDate_"));
                            data2.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                            lineObjType = lineObjType.substring(0, lineObjType.length() - 4);
                        }
                    }
                }

                // On the async path, sources whose number starts with AR are reverted and voided
                // through TAppTranAR. This is skipped when the calling bill type srcTb is AR.
                if (isAsync && cdsTranB.getString("SrcNo_").startsWith(TBType.AR.name()) && !TBType.AR.name().equals(srcTb)) {
                    LocalService svr = new LocalService(handle, "TAppTranAR.update_status");
                    if (svr.exec("Status_", TBStatusEnum.未生效, "TBNo_", cdsTranB.getString("SrcNo_"), "isAsync", true)) {
                        svr.exec("Status_", TBStatusEnum.已作废, "TBNo_", cdsTranB.getString("SrcNo_"));
                    }
                }
            }
            // 开票金额
            if (listCR.contains(cdsTranB.getString("SrcTB_")) && !isCrInit) {
                // Source types listed in InvoiceMonthAmountEntity.listCR also reverse their amount
                // in the invoice-amount book.
                CRIVAmountData crIVData = um.add(new CRIVAmountData());
                crIVData.setObjCode(cdsTranH.getString("CusCode_"));
                crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
                crIVData.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
            }
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Book entries are applied after the header is posted, inside the caller's transaction.
        um.execute();

        String tempStr = String.format("%s 撤销了生效状态的应收对账单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Blocks a revert while any non-void payment request row points at this statement through
     * CRNo_. The message reports the first such row found.
     */
    private void verifyRF(IHandle handle, MysqlQuery dsH) throws DataValidateException {
        var query = new MysqlQuery(handle);
        query.add("select * from %s h", "arcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "arcash_applyb");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.CRNo_", dsH.getString("TBNo_"))
                .neq("h.Status_", TBStatusEnum.已作废).build();
        query.openReadonly();
        if (!query.eof()) {
            throw new DataValidateException(String.format("单序 %s 已抛转至请款单，如需撤销，请先撤销并删除请款单%s-%s",
                    query.getInt("CRIt_"), query.getString("TBNo_"), query.getInt("It_")));
        }
    }

    /**
     * Confirms a statement. AutoGenerateStatusEnum.getCreateStatus picks a branch from isAsync,
     * the finish permission and whether CR workflow is enabled. In the 送签 branch, a workflow check
     * returning false marks the bill 已送签 and sets WorkFlow_ in headIn. The default branch
     * validates and marks unposted rows Final_, posts positive amounts to the books and marks the
     * header 已生效. The 没有生效权限 branch ends at the permission error.
     */
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn)
            throws ServiceException, DataException {
        boolean isAsync = headIn.getBoolean("isAsync");
        String tbNo = headIn.getString("TBNo_");
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of(
                "tb", TBType.CR.name()
        )).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        boolean finish = new PassportRecord(handle, "acc.ar.manage").isFinish();
        AutoGenerateStatusEnum autoGenerateStatusEnum = AutoGenerateStatusEnum.getCreateStatus(isAsync, finish, workFlowEnabled);
        switch (autoGenerateStatusEnum) {
            case 送签 -> {
                // The workflow class name is read from configuration and resolved to a bean by
                // that name.
                String flowClass = WorkflowConfig.getFlowClass(handle, TBType.CR);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                var check = obj.check(cdsTranH.current());
                if (!check) {
                    // 需要签核，置为已送签
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                    cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    headIn.setValue("WorkFlow_", true);
                    return true;
                }
            }
            // Intentionally empty; control leaves the switch and reaches the permission error at
            // the end.
            case 没有生效权限 -> {
                // 无生效权限，由下方抛出异常
            }
            default -> {
                // 非导入时，手动建立的单据已生效或已完结则不允许重复确认
                if (!headIn.getBoolean("isImport") && cdsTranH.getEnum("CreateType_", FinanceTools.CreateType.class) == FinanceTools.CreateType.手动建立
                        && (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_"))) {
                    // With isImport (importExcel), an already confirmed manual bill may take new
                    // rows. Rows already Final_ are skipped below, so nothing posts twice.
                    throw new DataValidateException("不可以重复确认单据！");
                }
                if (cdsTranB.eof()) {
                    // A statement without body rows cannot be confirmed.
                    throw new DataValidateException("单身数据为空，不允许生效！");
                }
                CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, cdsTranH.getString("CrBillType_"));
                boolean isCrInit = entityCrType.getEnable_init_();
                headIn.setValue("isCrInit", isCrInit);
                //若期初类型 单据日期必须要为系统期初状态时的年月的月初
                String YearMonth = ((AccInitYearMonth) Application.getBean(AccInitYearMonth.class)).getValue(handle);
                // Compared as date strings: for an opening-balance type, TBDate_ must equal the
                // first day of the accounting start year-month.
                String initDate = new Datetime(YearMonth).toMonthBof().toFastDate().toString();
                DataValidateException.stopRun("应收类型为期初类型时，单据日期必须为财务期初年月的月初日期！", isCrInit && !initDate.equals(cdsTranH.getFastDate("TBDate_").toString()));

                //财务关账校验
                TAppACLockedSet.checkFinancialColse(handle, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

                // The date change happens before the book month is set, so postings go to the
                // current month.
                if (UpdateTBDateToEffectiveDate.isOn(handle)) {
                    // 变更单据日期为当前日期
                    cdsTranH.edit();
                    cdsTranH.setValue("TBDate_", new FastDate());
                    cdsTranH.post();
                }
                UpdateManager um = new UpdateManager(handle);
                um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth()); // 读取单据日期
                um.addBook(new ARAmountBook());
                um.addBook(new ASAmountBook());
                um.addBook(new VipAmountBook());
                um.addBook(new ObjTypeAmountBook());
                um.addBook(new CRIVAmountBook());

                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
                var objType = cl.get(cdsTranH.getString("CusCode_"))
                        .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_"))).getObjType_();
                if (objType == null || "".equals(objType)) {
                    objType = EntityOne.open(handle, CusInfoEntity.class, cdsTranH.getString("CusCode_"))
                            .isEmptyThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                            .get().getObjType_();
                }

                var listCR = InvoiceMonthAmountEntity.listCR;
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    // Rows already Final_ were posted by an earlier confirmation and are skipped.
                    if (cdsTranB.getBoolean("Final_")) {
                        continue;
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Final_", true);
                    cdsTranB.post();

                    String srcNo = cdsTranB.getString("SrcNo_");
                    String srcTB = cdsTranB.getString("SrcTB_");
                    // Only TC sources are relinked here; other sources were linked with 已生效 when
                    // their row was added.
                    if (TBType.TC.name().equals(srcTB)) {
                        IBillSource obj = IBillSource.getBean(srcTB);
                        obj.writeBillNo(handle, tbNo, srcNo, TBStatusEnum.已生效);
                    }

                    // Mirrors the revert in updateStatus0 with positive amounts; for example, a
                    // 500 row posts +500 to the customer or card book.
                    if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.待冲账 && !isCrInit) {
                        if (cdsTranB.getDouble("Amount_") != 0 || cdsTranB.getDouble("ReduceAmount_") != 0 || cdsTranB.getDouble("AddAmount_") != 0) {
                            if (!Utils.isEmpty(cdsTranB.getString("ObjCode_"))) {
                                VipAmountData data = um.add(new VipAmountData());
                                data.setCusCode(cdsTranH.getString("CusCode_"));
                                data.setCardNo(cdsTranB.getString("ObjCode_"));
                                data.setCurrency(cdsTranH.getString("Currency_"));
                                data.setDate(cdsTranH.getFastDate("TBDate_")); // 读取单据日期
                                data.setBillAmount(cdsTranB.getDouble("Amount_"));
                                data.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_"));
                                data.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_"));
                            } else {
                                ARAmountData arData = um.add(new ARAmountData());
                                arData.setCusCode(cdsTranH.getString("CusCode_"));
                                arData.setDate(cdsTranH.getFastDate("TBDate_")); // 读取单据日期
                                arData.setCurrency(cdsTranH.getString("Currency_"));
                                arData.setBillAmount(cdsTranB.getDouble("Amount_"));
                                if (TBType.TC.name().equals(cdsTranB.getString("SrcTB_"))) {
                                    arData.setAddAmount(cdsTranB.getDouble("Amount_"));
                                    arData.setTaxAmount(cdsTranB.getDouble("TaxAmount_"));
                                }
                                arData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_"));
                                arData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_"));
                                // 根据客户的对象类别，递归自身的父类，写入业务占比表的数据内
                                var lineObjType = objType;
                                // Each step drops four characters; for example, a 16-character
                                // category posts at 16, 12 and 8 characters and stops before 4.
                                while (lineObjType.length() >= 8) {
                                    ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                                    data2.setObjType(lineObjType);
                                    data2.setCurrency(cdsTranH.getString("Currency_"));
                                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                                    data2.setBillAmount(cdsTranB.getDouble("Amount_"));
                                    lineObjType = lineObjType.substring(0, lineObjType.length() - 4);
                                }
                            }
                        }
                    }

                    // 开票金额
                    if (listCR.contains(cdsTranB.getString("SrcTB_")) && !isCrInit) {
                        // Source types listed in listCR add their amount to the invoice-amount
                        // book for the customer.
                        CRIVAmountData crIVData = um.add(new CRIVAmountData());
                        crIVData.setObjCode(cdsTranH.getString("CusCode_"));
                        crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
                        crIVData.setAddAmount(cdsTranB.getDouble("Amount_"));
                    }
                }
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已生效);
                cdsTranH.setValue("Final_", true);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();

                um.execute();

                String tempStr = String.format("%s 确认了草稿状态的应收对账单 %s", handle.getSession().getUserName(), tbNo);
                HistoryLevel.Year1.append(handle, tempStr);
                return true;
            }
        }
        // Reached from the 没有生效权限 branch.
        throw new DataValidateException("您没有应收对账单生效权限，不允许生效！");
    }

    /**
     * Voids a draft statement. It needs the recycle permission and refuses a header that is
     * already voided or has Final_ set. Each source is released with status 未生效. No book entries
     * are made here.
     */
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");//權限"acc.ar.manage";
        DataValidateException.stopRun("您没有应收对账单作废权限，不允许作废！", !ps.isRecycle());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // 已生效的单据不允许直接作废
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // 作废时还原来源单据的对账单号
        while (cdsTranB.fetch()) {
            // Rows without a source type, such as manual lines from save, have nothing to release.
            if (!Utils.isEmpty(cdsTranB.getString("SrcTB_"))) {
                IBillSource obj = IBillSource.getBean(cdsTranB.getString("SrcTB_"));
                obj.writeBillNo(handle, tbNo, cdsTranB.getString("SrcNo_"), TBStatusEnum.未生效);
            }
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 作废了草稿状态的应收对账单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Returns one row for a customer. DueDate_ is the earliest due date among overdue unsettled
     * effective bills. ARAmount_ is this month's AR closing balance, and TAmount is that balance
     * minus unsettled amounts not yet due. SalesAmount_ is the net sales from January to the
     * current month. For example, a closing balance of 10000 with 3000 not yet due gives a TAmount
     * of 7000.
     */
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空！")
    public DataSet getUnCollectAmount(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("CusCode_");
        // 本月应收期末余额
        var query = new MysqlQuery(handle);
        // Reads the AR closing balance of the current year-month only; with no row, both balances
        // below become 0.
        query.add("select EndAmount_ from %s", "ARAPamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ObjCode_", cusCode)
                .eq("YM_", new Datetime().getYearMonth()).eq("TB_", "AR").build();
        query.open();

        // 已逾期待冲账单据的最早到期日
        var cdsTmp = new MysqlQuery(handle);
        // The min() aggregate always returns one row, so the values set below have a row to go
        // into.
        cdsTmp.add("select min(DueDate_) as DueDate_ from %s h", "crbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        var where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).lt("h.DueDate_", new FastDate());
        where.eq("h.Status_", TBStatusEnum.已生效).eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);
        where.build();
        cdsTmp.open();

        // 未到期的待冲账金额
        var ds = new MysqlQuery(handle);
        // The open part of each not-yet-due row is Amount_ minus BillAmount_; for example, 800
        // billed 300 leaves 500.
        ds.add("select sum(b.Amount_-b.BillAmount_) as Amount from %s h", "crbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        var sqlWhere = ds.addWhere();
        sqlWhere.eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).gte("h.DueDate_", new FastDate());
        sqlWhere.eq("h.Status_", TBStatusEnum.已生效).eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账).build();
        ds.open();
        cdsTmp.setValue("TAmount", query.eof() ? 0 : query.getDouble("EndAmount_") - ds.getDouble("Amount"));
        // 应收余额
        cdsTmp.setValue("ARAmount_", query.eof() ? 0 : query.getDouble("EndAmount_"));

        // 销售额 今年一月至今的金额
        String beginYearMonth = new Datetime().getYear() + "01";
        // The range runs from month 01 of the current year to the current year-month, across every
        // TB_ of that customer.
        String endYearMonth = new Datetime().getYearMonth();
        var dsTmp = new MysqlQuery(handle);
        dsTmp.add("select sum(AddAmount_-BackAmount_) as Amount from %s", "ARAPamount");
        dsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ObjCode_", cusCode)
                .between("YM_", beginYearMonth, endYearMonth).build();
        dsTmp.open();
        cdsTmp.setValue("SalesAmount_", dsTmp.getDouble("Amount"));

        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Lists confirmed (Final_ = 1) statement rows of a customer in a date range, with RemainAmount
     * = Amount_ − BillAmount_ and a type title. Rows whose statement type is an opening-balance
     * type are removed.
     */
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet getCRYMDetail(IHandle handle, DataRow headIn) {
        var query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.SrcNo_,b.AddAmount_,b.ReduceAmount_,b.Amount_,b.TaxAmount_,b.Subject_,");
        query.add("b.SrcTB_,b.ARStatus_,b.BillAmount_,b.Amount_-b.BillAmount_ as RemainAmount,h.CrBillType_");
        query.add("from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        // Binding headIn lets eq("b.ARStatus_") and eq("h.Currency") take their values from
        // headIn.
        var where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_",
                headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.CusCode_", headIn.getString("CusCode_")).eq("b.ARStatus_").eq("h.Currency");
        var final_ = 1;
        where.eq("b.Final_", final_);
        where.build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();

        var typeData = SvrCrBillType.getInitCrType(handle);
        while (query.fetch()) {
            query.setValue("TBName_", TBType.of(query.getString("SrcTB_")).title());
            // Rows whose title equals the title of TBType.NULL are labelled 手工录入.
            if (TBType.NULL.title().equals(query.getString("TBName_"))) {
                query.setValue("TBName_", "手工录入");
            }
            //去掉期初类型的单据
            if (typeData.locate("type_code_", query.getString("CrBillType_"))) {
                query.delete();
            }
        }
        return query.setState(1);
    }

    /**
     * Lists confirmed sales documents of a customer together with the statement row each is on. It
     * covers TranB1H documents, TranB2H documents of type BE, TC details when the platform flag is
     * set, and plugin rows. CRAmount is the statement row amount, and IsShowDiff keeps only
     * documents whose amount differs from it. The result is sorted by date.
     */
    @DataValidates({
            @DataValidate(value = "CusCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),
    })
    public DataSet getBCDetail(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataQueryException {
        var dsBC = new MysqlQuery(handle);
        dsBC.add("select h.TBNo_,h.TBDate_,h.SalesCode_,h.WHCode_,h.Amount_,h.Tax_,h.Remark_,h.BillNo_,");
        dsBC.add("b.Amount_ as CRAmount");
        dsBC.add("from %s h", "TranB1H");
        // The join also requires the document's BillNo_ to equal the statement number, so only the
        // statement the document is currently linked to is matched.
        dsBC.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_", "crbillb");
        SqlWhere where = dsBC.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());// 读取当前所在公司别
        where.eq("h.CusCode_", headIn.getString("CusCode_"));
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day))
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        where.build();
        // Added after build(), so the difference test is joined with AND.
        if (headIn.hasValue("IsShowDiff")) {
            dsBC.add("and h.Amount_<>b.Amount_");
        }
        dsBC.openReadonly();
        dsBC.first();
        while (dsBC.fetch())
            dsBC.setValue("SalesName_", UserList.getName(dsBC.getString("SalesCode_")));

        var data = new DataSet();
        data.appendDataSet(dsBC);

        var dsBE = new MysqlQuery(handle);
        dsBE.add("select h.TBNo_,h.TBDate_,h.SalesCode_,h.WHCode_,h.Amount_,h.Tax_,h.Remark_,h.BillNo_,");
        dsBE.add("b.Amount_ as CRAmount");
        dsBE.add("from %s h", "TranB2H");
        dsBE.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_", "crbillb");
        SqlWhere whereBE = dsBE.addWhere();
        whereBE.eq("h.CorpNo_", handle.getCorpNo());
        whereBE.eq("h.CusCode_", headIn.getString("CusCode_")).eq("h.TB_", TBType.BE.name());
        whereBE.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        whereBE.eq("h.Final_", 1);
        if (HideHistory.isHideHistoryData(handle, day))
            whereBE.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        whereBE.build();
        if (headIn.hasValue("IsShowDiff")) {
            dsBE.add("and h.Amount_<>b.Amount_");
        }
        dsBE.openReadonly();
        dsBE.first();
        while (dsBE.fetch())
            dsBE.setValue("SalesName_", UserList.getName(dsBE.getString("SalesCode_")));
        data.appendDataSet(dsBE);

        // 根据开关获取TC的数据
        if (ServerConfig.isFplOriginal()) {
            data.appendDataSet(getTCDetail(handle, headIn));
        }

        // Each plugin appends its own rows, which are then sorted by date together with the rest.
        var pluginsList = PluginsFactory.getPluginsList(handle, SvrTranCRBill_getBCDetailImpl.class);
        for (var item : pluginsList) {
            data.appendDataSet(item.getDataSet(handle, headIn));
        }

        return data.setSort(new String[]{"TBDate_"}).setState(1);
    }

    private DataSet getTCDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        // A failed call is turned into DataQueryException carrying the service's message.
        ServiceSign svr = FplCommonServices.SvrCRArrangeCar.getTCDetailAR.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new DataQueryException(svr.message());
        }
        return svr.dataOut();
    }

    @DataValidates({
            @DataValidate(value = "CusCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),
    })
    public DataSet getAGDetail(IHandle handle, DataRow headIn) {
        // Confirmed TranB2H documents of the customer except type BE; RecName is the receiving
        // customer's short name, or its code when none is found.
        var query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,RecCode_,SalesCode_,Amount_,Tax_,Remark_,BillNo_ ");
        query.add("from %s", "TranB2H");
        var where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("CusCode_", headIn.getString("CusCode_"));
        where.neq("TB_", TBType.BE.name());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        where.eq("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();
        var cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        query.first();
        while (query.fetch()) {
            cusCache.get(query.getString("RecCode_"))
                    .ifPresentOrElse(item -> query.setValue("RecName", item.getShortName_()),
                            () -> query.setValue("RecName", query.getString("RecCode_")));
            query.setValue("SalesName_", UserList.getName(query.getString("SalesCode_")));
        }

        DataSet data = new DataSet();
        data.appendDataSet(query);
        return data.setState(1);
    }

    @DataValidates({
            @DataValidate(value = "DeptCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),
    })
    public DataSet getRADetail(IHandle handle, DataRow headIn) {
        var query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,SalesCode_,OriAmount_,Remark_,BillNo_ ");
        query.add("from %s", "APDeptH");
        // The AND().eq().or().eq() chain groups the two type tests as one OR condition, so both RA
        // and RB bills of the department are listed.
        var where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("DeptCode_", headIn.getString("DeptCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        where.AND().eq("TB_", TBType.RA.name()).or().eq("TB_", TBType.RB.name());
        where.eq("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("SalesName_", UserList.getName(query.getString("SalesCode_")));
        }
        return query.setState(1);
    }

    @DataValidates({
            @DataValidate(value = "ObjCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),
    })
    public DataSet getARDetail(IHandle handle, DataRow headIn) {
        // Collects the customer's payments in a date range. These are confirmed AR cash documents
        // with Offset_ = 1, plus payments taken with sales documents whose BillNo_ contains the
        // customer code. All are sorted by date.
        var dataOut = new DataSet();
        var query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,Amount_,Offset_,Remark_,BillNo_ ");
        query.add("from %s", "ARCashH");
        var where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("ObjCode_", headIn.getString("ObjCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        var final_ = 1;
        where.eq("Final_", final_);
        var offset = 1;
        where.eq("Offset_", offset);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();

        dataOut.appendDataSet(query);

        // 根据BC去找随单收款
        var dsBC = new MysqlQuery(handle);
        // A sale's payment is cash plus bank, under a fixed remark.
        dsBC.add("select TBNo_,TBDate_,(CashAmount_+BankAmount_) as Amount_,'历史随单收款' as Remark_,BillNo_");
        dsBC.add("from %s", "TranB1H");
        var whereBC = dsBC.addWhere();
        whereBC.eq("CorpNo_", handle.getCorpNo());
        whereBC.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (HideHistory.isHideHistoryData(handle, day)) {
            whereBC.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        whereBC.eq("CusCode_", headIn.getString("ObjCode_")).eq("Final_", 1);
        whereBC.build();
        // Added after build(), so only sales documents with some cash or bank amount are read.
        dsBC.add("and (CashAmount_<>0 or BankAmount_<>0)");
        dsBC.openReadonly();
        while (dsBC.fetch()) {
            if (Utils.isEmpty(dsBC.getString("BillNo_"))) {
                continue;
            }
            var billNo = dsBC.getString("BillNo_");
            // BillNo_ must contain the customer code as text; this is a substring test, not an
            // exact match.
            if (!billNo.contains(headIn.getString("ObjCode_")))
                continue;
            dataOut.append().copyRecord(dsBC.current());
        }

        // 根据BE去找随单收款
        var dsBE = new MysqlQuery(handle);
        dsBE.add("select TBNo_,TBDate_,'历史随单收款' as Remark_,BillNo_,");
        // BE documents keep the payment sign and other types negate it; for example, cash 60 and
        // bank 40 give 100 for BE and -100 otherwise.
        dsBE.add("(case when TB_='BE' then CashAmount_+BankAmount_ else (CashAmount_+BankAmount_)*-1 end) as Amount_");
        dsBE.add("from %s", "TranB2H");
        var whereBE = dsBE.addWhere();
        whereBE.eq("CorpNo_", handle.getCorpNo());
        whereBE.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (HideHistory.isHideHistoryData(handle, day)) {
            whereBE.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        whereBE.eq("CusCode_", headIn.getString("ObjCode_")).eq("Final_", 1);
        whereBE.build();
        dsBE.add("and (CashAmount_<>0 or BankAmount_<>0)");
        dsBE.openReadonly();
        while (dsBE.fetch()) {
            if (Utils.isEmpty(dsBE.getString("BillNo_"))) {
                continue;
            }
            var billNo = dsBE.getString("BillNo_");
            if (!billNo.contains(headIn.getString("ObjCode_")))
                continue;
            dataOut.append().copyRecord(dsBE.current());
        }
        dataOut.setSort(new String[]{"TBDate_"});
        return dataOut.setState(1);
    }

    /**
     * Imports one row of an uploaded sheet inside one transaction. The source is rejected if it is
     * already on a non-void statement. A statement is created when TBNo_ is empty, and the source
     * row is looked up and added to it. The statement is confirmed when Status_ is "是". The head
     * returns UID_ and TBNo_.
     */
    public DataSet importExcel(IHandle handle, DataSet dataIn) throws ServiceException, InterruptedException, DataException {
        var dataOut = new DataSet();
        DataRow headIn = dataIn.head();
        var toBill = headIn.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class);

        try (Transaction tx = new Transaction(handle)) {
            // Values are read from dataIn's current record, so each call handles one sheet row.
            String srcNo = dataIn.getString("SrcNo_");
            var query = new MysqlQuery(handle);
            query.add("select b.TBNo_,b.It_ from %s h", "crbillh");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
            query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("b.SrcNo_", srcNo).neq("h.Status_", TBStatusEnum.已作废).build();
            query.openReadonly();
            if (!query.eof()) {
                throw new DataValidateException(String.format("业务单据 %s 已抛转至对账单 %s-%s",
                        srcNo, query.getString("TBNo_"), query.getString("It_")));
            }

            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            String cusCode = headIn.getString("CusCode_");

            // Without a statement number, append creates one from headIn, so CusCode_ and
            // CreateType_ in headIn apply.
            DataCell tbNo = headIn.bind("TBNo_"); // 应收对账单号
            String billNo = tbNo.getString();
            if (!tbNo.hasValue()) {
                billNo = append(handle, headIn).head().getString("TBNo_");
            }
            openTranDetail(handle, dsH, dsB, billNo);

            DataRow data = new DataRow();
            // TC rows are found through the car-arrangement service, searched by statement number
            // and source number; other types use their source bean up to the header date.
            var arS = switch (TBType.of(dataIn.getString("SrcTB_"))) {
                // 若导入运单数据，需调车模块查询运单
                case TC -> FplCommonServices.SvrCRArrangeCar.searchCRSource
                        .callLocal(handle, DataRow.of(
                                "TBNo_", billNo, // 应收对账单号
                                "SearchText_", srcNo // 导入的编号查询条件
                        )).getDataOutElseThrow();

                default -> {
                    IBillSource obj = IBillSource.getBean(dataIn.getString("SrcTB_"));
                    yield obj.arSource(handle, cusCode, null,
                            dsH.getFastDate("TBDate_"), dsH.getString("Currency_"), toBill);
                }
            };
            if (arS.locate("TBNo_", srcNo)) {
                data.copyValues(arS.current());
            } else {
                throw new DataValidateException(String.format("找不到业务单据%s!", srcNo));
            }
            // Subject_ and Remark_ from the sheet replace the source's values only when filled.
            if (dataIn.current().hasValue("Subject_")) {
                data.setValue("Subject_", dataIn.getString("Subject_"));
            }
            if (dataIn.current().hasValue("Remark_")) {
                data.setValue("Remark_", dataIn.getString("Remark_"));
            }

            // 写入对账单明细
            var uid = appendBody(handle, dsH, dsB, data);
            dataOut.head().setValue("UID_", uid);
            // 生效对账单
            boolean isStatus = "是".equals(headIn.getString("Status_"));
            // isImport lets an already confirmed manual bill take this row; updateStatus1 posts
            // only rows not yet Final_.
            if (!dsB.eof() && isStatus) {
                updateStatus1(handle, dsH, dsB, DataRow.of("TBNo_", billNo, "isImport", true));
            }
            dataOut.head().setValue("TBNo_", billNo);
            tx.commit();
        }

        return dataOut.setState(1);
    }

    /**
     * Creates and confirms a statement for one source document inside a transaction, then creates
     * receivables for payments taken with it when TB_ is not AR. After commit, the rows are queued
     * to accounting as 生效 and cached entries for the source are deleted. Missing or already-linked
     * sources return success without writing.
     */
    @Description("随单生成应收对账单")
    public DataSet createCRBill(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        var dsH = new MysqlQuery(handle);
        var dsB = new MysqlQuery(handle);
        boolean isAsync = headIn.getBoolean("isAsync");
        String srcNo = headIn.getString("TBNo_");   // 单据编号
        String cusCode = headIn.getString("CusCode_");
        var toBill = headIn.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class);
        String tb = headIn.getString("TB_");

        // Defaults to 随单生成, which makes append reuse the bill named in CRNo_ if it exists.
        if (!headIn.hasValue("CreateType_")) {
            headIn.setValue("CreateType_", FinanceTools.CreateType.随单生成);
        }

        DataRow data = new DataRow();

        try (Transaction tx = new Transaction(handle)) {
            var obj = IBillSource.getBean(tb);
            // A single-source lookup is tried first; when it returns null, the customer's source
            // list up to TBDate_ is searched.
            var arS = obj.getOneSource(handle, srcNo);
            // 取不到单张来源时，按客户查询应收来源
            if (arS == null) {
                arS = obj.arSource(handle, cusCode, null,
                        headIn.getFastDate("TBDate_"), headIn.getString("Currency_"), toBill);
            }

            // An empty source list is logged and treated as success; nothing has been written, so
            // no commit is needed.
            if (arS.eof()) {
                // 找不到业务单据，直接跳过
                log.error("没有查到公司别{}-{}对应信息，无法生成对账单", handle.getCorpNo(), srcNo);
                return new DataSet().setOk();
            }
            if (!arS.locate("TBNo_", srcNo)) {
                // 找不到单号
                throw new DataValidateException("未查到原始单据信息，无法生成应收对账单");
            }
            // A filled BillNo_ means the source is already linked to a statement, and the call
            // ends successfully.
            if (!Utils.isEmpty(arS.getString("BillNo_"))) {
                // 输出日志，提示已存在对账单
                log.warn("公司别{}-{}已生成对账单{}，不允许再次生成对账单", handle.getCorpNo(), srcNo, arS.getString("BillNo_"));
                return new DataSet().setOk();
            }

            // 判断是否已存在生效的对账单明细
            var query = new MysqlQuery(handle);
            // An existing confirmed row for the source with the same absolute amount (for example,
            // -200 and 200) is relinked and committed; a different amount is an error.
            query.add("select * from %s", "crbillb");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SrcNo_", srcNo)
                    .eq("Final_", true).build();
            query.open();
            if (!query.eof()) {
                if (Math.abs(query.getDouble("Amount_")) == Math.abs(arS.getDouble("Amount_"))) {
                    // 系统已存在生效对账单，回写业务单据状态
                    obj.writeBillNo(handle, query.getString("TBNo_"), srcNo, TBStatusEnum.已生效);
                    tx.commit();
                    return new DataSet().setOk();
                }
                throw new DataValidateException(String.format("业务单 %s 还存在有效的应收对账单，不允许再次生成", srcNo));
            }

            // append receives headIn, so with a CRNo_ and matching create type the row goes onto
            // that existing statement.
            String billNo = append(handle, headIn).head().getString("TBNo_");
            openTranDetail(handle, dsH, dsB, billNo);

            data.copyValues(arS.current());
            data.setValue("Currency_", dsH.getString("Currency_"));
            data.setValue("CusCode_", cusCode);
            data.setValue("CRNo_", billNo);
            data.setValue("DueDate_", dsH.getFastDate("DueDate_"));
            data.setValue("CreateType_",headIn.getEnum("CreateType_", FinanceTools.CreateType.class));
            data.setValue("SalesCode_",headIn.getString("SalesCode_"));
            // CardNo_ comes from the source's ObjCode_ and is used by createAR and for the cache
            // key below.
            data.setValue("CardNo_",arS.getString("ObjCode_"));

            // appendBody links the source and sets header totals; updateStatus1 then confirms,
            // passing isAsync on.
            appendBody(handle, dsH, dsB, data);

            // 生效对账单
            updateStatus1(handle, dsH, dsB, DataRow.of(
                    "TBNo_", billNo,  // 对账单号
                    "isAsync", isAsync  // 异步
            ));

            // 非直接抛转应收时
            if (!tb.equals(TBType.AR.name())) {
                // 生成应收
                readyAR(handle, dsH, dsB, data, headIn.hasValue("CRNo_"));
            }

            // The commit covers the statement, its confirmation and any receivables from readyAR.
            tx.commit();
        }

        // 发送至凭证队列
        dsB.first();
        // Accounting is queued after commit so it only sees confirmed data.
        while (dsB.fetch()) {
            TBType tbType = TBType.of(dsB.getString("SrcTB_"));
            var bean = ITransferAcc.getBean(tbType, TBType.CR);
            if (bean != null) {
                bean.sendToAccQueue(handle, dsB.getString("SrcNo_"),
                        dsH.getFastDate("TBDate_"), tbType,
                        AcSourceDataEntity.TbStateEnum.生效);
            }
        }

        // 清除缓存
        Redis.delete(String.join("-", handle.getCorpNo(), cusCode, srcNo));
        // Cache keys are the corp, the customer code or card number, and the source number joined
        // with "-".
        if (data.hasValue("CardNo_")) {
            Redis.delete(String.join("-", handle.getCorpNo(), data.getString("CardNo_"), srcNo));
        }
        return new DataSet().setState(1);
    }

    /**
     * Turns payments taken with a source document into receivable cash documents through createAR.
     * Nothing happens when cash + bank + fast is 0 or when the type has no subject (only BC, BE,
     * AG, AI, RA and RB have one). If Amount_ equals the cash or the bank amount, one document
     * covers the payment. Otherwise cash and bank get their own documents and the fast amount a
     * collection register. A final document then settles all rows when the remaining amount is 0
     * and income is recognised on sale.
     */
    private void readyAR(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data, boolean hasCRNo)
            throws ServiceException, DataException {
        // 现销商品/现销退货需要创建应收账款
        double cashAmount = data.getDouble("CashAmount_");
        double bankAmount = data.getDouble("BankAmount_");
        double fastAmount = data.getDouble("FastAmount_");
        double amount = data.getDouble("Amount_");
        // 计算随单收款金额
        double payAmount = cashAmount + bankAmount + fastAmount;
        // 随单生成应收账款摘要
        var tb = TBType.ofElseThrow(data.getString("TB_"));
        var subject = switch (tb) {
            case BC, BE -> "商品销售";
            case AG, AI -> "商品退货";
            case RA, RB -> "应收调整";
            default -> "";
        };
        // 随单收款金额为0或无摘要时，不创建应收账款
        if (payAmount == 0 || Utils.isEmpty(subject)) {
            return;
        }
        data.setValue("Subject_", subject);
        data.setValue("PayAmount_", payAmount);
        // 金额和现金或者刷卡的金额相等则是单结 有代收的不能是单结
        if (amount == cashAmount || amount == bankAmount) {
            createAR(handle, dsH, dsB, data, false);
        } else {
            DataRow dr = null;
            // 现金金额不等于0则创建一张单独的AR去冲账
            if (cashAmount != 0) {
                // Each split document starts from a copy of data, so the changes to PayAmount_ and
                // Subject_ do not touch the shared row.
                dr = new DataRow();
                dr.copyValues(data);
                dr.setValue("PayAmount_", cashAmount);
                dr.setValue("Subject_", subject + "[现金]");
                dr.setValue("BankName_", "现金");
                createAR(handle, dsH, dsB, dr, false);

                // Running balances: Amount_ 300 with cash 100, bank 150 and fast 50 leaves 0 after
                // the three steps.
                payAmount -= cashAmount;
                amount -= cashAmount;
            }

            if (bankAmount != 0) {
                dr = new DataRow();
                dr.copyValues(data);
                dr.setValue("PayAmount_", bankAmount);
                dr.setValue("Subject_", subject + "[刷卡]");
                createAR(handle, dsH, dsB, dr, false);

                payAmount -= bankAmount;
                amount -= bankAmount;
            }

            if (fastAmount != 0) {
                // 生成代收登记单
                var cusCode = data.getString("CusCode_");
                // Looks for a register of this document that is not 待审核; an 已审核 one means it was
                // already registered and stops the call.
                var entity = EntityOne.open(handle, CollectionRegisterEntity.class,
                        where -> where.eq("TBNo_", data.getString("TBNo_"))
                                .neq("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.待审核));
                if (entity.isPresent() && entity.get().getStatus_() == CollectionRegisterEntity.FastRegisterStatusEnum.已审核) {
                    throw new DataValidateException(String.format("已存在 %s 的代收登记单", data.getString("TBNo_")));
                }
                // A null result starts a new register; an existing one is set back to 待审核 and
                // updated.
                CollectionRegisterEntity fast = entity.get();
                if (fast == null) {
                    fast = new CollectionRegisterEntity();
                    fast.onInsertPost(handle);
                } else {
                    fast.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.待审核);
                    fast.onUpdatePost(handle);
                }
                fast.setTBDate_(data.getFastDate("TBDate_"));
                fast.setTBNo_(data.getString("TBNo_"));
                fast.setTB_(data.getString("TB_"));
                fast.setRemark_(data.getString("Remark_"));
                fast.setCusCode_(cusCode);
                // 对应客户的卡号
                fast.setCardNo_(data.getString("ObjCode_"));
                fast.setFastCusCode_(data.getString("FastCorpNo_"));
                // The register stores the fast amount without sign, so a return of -50 is recorded
                // as 50.
                fast.setAmount_(Math.abs(fastAmount));
                fast.setCreateType_(CollectionRegisterEntity.FastCreateType.自动);
                entity.post(fast);

                // 生效代收登记单
                var in = DataRow.of(
                        "uid", entity.get().getUID_(),
                        "isAsync", true,
                        "CRNo_", data.getString("CRNo_"),
                        "TB_", tb.name());
                // The register is audited at once with isAsync, tied to the statement through
                // CRNo_.
                FinanceServices.SvrCollectionRegister.auditStatus
                        .callLocal(handle, in)
                        .isOkElseThrow();
                payAmount -= fastAmount;
                amount -= fastAmount;
            }

            // Only when nothing is left to collect and income is recognised on sale does a final
            // document import every statement row.
            if (amount == 0 && FinanceTools.getIncome(handle, data.getString("CusCode_"))
                    == RecognitionIncome.IncomeEnum.销售即确认收入) {
                data.setValue("PayAmount_", payAmount);
                data.setValue("Amount_", amount);
                data.setValue("Subject_", subject + "[冲账]");
                // Reloads the statement so createAR imports the current rows.
                openTranDetail(handle, dsH, dsB, dsH.getString("TBNo_"));
                createAR(handle, dsH, dsB, data, true);
            }
        }
    }

    /**
     * Builds a one-line receivable cash document through TAppTranAR. It saves the document, may
     * import statement rows to settle against it, then sets it 已生效 and returns its number. The
     * amount is PayAmount_ when present, else Amount_. Any failing step throws
     * DataValidateException with the service's message.
     */
    private String createAR(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data, boolean allIn) throws ServiceException, DataException {
        //创建应收
        var ar = Application.getBean(handle, TAppTranAR.class);
        var dataIn = new DataSet();
        var head = dataIn.head();
        String objCode = data.getString("CusCode_");
        var entity = EntityQuery.findOne(handle, CusInfoEntity.class, objCode).orElse(null);
        // The cost corp is the corp the current user belongs to.
        head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(handle, handle.getUserCode()));
        head.setValue("SalesCode_",
                data.hasValue("SalesCode_") ? data.getString("SalesCode_") : handle.getUserCode());
        // 指定账套使用客户全称
        var isCustom = "164003".equals(handle.getCorpNo()) || "194015".equals(handle.getCorpNo())
                || "214009".equals(handle.getCorpNo()) || "214015".equals(handle.getCorpNo());
        // The four listed corp codes show the customer's full name; all others show the short
        // name, or the code when no customer is found.
        var cusShortName = entity != null ? entity.getShortName_() : objCode;
        head.setValue("ObjName_", isCustom ? entity.getName_() : cusShortName);
        head.setValue("ObjCode_", objCode);
        head.setValue("IsBE_",
                entity.getSalesMode_()== 1);
        // Card numbers are only carried for customers whose SalesMode_ is 1.
        if (entity.getSalesMode_()== 1) {
            head.setValue("CardNo_",
                    data.getString("CardNo_"));
        }
        var bankName = "现金";
        if (data.hasValue("BankName_")) {
            bankName = data.getString("BankName_");
        }
        var hasPay = data.hasValue("PayAmount_");
        // For example, PayAmount_ 100 on a sale of 300 gives a document of 100, while a call
        // without PayAmount_ uses 300.
        double amount = hasPay ? data.getDouble("PayAmount_") : data.getDouble("Amount_");
        head.setValue("BankName_", bankName);
        head.setValue("OriAmount_", amount);
        head.setValue("Subject_", data.getString("Subject_"));
        head.setValue("TBDate_", data.getFastDate("TBDate_"));
        head.setValue("DueDate_", data.getFastDate("DueDate_"));
        head.setValue("Offset_", 1);
        head.setValue("Currency_", data.getString("Currency_"));
        head.setValue("ExRate_", 1);
        head.setValue("Final_", 0);
        // OffsetStatus_ and Source_ both follow whether the customer recognises income on sale.
        head.setValue("OffsetStatus_",
                FinanceTools.getIncome(handle, objCode) == RecognitionIncome.IncomeEnum.销售即确认收入);
        head.setValue("Source_",
                FinanceTools.getIncome(handle, objCode) == RecognitionIncome.IncomeEnum.销售即确认收入 ? 1 : 0);
        head.setValue("BCNo_", data.getString("TBNo_"));

        dataIn.append();
        dataIn.setValue("Amount_", amount);
        dataIn.setValue("It_", 1);
        dataIn.setValue("Subject_", data.getString("Subject_"));

        // dsIn and dsOut are the service's own input and output sets; save() reads dsIn and
        // returns the new number in dsOut.
        var dsIn = ar.dataIn();
        var dsOut = ar.dataOut();
        dsIn.appendDataSet(dataIn, true);
        if (!ar.save())
            throw new DataValidateException(ar.message());
        // 新增成功取单号
        var arNo = dsOut.head().getString("TBNo_");

        // 收款金额足额时，将对账单明细导入应收单冲账
        if (Math.abs(data.getDouble("PayAmount_")) >= Math.abs(data.getDouble("Amount_"))
                && dsB != null) {
            // Runs only when the payment covers the amount (for example, 300 against 300, not 100
            // against 300) and a body query was given; sourceToPay passes null and skips it.
            dsIn.clear();
            dsOut.clear();
            // allIn imports every statement row; otherwise only the row for this source, found by
            // SrcNo_, under the statement number in CRNo_.
            if (allIn) {
                dsIn.appendDataSet(dsB);
            } else {
                dsB.locate("SrcNo_", data.getString("TBNo_"));
                dsIn.append().setValue("TBNo_", data.getValue("CRNo_"))
                        .setValue("It_", dsB.getInt("It_"));
            }
            dsIn.head().setValue("ARNo_", arNo); // 应收单号

            if (ar.importCR(handle, dsIn).state() != 1)
                throw new DataValidateException(ar.message());
        }
        // 生效应收单
        dsIn.clear();
        dsOut.clear();
        // Confirms the new document asynchronously, passing the statement number and create type.
        dsIn.head().setValue("Status_", TBStatusEnum.已生效)
                .setValue("TBNo_", arNo).setValue("isAsync", true);
        dsIn.head().setValue("CRNo_", data.getString("CRNo_")).setValue("CreateType_",
                data.getEnum("CreateType_", FinanceTools.CreateType.class));
        if (!ar.update_status())
            throw new DataValidateException(ar.message());

        return arNo;
    }

    /**
     * Adds one body row for data's source unless one already exists and links the source with 已生效.
     * It then recomputes header totals over all rows. Returns the new row's UID_, or 0 when the
     * source was already present.
     */
    private int appendBody(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data) throws WorkingException {
        int uid = 0;
        String billNo = dsH.getString("TBNo_");
        if (!dsB.locate("SrcNo_", data.getString("TBNo_"))) {
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", billNo);
            dsB.setValue("It_", dsB.recNo());
            dsB.setValue("SrcTB_", data.getString("TB_"));
            dsB.setValue("SrcNo_", data.getString("TBNo_"));
            dsB.copyRecord(data, "Subject_", "BankAccount_",
                    "BankNo_", "BankName_", "Remark_", "ObjCode_");
            dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", data.getDouble("Amount_"));
            // NotAmount_ is derived from data; for example, Amount_ 113 with TaxAmount_ 13 gives
            // 100.
            dsB.setValue("NotAmount_", data.getDouble("Amount_") - data.getDouble("TaxAmount_"));
            dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
            if (data.getDouble("Amount_") == data.getDouble("BillAmount_")
                    && TBType.AR.name().equals(data.getString("TB_"))) {
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("TaxAmount_", data.getDouble("TaxAmount_"));
            dsB.post();

            // UID_ is read after post(), once the row has been stored.
            uid = dsB.getInt("UID_");

            // 写来源的对账单号：注意，此为已生效状态
            IBillSource obj = IBillSource.getBean(dsB.getString("SrcTB_"));
            obj.writeBillNo(handle, billNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }

        // Totals are recomputed even when no row was added, so the header always matches the body.
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return uid;
    }

    /**
     * Cancels the statement holding a source document. A source with no confirmed row returns
     * success at once. If an automatic, audited collection register exists for the source, it is
     * un-audited and disabled instead, and the statement is left as is. Otherwise the statement is
     * reverted asynchronously, voided and, unless it is an opening-balance type, queued to
     * accounting as 草稿 and then 作废.
     */
    @Description("作废应收对账单")
    @DataValidate(value = "SrcNo_", message = "业务单号不允许为空！")
    public DataSet cancelCRBill(IHandle handle, DataRow headIn) throws ServiceException, InterruptedException, DataException {
        var srcNo = headIn.getString("SrcNo_");
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_ from %s", "crbillb");
        // Takes the statement of the first confirmed row found for the source.
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SrcNo_", srcNo).eq("Final_", 1).build();
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return new DataSet().setState(1);
        }
        // updateStatus0 reads the statement number from headIn.
        headIn.setValue("TBNo_", cdsTmp.getString("TBNo_"));

        String cusCode = headIn.getString("CusCode_");
        boolean result = false;
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        try (Transaction tx = new Transaction(handle)) {
            // 存在自动生成且已审核的代收登记单时，反审并作废该登记单
            var entity = EntityOne.open(handle, CollectionRegisterEntity.class,
                    where -> where.eq("TBNo_", srcNo)
                            .eq("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.已审核)
                            .eq("CreateType_", CollectionRegisterEntity.FastCreateType.自动));
            if (entity.isPresent()) {
                var in = DataRow.of(
                        "uid", entity.get().getUID_(),
                        "isAsync", true);
                FinanceServices.SvrCollectionRegister.reAuditStatus
                        .callLocal(handle, in)
                        .isOkElseThrow();
                FinanceServices.SvrCollectionRegister.disableStatus
                        .callLocal(handle, in)
                        .isOkElseThrow();
                tx.commit();
                Redis.delete(String.join("-", handle.getCorpNo(), cusCode, srcNo));
                return new DataSet().setState(1);
            }

            // The async revert skips permission and origin checks and undoes settlements, passing
            // TB_ so AR sources are handled as the caller needs.
            result = updateStatus0(handle, cdsTranH, cdsTranB, headIn, true, headIn.getString("TB_"));
            if (result) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已作废);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                tx.commit();
            }
            Redis.delete(String.join("-", handle.getCorpNo(), cusCode, srcNo));
        }

        // isCrInit was written into headIn by updateStatus0; cdsTranB still holds the rows it
        // loaded.
        if (!headIn.getBoolean("isCrInit")) {
            // 发送至凭证队列
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
                var bean = ITransferAcc.getBean(tbType, TBType.CR);
                if (bean != null) {
                    // 标记为撤单：先置草稿，再置作废
                    bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"),
                            cdsTranH.getFastDate("TBDate_"), tbType,
                            AcSourceDataEntity.TbStateEnum.草稿);
                    bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"),
                            cdsTranH.getFastDate("TBDate_"), tbType,
                            AcSourceDataEntity.TbStateEnum.作废);
                }
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Creates receivable cash documents for payments taken with a source document without building
     * a statement. It finds the source in the customer's list up to TBDate_ and hands it to
     * readyAR with no statement queries. The commit runs only when the source is found.
     */
    public DataSet sourceToPay(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            // 随单生成应收单
            String srcNo = headIn.getString("TBNo_");
            String cusCode = headIn.getString("CusCode_");
            var tb = headIn.getString("TB_");
            FastDate tbDate = headIn.getFastDate("TBDate_");
            var toBill = headIn.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class);

            var entity = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            var currency = CusMenus.isOrderMenu(handle, "FrmCurrencyRate") ? entity.getCurrency_() : currencyRate.DefaultCurrency();
            // The due date comes from the customer's terms, exactly as append computes it.
            String dueDate = getDueDate(entity, handle.getCorpNo());
            var data = new DataRow();
            var obj = IBillSource.getBean(tb);
            var arS = obj.arSource(handle, cusCode, null, tbDate, currency, toBill);
            if (arS.locate("TBNo_", srcNo)) {
                data.copyValues(arS.current());
                data.setValue("Currency_", currency);
                data.setValue("CusCode_", cusCode);
                data.setValue("DueDate_", dueDate);
                data.setValue("SalesCode_", headIn.getString("SalesCode_"));
                data.setValue("CreateType_", FinanceTools.CreateType.随单生成);
                data.setValue("CardNo_", headIn.getString("CardNo_"));
                // Null statement queries make createAR skip importing statement rows.
                readyAR(handle, null, null, data, false);

                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Undoes payments taken with a source document. Every confirmed cash document whose BCNo_ is
     * the source is reverted and then voided. An automatic, audited collection register for the
     * source is un-audited and disabled. Any failure throws and leaves the transaction
     * uncommitted.
     */
    public DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        String srcNo = headIn.getString("SrcNo_");
        try (Transaction tx = new Transaction(handle)) {
            var query = new MysqlQuery(handle);
            query.add("select TBNo_ from %s", "ARCashH");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("BCNo_", srcNo)
                    .eq("Status_", TBStatusEnum.已生效.ordinal()).eq("Final_", 1).build();
            query.openReadonly();
            var in = new DataRow();
            while (query.fetch()) {
                // One row object is reused: after the revert, only Status_ is switched to void for
                // the second call.
                in.setValue("TBNo_", query.getString("TBNo_")).setValue("Status_", TBStatusEnum.未生效).setValue("isAsync", true);
                FinanceServices.TAppTranAR.update_status.callLocal(handle, in).isOkElseThrow();
                in.setValue("Status_", TBStatusEnum.已作废);
                FinanceServices.TAppTranAR.update_status.callLocal(handle, in).isOkElseThrow();
            }
            var entity = EntityOne.open(handle, CollectionRegisterEntity.class,
                    where -> where.eq("TBNo_", headIn.getString("SrcNo_"))
                            .eq("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.已审核)
                            .eq("CreateType_", CollectionRegisterEntity.FastCreateType.自动));
            if (entity.isPresent()) {
                var in2 = DataRow.of(
                        "uid", entity.get().getUID_(),
                        "isAsync", true);
                FinanceServices.SvrCollectionRegister.reAuditStatus
                        .callLocal(handle, in2)
                        .isOkElseThrow();
                FinanceServices.SvrCollectionRegister.disableStatus
                        .callLocal(handle, in2)
                        .isOkElseThrow();
            }
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Reduces a statement row when part of a source document is undone, then rebalances. The row
     * found by type gets the amount taken off its added side or put on its reduced side. The AR
     * row's reduction is lowered by PayAmount_, non-AR types post the change to the books, and the
     * header Amount_ is re-summed.
     */
    public DataSet cancelHistorySource(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            String tb = headIn.getString("TB_");
            openTranDetail(handle, dsH, dsB, tbNo);

            double amount = headIn.getDouble("Amount_");
            double payAmount = headIn.getDouble("PayAmount_");

            // 根据不同的单据类别进行减
            var tbType = TBType.ofElseThrow(headIn.getString("TB_"));
            // RB rows are looked up under RA; the switch still uses the original type.
            if (tb.equals(TBType.RB.name())) {
                tb = TBType.RA.name();
            }
            // The first row of that type is edited.
            dsB.locate("SrcTB_", tb);
            dsB.edit();
            switch (tbType) {
                case BC, BE, RA, RB -> {
                    // For example, AddAmount_ 500, ReduceAmount_ 0 and an amount of 200 give
                    // AddAmount_ 300 and Amount_ 300.
                    dsB.setValue("AddAmount_", dsB.getDouble("AddAmount_") - amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                }
                case AG, AI -> { // 退货
                    // Returns grow the reduced side; for example, ReduceAmount_ 100 plus 50 gives
                    // 150 and Amount_ = AddAmount_ − 150.
                    dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") + amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                }
                case AR -> {
                    dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") + amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                }
                default -> throw new IllegalArgumentException("Unexpected value: " + dsB.getString(tbNo));
            }
            dsB.post();

            // A paid part lowers the AR row's reduction, so the statement shows less collected.
            if (dsB.locate("SrcTB_", TBType.AR.name()) && (payAmount != 0)) {
                dsB.edit();
                dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") - payAmount);
                dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                dsB.post();
            }

            if (tbType != TBType.AR) {
                // 更新应收账款
                runARAmountBook(handle, dsH, amount, payAmount, headIn);
            }

            // Header Amount_ is the sum over every body row after the edits.
            double sum = dsB.records().stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
            dsH.edit();
            dsH.setValue("Amount_", sum);
            dsH.post();
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Posts one AR book entry in the bill's month for an undone amount. BillAmount is −(amount −
     * payAmount) and DiffAmount is −payAmount; for example, amount 200 with 50 paid gives −150 and
     * −50. A CardNo_ routes the entry to the card-holder data.
     */
    private void runARAmountBook(IHandle handle, MysqlQuery dsH, double amount, double payAmount, DataRow data)
            throws ServiceException, DataException {
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth()); // 读取单据日期
        um.addBook(new ARAmountBook());

        double billAmount = (amount - payAmount) * -1;
        if (data.hasValue("CardNo_")) {
            VipAmountData arData = um.add(new VipAmountData());
            arData.setCusCode(data.getString("CusCode_"));
            arData.setCardNo(data.getString("CardNo_"));
            arData.setCurrency(dsH.getString("Currency_"));
            arData.setDate(dsH.getFastDate("TBDate_"));
            arData.setDiffAmount(payAmount * -1);
            arData.setBillAmount(billAmount);
        } else {
            ARAmountData arData = um.add(new ARAmountData());
            arData.setCusCode(data.getString("CusCode_"));
            arData.setDate(dsH.getFastDate("TBDate_"));
            arData.setCurrency(dsH.getString("Currency_"));
            arData.setDiffAmount(payAmount * -1);
            arData.setBillAmount(billAmount);
        }
        um.execute();
    }

    /**
     * 客户点结账单的申请开票将有未开票数据传入，自动去获取来源单据未开票金额，来源单据为调车单则取调车未开票金额
     */
    public DataSet applyForInvoicing(IHandle handle, DataSet dataIn) throws CusNotFindException, TBNoNotFindException, TBNotSupportException, ServiceExecuteException, DataValidateException {
        // Builds invoice requests for statements, inside one transaction. TC rows are summed per
        // statement into one "公路运输" line from the car-arrangement data. Other statements are
        // handed to SvrTranCRInvoice.selectDetailCR. Every invoice number created is returned in
        // the head's TBNo_, comma-joined.
        var dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String cusCode = dataIn.head().getString("CusCode_");
            if (Utils.isEmpty(cusCode)) {
                throw new DataValidateException("客户代码不允许为空！");
            }
            // Statement numbers come from each record's tbNo_ field.
            List<String> tbNos = dataIn.records().stream().map(item -> item.getString("tbNo_")).collect(Collectors.toList());
            if (Utils.isEmpty(tbNos)) {
                throw new DataValidateException("单据编号不允许为空！");
            }

            // 查询tag标签
            Map<String, String[]> tagMap = new HashMap<>();
            // A statement that already has an InvoiceNo_ stops the whole request.
            var query2 = new MysqlQuery(handle);
            query2.add("select TBNo_,InvoiceNo_,Tag1_,Tag2_,Tag3_ from %s", "crbillh");
            SqlWhere where2 = query2.addWhere();
            where2.eq("CorpNo_", handle.getCorpNo());
            where2.in("TBNo_", tbNos);
            where2.build();
            query2.openReadonly();
            while (query2.fetch()) {
                String[] tags = new String[3];
                tags[0] = query2.getString("Tag1_");
                tags[1] = query2.getString("Tag2_");
                tags[2] = query2.getString("Tag3_");
                tagMap.put(query2.getString("TBNo_"), tags);

                // 校验开票状态
                if (!Utils.isEmpty(query2.getString("InvoiceNo_"))) {
                    throw new DataValidateException(String.format("对账单%s 已被开票，不允许重复开票！", query2.getString("TBNo_")));
                }
            }

            // 去调车数据的对应的未开票金额关联
            var query3 = new MysqlQuery(handle);
            // The left join keeps statement rows without a car-arrangement match; such rows give
            // null car values.
            query3.add("select cr.SrcNo_,cr.SrcTB_,cr.TBNo_,tc.unload_pound_list_,tc.cargo_price_,");
            query3.add("tc.upload_pound_list_,tc.num_,tc.settlement_type_,tc.invoice_amount_,");
            query3.add("tc.main_unit_ from %s cr", "crbillb");
            query3.add("left join %s tc on cr.CorpNo_=tc.corp_no_ and cr.SrcNo_=tc.tb_no_", "p_arrange_car");
            var where3 = query3.addWhere();
            where3.eq("cr.CorpNo_", handle.getCorpNo());
            where3.in("TBNo_", tbNos);
            where3.build();
            query3.openReadonly();

            var headData = new DataRow();
            var bodyData = new DataSet();
            var set = new HashSet<String>();
            // 对账单号-开票明细
            var rows = new HashMap<String, DataRow>();
            while (query3.fetch()) {
                // 非运费单据另行处理
                if (!"TC".equals(query3.getString("SrcTB_"))) {
                    set.add(query3.getString("TBNo_"));
                    continue;
                }

                double num = 0;
                // 调车未开票金额
                var amount = query3.getDouble("invoice_amount_");
                // 是运费单 对账单编号
                var tbNo = query3.getString("TBNo_");
                // 单位
                var mainUnit = query3.getString("main_unit_");
                // Without a settlement plugin, the quantity stays 0 and no unit price is set
                // later.
                var getArrangeCarTC = PluginsFactory.getPluginsOne(handle, SvrTranCRBill_Invoicing.class);
                if (getArrangeCarTC.isPresent()) {
                    // 获取结算数量
                    num = getArrangeCarTC.get().getSettlementNum(query3.current());
                }
                // Later TC rows of the same statement add to the line kept for it, rounded to 2
                // decimals; for example, 100.10 plus 200.20 gives 300.30.
                if (rows.containsKey(tbNo)) {
                    // 存在的话累加未开票金额和数量
                    var data = rows.get(tbNo);
                    // 防止金额类型有小数合计数出现精度错误
                    data.setValue("Amount_", Utils.roundTo(amount + data.getDouble("Amount_"), -2));
                    data.setValue("Num_", Utils.roundTo(num + data.getDouble("Num_"), -2));
                } else {
                    // 自动生成明细
                    var tags = tagMap.get(query3.getString("TBNo_"));
                    // First TC row of a statement: starts its invoice line with that statement's
                    // tags.
                    bodyData.append();
                    bodyData.setValue("TBNo_", tbNo);
                    bodyData.setValue("It_", 0);
                    bodyData.setValue("Subject_", "公路运输");
                    bodyData.setValue("Amount_", amount);
                    bodyData.setValue("Remark_", "");
                    bodyData.setValue("Tag1_", tags[0]);
                    bodyData.setValue("Tag2_", tags[1]);
                    bodyData.setValue("Tag3_", tags[2]);
                    bodyData.setValue("Num_", num);
                    // Unit codes 0 to 4 map to five unit names; any other code leaves Unit_ unset.
                    if ("0".equals(mainUnit)) {
                        bodyData.setValue("Unit_", "吨");
                    } else if ("1".equals(mainUnit)) {
                        bodyData.setValue("Unit_", "方");
                    } else if ("2".equals(mainUnit)) {
                        bodyData.setValue("Unit_", "件");
                    } else if ("3".equals(mainUnit)) {
                        bodyData.setValue("Unit_", "车");
                    } else if ("4".equals(mainUnit)) {
                        bodyData.setValue("Unit_", "台");
                    }
                    bodyData.setValue("Spec_", "公路运输");

                    // Later rows of the same statement update the line stored here.
                    rows.put(tbNo, bodyData.current());
                }
            }

            // 存放返回给前台的单据内容
            var head = dataSet.head();

            // 存在TC
            if (!bodyData.eof()) {
                // 循环往tc结算明细当中放入单价
                while (bodyData.fetch()) {
                    // 单价=未开票金额/数量，保留两位数字
                    if (bodyData.getDouble("Num_") != 0) {
                        // Unit price is amount divided by quantity, rounded to 2 decimals; for
                        // example, 300.30 over 3 gives 100.10.
                        bodyData.setValue("OriUP_", Utils.roundTo(bodyData.getDouble("Amount_") / bodyData.getDouble("Num_"), -2));
                    }
                }
                headData.setValue("ObjCode_", cusCode);
                // One invoice is created for all TC lines, and then those lines are imported into
                // it.
                var crInvoice = (SvrTranCRInvoice) Application.getBean(handle, SvrTranCRInvoice.class);
                var data = crInvoice.append(handle, headData);
                var IVTBNo = data.head().getString("TBNo_");
                var headIn = new DataRow();
                headIn.setValue("TBNo_", IVTBNo);
                headIn.setValue("SelectSource", bodyData.json());
                crInvoice.importDetailCR(handle, headIn);
                // 返回开票单号
                head.setValue("TBNo_", IVTBNo);
            }

            // 非运费单据按来源明细生成开票单
            if (!Utils.isEmpty(set)) {
                // The general path receives statement numbers as one comma-joined string.
                String srcNos = set.stream().collect(Collectors.joining(","));
                var invoice = (SvrTranCRInvoice) Application.getBean(SvrTranCRInvoice.class);
                var invoiceData = invoice.selectDetailCR(handle, DataRow.of("ObjCode_", cusCode, "tbNos", srcNos));
                // 加载对账单数据
                if (!invoiceData.eof()) {
                    // 生成开票单
                    var tbNo = invoice.append(handle, DataRow.of("ObjCode_", cusCode)).head().getString("TBNo_");
                    invoice.importDetailCR(handle,
                            DataRow.of("TBNo_", tbNo, "SelectSource", invoiceData.json()));
                    // When both paths create invoices, the head lists both numbers separated by a
                    // comma.
                    head.setValue("TBNo_", head.hasValue("TBNo_") ? String.format("%s,%s", head.getString("TBNo_"), tbNo) : tbNo);
                }
            }
            tx.commit();
        }
        return dataSet.setState(1);
    }

    /**
     * Appends manual lines to a statement. Each line's sign picks its side, tax is split out at
     * the customer rate, the line starts as 待冲账 with no billed amount, and the header totals are
     * recomputed.
     */
    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tbNo");
        var head = EntityOne.open(handle, CRBillHEntity.class, tbNo);
        if (head.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }
        var body = EntityMany.open(handle, CRBillBEntity.class, tbNo);

        //获取客户对应税率
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        //税率
        double taxRate = 0d;
        Optional<CusInfoEntity> cusOptional = cusBatch.get(head.get().getCusCode_());
        if (cusOptional.isPresent()) {
            taxRate = cusOptional.get().getTaxRate_();
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
        }

        List<CRBillBEntity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            CRBillBEntity item = new CRBillBEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setTBNo_(tbNo);
            // Numbering continues after the existing rows; for example, with 3 stored rows the
            // second new line gets 3 + 1 + 1 = 5.
            item.setIt_(body.size() + items.size() + 1);
            item.setSubject_(dataIn.getString("Subject_"));
            double amount = dataIn.getDouble("Amount_");
            item.setAmount_(amount);
            // A negative amount goes to the reduced side as a positive number; for example, -50
            // gives ReduceAmount_ 50 and AddAmount_ 0.
            if (amount < 0) {
                item.setReduceAmount_(Math.abs(amount));
                item.setAddAmount_(0d);
            } else {
                item.setReduceAmount_(0d);
                item.setAddAmount_(amount);
            }
            item.setBillAmount_(0d);
            item.setARStatus_(CRBillBEntity.ARStatusEnum.待冲账);
            // Tax is taken out of a tax-inclusive amount; for example, 113 at 0.13 gives 13.00 and
            // NotAmount_ 100.00.
            item.setTaxAmount_(Utils.roundTo(item.getAmount_() / (1 + taxRate) * taxRate, -2));
            item.setNotAmount_(Utils.roundTo(item.getAmount_() - item.getTaxAmount_(), -2));

            items.add(item);
        }
        body.insert(items);

        // 反向更新表头
        double notAmount = body.stream().mapToDouble(CRBillBEntity::getNotAmount_).sum();
        // Totals are taken over body after the insert.
        double amount = body.stream().mapToDouble(CRBillBEntity::getAmount_).sum();
        double billAmount = body.stream().mapToDouble(CRBillBEntity::getBillAmount_).sum();
        head.update(item -> {
            item.setNotAmount_(notAmount);
            item.setAmount_(amount);
            item.setBillAmount_(billAmount);
        });
        return new DataSet().setOk();
    }

    /**
     * Lists confirmed statement rows for the code in DeptCode_ (matched against CusCode_) in a
     * date range. ObjType_ 0 lists non-zero added amounts and any other value lists non-zero
     * reduced amounts. A final 合计 row carries the total.
     */
    public DataSet showAmountIncurred(IHandle handle, DataRow headIn) {
        var query = new MysqlQuery(handle);
        query.add("select h.TBDate_,h.TBNo_,b.It_,b.SrcTB_,b.SrcNo_,b.Subject_,b.Amount_,b.AddAmount_,b.ReduceAmount_ from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.CusCode_", headIn.getString("DeptCode_"));
        where.eq("h.Status_", TBStatusEnum.已生效);
        if (0 == headIn.getInt("ObjType_")) {
            // 增加金额
            where.neq("b.AddAmount_", 0);
        } else {
            // 减少金额
            where.neq("b.ReduceAmount_", 0);
        }
        where.build();

        query.openReadonly();
        DataSet dataSet = new DataSet();
        double amountSum = 0d;
        // The running total is rounded to 2 decimals after each row.
        while (query.fetch()) {
            dataSet.append().setValue("TBNo_", query.getString("TBNo_")).
                    setValue("It_", query.getString("It_")).
                    setValue("TBDate_", query.getFastDate("TBDate_"));
            dataSet.setValue("TBType_", TBType.of(query.getString("SrcTB_")).title());
            if ("不知道的单别".equals(dataSet.getString("TBType_"))) {
                dataSet.setValue("TBType_", "手工录入");
            }
            dataSet.setValue("SrcNo_", query.getString("SrcNo_")).
                    setValue("Subject_", query.getString("Subject_"));

            if (0 == headIn.getInt("ObjType_")) {
                // 增加金额
                dataSet.setValue("OriAmount_", query.getDouble("AddAmount_"));
            } else {
                // 减少金额
                dataSet.setValue("OriAmount_", query.getDouble("ReduceAmount_"));
            }
            // 获取金额总和
            amountSum = Utils.roundTo(amountSum + dataSet.getDouble("OriAmount_"), -2);
        }

        // Appended after the loop, so the total row is last even when no rows match.
        dataSet.append();
        dataSet.setValue("Subject_", "合计");
        dataSet.setValue("OriAmount_", amountSum);
        return dataSet.setOk();
    }

    /**
     * Withdraws a statement from workflow and sets it back to 未生效, unless it is already 已生效.
     */
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }

        EntityOne<CRBillHEntity> entity = EntityOne.open(handle, CRBillHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        CRBillHEntity crbill = entity.get();
        if (crbill.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }

        WorkflowConfig.updateFlowH_B(handle, tbNo);
        crbill.setStatus_(TBStatusEnum.未生效);
        crbill.post();
        return new DataSet().setOk();
    }

    /**
     * Builds print data for one statement. The head holds header values, customer names and corp
     * names, and the body holds the statement rows. Rows from BC sources are enriched from
     * Tranb1b, and rows from BE, AG and AI sources from Tranb2b. A statement without body rows
     * throws.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("对账单号为空！", Utils.isEmpty(tbNo));
        DataSet data = new DataSet();
        EntityOne<CRBillHEntity> entityH = EntityOne.open(handle, CRBillHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<CRBillBEntity> entityB = EntityMany.open(handle, CRBillBEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        // Groups source numbers by source type; rows without a source number are left out.
        var srcNoMap = entityB.stream().filter(f -> Utils.isNotEmpty(f.getSrcNo_())).collect(Collectors.groupingBy(CRBillBEntity::getSrcTB_,
                Collectors.mapping(CRBillBEntity::getSrcNo_, Collectors.toList())));

        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);

        CRBillHEntity entity = entityH.get();
        data.head().copyValues(entityH.current());
        data.head().setValue("CusShortName_", cus.getOrDefault(CusInfoEntity::getShortName_, entity.getCusCode_()));
        data.head().setValue("CusName_", cus.getOrDefault(CusInfoEntity::getName_, entity.getCusCode_()));
        data.head().setValue("AppName_", UserList.getName(entity.getAppUser_()));
        data.head().setValue("CorpName_", OurInfoList.getName(handle.getCorpNo()));
        data.head().setValue("CorpShortName_", OurInfoList.getShortName(handle.getCorpNo()));
        data.appendDataSet(entityB.dataSet());
        for (Map.Entry<String, List<String>> item : srcNoMap.entrySet()) {
            String tb = item.getKey();
            List<String> srcNos = item.getValue();
            var type = TBType.of(tb);
            // Types other than those listed keep the plain statement rows.
            switch (type) {
                case BC -> getReportDataB1B(handle, srcNos, data);
                case BE, AG, AI -> getReportDataB2B(handle, srcNos, data);
            }
        }
        return data.setOk();
    }

    /**
     * In one transaction, creates a statement for the customer and imports the selected sources
     * into it. It uses line-level import when EnableDetailCreateCRCP is on and document-level
     * import otherwise. isAuto suppresses the car-arrangement update in importTB.
     */
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet reconciliationCompleted(IHandle handle, DataRow headIn)
            throws CusNotFindException, DataException, WorkingException {
        String tbNo;
        String selectSource = headIn.getString("SelectSource");

        try (Transaction tx = new Transaction(handle)) {
            var dataSet = append(handle, DataRow.of("CusCode_", headIn.getString("CusCode_")));
            tbNo = dataSet.head().getString("TBNo_");

            if (EnableDetailCreateCRCP.isOn(handle)) {
                importSrcTBDetail(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource));
            } else {
                importTB(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource, "isAuto", Boolean.TRUE));
            }
            tx.commit();
        }

        var dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Copies item details from sale lines onto statement rows matched by SrcNo_ and SrcIt_. Sale
     * lines with no matching row are ignored.
     */
    private void getReportDataB1B(IHandle handle, List<String> srcNos, DataSet data) {
        if (Utils.isEmpty(srcNos)) {
            return;
        }
        var entity = EntityMany.open(handle, Tranb1bEntity.class, where -> {
            where.in("TBNo_", srcNos);
        });
        if (entity.isEmpty()) {
            return;
        }
        for (Tranb1bEntity item : entity) {
            String tbNo = item.getTBNo_();
            Integer it = item.getIt_();
            if (data.locate("SrcNo_;SrcIt_", tbNo, it)) {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Num_", item.getNum_());
                data.setValue("OriUP_", item.getOriUP_());
                data.setValue("Unit_", item.getUnit_());
                data.setValue("PartCode_", item.getPartCode_());
                // TBName_ is the title of the type read from a two-character slice of the document
                // number taken by Utils.copy.
                data.setValue("TBName_", TBType.of(Utils.copy(tbNo, 1, 2)).title());
                data.setValue("ManageNo_", item.getManageNo_());
            }
        }
    }

    /**
     * Same enrichment as getReportDataB1B, from Tranb2b lines.
     */
    private void getReportDataB2B(IHandle handle, List<String> srcNos, DataSet data) {
        if (Utils.isEmpty(srcNos)) {
            return;
        }
        var entity = EntityMany.open(handle, Tranb2b.class, where -> {
            where.in("TBNo_", srcNos);
        });
        if (entity.isEmpty()) {
            return;
        }
        for (Tranb2b item : entity) {
            String tbNo = item.getTBNo_();
            Integer it = item.getIt_();
            if (data.locate("SrcNo_;SrcIt_", tbNo, it)) {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Num_", item.getNum_());
                data.setValue("OriUP_", item.getOriUP_());
                data.setValue("Unit_", item.getUnit_());
                data.setValue("PartCode_", item.getPartCode_());
                data.setValue("TBName_", TBType.of(Utils.copy(tbNo, 1, 2)).title());
                data.setValue("ManageNo_", item.getManageNo_());
            }
        }
    }

    /**
     * Plugin that applyForInvoicing uses to read a settlement quantity; only one implementation is
     * taken, through getPluginsOne.
     */
    public interface SvrTranCRBill_Invoicing extends PluginsImpl {

        /**
         * Receives a joined crbillb and p_arrange_car row. The result becomes Num_ and is summed
         * per statement.
         */
        double getSettlementNum(DataRow data);
    }

    /**
     * 插件：获取其他模块的数据并返回
     */
    public interface SvrTranCRBill_getBCDetailImpl extends PluginsImpl {

        /**
         * 根据查询条件获取其他模块的数据
         *
         * @param handle 数据库
         * @param headIn 查询条件
         */
        DataSet getDataSet(IHandle handle, DataRow headIn);
    }

}
