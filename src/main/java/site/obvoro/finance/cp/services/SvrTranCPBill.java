package site.obvoro.finance.cp.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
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
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.IBillSource.ToBillTypeEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.InvoiceMonthAmountEntity;
import site.obvoro.common.core.entity.Trana2b;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.CPIVAmountBook;
import site.obvoro.common.finance.CPIVAmountData;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.FinanceTools.CreateType;
import site.obvoro.common.finance.SvrCpBillType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.config.SvrArrangeCarModifyChild_Center;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CPBillHEntity;
import site.obvoro.common.finance.entity.CpbillTypeEntity;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.task.ProducerHandle;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.ap.services.TAppTranAP;
import site.obvoro.finance.plugins.ISvrTranCRCPAPBill_UpdateStatus;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives each Spring lookup a fresh instance. The only state the instance holds is
 * the injected currencyRate.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-15")
public class SvrTranCPBill implements IService {
    /**
     * Used only by createCPBill, to log the two cases where it returns success without creating a
     * bill.
     */
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SvrTranCPBill.class);

    /**
     * Supplies the default currency when the company has not ordered the FrmCurrencyRate menu;
     * read by append and sourceToPay.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Lists bill headers with the supplier short name. Filters come from headIn: date range,
     * number, supplier, status, invoice status, free text and detail ManageNo_. Headers in 已送签
     * status also get their workflow audit record in CheckRecord. The result is read-only with
     * state 1.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,h.TBNo_,h.SupCode_,h.TBDate_,h.DueDate_,h.CreateType_,h.Amount_,h.Currency_,h.BillAmount_,");
        ds.add("h.ManageNo_,h.Remark_,c.ShortName_ as SupName_,h.Status_,h.PrintTimes_,h.InvoiceStatus_,h.InvoiceNo_");
        ds.add("from %s h", "cpbillh");
        // Because this is an inner join, a bill whose SupCode_ has no supinfo row in the same
        // company is left out of the list.
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=C.Code_", "supinfo");
        // The data row set here supplies the values for the one-argument eq calls that follow, so
        // TBNo_ and SupCode_ are filtered only when headIn carries them.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.TBNo_").eq("h.SupCode_");
        // Enum ordinals are never negative, so any negative Status_ takes the else branch. -2
        // means "everything except 已作废". Other negative values add no status condition. A value at
        // or above the ordinal of 未生效 matches that exact status.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("h.Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("h.Status_", TBStatusEnum.已作废);
            }
        }
        if (headIn.hasValue("InvoiceStatus_")) {
            where.eq("h.InvoiceStatus_", headIn.getInt("InvoiceStatus_"));
        }
        // The search text is one AND group of three OR-ed LIKE conditions, so a hit in the number,
        // remark or manage number is enough.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.Remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.ManageNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // This clause is added as raw text after where.build(), so it must stay after build and
        // before the order by. It keeps headers that have at least one detail row whose ManageNo_
        // contains the text. Note the lowercase key manage_no_, which is separate from the
        // header's ManageNo_.
        if (headIn.hasValue("manage_no_")) {
            ds.add("and exists(select UID_ from %s b", "cpbillb");
            ds.add("where b.CorpNo_='%s' and b.TBNo_=h.TBNo_ and b.ManageNo_ like '%%%s%%')", handle.getCorpNo(), escapeSqlText(headIn.getString("manage_no_")));
        }
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        // Each fetched row is checked, and only rows in 已送签 call the workflow service.
        // getHeadOutElseThrow makes one failing call abort the whole search.
        while (ds.fetch()) {
            if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", ds.getString("TBNo_"), "data", "")).getHeadOutElseThrow().getString("result");
                // Every <br> in the audit text is replaced by &nbsp; before the text is stored in
                // the row.
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setState(1).disableStorage();
    }

    /**
     * Creates a new bill header for a supplier and returns its number in the head as TBNo_. For
     * 随单生成 and 自动生成 requests it first looks for a non-voided bill with the caller's CPNo_ and the
     * matching type. If one exists it returns that number, so repeat calls do not create
     * duplicates.
     */
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws SupNotFindException, DataException {
        // stopRun throws when its condition is true, so a business-center account set is refused
        // before anything is read. modify, importTB, importSrcTBDetail and updateStatus make the
        // same check.
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
        String supCode = headIn.getString("SupCode_");
        // A missing supplier raises SupNotFindException. The entity is needed for the due date and
        // currency below.
        SupInfoEntity entity = EntityOne.open(handle, SupInfoEntity.class, supCode)
                .getElseThrow(() -> new SupNotFindException(supCode));
        // Computed eagerly but used only when headIn has no DueDate_.
        String dueDate = getDueDate(entity);
        DataSet dataOut = new DataSet();
        FinanceTools.CreateType createType = headIn.getEnum("CreateType_", CreateType.class);
        // The new number is taken here, before the duplicate checks. The 随单生成 and 自动生成 branches
        // may still return an existing number instead.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CP);
        CpbillTypeEntity entityCpType = SvrCpBillType.getDefaultCpType(handle);

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "cpbillh");

        // In this branch the SQL compares CreateType_ with the literal 1; the next branch uses 2.
        // Both exclude 已作废 bills.
        if (createType == CreateType.随单生成) {
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlText(headIn.getString("CPNo_")));
            dsH.add("and CreateType_=1 and Status_<>%d", TBStatusEnum.已作废.ordinal());
            dsH.open();
            if (!dsH.eof()) {
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else if (createType == CreateType.自动生成) {
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlText(headIn.getString("CPNo_")));
            dsH.add("and CreateType_=2 and Status_<>%d", TBStatusEnum.已作废.ordinal());
            dsH.open();
            if (!dsH.eof()) {
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else {
            // Manual creation checks the freshly built number itself, and a clash is reported as a
            // validation error instead of overwriting a header.
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            dsH.open();
            if (!dsH.eof()) {
                throw new DataValidateException(String.format("应付对账单 %s 已存在，请重新新增！", tbNo));
            }
        }

        // Status_ is not set here, so the new header takes whatever the table supplies.
        dsH.append();
        dsH.setValue("CorpNo_", handle.getCorpNo());
        dsH.setValue("TBNo_", tbNo);
        // TBDate_ defaults to today when the caller gives none.
        dsH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
        dsH.setValue("SupCode_", supCode);
        // A company that ordered the FrmCurrencyRate menu bills in the supplier's own currency;
        // otherwise it uses the system default.
        dsH.setValue("Currency_", CusMenus.isOrderMenu(handle, "FrmCurrencyRate") ? entity.getCurrency_() : currencyRate.DefaultCurrency());
        dsH.setValue("DueDate_", headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : dueDate);
        dsH.setValue("CreateType_", createType);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        if (headIn.hasValue("ManageNo_")) {
            dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        }
        // A new bill always starts with the default bill type; modify can change it later.
        dsH.setValue("CpBillType_", entityCpType.getType_code_());
        dsH.post();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    // 按供应商付款天数推算到期日；设有固定付款日时，取当月或次月的该日
    private String getDueDate(SupInfoEntity entity) {
        // Null PayDays_ and ApDay_ both count as 0. PayDays_ is added to today to get arDate, and
        // ApDay_ 0 means there is no fixed payment day, so arDate's own date is returned.
        int monthDay = entity.getPayDays_() != null ? entity.getPayDays_().intValue() : 0;
        int apDay = entity.getApDay_() != null ? entity.getApDay_().intValue() : 0;
        FastDate arDate = new FastDate().inc(DateType.Day, monthDay).toFastDate();

        String dueDate = arDate.getDate();

        if (apDay != 0) {
            // Example: arDate falls on day 25 and ApDay_ is 15. Since 25 > 15, the due date is the
            // 15th of the next month. If arDate falls on day 10 instead, it is the 15th of the
            // same month.
            if (arDate.get(DateType.Day) > apDay) {
                // Days below 10 are zero-padded by hand to keep the yyyy-MM-dd shape, so ApDay_ 5
                // gives "-05". No clamping is needed because every month has those days.
                if (apDay < 10) {
                    dueDate = arDate.inc(DateType.Month, 1).format("yyyy-MM") + "-0" + apDay;
                } else {
                    FastDate nextMonth = arDate.inc(DateType.Month, 1);
                    // Days from 10 upward are clamped to the month's last day. ApDay_ 31 becomes
                    // 30 in a 30-day month and 28 or 29 in February.
                    dueDate = nextMonth.format("yyyy-MM") + "-" + Math.min(apDay, nextMonth.toMonthEof().get(DateType.Day));
                }
            } else {
                if (apDay < 10) {
                    dueDate = arDate.format("yyyy-MM") + "-0" + apDay;
                } else {
                    dueDate = arDate.format("yyyy-MM") + "-" + Math.min(apDay, arDate.toMonthEof().get(DateType.Day));
                }
            }
        }
        return dueDate;
    }

    /**
     * Returns the bill's detail rows with the header values copied into the dataset head. The
     * header is enriched with the bill type name, the enable_init_ flag, user names, the supplier
     * short name and a Version_ label. Each row gets a source type title, an income amount and any
     * plugin value.
     */
    @DataValidate(value = "TBNo_", message = "应付对账单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);
        // The bill type is read from the header's CpBillType_ so the page can show its name and
        // whether it is an opening-balance type.
        CpbillTypeEntity entityCpType = SvrCpBillType.getCpType(handle, dsH.getString("CpBillType_"));
        dsH.setValue("CpBillTypeName_", entityCpType.getType_name_());
        dsH.setValue("enable_init_", entityCpType.getEnable_init_());

        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        String updateUser = dsH.getString("UpdateUser_");
        dsH.setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        dsH.setValue("AppName_", UserList.getName(appUser));
        dsH.setValue("SupName_", sup.getOrDefault(SupInfoEntity::getShortName_, dsH.getString("SupCode_")));
        // Version_ is set only when ChangeVersion_ is present and nonzero; ChangeVersion_ 3 gives
        // "v3".
        if (dsH.current().hasValue("ChangeVersion_") && dsH.getInt("ChangeVersion_") != 0) {
            dsH.setValue("Version_", "v" + dsH.getString("ChangeVersion_"));
        }
        dsB.head().copyValues(dsH.current());
        // Plugins are loaded once, outside the row loop.
        List<SvrTranCPBill_downloadImpl> pluginsList = PluginsFactory.getPluginsList(handle, SvrTranCPBill_downloadImpl.class);
        while (dsB.fetch()) {
            // TBType.of gives the title 不知道的单别 for a code it does not know, which covers rows
            // entered by hand without SrcTB_. Those are relabelled 手工录入. getCPYMDetail and
            // showAmountIncurred use the same mapping.
            dsB.setValue("TBName_", TBType.of(dsB.getString("SrcTB_")).title());
            if ("不知道的单别".equals(dsB.getString("TBName_"))) {
                dsB.setValue("TBName_", "手工录入");
            }
            // IncAmount_ is Amount_ minus CostAmount_, rounded to two decimals. For example,
            // 100.00 − 83.456 = 16.544, which becomes 16.54.
            dsB.setValue("IncAmount_", Utils.roundTo(dsB.getDouble("Amount_") - dsB.getDouble("CostAmount_"), -2));
            // Each plugin overwrites unload_pound_list_, so with several plugins the last one
            // wins. With none the field is never set.
            for (SvrTranCPBill_downloadImpl plugins : pluginsList) {
                dsB.setValue("unload_pound_list_", plugins.download_getUnloadPoundList(dsB.current()));
            }
        }
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * Saves edits to a draft or pending bill. Detail rows that are absent from dataIn are deleted
     * and their sources released. Kept rows take Remark_ and Subject_ from the input. Header
     * totals are summed from the input, and It_ is renumbered. Plugins are then notified about any
     * TC-sourced rows that were removed.
     */
    @DataValidate(value = "TBNo_", message = "结账单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        String cpBillType = headIn.getString("CpBillType_");
        // The requested bill type must exist, otherwise the edit is refused before the header is
        // touched.
        EntityOne<CpbillTypeEntity> entityCpType = EntityOne.open(handle, CpbillTypeEntity.class, cpBillType)
                .isEmptyThrow(() -> new DataValidateException("应付类型不存在！"));

        // For an opening-balance type, the caller's TBDate_ is replaced by the first day of the
        // configured initial accounting year-month. This matches the date rule that updateStatus1
        // enforces on confirmation.
        if (entityCpType.get().getEnable_init_()) {
            String YearMonth = ((AccInitYearMonth) Application.getBean(AccInitYearMonth.class)).getValue(handle);
            FastDate initDate = new Datetime(YearMonth).toMonthBof().toFastDate();
            headIn.setValue("TBDate_", initDate);
        }

        // Only 已生效 blocks editing here; bills in other statuses reach the update below.
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException("已确认的单据不可以进行修改保存！");
        }

        dsH.edit();
        // TBDate_ and DueDate_ change only when supplied. ManageNo_ and Remark_ are written from
        // the input unconditionally.
        if (headIn.hasValue("TBDate_")) {
            dsH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        }
        if (headIn.hasValue("DueDate_")) {
            dsH.setValue("DueDate_", headIn.getFastDate("DueDate_"));
        }
        dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        dsH.setValue("Remark_", headIn.getString("Remark_"));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("CpBillType_", cpBillType);
        dsH.post();
        // The loop calls next only for kept rows. After delete it goes straight back to the eof
        // test, relying on the cursor then resting on the following row.
        dsB.first();
        List<String> srcNos = new ArrayList<>();
        while (!dsB.eof()) {
            // A row survives when its It_ appears among the input rows; all other rows are
            // removed.
            if (dataIn.locate("It_", dsB.getInt("It_"))) {
                dsB.next();
                continue;
            }
            // TC source numbers of removed rows are collected for the plugin callbacks at the end.
            if (TBType.TC.name().equals(dsB.getString("SrcTB_"))) {
                srcNos.add(dsB.getString("SrcNo_"));
            }
            // Rows with a source tell that source they are detached by writing the bill number
            // with 未生效. Rows entered by hand have no SrcTB_ and are skipped.
            if (!Utils.isEmpty(dsB.getString("SrcTB_"))) {
                IBillSource obj = IBillSource.getBean(dsB.getString("SrcTB_"));
                obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.未生效);
            }
            dsB.delete();
        }
        double amount = 0;
        double ivAmount = 0;
        double notAmount = 0;
        dataIn.first();
        // Totals come from the input rows, not from the rows left in dsB. An input row counts
        // toward the header even if its It_ matched nothing.
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            if (dsB.locate("It_", it)) {
                dsB.edit();
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
                dsB.post();
            }
            amount = amount + dataIn.getDouble("Amount_");
            notAmount = notAmount + dataIn.getDouble("NotAmount_");
            ivAmount = ivAmount + dataIn.getDouble("IVAmount_");
        }
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("IVAmount_", ivAmount);
        dsH.post();
        // Each row visited gets It_ equal to its record number, so after deleting the second of
        // three rows the rest read 1 and 2.
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        // Callbacks run only when TC rows were removed. The center plugins are called only in
        // business-center mode.
        if (!Utils.isEmpty(srcNos)) {
            for (SvrArrangeCarCreateCP_Interface plugins : PluginsFactory.getPluginsList(handle, SvrArrangeCarCreateCP_Interface.class)) {
                plugins.callbackPayExpense(handle, srcNos);
                plugins.callbackPayeeCredits(handle, srcNos, false);
            }
            if (EnableBusiCenterMode.isOn(handle)) {
                for (SvrArrangeCarModifyChild_Center plugins : PluginsFactory.getPluginsList(handle, SvrArrangeCarModifyChild_Center.class)) {
                    plugins.updateArrangeCar(handle, srcNos);
                }
            }
        }
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * Prepares text for the quoted SQL literals built with String.format. Null becomes an empty
     * string, each backslash is doubled, then each single quote is doubled, so a'b\c becomes
     * a''b\\c.
     */
    private static String escapeSqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Shared loader for one bill. Both queries are cleared first, so callers can reuse the same
     * objects, as updateStatus0 does when it reloads midway. A missing header throws; an empty
     * detail is allowed, and callers check it themselves where it matters.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "cpbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlText(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format("找不到单据编号：%s", tbNo));
        }

        dsB.clear();
        dsB.add("select * from %s", "cpbillb");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlText(tbNo));
        dsB.open();
    }

    @DataValidates({
            @DataValidate(value = "TBDate_From", message = "起始时间不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！"),
            @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    })
    public DataSet selectSourceTB(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "cpbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlText(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format("找不到单据编号：%s", tbNo));
        }
        headIn.setValue("SupCode_", dsH.getString("SupCode_"));

        DataSet data = selectSourceToCP(handle, headIn);
        return data.setState(1);
    }

    @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！")
    public DataSet selectSourceToCP(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("SupCode_");
        FastDate fromDate = headIn.getFastDate("TBDate_From");
        FastDate tbDate = headIn.getFastDate("TBDate_To");

        IBillSource.ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);

        DataSet data = new DataSet();
        String[] billSources = Application.getContext().getBeanNamesForType(IBillSource.class);
        for (String source : billSources) {
            IBillSource obj = Application.getBean(source, IBillSource.class);

            DataSet apSource = obj.apSource(handle, supCode, fromDate, tbDate, headIn.getString("Currency_"), toBill);

            if (apSource != null) {
                // With SearchText_, only rows whose TBNo_, BankAccount or Remark_ contains the
                // trimmed text are copied. This is a plain, case-sensitive substring test in Java,
                // not SQL.
                if (headIn.hasValue("SearchText_")) {
                    String searchText = headIn.getString("SearchText_").trim();
                    while (apSource.fetch()) {
                        if (apSource.getString("TBNo_").contains(searchText)
                                || apSource.getString("BankAccount").contains(searchText)
                                || apSource.getString("Remark_").contains(searchText)) {
                            data.append();
                            data.copyRecord(apSource.current());
                        }
                    }
                } else {
                    data.appendDataSet(apSource);
                }
            }
        }

        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (data.fetch()) {
            data.setValue("TBName_", TBType.of(data.getString("TB_")).title());
            data.setValue("ShortName_", supBatch.getOrDefault(g -> g.getShortName_(), data.getString("SupCode_")));
        }

        data.setSort(new String[]{"TBDate_ ", "TBNo_"});

        return data.setState(1);
    }

    /**
     * Adds one detail row per selected source document that is not yet on the bill. Each new row's
     * source is told it now belongs to the bill with status 已生效. The header totals are then
     * recomputed from every detail row.
     */
    @DataValidate(value = "TBNo_", message = "应付对账单号不允许为空！")
    public DataSet importTB(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException, DataValidateException {
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        String supCode = dsH.getString("SupCode_");
        IBillSource.ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        // SelectSource is a JSON dataset. When it yields no rows, every candidate from every bean
        // up to the bill's TBDate_, with no lower date bound, is imported instead.
        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
        if (data.eof()) {
            String[] billSources = Application.getContext().getBeanNamesForType(IBillSource.class);
            for (String source : billSources) {
                IBillSource obj = Application.getBean(source, IBillSource.class);
                DataSet s = obj.apSource(handle, supCode, null, dsH.getFastDate("TBDate_"), dsH.getString("Currency_"), toBill);
                if (s != null) {
                    data.appendDataSet(s);
                }
            }
        }
        data.first();
        while (data.fetch()) {
            // Rows are matched by SrcNo_, so a document already on the bill is skipped and a
            // repeated import adds nothing.
            if (!dsB.locate("SrcNo_", data.getString("TBNo_"))) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("It_", dsB.recNo());
                dsB.setValue("SrcTB_", data.getString("TB_"));
                dsB.setValue("SrcNo_", data.getString("TBNo_"));
                dsB.copyRecord(data.current(), new String[]{"Subject_", "BankAccount_", "BankNo_", "BankName_", "Remark_"});
                dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
                dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
                dsB.setValue("Amount_", data.getDouble("Amount_"));
                dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
                // A row of type AP whose Amount_ equals its BillAmount_ exactly (a double
                // comparison) is marked 自动冲账.
                if (data.getDouble("Amount_") == data.getDouble("BillAmount_") && TBType.AP.name().equals(data.getString("TB_"))) {
                    dsB.setValue("APStatus_", CPBillBEntity.APStatusEnum.自动冲账);
                }
                dsB.setValue("TaxAmount_", data.getDouble("TaxAmount_"));
                // NotAmount_ is the amount net of tax; for example, 113 − 13 gives 100.
                dsB.setValue("NotAmount_", data.getDouble("Amount_") - data.getDouble("TaxAmount_"));
                dsB.setValue("OriginalAmount_", data.getDouble("Amount_"));
                dsB.post();
                IBillSource obj = IBillSource.getBean(dsB.getString("SrcTB_"));
                obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
            }
        }
        // The sums cover old and new rows alike. IVAmount_ is not recomputed here.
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
        return new DataSet().setState(1);
    }

    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet importSrcTBDetail(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        String supCode = dsH.getString("SupCode_");
        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
        // An empty selection is refused before any lookup.
        DataValidateException.stopRun("您没有选择对账数据，请选择！", data.eof());

        DataRow current = data.current();
        // verifyData is called for the row current after parsing, using the bean of that row's
        // TB_.
        IBillSource bean = IBillSource.getBean(current.getString("TB_"));
        bean.verifyData(handle, current);
        DataSet dataList = new DataSet();
        String[] billSources = Application.getContext().getBeanNamesForType(IBillSource.class);
        for (String source : billSources) {
            IBillSource obj = Application.getBean(source, IBillSource.class);
            // This call uses the apSource overload without dates, so the comparison below is made
            // against every open line of the supplier in this currency.
            DataSet arSource = obj.apSource(handle, supCode, dsH.getString("Currency_"), headIn.getEnum("ToBill_", ToBillTypeEnum.class));
            if (arSource != null) {
                dataList.appendDataSet(arSource);
            }
        }

        Map<String, List<DataRow>> srcNoMap = data.records().stream()
                .collect(Collectors.groupingBy(item -> item.getString("TBNo_")));

        Map<String, List<DataRow>> srcNoSourceMap = dataList.records().stream()
                .collect(Collectors.groupingBy(item -> item.getString("TBNo_")));

        // 所选业务单的明细必须与来源明细数量一致
        for (Map.Entry<String, List<DataRow>> entry : srcNoMap.entrySet()) {
            // Example: a document with three open lines, of which only two are selected, gives
            // sizes 2 and 3 and is refused. A selected document that is not among the open lines
            // at all is refused too.
            String srcNo = entry.getKey();
            List<DataRow> srcList = srcNoSourceMap.get(srcNo);
            DataValidateException.stopRun(String.format("业务单：%s，请选择该业务单所有明细，在进行对账！", srcNo), srcList == null || srcList.size() != entry.getValue().size());
        }

        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // A tax rate of 1 or more is read as a percentage: 13 becomes 0.13 and 0.13 stays as it
        // is. An exact 1 becomes 0.01. An unknown supplier leaves the rate at 0.
        double taxRate = 0;
        Optional<SupInfoEntity> supOptional = supBatch.get(supCode);
        if (supOptional.isPresent()) {
            taxRate = supOptional.get().getTaxRate_();
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
        }

        while (data.fetch()) {
            // Deduplication is on the pair of source number and line, so two lines of one document
            // can both be imported, but the same line cannot be imported twice.
            if (!dsB.locate("SrcNo_;SrcIt_", data.getString("TBNo_"), data.getString("It_"))) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("It_", dsB.recNo());
                dsB.setValue("SrcTB_", data.getString("TB_"));
                dsB.setValue("SrcNo_", data.getString("TBNo_"));
                dsB.setValue("SrcIt_", data.getString("It_"));
                dsB.copyRecord(data.current(), new String[]{"Subject_", "BankAccount_", "BankNo_", "BankName_", "Remark_"});
                dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
                dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
                dsB.setValue("Amount_", data.getDouble("Amount_"));
                dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
                if (data.getDouble("Amount_") == data.getDouble("BillAmount_") && TBType.AP.name().equals(data.getString("TB_"))) {
                    dsB.setValue("APStatus_", CPBillBEntity.APStatusEnum.自动冲账);
                }
                // Tax is backed out of the tax-inclusive amount: 113 at a rate of 0.13 gives 113 /
                // 1.13 × 0.13 = 13.00, so NotAmount_ becomes 100.00.
                dsB.setValue("TaxAmount_", Utils.roundTo((data.getDouble("Amount_") / (1 + taxRate) * taxRate), -2));
                dsB.setValue("NotAmount_", data.getDouble("Amount_") - dsB.getDouble("TaxAmount_"));
                dsB.setValue("OriginalAmount_", data.getDouble("Amount_"));
                // Subject_ is built from description, spec, unit, unit price and quantity, and cut
                // to its first 240 characters.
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
     * Plugin hook that download calls once per detail row to get a value for unload_pound_list_.
     */
    public interface SvrTranCPBill_downloadImpl extends PluginsImpl {
        double download_getUnloadPoundList(DataRow data);
    }

    /**
     * Plugin contract for the arrange-car side. modify and updateStatus3 call the callback methods
     * on TC numbers, and updateStatus reads checkPayeeCredits after a confirmation. The default
     * bodies do nothing, and the default checkPayeeCredits returns null, which means no message is
     * sent.
     */
    public interface SvrArrangeCarCreateCP_Interface extends PluginsImpl {
        void reconciliation(IHandle handle, String TBNo_, List<String> srcNos) throws ServiceException, DataException;

        void writeBackBook(IHandle handle, String TBNo_) throws ServiceException, DataException;

        default void callbackPayExpense(IHandle handle, List<String> TBNo_) {
        }

        default String checkPayeeCredits(IHandle handle, List<String> TBNo_) throws DataException {
            return null;
        }

        default void callbackPayeeCredits(IHandle handle, List<String> TBNo_, boolean checkArrange) {
        }
    }

    /**
     * Unlike the other hooks, this is not a PluginsImpl. updateStatus gathers every Spring bean of
     * this type and calls execute with the new status.
     */
    public interface SvrArrangeCarToCP_Interface {
        public void execute(IHandle handle, String tbNo, TBStatusEnum status);
    }

    /**
     * Optional single plugin. updateStatus1 calls it with the bill number and supplier code after
     * the date checks and before any book posting, so it can veto a confirmation.
     */
    public interface SrvTranCPBill_UpdateStatus1Check extends PluginsImpl {
        void check(IHandle handle, String tbNo, String fplCode) throws ServiceExecuteException, DataValidateException;
    }

    @DataValidate(value = "TBNo_", message = "结账单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));

        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        boolean result;
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // Only 未生效, 已生效 and 已作废 are accepted here; any other requested status, 已送签 included,
            // is refused.
            switch (status) {
                case 未生效:
                    result = updateStatus0(handle, cdsTranH, cdsTranB, headIn);
                    break;
                case 已生效:
                    result = updateStatus1(handle, cdsTranH, cdsTranB, headIn);
                    break;
                case 已作废:
                    result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status.ordinal()));
            }

            // Each of the three branches either returns true or throws, so this block runs
            // whenever no exception occurred.
            if (result) {
                // WorkFlow_ is set by updateStatus1 when the bill is sent for approval instead of
                // being confirmed. The plugins are then skipped, but the status change is still
                // committed.
                if (!headIn.getBoolean("WorkFlow_")) {
                    for (ISvrTranCRCPAPBill_UpdateStatus plugins : PluginsFactory.getPluginsList(handle, ISvrTranCRCPAPBill_UpdateStatus.class)) {
                        plugins.updateStatus_after(handle, TBType.CP, status, cdsTranB);
                    }
                    ApplicationContext context = Application.getContext();
                    Collection<SvrArrangeCarToCP_Interface> cpInterfaces = context.getBeansOfType(SvrArrangeCarToCP_Interface.class).values();
                    for (SvrArrangeCarToCP_Interface cpInterface : cpInterfaces) {
                        cpInterface.execute(handle, tbNo, status);
                    }
                }
                tx.commit();
            }
        }
        // This part runs after the commit. The bill is reloaded because the queries used inside
        // the transaction are scoped to that block.
        if (result && !headIn.getBoolean("WorkFlow_")) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
            // isCpInit is written into headIn by updateStatus0 and updateStatus1 for
            // opening-balance types, whose source documents are not queued for accounting.
            // updateStatus3 does not set it.
            if (!headIn.getBoolean("isCpInit")) {
                AcSourceDataEntity.TbStateEnum tse;
                // Maps the bill status to the accounting source state: draft for 未生效, effective
                // for 已生效, void for 已作废.
                switch (status) {
                    case 未生效:
                    case 已送签:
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
                while (cdsTranB.fetch()) {
                    TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
                    // A row is queued only when a transfer bean exists for its source type and CP.
                    // The header date is sent along with the state.
                    ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CP);
                    if (bean != null) {
                        bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"), tbType, state);
                    }
                }
            }
            // Distinct TC source numbers on the bill; they feed both the center plugins and the
            // payee-credit check below.
            List<String> srcNos = cdsTranB.records().stream().filter(f -> TBType.TC.name().equals(f.getString("SrcTB_"))).map(m -> m.getString("SrcNo_")).distinct().collect(Collectors.toList());
            // Callers that pass isAuto skip the center update; otherwise it needs TC rows and
            // business-center mode.
            if (!headIn.getBoolean("isAuto") && !Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
                for (SvrArrangeCarModifyChild_Center plugins : PluginsFactory.getPluginsList(handle, SvrArrangeCarModifyChild_Center.class)) {
                    plugins.updateArrangeCar(handle, srcNos);
                }
            }
            if (status == TBStatusEnum.已生效) {
                for (SvrArrangeCarCreateCP_Interface item : PluginsFactory.getPluginsList(handle, SvrArrangeCarCreateCP_Interface.class)) {
                    String checkPayeeCredits = item.checkPayeeCredits(handle, srcNos);
                    if (Utils.isNotEmpty(checkPayeeCredits)) {
                        // Each plugin that returns non-empty text produces one message to the
                        // current user.
                        new MVDefaultSender(handle.getUserCode(), "收款人每月免税额度信息", "收款人每月免税额度信息<br/>").append(checkPayeeCredits).send(new ProducerHandle());
                    }
                }
            }
        }
        DataSet data = new DataSet();
        // Echoes WorkFlow_ so the caller can tell whether the bill was sent for approval instead
        // of confirmed.
        data.head().setValue("WorkFlow_", headIn.getBoolean("WorkFlow_"));
        return data.setOk();
    }

    /**
     * User-driven revert: permission and manual-creation checks apply, and no source type is
     * excluded from payment voiding.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn)
            throws ServiceException, DataException {
        return updateStatus0(handle, cdsTranH, cdsTranB, headIn, false, "");
    }

    /**
     * Returns a confirmed bill to 未生效. It checks permission (unless isAsync), workflow, status,
     * creation type, the closed month and payment applications. A first pass validates each row
     * and voids payments already offset against it. A second pass clears Final_ and posts the
     * negated book entries. Finally the header is marked draft.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn,
                                  boolean isAsync, String srcTb) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun("您没有应付对账单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);

        String tbNo = headIn.getString("TBNo_");

        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        boolean isManual = cdsTranH.getEnum("CreateType_", CreateType.class) == CreateType.手动建立;
        // The workflow flag is read for CP bills, and only manual bills with workflow enabled have
        // their flow status updated. This happens before the status checks below.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.CP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled && isManual) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException("不可以重复撤消单据！");
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // Bills created by 历史结转 can never be reverted, not even on the async path.
        if (cdsTranH.getEnum("CreateType_", CreateType.class) == CreateType.历史结转) {
            throw new DataValidateException("此单据由历史数据结转生成，不允许撤销！");
        }

        // A bill created from a source document can be reverted only on the async path, which
        // cancelCPBill uses. A user is told to revert the source document instead.
        if (!isManual && !isAsync) {
            throw new DataValidateException(String.format("此单据 %s 不是手动建立，不允许撤销! 请撤销对应原始单据 %s", tbNo, cdsTranB.getString("SrcNo_")));
        }
        // The bill month, for example 202403 from the header date, is checked against the
        // financial close before anything changes.
        TAppACLockedSet.checkFinancialColse(handle, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (!isAsync) {
            verifyPF(handle, cdsTranH);
        }
        CpbillTypeEntity entityCpType = SvrCpBillType.getCpType(handle, cdsTranH.getString("CpBillType_"));
        boolean isCpInit = entityCpType.getEnable_init_();
        // Stored in headIn so updateStatus and cancelCPBill can skip the accounting queue for
        // opening-balance bills.
        headIn.setValue("isCpInit", isCpInit);

        // Both books post in the bill's month. Entries are collected in the second pass and
        // executed once.
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        um.addBook(new CPIVAmountBook());

        // 先校验各明细是否允许撤销，非手动建立且已冲账的明细同时撤销并作废对应付款单
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            ITransferAcc bean = ITransferAcc.getBean(TBType.of(cdsTranB.getString("SrcTB_")), TBType.CP);
            // A row already transferred to accounting blocks a user revert. The async path carries
            // on.
            if (bean != null && bean.isToAccAP(handle, cdsTranB.getString("SrcNo_"))) {
                if (!isAsync) {
                    throw new DataValidateException(String.format("业务单据：%s已抛转至财务不允许撤销！", cdsTranB.getString("SrcNo_")));
                }
            }
            // Any invoiced amount on any row blocks the revert, async or not.
            if (cdsTranB.getDouble("IVAmount_") != 0) {
                throw new DataValidateException(String.format("单据 %s-%s 已开票，不允许撤销！", cdsTranB.getString("TBNo_"), cdsTranB.getString("It_")));
            }

            // An offset row on a manual bill blocks the revert. On a generated bill the payment in
            // APNo_ is first reverted, and voided only if that revert reported success.
            if (cdsTranB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已冲账) {
                if (!isManual) {
                    LocalService svr = new LocalService(handle, "TAppTranAP.update_status");
                    if (svr.exec("Status_", TBStatusEnum.未生效, "TBNo_", cdsTranB.getString("APNo_"), "isAsync", true)) {
                        svr.exec("Status_", TBStatusEnum.已作废, "TBNo_", cdsTranB.getString("APNo_"), "isAsync", true);
                    }
                } else {
                    throw new DataValidateException(String.format("%s 已冲账，不允许撤销！", cdsTranB.getString("SrcNo_")));
                }
            }
        }

        List<String> srctbs = InvoiceMonthAmountEntity.listCP;
        // The header and rows are re-read after the first pass, which may have run payment
        // services, so the second pass edits fresh rows.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // These entries mirror those in updateStatus1 with every sign flipped. A 待冲账 row with
            // Amount_ 500 and AddAmount_ 500 posts BillAmount -500 and AddCrCpAmount -500. Rows
            // whose amounts are all zero post nothing, and opening-balance bills post nothing.
            if (cdsTranB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.待冲账 && !isCpInit) {
                if (cdsTranB.getDouble("Amount_") != 0 || cdsTranB.getDouble("ReduceAmount_") != 0 || cdsTranB.getDouble("AddAmount_") != 0) {
                    APAmountData apData = (APAmountData) um.add(new APAmountData());
                    apData.setObjCode(cdsTranH.getString("SupCode_"));
                    apData.setDate(cdsTranH.getFastDate("TBDate_"));
                    apData.setCurrency(cdsTranH.getString("Currency_"));
                    apData.setBillAmount(cdsTranB.getDouble("Amount_") * -1);
                    if (TBType.TC.name().equals(cdsTranB.getString("SrcTB_"))) {
                        apData.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
                        apData.setTaxAmount(cdsTranB.getDouble("TaxAmount_") * -1);
                    }
                    apData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_") * -1);
                    apData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_") * -1);
                }

                // On a generated bill, an AP-sourced row whose number starts with AP has its
                // payment reverted and voided. The exception is when the cancellation came from an
                // AP source itself (srcTb AP), which is left alone.
                if (!isManual && cdsTranB.getString("SrcNo_").startsWith(TBType.AP.name()) && !TBType.AP.name().equals(srcTb)) {
                    LocalService svr = new LocalService(handle, "TAppTranAP.update_status");
                    if (svr.exec("Status_", TBStatusEnum.未生效, "TBNo_", cdsTranB.getString("SrcNo_"), "isAsync", true)) {
                        svr.exec("Status_", TBStatusEnum.已作废, "TBNo_", cdsTranB.getString("SrcNo_"), "isAsync", true);
                    }
                }
            }

            // Rows whose source type is listed in InvoiceMonthAmountEntity.listCP also reverse
            // their CPIV entry by the negated amount.
            if (srctbs.contains(cdsTranB.getString("SrcTB_")) && !isCpInit) {
                CPIVAmountData cpivData = (CPIVAmountData) um.add(new CPIVAmountData());
                cpivData.setObjCode(cdsTranH.getString("SupCode_"));
                cpivData.setDate(cdsTranH.getFastDate("TBDate_"));
                cpivData.setAddAmount(cdsTranB.getDouble("Amount_") * -1);
            }
        }
        um.execute();
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // Logged as a one-year history entry naming the user and the bill.
        String tempStr = String.format("%s 撤销了生效状态的应付对账单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Refuses to revert when a payment application in 已生效 status has a line pointing at this bill
     * through CPNo_.
     */
    private void verifyPF(IHandle handle, MysqlQuery dsH) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_ from %s h", "apcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "apcash_applyb");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.CPNo_", dsH.getString("TBNo_"))
                .eq("h.Status_", TBStatusEnum.已生效.ordinal())
                .build();
        query.openReadonly();
        if (!query.eof()) {
            throw new DataValidateException(String.format("单序 %s 已抛转至付款申请单，如需撤销，请先撤销并删除付款申请单%s-%s", query.getInt("CPIt_"), query.getString("TBNo_"), query.getInt("It_")));
        }
    }

    /**
     * Confirms a bill. getCreateStatus combines isAsync, the finish permission and the workflow
     * flag. The 送签 case submits the bill for approval; the default case validates, marks
     * unfinished rows Final_, posts book entries and sets 已生效; the remaining outcomes end in the
     * permission error.
     */
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn) throws ServiceException, DataException {

        boolean isAsync = headIn.getBoolean("isAsync");
        String tbNo = headIn.getString("TBNo_");
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.CP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        boolean finish = new PassportRecord(handle, "acc.ap.manage").isFinish();

        AutoGenerateStatusEnum autoGenerateStatusEnum = AutoGenerateStatusEnum.getCreateStatus(isAsync, finish, workFlowEnabled);

        switch (autoGenerateStatusEnum) {
            case 送签: {
                String flowClass = WorkflowConfig.getFlowClass(handle, TBType.CP);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                // When the workflow check returns false, the header becomes 已送签 and WorkFlow_ is
                // set in headIn, which updateStatus reads to skip its plugins.
                if (!obj.check(cdsTranH.current())) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                    cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    headIn.setValue("WorkFlow_", true);
                    return true;
                }
                break;
            }
            // Without the finish permission the switch falls through to the permission error at
            // the end.
            case 没有生效权限:
                break;
            default: {
                if (cdsTranB.eof()) {
                    throw new DataValidateException("单身数据为空，不允许生效！");
                }

                // The repeat-confirmation check applies only to manual bills that do not come from
                // importExcel, which passes isImport. Generated bills rely on the per-row Final_
                // skip below.
                if (!headIn.getBoolean("isImport") && cdsTranH.getEnum("CreateType_", CreateType.class) == CreateType.手动建立) {
                    if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_")) {
                        throw new DataValidateException("不可以重复确认单据！");
                    }
                }

                CpbillTypeEntity entityCpType = SvrCpBillType.getCpType(handle, cdsTranH.getString("CpBillType_"));
                boolean isCpInit = entityCpType.getEnable_init_();
                headIn.setValue("isCpInit", isCpInit);
                String YearMonth = ((AccInitYearMonth) Application.getBean(AccInitYearMonth.class)).getValue(handle);
                String initDate = new Datetime(YearMonth).toMonthBof().toFastDate().toString();
                // For opening-balance types the header date must be exactly the first day of the
                // configured initial year-month, compared as date strings.
                DataValidateException.stopRun("应付类型为期初类型时，单据日期必须为财务期初年月的月初日期！", isCpInit && !initDate.equals(cdsTranH.getFastDate("TBDate_").toString()));
                TAppACLockedSet.checkFinancialColse(handle, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
                Optional<SrvTranCPBill_UpdateStatus1Check> pluginsOne = PluginsFactory.getPluginsOne(handle, SrvTranCPBill_UpdateStatus1Check.class);
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().check(handle, tbNo, cdsTranH.getString("SupCode_"));
                }

                // When this option is on, the bill date moves to today before the book month is
                // set, so entries post in the current month.
                if (UpdateTBDateToEffectiveDate.isOn(handle)) {
                    cdsTranH.edit();
                    cdsTranH.setValue("TBDate_", new FastDate());
                    cdsTranH.post();
                }
                UpdateManager um = new UpdateManager(handle);
                um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
                um.addBook(new APAmountBook());
                um.addBook(new CPIVAmountBook());
                List<String> srctbs = InvoiceMonthAmountEntity.listCP;

                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    String srcNo = cdsTranB.getString("SrcNo_");
                    String srcTB = cdsTranB.getString("SrcTB_");
                    // Rows already marked Final_ are skipped, so confirming a bill again posts
                    // only the rows added since.
                    if (cdsTranB.getBoolean("Final_")) {
                        continue;
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Final_", true);
                    cdsTranB.post();
                    // TC sources are told again that they belong to this bill as 已生效.
                    if (TBType.TC.name().equals(srcTB)) {
                        IBillSource obj = IBillSource.getBean(srcTB);
                        obj.writeBillNo(handle, tbNo, srcNo, TBStatusEnum.已生效);
                    }

                    // Only 待冲账 rows with some nonzero amount post AP entries, with signs as
                    // stored. TC rows also post AddAmount and TaxAmount. Opening-balance bills
                    // post nothing to either book.
                    if (cdsTranB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.待冲账 && !isCpInit) {
                        if (cdsTranB.getDouble("Amount_") != 0 || cdsTranB.getDouble("ReduceAmount_") != 0 || cdsTranB.getDouble("AddAmount_") != 0) {
                            APAmountData apData = (APAmountData) um.add(new APAmountData());
                            apData.setObjCode(cdsTranH.getString("SupCode_"));
                            apData.setDate(cdsTranH.getFastDate("TBDate_"));
                            apData.setCurrency(cdsTranH.getString("Currency_"));
                            apData.setBillAmount(cdsTranB.getDouble("Amount_"));
                            if (TBType.TC.name().equals(cdsTranB.getString("SrcTB_"))) {
                                apData.setAddAmount(cdsTranB.getDouble("Amount_"));
                                apData.setTaxAmount(cdsTranB.getDouble("TaxAmount_"));
                            }
                            apData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_"));
                            apData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_"));
                        }
                    }

                    if (srctbs.contains(cdsTranB.getString("SrcTB_")) && !isCpInit) {
                        CPIVAmountData cpivData = (CPIVAmountData) um.add(new CPIVAmountData());
                        cpivData.setObjCode(cdsTranH.getString("SupCode_"));
                        cpivData.setDate(cdsTranH.getFastDate("TBDate_"));
                        cpivData.setAddAmount(cdsTranB.getDouble("Amount_"));
                    }
                }
                um.execute();

                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已生效);
                cdsTranH.setValue("Final_", true);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();

                String tempStr = String.format("%s 确认了草稿状态的应付对账单 %s", handle.getSession().getUserName(), tbNo);
                HistoryLevel.Year1.append(handle, tempStr);
                return true;
            }
        }
        // Reached when the 送签 case did not submit the bill or the permission was missing.
        throw new DataValidateException("您没有应付对账单生效权限，不允许生效！");
    }

    /**
     * Voids a bill. It needs the recycle permission, and refuses an already-voided bill and any
     * header with Final_ set, which must be reverted first. Every source is released with 未生效 and
     * the header is set to 已作废. Plugins then rewrite their books and payee credits for the TC
     * rows. No book entries are posted here.
     */
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun("您没有应付对账单作废权限，不允许作废！", !ps.isRecycle());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }

        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // Loaded before the loop; the same list serves the callbacks after the header update.
        List<SvrArrangeCarCreateCP_Interface> pluginsList = PluginsFactory.getPluginsList(handle, SvrArrangeCarCreateCP_Interface.class);
        while (cdsTranB.fetch()) {
            String srcNo = cdsTranB.getString("SrcNo_");
            String srcTB = cdsTranB.getString("SrcTB_");
            if (!Utils.isEmpty(srcTB)) {
                IBillSource obj = IBillSource.getBean(srcTB);
                obj.writeBillNo(handle, tbNo, srcNo, TBStatusEnum.未生效);
            }
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Only TC rows with a non-empty source number go to callbackPayeeCredits.
        List<String> tcList = cdsTranB.records().stream()
                .filter(t -> TBType.TC.name().equals(t.getString("SrcTB_")) && Utils.isNotEmpty(t.getString("SrcNo_")))
                .map(t -> t.getString("SrcNo_"))
                .toList();

        for (SvrArrangeCarCreateCP_Interface item : pluginsList) {
            item.writeBackBook(handle, cdsTranH.getString("TBNo_"));
            item.callbackPayeeCredits(handle, tcList, false);
        }

        String tempStr = String.format("%s 作废了草稿状态的应付对账单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    @Description("获得应付账款金额")
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet getAccountsPayable(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("SupCode_");

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select min(DueDate_) as DueDate_,sum(b.Amount_) as TAmount_");
        cdsTmp.add("from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.SupCode_", cusCode).lt("h.DueDate_", new FastDate());
        where.eq("h.Status_", TBStatusEnum.已生效).eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        where.build();
        cdsTmp.openReadonly();
        return cdsTmp.setState(1).disableStorage();
    }

    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空")
    public DataSet getCPYMDetail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.SrcNo_,b.AddAmount_,b.ReduceAmount_,b.Amount_,b.TaxAmount_,b.Subject_,");
        query.add("b.SrcTB_,b.APStatus_,b.BillAmount_,b.Amount_-b.BillAmount_ as RemainAmount,h.CpBillType_");
        query.add("from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.SupCode_", headIn.getString("SupCode_")).eq("b.APStatus_").eq("h.Currency");
        where.eq("b.Final_", 1);
        where.eq("h.Final_", 1);
        where.build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        DataSet typeData = SvrCpBillType.getInitCpType(handle);

        // 期初类型的对账单不列入明细
        while (query.fetch()) {
            query.setValue("TBName_", TBType.of(query.getString("SrcTB_")).title());
            if ("不知道的单别".equals(query.getString("TBName_"))) {
                query.setValue("TBName_", "手工录入");
            }
            // Lines belong to an opening-balance type when their CpBillType_ is found among the
            // type codes from getInitCpType; such lines are deleted from the result while
            // fetching.
            if (typeData.locate("type_code_", query.getString("CpBillType_"))) {
                query.delete();
            }
        }
        return query.setState(1);
    }

    @DataValidates({@DataValidate(value = "SupCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),})
    public DataSet getABDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        MysqlQuery queryAB = new MysqlQuery(handle);
        queryAB.add("select h.TBNo_,h.Status_,h.TBDate_,h.SupCode_,h.BoxAmount_ as Amount_,h.CashAmount_,h.Tax_,");
        queryAB.add("h.SupBCNo_,h.Remark_,h.BillNo_,b.Amount_ as CPAmount");
        queryAB.add("from %s h", "TranA2H");
        queryAB.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_", "cpbillb");
        SqlWhere where1 = queryAB.addWhere();
        where1.eq("h.CorpNo_", handle.getCorpNo());
        where1.eq("h.SupCode_", headIn.getString("SupCode_"));
        where1.eq("h.TB_", TBType.AB.name());
        where1.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where1.eq("h.Final_", 1);
        // isHideHistoryData fills day. When hiding is on, a lower bound of today minus that many
        // days is added; the same variant is reused by the later queries.
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where1.gte("h.TBDate_", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        where1.build();
        if (headIn.hasValue("IsShowDiff")) {
            queryAB.add("and h.BoxAmount_<>b.Amount_");
        }
        queryAB.openReadonly();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        queryAB.first();
        while (queryAB.fetch()) {
            queryAB.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, queryAB.getString("SupCode_")));
        }
        DataSet data = new DataSet();
        data.appendDataSet(queryAB);

        MysqlQuery queryAD = new MysqlQuery(handle);
        queryAD.add("select h.TBNo_,h.Status_,h.TBDate_,h.DeptCode_,h.TOriAmount_ as Amount_,h.Remark_,h.BillNo_,");
        queryAD.add("b.Amount_ as CPAmount");
        queryAD.add("from %s h", "TranC2H");
        queryAD.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_", "cpbillb");
        SqlWhere where21 = queryAD.addWhere();
        where21.eq("h.CorpNo_", handle.getCorpNo());
        // For AD the supplier code from headIn is matched against DeptCode_.
        where21.eq("h.DeptCode_", headIn.getString("SupCode_"));
        where21.eq("h.TB_", TBType.AD.name());
        where21.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where21.eq("h.Final_", 1);
        if (HideHistory.isHideHistoryData(handle, day)) {
            where21.gte("h.TBDate_", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        where21.build();
        if (headIn.hasValue("IsShowDiff")) {
            queryAD.add("and h.TOriAmount_<>b.Amount_");
        }
        queryAD.openReadonly();

        queryAD.first();
        while (queryAD.fetch()) {
            queryAD.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, queryAD.getString("SupCode_")));
        }
        data.appendDataSet(queryAD);

        MysqlQuery queryAF = new MysqlQuery(handle);
        queryAF.add("select h.TBNo_,h.Status_,h.TBDate_,h.DeptCode_,h.TOriAmount_ as Amount_,h.Remark_,h.BillNo_,");
        queryAF.add("b.Amount_ as CPAmount");
        queryAF.add("from %s h", "ware_afh");
        queryAF.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_", "cpbillb");
        SqlWhere where31 = queryAF.addWhere();
        where31.eq("h.CorpNo_", handle.getCorpNo());
        where31.eq("h.SupCode_", headIn.getString("SupCode_"));
        where31.eq("h.TB_", TBType.AF.name());
        where31.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where31.eq("h.Final_", 1);
        if (HideHistory.isHideHistoryData(handle, day)) {
            where31.gte("h.TBDate_", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        // AF and AU also require a non-empty, non-null BillNo_; AB and AD rely on the join alone.
        where31.neq("h.BillNo_", "");
        where31.isNull("h.BillNo_", false);
        where31.build();
        if (headIn.hasValue("IsShowDiff")) {
            queryAF.add("and h.TOriAmount_<>b.Amount_");
        }
        queryAF.openReadonly();

        queryAF.first();
        while (queryAF.fetch()) {
            queryAF.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, queryAF.getString("SupCode_")));
        }
        data.appendDataSet(queryAF);

        // TC rows come from an FPL service, and only when isFplOriginal holds.
        if (ServerConfig.isFplOriginal()) {
            data.appendDataSet(getTCDetail(handle, headIn));
        }

        MysqlQuery queryAU = new MysqlQuery(handle);
        queryAU.add("select h.TBNo_,h.Status_,h.TBDate_,h.DeptCode_,h.TOriAmount_ as Amount_,h.Remark_,h.BillNo_,");
        queryAU.add("b.Amount_ as CPAmount");
        queryAU.add("from %s h", "t_office_supply_h");
        queryAU.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_", "cpbillb");
        SqlWhere where41 = queryAU.addWhere();
        where41.eq("h.CorpNo_", handle.getCorpNo());
        where41.eq("h.SupCode_", headIn.getString("SupCode_"));
        where41.eq("h.TB_", TBType.AU.name());
        where41.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where41.eq("h.Final_", 1);
        if (HideHistory.isHideHistoryData(handle, day)) {
            where41.gte("h.TBDate_", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        where41.neq("h.BillNo_", "");
        where41.isNull("h.BillNo_", false);
        where41.build();
        if (headIn.hasValue("IsShowDiff")) {
            queryAU.add("and h.TOriAmount_<>b.Amount_");
        }
        queryAU.openReadonly();

        queryAU.first();
        while (queryAU.fetch()) {
            queryAU.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, queryAU.getString("SupCode_")));
        }
        data.appendDataSet(queryAU);

        data.setSort("TBDate_");
        return data.setState(1);
    }

    /**
     * Calls the FPL arrange-car service with the same headIn and turns a failed call into
     * DataQueryException carrying the service message.
     */
    private DataSet getTCDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        ServiceSign svr = FplCommonServices.SvrCPArrangeCar.getTCDetailAP.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new DataQueryException(svr.message());
        }
        return svr.dataOut();
    }

    @DataValidates({@DataValidate(value = "SupCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),})
    public DataSet getBGDetail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,SupCode_,Amount_,Tax_,Remark_,BillNo_ ");
        query.add("from %s ", "TranA2H");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("SupCode_", headIn.getString("SupCode_"));
        where.eq("TB_", TBType.BG.name());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        query.first();
        while (query.fetch()) {
            query.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, query.getString("SupCode_")));
        }
        DataSet data = new DataSet();
        data.appendDataSet(query);
        return data.setState(1);
    }

    @DataValidates({@DataValidate(value = "DeptCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),})
    public DataSet getPADetail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TB_,TBDate_,DeptCode_,SalesCode_,OriAmount_,Remark_,BillNo_ ");
        query.add("from %s", "APDeptH");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("DeptCode_", headIn.getString("DeptCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.AND().eq("TB_", TBType.PA.name()).or().eq("TB_", TBType.PB.name());
        where.eq("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();

        query.first();
        while (query.fetch()) {
            if ("PB".equals(query.getString("TB_"))) {
                query.setValue("OriAmount_", query.getDouble("OriAmount_") * -1);
                query.setValue("TBName_", "应付减少");
            } else {
                query.setValue("TBName_", "应付增加");
            }
            query.setValue("SalesName_", UserList.getName(query.getString("SalesCode_")));
        }
        return query.setState(1);
    }

    @DataValidates({@DataValidate(value = "ObjCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期"),})
    public DataSet getAPDetail(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,BankName_,OriAmount_,Offset_,UpdateDate_,Remark_,BillNo_ ");
        query.add("from %s", "APCashH");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("ObjCode_", headIn.getString("ObjCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("Final_", 1);
        where.eq("Offset_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();

        dataOut.appendDataSet(query);
        MysqlQuery dsAB = new MysqlQuery(handle);
        dsAB.add("select TBNo_,TBDate_,'现金' as BankName_,'历史随单付款' as Remark_,BillNo_,");
        dsAB.add("(case when TB_='AB' then CashAmount_ else -CashAmount_ end) as OriAmount_");
        dsAB.add("from %s", "TranA2H");
        dsAB.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (HideHistory.isHideHistoryData(handle, day)) {
            dsAB.add("and TBDate_>='%s'", new FastDate().inc(DateType.Day, -day.getInt()).toString());
        }
        dsAB.add("and SupCode_='%s' and Final_=1 and CashAmount_<>0", escapeSqlText(headIn.getString("ObjCode_")));
        dsAB.openReadonly();
        while (dsAB.fetch()) {
            if (!Utils.isEmpty(dsAB.getString("BillNo_")) && dsAB.getString("BillNo_").contains(headIn.getString("ObjCode_"))) {
                dataOut.append().copyRecord(dsAB.current());
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Imports one source document from a spreadsheet row into a bill inside one transaction. A
     * source already on a non-voided bill is refused. Without TBNo_ a new bill is created through
     * append. TC sources go through the FPL import service and others through appendBody, and the
     * bill is confirmed when Status_ is "是".
     */
    public DataSet importExcel(IHandle handle, DataSet dataIn) throws ServiceException, InterruptedException, DataException {
        DataSet dataOut = new DataSet();
        DataRow headIn = dataIn.head();
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            // SrcNo_ and SrcTB_ are read from the current record of dataIn; dataIn is not
            // iterated.
            String srcNo = dataIn.getString("SrcNo_");
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select b.TBNo_,b.It_ from %s h", "cpbillh");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
            query.add("where h.CorpNo_='%s' and b.SrcNo_='%s' and h.Status_<>%d", handle.getCorpNo(), escapeSqlText(srcNo), TBStatusEnum.已作废.ordinal());
            query.openReadonly();
            if (!query.eof()) {
                throw new DataValidateException(String.format("业务单据 %s 已抛转至对账单 %s-%s", srcNo, query.getString("TBNo_"), query.getString("It_")));
            }
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            String supCode = headIn.getString("SupCode_");
            DataCell tbNo = headIn.bind("TBNo_");
            String billNo = tbNo.getString();
            if (!tbNo.hasValue()) {
                // append reads SupCode_ and CreateType_ from the same head, so those must be
                // present when no bill number is given.
                billNo = append(handle, headIn).head().getString("TBNo_");
            }
            openTranDetail(handle, dsH, dsB, billNo);
            DataSet data = new DataSet();
            int uid = 0;
            switch (TBType.of(dataIn.getString("SrcTB_"))) {
                case TC:
                    data.head().setValue("TBNo_", billNo);
                    data.append().setValue("tb_no_", srcNo);
                    // For TC the external service adds the row and returns its UID_; appendBody is
                    // not used.
                    uid = FplCommonServices.SvrCPArrangeCar.importTB.callLocal(handle, data).getHeadOutElseThrow().getInt("UID_");
                    break;
                default:
                    IBillSource obj = IBillSource.getBean(dataIn.getString("SrcTB_"));
                    DataSet ds = obj.apSource(handle, supCode, null, dsH.getFastDate("TBDate_"), dsH.getString("Currency_"), toBill);
                    if (ds.locate("TBNo_", dataIn.getString("SrcNo_"))) {
                        data.append().copyRecord(ds.current());
                    }
                    uid = appendBody(handle, dsH, dsB, data.current());
                    break;
            }
            boolean isStatus = "是".equals(headIn.getString("Status_"));
            if (!dataIn.eof() && isStatus) {
                // isImport bypasses the repeat-confirmation check in updateStatus1.
                updateStatus1(handle, dsH, dsB, DataRow.of("TBNo_", billNo, "isImport", true));
            }
            dataOut.head().setValue("TBNo_", billNo);
            dataOut.head().setValue("UID_", uid);
            tx.commit();
        }
        return dataOut.setState(1);
    }

    @Description("生成应付对账单")
    public DataSet createCPBill(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        boolean isAsync = headIn.getBoolean("isAsync");
        String srcNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        String tb = headIn.getString("TB_");
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);

        // A missing CreateType_ defaults to 随单生成, which append and createAP both read.
        if (!headIn.hasValue("CreateType_")) {
            headIn.setValue("CreateType_", CreateType.随单生成);
        }

        DataRow data = new DataRow();
        try (Transaction tx = new Transaction(handle)) {
            IBillSource obj = IBillSource.getBean(tb);
            // getOneSource is tried first; a null result falls back to the supplier's full
            // candidate list up to TBDate_.
            DataSet apS = obj.getOneSource(handle, srcNo);
            if (apS == null) {
                apS = obj.apSource(handle, supCode, null, headIn.getFastDate("TBDate_"), headIn.getString("Currency_"), toBill);
            }
            if (apS.eof()) {
                log.error("没有查到公司别{}-{}对应信息，无法生成对账单", handle.getCorpNo(), srcNo);
                return new DataSet().setOk();
            }
            if (!Utils.isEmpty(apS.getString("BillNo_"))) {
                log.warn("公司别{}-{}已生成对账单{}，不允许再次生成对账单", handle.getCorpNo(), srcNo, apS.getString("BillNo_"));
                return new DataSet().setOk();
            }
            if (!apS.locate("TBNo_", srcNo)) {
                throw new DataValidateException("未查到原始单据信息，无法生成应付对账单");
            }
            // 已有生效的对账明细时，金额一致则仅回写单号
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "cpbillb");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SrcNo_", srcNo).eq("Final_", true).build();
            query.open();
            if (!query.eof()) {
                // Absolute values are compared, so -500 against 500 counts as the same amount and
                // the existing bill is re-linked instead of a new one being created.
                if (Math.abs(query.getDouble("Amount_")) == Math.abs(apS.getDouble("Amount_"))) {
                    obj.writeBillNo(handle, query.getString("TBNo_"), srcNo, TBStatusEnum.已生效);
                    return new DataSet().setOk();
                } else {
                    throw new DataValidateException(String.format("业务单 %s 还存在有效的应付对账单，不允许再次生成", srcNo));
                }
            }
            String billNo = append(handle, headIn).head().getString("TBNo_");
            openTranDetail(handle, dsH, dsB, billNo);
            data.copyValues(apS.current());
            data.setValue("Currency_", dsH.getString("Currency_"));
            data.setValue("SupCode_", supCode);
            data.setValue("CPNo_", billNo);
            data.setValue("DueDate_", dsH.getFastDate("DueDate_"));
            data.setValue("CreateType_", headIn.getEnum("CreateType_", CreateType.class));
            // PA or PB rows whose ManageNo_ starts with CV get Subject_ 磅差扣款调整 增加 or 减少, by type.
            if ((data.getString("TB_").equals(TBType.PA.name()) || data.getString("TB_").equals(TBType.PB.name())) && data.getString("ManageNo_").startsWith(TBType.CV.name())) {
                data.setValue("Subject_", String.format("磅差扣款调整 %s", data.getString("TB_").equals(TBType.PA.name()) ? "增加" : "减少"));
            }
            appendBody(handle, dsH, dsB, data);
            // isAsync is passed through, so getCreateStatus can take the async path instead of the
            // workflow path.
            updateStatus1(handle, dsH, dsB, DataRow.of("TBNo_", billNo, "isAsync", isAsync));
            if (!tb.equals(TBType.AP.name())) {
                readyAP(handle, dsH, dsB, data);
            }
            tx.commit();
        }
        dsB.first();
        while (dsB.fetch()) {
            TBType tbType = TBType.of(dsB.getString("SrcTB_"));
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CP);
            if (bean != null) {
                bean.sendToAccQueue(handle, dsB.getString("SrcNo_"), dsH.getFastDate("TBDate_"), tbType, AcSourceDataEntity.TbStateEnum.生效);
            }
        }
        // The Redis key is corp, supplier and source joined by hyphens, for example C1-S1-X1.
        Redis.delete(String.join("-", handle.getCorpNo(), supCode, srcNo));
        return new DataSet().setState(1);
    }

    /**
     * CashAmount_ becomes PayAmount_, and subjects are chosen by type. Only AB, AD, BG, PA and PB
     * with a nonzero cash amount create a payment. For example, AD with 300 cash gives a 商品进货
     * payment of 300.
     */
    private void readyAP(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data) throws ServiceException, DataException {
        double cashAmount = data.getDouble("CashAmount_");
        double payAmount = cashAmount;
        TBType tb = TBType.ofElseThrow(data.getString("TB_"));
        String subject = switch (tb) {
            case AB -> "商品采购";
            case AD -> "商品进货";
            case BG -> "商品退货";
            case PA, PB -> "应付调整";
            default -> "";
        };
        if (payAmount != 0 && !Utils.isEmpty(subject)) {
            data.setValue("Subject_", subject);
            data.setValue("PayAmount_", payAmount);
            createAP(handle, dsH, dsB, data);
        }
    }

    /**
     * Builds a one-line payment through TAppTranAP and saves it. When the payment covers the row's
     * amount in absolute value and a detail query was given, it offsets the payment against that
     * bill row. It then confirms the payment asynchronously. Each failing step throws with the
     * service message.
     */
    private void createAP(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, DataRow data) throws ServiceException, DataException {
        TAppTranAP ap = Application.getBean(handle, TAppTranAP.class);
        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        String objCode = data.getString("SupCode_");
        SupInfoEntity entity = EntityQuery.findOne(handle, SupInfoEntity.class, objCode).orElse(null);
        String cusShortName = entity != null ? entity.getShortName_() : objCode;
        head.setValue("ObjName_", cusShortName);
        head.setValue("ObjCode_", objCode);
        head.setValue("SupAccountNo_", entity.getSupAccountNo_());
        head.setValue("SupAccountBank_", entity.getSupAccountBank_());
        head.setValue("SalesCode_", Utils.isEmpty(entity.getSalesCode_()) ? handle.getUserCode() : entity.getSalesCode_());
        String bankName = "现金";
        if (data.hasValue("BankName_")) {
            bankName = data.getString("BankName_");
        }
        boolean hasPay = data.hasValue("PayAmount_");
        // PayAmount_ takes precedence; Amount_ is used only when PayAmount_ is absent.
        double amount = hasPay ? data.getDouble("PayAmount_") : data.getDouble("Amount_");
        head.setValue("BankName_", bankName);
        head.setValue("DueDate_", data.getFastDate("DueDate_"));
        head.setValue("OriAmount_", amount);
        head.setValue("Subject_", data.getString("Subject_"));
        head.setValue("TBDate_", data.getFastDate("TBDate_"));
        head.setValue("Offset_", 1);
        head.setValue("OffsetStatus_", 1);
        head.setValue("Currency_", data.getString("Currency_"));
        head.setValue("ExRate_", 1);
        head.setValue("Final_", 0);
        // Source_ is 1 when the supplier's recognition is 进货即确认支出, else 0.
        head.setValue("Source_", FinanceTools.getSupIncome(handle, objCode) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出 ? 1 : 0);
        head.setValue("ABNo_", data.getString("TBNo_"));

        dataIn.append();
        dataIn.setValue("Amount_", amount);
        dataIn.setValue("It_", 1);
        dataIn.setValue("Subject_", data.getString("Subject_"));
        DataSet dsIn = ap.dataIn();
        DataSet dsOut = ap.dataOut();
        dsIn.appendDataSet(dataIn, true);
        if (!ap.save()) {
            throw new DataValidateException(ap.message());
        }
        String apNo = ap.dataOut().head().getString("TBNo_");
        // 付款金额足以冲销对账金额时，将付款单与对账单明细冲账
        if (Math.abs(data.getDouble("PayAmount_")) >= Math.abs(data.getDouble("Amount_")) && dsB != null) {
            // The service's own input and output datasets are cleared before each follow-up call
            // so that only the next request's values remain.
            dsIn.clear();
            dsOut.clear();
            dsB.locate("SrcNo_", data.getString("TBNo_"));
            dsIn.head().setValue("APNo_", apNo);
            dsIn.append().setValue("TBNo_", data.getValue("CPNo_")).setValue("It_", dsB.getInt("It_"));
            if (ap.importCP(handle, ap.dataIn()).state() != 1) {
                throw new DataValidateException(ap.message());
            }
        }
        dsIn.clear();
        dsOut.clear();
        dsIn.head().setValue("Status_", TBStatusEnum.已生效).setValue("TBNo_", apNo).setValue("isAsync", true);
        dsIn.head().setValue("CPNo_", data.getString("CPNo_")).setValue("CreateType_", data.getEnum("CreateType_", CreateType.class));
        if (!ap.update_status()) {
            throw new DataValidateException(ap.message());
        }
    }

    /**
     * Adds one detail row for a source document unless its number is already on the bill. The
     * source is told it belongs to the bill as 已生效. The header totals are recomputed from every
     * row. Returns the new row's UID_, or 0 when the row already existed.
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
            dsB.copyRecord(data, new String[]{"Subject_", "BankAccount_", "BankNo_", "BankName_", "Remark_"});
            dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", data.getDouble("Amount_"));
            dsB.setValue("NotAmount_", data.getDouble("Amount_") - data.getDouble("TaxAmount_"));
            dsB.setValue("OriginalAmount_", data.getDouble("Amount_"));
            dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
            if (data.getDouble("Amount_") == data.getDouble("BillAmount_") && TBType.AP.name().equals(data.getString("TB_"))) {
                dsB.setValue("APStatus_", CPBillBEntity.APStatusEnum.自动冲账);
            }
            dsB.setValue("TaxAmount_", data.getDouble("TaxAmount_"));
            dsB.post();
            // UID_ is read after post, once the row has been written.
            uid = dsB.getInt("UID_");
            IBillSource obj = IBillSource.getBean(dsB.getString("SrcTB_"));
            obj.writeBillNo(handle, billNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }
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

    @Description("作废应付对账单")
    @DataValidate(value = "SrcNo_", message = "业务单号不允许为空！")
    public DataSet cancelCPBill(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String srcNo = headIn.getString("SrcNo_");
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select TBNo_ from %s", "cpbillb");
            cdsTmp.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1", handle.getCorpNo(), escapeSqlText(srcNo));
            cdsTmp.open();
            if (cdsTmp.eof()) {
                return new DataSet().setState(1);
            }
            headIn.setValue("TBNo_", cdsTmp.getString("TBNo_"));
        }
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);

        try (Transaction tx = new Transaction(handle)) {
            boolean result = updateStatus0(handle, cdsTranH, cdsTranB, headIn, true, headIn.getString("TB_"));
            if (result) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已作废);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                tx.commit();
            }
        }
        // isCpInit was written into headIn by updateStatus0; opening-balance bills are not queued.
        if (!headIn.getBoolean("isCpInit")) {
            // cdsTranB still holds the rows loaded inside updateStatus0 after the transaction
            // block.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
                ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CP);
                if (bean != null) {
                    bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"), tbType, AcSourceDataEntity.TbStateEnum.草稿);
                    bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"), tbType, AcSourceDataEntity.TbStateEnum.作废);
                }
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Creates a payment straight from a source document without a bill. Currency and due date are
     * worked out as in append, and null queries are passed so createAP makes no offset. The commit
     * happens only when the source number is found.
     */
    public DataSet sourceToPay(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            String srcNo = headIn.getString("TBNo_");
            String supCode = headIn.getString("SupCode_");
            String tb = headIn.getString("TB_");
            ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
            FastDate tbDate = headIn.getFastDate("TBDate_");

            SupInfoEntity entity = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
            String currency = CusMenus.isOrderMenu(handle, "FrmCurrencyRate") ? entity.getCurrency_() : currencyRate.DefaultCurrency();
            String dueDate = getDueDate(entity);
            DataRow data = new DataRow();
            IBillSource obj = IBillSource.getBean(tb);
            DataSet apS = obj.apSource(handle, supCode, null, tbDate, currency, toBill);
            if (apS.locate("TBNo_", srcNo)) {
                data.copyValues(apS.current());
                data.setValue("Currency_", currency);
                data.setValue("SupCode_", supCode);
                data.setValue("DueDate_", dueDate);
                data.setValue("CreateType_", CreateType.随单生成);
                readyAP(handle, null, null, data);
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Reverts and then voids every confirmed, final payment whose ABNo_ is the source number. Any
     * failing call throws through isOkElseThrow.
     */
    public DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        String srcNo = headIn.getString("SrcNo_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select TBNo_ from %s where CorpNo_='%s'", "APCashH", handle.getCorpNo());
            query.add("and ABNo_='%s' and Status_=%s and Final_=1", escapeSqlText(srcNo), TBStatusEnum.已生效.ordinal()).openReadonly();
            DataRow in = new DataRow();
            while (query.fetch()) {
                in.setValue("TBNo_", query.getString("TBNo_")).setValue("Status_", TBStatusEnum.未生效).setValue("isAsync", true);
                FinanceServices.TAppTranAP.update_status.callLocal(handle, in).isOkElseThrow();
                in.setValue("Status_", TBStatusEnum.已作废);
                FinanceServices.TAppTranAP.update_status.callLocal(handle, in).isOkElseThrow();
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Takes a source document's amount back out of an existing bill row found by SrcTB_, with PB
     * folded into the PA row. An optional payment amount is also taken off the AP row, the
     * reversal is posted to the AP book, the header amount is re-summed, and the source is
     * released.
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
            TBType tbType = TBType.ofElseThrow(headIn.getString("TB_"));
            if (tb.equals(TBType.PB.name())) {
                tb = TBType.PA.name();
            }
            dsB.locate("SrcTB_", tb);
            dsB.edit();
            // Example: an AB row with AddAmount_ 1000 and ReduceAmount_ 200, minus 300, becomes
            // 700 − 200 = 500. BG and AP instead raise ReduceAmount_ by the amount. Amount_ is
            // recomputed after the first field has changed.
            switch (tbType) {
                case AB:
                case AD:
                case PA:
                case PB:
                    dsB.setValue("AddAmount_", dsB.getDouble("AddAmount_") - amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                case BG:
                    dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") + amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                case AP:
                    dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") + amount);
                    dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + tbType);
            }
            dsB.post();
            // Example: an AP row with ReduceAmount_ 400 and PayAmount_ 150 drops to 250, and
            // Amount_ is recomputed from it.
            if (dsB.locate("SrcTB_", TBType.AP.name()) && payAmount != 0) {
                dsB.edit();
                dsB.setValue("ReduceAmount_", dsB.getDouble("ReduceAmount_") - payAmount);
                dsB.setValue("Amount_", dsB.getDouble("AddAmount_") - dsB.getDouble("ReduceAmount_"));
                dsB.post();
            }
            runAPAmountBook(handle, dsH, amount, payAmount, headIn);
            double sum = dsB.records().stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
            dsH.edit();
            dsH.setValue("Amount_", sum);
            dsH.post();
            IBillSource obj = IBillSource.getBean(tbType.name());
            obj.writeBillNo(handle, tbNo, headIn.getString("SrcNo_"), TBStatusEnum.未生效);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Posts one AP-book entry in the bill's month with billAmount = −amount + payAmount and diff =
     * −payAmount. Amount 300 with pay 100 gives -200 and -100. The supplier code comes from the
     * request, not from the header.
     */
    private void runAPAmountBook(IHandle handle, MysqlQuery dsH, double amount, double payAmount, DataRow data) throws ServiceException, DataException {
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        APAmountData apData = (APAmountData) um.add(new APAmountData());
        apData.setObjCode(data.getString("SupCode_"));
        apData.setDate(dsH.getFastDate("TBDate_"));
        apData.setCurrency(dsH.getString("Currency_"));
        double billAmount = amount * -1 + payAmount;
        apData.setBillAmount(billAmount);
        apData.setDiffAmount(payAmount * -1);
        um.execute();
    }

    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tbNo");
        EntityOne<CPBillHEntity> head = EntityOne.open(handle, CPBillHEntity.class, tbNo);
        if (head.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }

        EntityMany<CPBillBEntity> body = EntityMany.open(handle, CPBillBEntity.class, tbNo);
        BatchCache<SupInfoEntity> cusBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        double taxRate = 0;
        Optional<SupInfoEntity> cusOptional = cusBatch.get(head.get().getSupCode_());
        if (cusOptional.isPresent()) {
            taxRate = cusOptional.get().getTaxRate_();
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
        }
        List<CPBillBEntity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            CPBillBEntity item = new CPBillBEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setTBNo_(tbNo);
            item.setIt_(body.size() + items.size() + 1);
            item.setSubject_(dataIn.getString("Subject_"));
            double amount = dataIn.getDouble("Amount_");
            item.setAmount_(amount);
            // A negative amount is recorded as a reduction: -50 gives ReduceAmount_ 50 and
            // AddAmount_ 0.
            if (amount < 0) {
                item.setReduceAmount_(Math.abs(amount));
                item.setAddAmount_(0.0);
            } else {
                item.setReduceAmount_(0.0);
                item.setAddAmount_(amount);
            }
            item.setBillAmount_(0.0);
            item.setAPStatus_(CPBillBEntity.APStatusEnum.待冲账);
            // Same back-calculation as the line import: 113 at 0.13 gives tax 13.00 and net
            // 100.00, both rounded to two decimals.
            item.setTaxAmount_(Utils.roundTo((item.getAmount_() / (1 + taxRate) * taxRate), -2));
            item.setNotAmount_(Utils.roundTo(item.getAmount_() - item.getTaxAmount_(), -2));
            item.setOriginalAmount_(amount);
            items.add(item);
        }
        body.insert(items);
        double notAmount = body.stream().mapToDouble(CPBillBEntity::getNotAmount_).sum();
        double amount = body.stream().mapToDouble(CPBillBEntity::getAmount_).sum();
        double billAmount = body.stream().mapToDouble(CPBillBEntity::getBillAmount_).sum();
        head.update(item -> {
            item.setNotAmount_(notAmount);
            item.setAmount_(amount);
            item.setBillAmount_(billAmount);
        });
        return new DataSet().setOk();
    }

    /**
     * Lists rows of confirmed bills for a supplier and date range: increases when ObjType_ is 0,
     * decreases otherwise. A final 合计 row carries the total. The running sum is rounded to two
     * decimals at each step.
     */
    public DataSet showAmountIncurred(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,h.TBNo_,b.It_,b.SrcTB_,b.SrcNo_,b.Subject_,b.Amount_,b.AddAmount_,b.ReduceAmount_");
        query.add("from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.SupCode_", headIn.getString("SupCode_"));
        where.eq("h.Status_", TBStatusEnum.已生效);
        if (0 == headIn.getInt("ObjType_")) {
            where.neq("b.AddAmount_", 0);
        } else {
            where.neq("b.ReduceAmount_", 0);
        }
        where.build();
        query.openReadonly();
        DataSet dataSet = new DataSet();
        double amountSum = 0;
        while (query.fetch()) {
            dataSet.append();
            dataSet.setValue("TBNo_", query.getString("TBNo_"));
            dataSet.setValue("It_", query.getString("It_"));
            dataSet.setValue("TBDate_", query.getFastDate("TBDate_"));
            dataSet.setValue("TBType_", TBType.of(query.getString("SrcTB_")).title());
            if ("不知道的单别".equals(dataSet.getString("TBType_"))) {
                dataSet.setValue("TBType_", "手工录入");
            }
            dataSet.setValue("SrcNo_", query.getString("SrcNo_"));
            dataSet.setValue("Subject_", query.getString("Subject_"));
            if (0 == headIn.getInt("ObjType_")) {
                dataSet.setValue("OriAmount_", query.getDouble("AddAmount_"));
            } else {
                dataSet.setValue("OriAmount_", query.getDouble("ReduceAmount_"));
            }
            amountSum = Utils.roundTo(amountSum + dataSet.getDouble("OriAmount_"), -2);
        }
        dataSet.append();
        dataSet.setValue("Subject_", "合计");
        dataSet.setValue("OriAmount_", amountSum);
        return dataSet.setOk();
    }

    /**
     * Pulls a bill back out of workflow. A confirmed bill is refused. WorkflowConfig.updateFlowH_B
     * runs first, and then the header is set to 未生效.
     */
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        EntityOne<CPBillHEntity> entity = EntityOne.open(handle, CPBillHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        CPBillHEntity cpbill = entity.get();
        if (cpbill.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        cpbill.setStatus_(TBStatusEnum.未生效);
        cpbill.post();
        return new DataSet().setOk();
    }

    /**
     * Builds print data: the header plus supplier, user and company names in the head, the detail
     * rows in the body, and item details for AB and BG sources. A missing header or an empty
     * detail raises TBNoNotFindException.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("对账单号为空！", Utils.isEmpty(tbNo));
        DataSet data = new DataSet();
        EntityOne<CPBillHEntity> entityH = EntityOne.open(handle, CPBillHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<CPBillBEntity> entityB = EntityMany.open(handle, CPBillBEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Rows without a source number are left out, so the map holds only real source documents
        // grouped by type.
        Map<String, List<String>> srcNoMap = entityB.stream()
                .filter(f -> Utils.isNotEmpty(f.getSrcNo_()))
                .collect(Collectors.groupingBy(CPBillBEntity::getSrcTB_, Collectors.mapping(CPBillBEntity::getSrcNo_,Collectors.toList())));

        data.head().copyValues(entityH.current());
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        CPBillHEntity entity = entityH.get();
        data.head().setValue("SupShortName_", sup.getOrDefault(SupInfoEntity::getShortName_, entity.getSupCode_()));
        data.head().setValue("SupName_", sup.getOrDefault(SupInfoEntity::getName_, entity.getSupCode_()));
        data.head().setValue("AppName_", UserList.getName(entity.getAppUser_()));
        data.head().setValue("CorpName_", OurInfoList.getName(handle.getCorpNo()));
        data.head().setValue("CorpShortName_", OurInfoList.getShortName(handle.getCorpNo()));

        data.appendDataSet(entityB.dataSet());
        for (Map.Entry<String, List<String>> item : srcNoMap.entrySet()) {
            String tb = item.getKey();
            List<String> srcNos = item.getValue();
            switch (TBType.of(tb)) {
                // Only AB and BG get extra item details; other types print as stored.
                case AB, BG -> getReportDataA2B(handle, srcNos, data);
            }
        }
        return data.setOk();
    }

    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空")
    public DataSet reconciliationCompleted(IHandle handle, DataRow headIn) throws DataException, WorkingException, SupNotFindException, TBNoNotFindException {
        String selectSource = headIn.getString("SelectSource");
        String tbNo;
        try (Transaction tx = new Transaction(handle)) {
            DataSet dataSet = append(handle, DataRow.of("SupCode_", headIn.getString("SupCode_")));
            tbNo = dataSet.head().getString("TBNo_");
            if (EnableDetailCreateCRCP.isOn(handle)) {
                importSrcTBDetail(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource));
            } else {
                importTB(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource));
            }
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Fills description, spec, quantity, price, unit, part code and type title into detail rows
     * from TranA2B lines of the given documents. A row is matched on both SrcNo_ and SrcIt_, which
     * importSrcTBDetail sets. An empty list or no TranA2B lines returns with nothing changed.
     */
    private void getReportDataA2B(IHandle handle, List<String> srcNos, DataSet data) {
        if (Utils.isEmpty(srcNos)) {
            return;
        }
        EntityMany<Trana2b> entity = EntityMany.open(handle, Trana2b.class, (Consumer<SqlWhere>) where -> where.in("TBNo_", srcNos));
        if (entity.isEmpty()) {
            return;
        }

        for (Trana2b item : entity) {
            String tbNo = item.getTBNo_();
            Integer it = item.getIt_();
            if (data.locate("SrcNo_;SrcIt_", tbNo, it)) {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Num_", item.getNum_());
                data.setValue("OriUP_", item.getOriUP_());
                data.setValue("Unit_", item.getUnit_());
                data.setValue("PartCode_", item.getPartCode_());
                // The type title comes from the prefix that Utils.copy(tbNo, 1, 2) takes from the
                // source number.
                data.setValue("TBName_", TBType.of(Utils.copy(tbNo, 1, 2)).title());
            }
        }
    }

}
