/*
 * Maintains adjustment and expense bills, each stored as a head row in APDeptH with line rows in
 * APDeptB, and serves search, load, save, status change, lock, delete and export requests. Saving
 * rebuilds the head and every line from the request and recomputes the head total. Status changes
 * go through update_status, which runs the undo, confirm or void routine inside one transaction.
 * Confirming and undoing post mirrored amounts to payable, receivable, credit-line, member,
 * object-type or bank books through an UpdateManager, and upload the bill to ERP sync. After
 * commit, update_status passes values left in the output head to the receipt/payment queues and to
 * an accounting transfer bean.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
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
import cn.cerc.ui.vcl.UIUrl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.BMDefaultDeptCode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.ASAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ObjTypeAmountBook;
import site.obvoro.common.finance.ObjTypeAmountData;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.core.AccCodeNotFindException;
import site.obvoro.common.finance.core.VipAmountData;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.queue.QueueCR;
import site.obvoro.common.queue.QueueOperateEnum;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.retail.services.VipAmountBook;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.finance.cost.queue.QueueTFrmPaidRBToServiceImpl;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives every getBean call a fresh instance with its own dataIn and dataOut. The
 * bank-transfer (BM) paths depend on this: they fill a second instance's input to create, confirm,
 * undo or void the linked FY expense bill without disturbing the current request.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-22")
public class TAppTranFY extends CustomService {

    /**
     * Builds a filtered list of bill heads for the current company and appends it to dataOut,
     * filling in user, account, customer and audit names on each row. TB_ may hold one type or a
     * comma list. Only its first entry decides the search columns and the joined name table, so a
     * mixed list such as "RA,PA" joins the customer table for both types.
     */
    public boolean search_FY() throws AccCodeNotFindException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String TB = "";
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // TBDate_To is read only when TBDate_From is present, so a request that sends only
        // TBDate_To adds no date filter.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("TB_")) {
            TB = headIn.getString("TB_");
            // For example, "PA,PB" filters TB_ in (PA, PB) and sets TB to "PA", which then selects
            // the supplier join and the supplier search columns below.
            if (TB.contains(",")) {
                f.byRange("h.TB_", TB.split(","));
                TB = TB.split(",")[0];
            } else
                f.byField("h.TB_", TB);
        }
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));

        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));

        // The search columns depend on the first bill type. Receivable and payable style types
        // also search short name, pinyin code and ManageNo_. BM searches the account fields of the
        // joined bank table. All other types search name, code and ManageNo_.
        if (headIn.hasValue("SearchText_")) {
            if (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name())
                    || TB.equals(TBType.PA.name()) || TB.equals(TBType.PB.name())
                    || TB.equals(TBType.EA.name()) || TB.equals(TBType.EB.name())
                    || TB.equals(TBType.EC.name()) || TB.equals(TBType.ED.name())
                    || TB.equals(TBType.OA.name()) || TB.equals(TBType.OB.name())
                    || TB.equals(TBType.OF.name()) || TB.equals(TBType.OG.name()))
                f.byLink(new String[]{"h.TBNo_", "h.Remark_", "h.BankName_", "dt.Name_", "dt.ShortName_",
                        "dt.Code_", "dt.PYCode_", "h.ManageNo_"}, headIn.getString("SearchText_"));
            else if (TB.equals(TBType.BM.name()))
                f.byLink(new String[]{"h.TBNo_", "h.Remark_", "h.BankName_", "dt.Name_", "dt.AccountName_",
                        "dt.AccountBank_", "dt.AccountNo_", "dt.Code_"}, headIn.getString("SearchText_"));
            else
                f.byLink(new String[]{"h.TBNo_", "h.Remark_", "h.BankName_", "dt.Name_", "dt.Code_",
                        "h.ManageNo_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("BankName_"))
            f.byField("h.BankName_", headIn.getString("BankName_"));

        // DeptName filters on dt.Name_ only for BM, because only then is dt the bank table.
        if (headIn.hasValue("DeptName") && TB.equals(TBType.BM.name()))
            f.byField("dt.Name_", headIn.getString("DeptName"));

        // With ShowAllCus off, users see only bills they created. With it on, the AppUser_ value
        // from the request is used as the filter instead.
        if (ShowAllCus.isOn(this))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("h.AppUser_", this.getUserCode());

        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));

        // CusCode_ is passed to the same multi-column link search as SearchText_, over the head's
        // DeptCode_ and the joined name columns, rather than to an exact code match.
        if (headIn.hasValue("CusCode_"))
            f.byLink(new String[]{"h.DeptCode_", "dt.Name_", "dt.ShortName_"}, headIn.getString("CusCode_"));

        // A Status_ at or above the ordinal of 未生效 filters on that exact status. Any smaller
        // value, such as -1, selects every status except voided (已作废).
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal())
                f.byField("h.Status_", headIn.getInt("Status_"));
            else
                f.byParam(String.format("h.Status_<>%s", TBStatusEnum.已作废.ordinal()));
        }
        if (headIn.hasValue("DueDate_From"))
            f.byBetween("h.DueDate_", headIn.getFastDate("DueDate_From"),
                    headIn.getFastDate("DueDate_To"));

        if (headIn.hasValue("OriAmount_From") && headIn.hasValue("OriAmount_To"))
            f.byBetween("h.OriAmount_", headIn.getDouble("OriAmount_From"),
                    headIn.getDouble("OriAmount_To"));

        // The IsBE_ and IsAgencyFund_ filters apply only when the first type is RA or RB. The
        // agency flag uses the bound cell's own key as the column name.
        if (TBType.RA.name().equals(TB) || TBType.RB.name().equals(TB)) {
            if (headIn.hasValue("IsBE_"))
                f.byField("h.IsBE_", headIn.getBoolean("IsBE_"));

            DataCell isAgencyFund = headIn.bind("IsAgencyFund_");
            if (isAgencyFund.hasValue())
                f.byField(isAgencyFund.key(), isAgencyFund.getBoolean());
        }

        if (headIn.hasValue("AccCode_"))
            f.byField("h.AccCode_", headIn.getString("AccCode_"));

        // 隐藏历史数据时，只显示指定天数内的单据
        Variant ADay = new Variant();
        // HideHistory fills ADay with the allowed number of days. With ADay 30, the query keeps
        // only bills dated on or after the day 30 days before today.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // 往来对象
        if (headIn.hasValue("ObjCode_")) {
            // The literal "(空)" selects bills without a counterpart, matching both null and empty
            // ObjCode_.
            if ("(空)".equals(headIn.getString("ObjCode_"))) {
                f.byParam("h.ObjCode_ is null or h.ObjCode_=''");
            } else
                f.byField("h.ObjCode_", headIn.getString("ObjCode_"));
        }

        f.add("select h.*");
        // BM and FY show the joined full name as DeptName, while other types show the short name.
        // RA and RB also add the card holder name from the vipcard join.
        if (TB.equals(TBType.BM.name()) || TB.equals(TBType.FY.name()))
            f.add(",dt.Name_ as DeptName");
        else {
            if (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name()))
                f.add(",vc.Name_ as CardName_");
            f.add(",dt.ShortName_ as DeptName");
        }
        f.add("from %s h ", "APDeptH");
        // The joined name table follows the first type: customers for RA/RB/EA/EB/OA/OB (plus
        // vipcard), suppliers for PA/PB/EC/ED/OF/OG, bank accounts for BM, and departments
        // otherwise. All are left joins, so heads without a matching name row still appear.
        if (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name()) || TB.equals(TBType.EA.name())
                || TB.equals(TBType.EB.name()) || TB.equals(TBType.OA.name()) || TB.equals(TBType.OB.name())) {
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "cusinfo",
                    this.getCorpNo());
            f.add("left join %s vc on vc.CorpNo_='%s' and vc.CorpNo_=h.CorpNo_ and vc.Code_=h.CardNo_", "vipcard",
                    this.getCorpNo());
        } else if (TB.equals(TBType.PA.name()) || TB.equals(TBType.PB.name()) || TB.equals(TBType.EC.name())
                || TB.equals(TBType.ED.name()) || TB.equals(TBType.OF.name()) || TB.equals(TBType.OG.name())) {
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "supinfo",
                    this.getCorpNo());
        } else if (TB.equals(TBType.BM.name())) {
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_",
                    "scmbank", this.getCorpNo());
        } else
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "dept",
                    this.getCorpNo());

        // Sorting by number and then date keeps the list order stable across requests.
        f.setOrderText("order By h.TBNo_,h.TBDate_");

        MysqlQuery cdsTmp = f.open();
        // The lookup caches are built once before the loop, so every row's name lookup reuses the
        // same cache objects.
        BatchCache<Acctype2Entity> accBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // A fixed set of four company codes. For these companies, RA/RB rows replace the joined
        // short name in DeptName with the customer's full name.
        boolean isCustom = "164003".equals(this.getCorpNo()) || "194015".equals(this.getCorpNo())
                || "214009".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo());
        // Rows are enriched in place while fetching, so each setValue writes onto the current
        // result row before the whole set is appended to dataOut.
        while (cdsTmp.fetch()) {
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", UserList.getName(salesCode));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));

            // AccName_ is filled only when the row has an account code. Rows without one get no
            // AccName_ value.
            if (!"".equals(cdsTmp.getString("AccCode_"))) {
                String accCode = cdsTmp.getString("AccCode_");
                String accName = accBatch.getOrDefault(Acctype2Entity::getName_, accCode);
                cdsTmp.setValue("AccName_", accName);
            }
            // 特定公司的应收调整单优先显示客户全称
            if (isCustom) {
                if (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name())) {
                    String cusCode = cdsTmp.getString("DeptCode_");
                    cdsTmp.setValue("DeptName", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));
                }
            }

            // Only bills waiting for sign-off (已送签) call the workflow service for their audit
            // trail. HTML line breaks in the result are replaced by non-breaking spaces, so the
            // record shows without line breaks in the list.
            if (cdsTmp.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                                DataRow.of("TBNo_", cdsTmp.getString("TBNo_"),
                                        "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // appendDataSet copies the enriched rows, including the added name columns, into the
        // output body.
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /* 读取单据明细 */
    public boolean download() throws TBNoNotFindException, SupNotFindException, AccCodeNotFindException,
            DataValidateException, DataQueryException {
        // Loads one bill by TBNo_: the head goes to the output head and the lines go to the output
        // body, with display names resolved on both. The head name source follows the bill type,
        // much as in search_FY. DrCr_ on each line is rewritten from the stored boolean to the 借/贷
        // label that Save later converts back.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = this.dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号为空，请重新进入单据！");

        // OpenTranDetail throws when no head matches the number, so the code below always works on
        // an existing head row.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        DataRow record = this.dataOut().head();
        // CashCodeInName_ is set on the query row before copyValues, so the cash-flow name reaches
        // the output head together with the stored fields.
        if (!(cdsTranH.eof() || "".equals(cdsTranH.getString("CashCode_")))) {
            Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class,
                    cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty())
                cdsTranH.setValue("CashCodeInName_", optional.get().getName_());
        }
        record.copyValues(cdsTranH.current());
        // 会计项目
        AccountingItemEntity itemEntity = EntityOne.open(this, AccountingItemEntity.class, cdsTranH.getString("ItemCode_"))
                .get();
        // ItemName_ is written as empty when open(...).get() yields null, so the field is present
        // in the output either way.
        record.setValue("ItemName_", itemEntity != null ? itemEntity.getName_() : "");


        String deptName;
        String tb = cdsTranH.getString("TB_");
        // Four-way name lookup: customer list for receivable-side types (full name for the fixed
        // company set, short name otherwise), supplier short name for payable-side types, bank
        // name for BM falling back to the raw code, and department name for everything else, such
        // as FY.
        if (TBType.RA.name().equals(tb) || TBType.RB.name().equals(tb) || TBType.EA.name().equals(tb)
                || TBType.EB.name().equals(tb) || TBType.OA.name().equals(tb) || TBType.OB.name().equals(tb)) {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            boolean isCustom = "164003".equals(this.getCorpNo()) || "194015".equals(this.getCorpNo())
                    || "214009".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo());
            String cusCode = cdsTranH.getString("DeptCode_");
            deptName = isCustom ? cusList.getOrDefault(CusInfoEntity::getName_, cusCode)
                    : cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        } else if (TBType.PA.name().equals(tb) | TBType.PB.name().equals(tb)
                | TBType.EC.name().equals(tb) | TBType.ED.name().equals(tb)
                | TBType.OF.name().equals(tb) | TBType.OG.name().equals(tb)) {
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            deptName = sl.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("DeptCode_"));
        } else if (tb.equals(TBType.BM.name())) {
            BankInfoEntity result = EntityQuery.findOne(this, BankInfoEntity.class, cdsTranH.getString("DeptCode_"))
                    .orElse(null);
            deptName = result == null ? cdsTranH.getString("DeptCode_") : result.getName_();
        } else {
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        }
        record.setValue("DeptName", deptName);
        // Here AccName_ comes from FinanceTools, whereas search_FY reads the Acctype2Entity batch
        // directly.
        if (!"".equals(cdsTranH.getString("AccCode_"))) {
            String accCode = cdsTranH.getString("AccCode_");
            record.setValue("AccName_", FinanceTools.GetAccName(this, accCode));
        }
        //查找业务员名称
        String salesCode = cdsTranH.getString("SalesCode_");
        record.setValue("SellsName_", UserList.getName(salesCode));
        //记录单据最后更新人员
        String updateUser = record.getString("UpdateUser_");
        record.setValue("UpdateName_", UserList.getName(updateUser));
        //建档人员
        String appUser = record.getString("AppUser_");
        record.setValue("AppName_", UserList.getName(appUser));
        // For one specific company, FY bills also carry a counterpart. ObjType_ 0 is resolved as a
        // supplier, 1 as a customer, and any other value as an employee record.
        if ("204012".equals(this.getCorpNo()) && tb.equals(TBType.FY.name())) {
            int objType = record.getInt("ObjType_");
            switch (objType) {
                case 0:
                    BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                    record.setValue("ObjName", sl.getOrDefault(SupInfoEntity::getShortName_, record.getString("ObjCode_")));
                    break;
                case 1:
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    record.setValue("ObjName", cl.getOrDefault(CusInfoEntity::getShortName_, record.getString("ObjCode_")));
                    break;
                default:
                    BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
                    record.setValue("ObjName", phrBatch.getOrDefault(PhrEntity::getName_, record.getString("ObjCode_")));
                    break;
            }
        }
        // The card holder lookup matches the vipcard join used in search_FY. escapeText doubles
        // quotes in the card number before it enters the SQL text.
        String cardNo = record.getString("CardNo_");
        if (!"".equals(cardNo)) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", this.getCorpNo(),
                    escapeText(cardNo));
            cdsTmp.open();
            if (!cdsTmp.eof())
                record.setValue("CardName_", cdsTmp.getString("Name_"));
        }
        // Each line gets AccName_ plus an ObjName_ chosen by the first letter of ObjCode_: "P"
        // codes look up accounting items, "O" codes look up accounting objects, and any other
        // prefix leaves ObjName_ unset.
        while (cdsTranB.fetch()) {
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");
            BatchCache<AccountingObjEntity> phrBatch2 = EntityQuery.findBatch(this, AccountingObjEntity.class);
            BatchCache<AccountingItemEntity> phrBatch3 = EntityQuery.findBatch(this, AccountingItemEntity.class);
            if (!Utils.isEmpty(code))
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));

            // 查询往来单位
            if (!Utils.isEmpty(objCode)) {
                if (objCode.startsWith("P")) {
                    cdsTranB.setValue("ObjName_", phrBatch3.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else if (objCode.startsWith("O")) {
                    cdsTranB.setValue("ObjName_", phrBatch2.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            // 借贷方向
            cdsTranB.setValue("DrCr_", cdsTranB.getBoolean("DrCr_") ? "贷" : "借");
        }
        // fetch has moved past the last line, so the cursor is rewound before the data set is
        // appended.
        cdsTranB.first();
        this.dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Creates a bill through Save inside a transaction that commits only when Save returns true.
     * Save either returns true or throws. For PA/PB in the listed companies, DueDate_ is first
     * replaced with today plus the supplier's PayDays_, for example 30 days ahead when PayDays_ is
     * 30.
     */
    public boolean append() throws TBNoNotFindException, DataValidateException, TBNotSupportException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tb = headIn.getString("TB_");
            // 指定公司的付款调整单，按供应商账期天数自动计算到期日
            if ((TBType.PA.name().equals(tb) || TBType.PB.name().equals(tb))
                    && CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                // getPayDays throws when DeptCode_ is not a supplier of this company, so the
                // append stops before anything is written.
                int payDays = getPayDays(headIn.getString("DeptCode_"));
                headIn.setValue("DueDate_", new FastDate().inc(Datetime.DateType.Day, payDays));
            }
            boolean result = Save();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Save finds the existing head by TBNo_ and edits it. No due-date rule is applied here, so
     * DueDate_ comes only from the request.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, TBNotSupportException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            boolean result = Save();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Routes the requested Status_ inside one transaction: 未生效 undoes an effective bill, 已生效
     * confirms a draft, 已作废 voids a draft, and any other value is rejected. The undo and confirm
     * routines leave follow-up data in the output head, which is read after commit to notify the
     * receipt/payment queues and the accounting transfer.
     */
    public boolean update_status() throws ServiceException, DataException {
        TBStatusEnum status = this.dataIn().head().getEnum("Status_", TBStatusEnum.class);
        // The queries are created outside the try block, so the head row can still be read after
        // the transaction closes.
        var cdsTranH = new MysqlQuery(this);
        var cdsTranB = new MysqlQuery(this);
        try (Transaction tx = new Transaction(this)) {
            String TBNo = this.dataIn().head().getString("TBNo_");
            switch (status) {
                case 未生效:
                    UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                    break;
                case 已生效:
                    UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                    break;
                case 已作废:
                    UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status.ordinal()));
            }
            // The commit runs only after the chosen routine returns without throwing.
            tx.commit();
        }

        // 后续处理
        DataRow head = this.dataOut().head();
        // Post-processing runs after the commit, working from the saved status and from the values
        // the routine left in the output head.
        this.updatePostProcessor(status, head);

        TBType tb = TBType.of(head.getString("TB_"));
        // The accounting transfer is skipped for AR/AP offset bills, for numbers starting with
        // "AC", and for RA/RB/PA/PB. For other types that have a registered bean, the new status
        // is mapped to a source state and queued with the bill's number and date.
        if (!cdsTranH.getBoolean("IsArAPOffset_") && !cdsTranH.getString("TBNo_").startsWith("AC")
                && (tb != TBType.RA && tb != TBType.RB && tb != TBType.PA && tb != TBType.PB)) { // 应收应付单走应收应付队列
            ITransferAcc bean = ITransferAcc.getBean(tb);
            if (bean != null) {
                AcSourceDataEntity.TbStateEnum tse;
                // Mapping: 未生效 becomes 草稿, 已生效 becomes 生效, 已作废 becomes 作废. The default branch
                // cannot be reached, because the earlier switch already rejected every other
                // status.
                switch (status) {
                    case 未生效:
                        tse = AcSourceDataEntity.TbStateEnum.草稿;
                        break;
                    case 已生效:
                        tse = AcSourceDataEntity.TbStateEnum.生效;
                        break;
                    case 已作废:
                        tse = AcSourceDataEntity.TbStateEnum.作废;
                        break;
                    default:
                        throw new DataValidateException("Unexpected value: " + status);
                }
                AcSourceDataEntity.TbStateEnum state = tse;
                bean.sendToAccQueue(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), tb, state);
            }
        }
        return true;
    }

    /**
     * Acts only when the status is not voided and the output head carries updateCRCP. Confirm sets
     * that flag for PA/PB/RA/RB; undo sets it only when the bill was not created by hand.
     * Payment-side types send a create or void request to QueueCP. Receipt-side types either sync
     * directly when isAsync is set, or append a create or void request to QueueCR.
     */
    private void updatePostProcessor(TBStatusEnum status, DataRow head) throws WorkingException, ServiceExecuteException, TBNotSupportException {
        if (status != TBStatusEnum.已作废 && head.getBoolean("updateCRCP")) {
            TBType tb = TBType.ofElseThrow(head.getString("TB_"));

            if (tb == TBType.PA || tb == TBType.PB) {
                if (status == TBStatusEnum.已生效) {
                    new QueueCP().request_创建(this, head);
                } else {
                    new QueueCP().request_作废(this, head);
                }
            } else if (tb == TBType.RA || tb == TBType.RB) {
                // For example, confirming an RB bill gives 创建, and undoing it gives 作废, because
                // undo arrives here with status 未生效.
                QueueOperateEnum statusEnum = status == TBStatusEnum.已生效 ? QueueOperateEnum.创建 : QueueOperateEnum.作废;
                if (head.getBoolean("isAsync")) {
                    QueueCR.syncCRCP_应收(this, statusEnum, head); // 异步同步过来的单据走这里
                } else {
                    if (status == TBStatusEnum.已生效) {
                        new QueueCR().append_创建(this, head);
                    } else {
                        new QueueCR().append_作废(this, head);
                    }
                }
            }
        }
    }

    /**
     * Confirms each bill number in the request body in turn, with fresh queries for each one. It
     * does not run the after-commit queue and accounting step that update_status runs.
     */
    public boolean final_status() throws ServiceException, DataException {
        this.dataIn().first();
        while (!this.dataIn().eof()) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            String TBNo = this.dataIn().getString("TBNo_");
            UpdateStatus1(cdsTranH, cdsTranB, TBNo);

            this.dataIn().next();
        }
        return true;
    }

    /* 更新单据锁定状态 */
    public boolean updateLock() throws DataValidateException {
        // Sets lock_ on every bill listed in the body to the head's Status_ flag. It adds one
        // update statement per row and runs them together in one batch. The head must carry
        // CorpNo_, while the statements themselves use the session company code.
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun("公司别不允许为空！", !head.hasValue("CorpNo_"));
        BatchScript bs = new BatchScript(this);
        while (this.dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "APDeptH", status,
                    this.getCorpNo(), escapeText(this.dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /* 删除单据 */
    public boolean delete() throws DataValidateException {
        // Removes a bill's lines and then its head in one transaction. A missing head is allowed
        // (AllowEof true), so deleting an unknown number succeeds and changes nothing. Only an
        // effective bill is refused, which means drafts, voided bills and bills in sign-off can be
        // removed.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String ATBNo = this.dataIn().head().getString("TBNo_");
            OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
            DataValidateException.stopRun("已生效的单据不允许删除！", cdsTranH.size() > 0
                    && cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
            // 删除明细数据
            if (cdsTranB.size() > 0) {
                while (cdsTranB.fetch()) {
                    cdsTranB.delete();
                }
            }
            // 删除主表数据
            if (cdsTranH.size() > 0) {
                cdsTranH.delete();
            }
            tx.commit();
        }
        return true;
    }

    /* 导出明细 */
    public boolean getExportDetail() throws DataValidateException, SupNotFindException {
        // Exports one row per bill line, joined to its head, for the bill numbers listed in the
        // body. The inner join drops bills that have no lines. The head's OriAmount_ and Remark_
        // are aliased as TOriAmount_ and HRemark so they do not collide with the line's own
        // columns.
        DataValidateException.stopRun("单别不允许为空！", !this.dataIn().head().hasValue("TB_"));
        DataValidateException.stopRun("单号不允许为空！", this.dataIn().eof());
        var tb = this.dataIn().head().getString("TB_");
        BuildQuery f = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        while (this.dataIn().fetch()) {
            tbNos.add(this.dataIn().getString("TBNo_"));
        }
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byRange("h.TBNo_", tbNos.toArray(new String[]{}));
        // TB_ as a comma list is handled as in search_FY, but here names are looked up per row
        // from each row's own TB_.
        if (tb.contains(","))
            f.byRange("h.TB_", tb.split(","));
        else
            f.byField("h.TB_", tb);
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.DueDate_,h.DeptCode_,");
        f.add("h.CardNo_,h.BankName_,h.SalesCode_,h.Currency_,h.ExRate_,h.OriAmount_ as TOriAmount_,");
        f.add("h.Status_,h.Final_,h.AccCode_,h.Remark_ as HRemark,h.UpdateUser_,h.IsBE_,");
        f.add("h.UpdateDate_,h.AppUser_,h.AppDate_,h.ManageNo_,");
        f.add("b.It_,b.Subject_,b.OriAmount_,b.Remark_");
        f.add("from %s h", "APDeptH");
        f.add("inner join %s b", "APDeptB");
        f.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        MysqlQuery cdsTmp1 = f.open();
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        //查询会计代码相关信息
        BatchCache<Acctype2Entity> accBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        // All five lookup caches are built once before the loop, so every exported row reuses
        // them.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<BankInfoEntity> ec = EntityQuery.findBatch(this, BankInfoEntity.class);

        while (cdsTmp1.fetch()) {
            // append().copyRecord starts a new output row, and the setValue calls that follow
            // write to that new current row.
            this.dataOut().append().copyRecord(cdsTmp1.current());
            //建档人员
            String appUser = cdsTmp1.getString("AppUser_");
            this.dataOut().setValue("AppName_", UserList.getName(appUser));
            //最后变动更新人员
            String updateUser = cdsTmp1.getString("UpdateUser_");
            this.dataOut().setValue("UpdateName_", UserList.getName(updateUser));
            //查找业务员名称
            String salesCode = cdsTmp1.getString("SalesCode_");
            this.dataOut().setValue("SellsName_", UserList.getName(salesCode));
            //查找会计代码
            String accCode = cdsTmp1.getString("AccCode_");
            if (!"".equals(accCode)) {
                String accName = accBatch.getOrDefault(Acctype2Entity::getName_, accCode);
                this.dataOut().setValue("AccName_", accName);
            }
            //查找客户或供应商名称
            String deptName;
            String tb_ = cdsTmp1.getString("TB_");
            // Unlike download, only RA/RB use customer names and only PA/PB use supplier names
            // here. EA/EB/OA/OB and EC/ED/OF/OG fall through to department names.
            if (tb_.equals(TBType.RA.name()) || tb_.equals(TBType.RB.name())) {
                boolean isCustom = "164003".equals(this.getCorpNo()) || "194015".equals(this.getCorpNo())
                        || "214009".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo());
                String cusCode = cdsTmp1.getString("DeptCode_");
                deptName = isCustom ? cusList.getOrDefault(CusInfoEntity::getName_, cusCode)
                        : cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            } else if (tb_.equals(TBType.PA.name()) || tb_.equals(TBType.PB.name())) {
                deptName = sl.getOrDefault(SupInfoEntity::getShortName_, cdsTmp1.getString("DeptCode_"));
            } else if (tb_.equals(TBType.BM.name())) {
                // A missing bank record leaves the raw DeptCode_ as the name.
                BankInfoEntity result = ec.get(cdsTmp1.getString("DeptCode_")).orElse(null);
                deptName = result == null ? cdsTmp1.getString("DeptCode_") : result.getName_();
            } else
                deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp1.getString("DeptCode_"));

            this.dataOut().setValue("DeptName", deptName);
            //查找会员卡姓名
            String cardNo = cdsTmp1.getString("CardNo_");
            if (!"".equals(cardNo)) {
                // cdsTmp2 is cleared before each reuse, so SQL text added for earlier rows does
                // not pile up.
                cdsTmp2.clear();
                cdsTmp2.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", this.getCorpNo(),
                        escapeText(cardNo));
                cdsTmp2.open();
                if (!cdsTmp2.eof())
                    this.dataOut().setValue("CardName_", cdsTmp2.getString("Name_"));
            }
        }
        return true;
    }

    /* 按往来对象汇总已生效费用单金额 */
    public boolean searchFYObj() throws DataValidateException {
        // Totals effective FY bills within a required date range per counterpart code, optionally
        // for one ObjType_, with a display name chosen in SQL. Both dates are mandatory and are
        // checked before any query is built.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.FY.name());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("ObjType_"))
            f.byField("h.ObjType_", headIn.getInt("ObjType_"));

        f.byField("h.Status_", TBStatusEnum.已生效.ordinal());

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.ObjCode_", "s.ShortName_", "c.ShortName_", "hr.Name_"},
                    headIn.getString("SearchText_"));

        f.add("select h.ObjCode_,sum(h.OriAmount_) as OriAmount_,h.ObjType_,");
        // The CASE checks supplier first, then customer, then employee. A code present in more
        // than one table shows the supplier name, and a code found in none shows "(空)".
        f.add("(case when h.ObjCode_=s.Code_ then s.ShortName_ when h.ObjCode_=c.Code_ then c.ShortName_");
        f.add("when h.ObjCode_=hr.Code_ then hr.Name_ else '(空)' end) as ObjName");
        f.add("from %s h", "APDeptH");
        f.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.ObjCode_", "supinfo");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.ObjCode_", "cusinfo");
        f.add("left join %s hr on hr.CorpNo_=h.CorpNo_ and hr.Code_=h.ObjCode_", "p_hr");
        // GROUP BY is carried in the order text so it follows the WHERE clause built from the
        // filters. The result has one row per ObjCode_ with the summed OriAmount_.
        f.setOrderText("group by h.ObjCode_ order by h.ObjType_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Writes the request's head and lines as one bill. It creates the bill when TBNo_ is empty or
     * unknown and edits it otherwise, then replaces all lines and recomputes the head total. The
     * saved head and lines are copied to dataOut, which callers read to learn a generated bill
     * number. Returns true or throws.
     */
    private boolean Save() throws TBNoNotFindException, DataValidateException, TBNotSupportException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // A non-empty OriAmount_ must be numeric. The BigDecimal round trip turns it into
            // plain notation before the numeric check.
            DataValidateException.stopRun("【付款金额】只能是数值类型",
                    !Utils.isEmpty(headIn.getString("OriAmount_")) && Utils.isNotNumeric(
                            new BigDecimal(headIn.getString("OriAmount_")).toPlainString()));
            TBType tbType = TBType.ofElseThrow(headIn.getString("TB_"));
            // FY and BM cannot be maintained by hand while ERP sync is on. A request carrying a
            // SyncERPToVine key, with any value, bypasses this block because such bills arrive
            // from the sync itself.
            if (tbType == TBType.BM || tbType == TBType.FY) {
                /* 启用ERP同步时，资金单和费用单不允许手工维护 */
                boolean syncErp = EnableSyncERP.isOn(this);
                if (this.dataIn().head().exists("SyncERPToVine")) {
                    syncErp = false;
                }
                if (syncErp) {
                    throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
                }
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // Final_ true in the request means an effective bill, which Save refuses to overwrite.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");

            // CostCorpNo_ from the request takes priority over the company's belonging code. When
            // the result is empty, the number generator is called without a company argument.
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_")
                    : ObvoroCommon.getBelongCorpCode(this);
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(this, tbType);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, tbType, corpCode);
                }
            }

            // The head remark is limited to 100 characters, the same limit applied to line remarks
            // and subjects below.
            if (headIn.getString("Remark_").length() > 100) {
                throw new DataValidateException("备注栏位的填写内容只允许在100字以内！");
            }

            // AllowEof true: a missing head is expected here and leads to insertion.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // New heads record the creator, timestamps, a fresh UpdateKey_ and the flags given at
            // creation. IsCreateAcc_ starts true for every type.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("CorpNo_", this.getCorpNo());
                cdsTranH.setValue("TB_", tbType.name());
                cdsTranH.setValue("TBNo_", tbNo);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                cdsTranH.setValue("CostCorpNo_", corpCode);
                cdsTranH.setValue("IsAgencyFund_", headIn.getBoolean("IsAgencyFund_"));
                cdsTranH.setValue("IsArAPOffset_", headIn.getBoolean("IsArAPOffset_"));
                cdsTranH.setValue("IsCreateAcc_", true);
            } else {
                // Edits refresh the updater and UpdateKey_. IsCreateAcc_ follows the request only
                // for types other than FY and BM, and only BM picks up CashCode_ on edit.
                cdsTranH.edit();
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                if (!TBType.FY.name().equals(tbType.name()) && !TBType.BM.name().equals(tbType.name()))
                    cdsTranH.setValue("IsCreateAcc_", headIn.getBoolean("IsCreateAcc_"));
                if ("BM".equals(tbType.name()))
                    cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));
            }
            String cardNo = headIn.getString("CardNo_");
            String objCode = headIn.getString("DeptCode_");
            // A member card requires the customer in DeptCode_ to own it. validateCusVip throws
            // when the card does not belong to that customer.
            if (!"".equals(cardNo)) {
                validateCusVip(objCode, cardNo);
                cdsTranH.setValue("CardNo_", cardNo);
            }
            // 日期长度必须为10位，防止误输入
            String now = new FastDate().getDate();
            // Dates must be exactly 10 characters. An 8-character value without leading zeros is
            // rejected, and the error shows today's date as a sample format.
            if (headIn.hasValue("TBDate_")) {
                int length = headIn.getString("TBDate_").length();
                DataValidateException.stopRun(String.format("单据日期 %s 格式不正确，请输入正确的日期格式，如：%s！", headIn.getString("TBDate_"), now), length < 10 || length > 10);
            }
            if (headIn.hasValue("DueDate_")) {
                int length = headIn.getString("DueDate_").length();
                DataValidateException.stopRun(String.format("应付日期 %s 格式不正确，请输入正确的日期格式，如：%s！", headIn.getString("DueDate_"), now), length < 10 || length > 10);
            }
            // 表头资料记录
            cdsTranH.copyRecord(headIn, "TBDate_", "DeptCode_", "Status_", "Currency_", "ExRate_", "OriAmount_",
                    "DueDate_", "Remark_", "AccCode_", "Final_", "SalesCode_", "ItemCode_");
            // ODNo_, ExpectedDate_, BankName_, ManageNo_ and ToAcc_ are written only when present,
            // so an edit keeps any stored value the request leaves out.
            if (headIn.hasValue("ODNo_"))
                cdsTranH.setValue("ODNo_", headIn.getString("ODNo_"));
            if (headIn.hasValue("DrCr_"))
                cdsTranH.setValue("ODNo_", headIn.getString("ODNo_"));
            if (headIn.hasValue("ExpectedDate_")) {
                cdsTranH.setValue("ExpectedDate_", headIn.getFastDate("ExpectedDate_"));
            }
            if (headIn.hasValue("BankName_"))
                cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            if (headIn.hasValue("ManageNo_"))
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            // A bill saved without TBDate_ takes DueDate_ as its bill date.
            if ("".equals(cdsTranH.getString("TBDate_")))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("DueDate_"));
            if (headIn.hasValue("ToAcc_"))
                cdsTranH.setValue("ToAcc_", headIn.getInt("ToAcc_"));
            // These fields are written on every save straight from the request, unlike the
            // optional fields above.
            cdsTranH.setValue("Description_", headIn.getString("Description_"));
            cdsTranH.setValue("Reply_", headIn.getString("Reply_"));
            cdsTranH.setValue("IsBE_", headIn.getBoolean("IsBE_"));
            cdsTranH.setValue("ObjType_", headIn.getInt("ObjType_"));
            cdsTranH.setValue("ObjCode_", headIn.getString("ObjCode_"));
            cdsTranH.post();

            // 删除原有单身
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
            }
            // The 500-line cap is checked after the old lines are deleted but before commit. An
            // oversized request therefore throws inside the transaction.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            // 更新单身数据
            double toriAmount = 0;
            dataIn().first();
            while (!dataIn().eof()) {
                if (dataIn().getString("Remark_").length() > 100) {
                    throw new DataValidateException("备注栏位的填写内容只允许在100字以内！");
                }
                if (dataIn().getString("Subject_").length() > 100) {
                    throw new DataValidateException("摘要栏位的填写内容只允许在100字以内！");
                }
                DataValidateException.stopRun("【金额】只能是数值类型",
                        !Utils.isEmpty(dataIn().getString("OriAmount_"))
                                && Utils.isNotNumeric(dataIn().getString("OriAmount_")));
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ takes the request row's record number, giving line numbers in input order.
                cdsTranB.setValue("It_", dataIn().recNo());
                cdsTranB.copyRecord(dataIn().current(), "Subject_", "AccCode_", "ObjCode_", "OriAmount_", "Remark_",
                        "Final_", "ODNo_");
                // 如有借贷方向才处理，否则维持之前的进来的数据，让用户在界面中设定
                if (dataIn().current().hasValue("DrCr_")) {
                    // "借" maps to false and any other value maps to true. download turns the
                    // stored flag back into 借 or 贷.
                    if ("借".equals(dataIn().getString("DrCr_")))
                        cdsTranB.setValue("DrCr_", false);
                    else
                        cdsTranB.setValue("DrCr_", true);
                }
                // BankFee_ is taken from the request only for BM. Other types never set it here.
                if (tbType == TBType.BM) {
                    cdsTranB.setValue("BankFee_", dataIn().getBoolean("BankFee_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                if (!cdsTranB.getBoolean("BankFee_")) {
                    toriAmount += cdsTranB.getDouble("OriAmount_");
                }
                dataIn().next();
            }

            // 更新主表金额
            cdsTranH.edit();
            // The computed total replaces the OriAmount_ that was copied from the request head
            // earlier.
            cdsTranH.setValue("OriAmount_", toriAmount);
            cdsTranH.post();

            tx.commit();
            // The copy happens after commit, so the output head carries the final TBNo_.
            // UpdateStatus1 reads that number back after creating an expense bill.
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            return true;
        }
    }

    /**
     * Returns the supplier's PayDays_ for the current company and throws when the supplier code is
     * not found.
     */
    private int getPayDays(String supCode) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select PayDays_ from %s", "supinfo");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and Code_='%s'", escapeText(supCode));
        ds.open();
        DataValidateException.stopRun("供应商不存在", ds.eof());
        return ds.getInt("PayDays_");
    }

    /**
     * 取消已生效数据
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws ServiceException, DataException {
        // The dataOut head collects follow-up data for update_status. TB_ is always set, while the
        // fields linking to a receipt or payment document are set only when the bill was not
        // created by hand.
        DataRow head = dataOut().head();
        // isAsync marks requests coming from the asynchronous receipt/payment sync. It relaxes the
        // AR/AP permission checks and the agency-fund and offset guards, and it is passed into the
        // document verification.
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");

        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        var tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        // TB_ is written even for bills created by hand, because update_status reads the type from
        // the output head after commit.
        head.setValue("TB_", tb.name());
        // 启用ERP同步时，费用单和银行资金单不允许撤销
        boolean syncErp = EnableSyncERP.isOn(this);
        if (this.dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if ((tb == TBType.BM || tb == TBType.FY) && syncErp) {
            throw new WorkingException("您已启动与ERP软件同步，不能再执行此操作！");
        }

        // 如果有工作流的话，撤销时更新工作流的状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // When workflow is enabled for the type, the workflow record is updated before the
        // remaining checks, inside the same transaction.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, ATBNo);
        }

        // 检查单据的合理性
        if (tb == TBType.PA || tb == TBType.PB || tb == TBType.EC || tb == TBType.ED || tb == TBType.OF
                || tb == TBType.OG) {
            // The permission group follows the side: payable types use acc.ap.manage, receivable
            // types use acc.ar.manage, and FY and BM use acc.data.input. Async requests skip the
            // first two checks but not the last.
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            DataValidateException.stopRun(String.format("您没有%s撤销权限，不允许撤销！", tb.title()),
                    !ps.isCancel() && !isAsync);
        } else if (tb == TBType.RA || tb == TBType.RB || tb == TBType.EA || tb == TBType.EB || tb == TBType.OA
                || tb == TBType.OB) {
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(String.format("您没有%s撤销权限，不允许撤销！", tb.title()),
                    !ps.isCancel() && !isAsync);
        } else if (tb == TBType.FY || tb == TBType.BM) {
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            DataValidateException.stopRun(String.format("您没有%s撤销权限，不允许撤销！", tb.title()),
                    !ps.isCancel());
        }

        // Without a tag_ key, a bill already transferred to accounting (general, AR or AP) cannot
        // be undone. Callers that send tag_ skip this check.
        if (this.dataIn().head().exists("tag_") == false) {
            ITransferAcc bean = ITransferAcc.getBean(tb);
            // 单据已抛转至财务，不允许撤销
            if (bean != null && (bean.isToAcc(this, ATBNo) || bean.isToAccAR(this, ATBNo)
                    || bean.isToAccAP(this, ATBNo))) {
                throw new DataValidateException("此单已抛转至财务不允许撤销！");
            }
        }
        // erp已结账的不允许撤销
        if (syncErp && cdsTranH.getBoolean("lock_")) {
            throw new DataValidateException("ERP中此调整单已抛转结账单，不允许撤销！");
        }

        // Drafts and voided bills are refused here. For a voided bill, the message names who
        // voided it and when.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效)
            throw new DataValidateException("不可以重复撤消单据！");
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次作废！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // 检查财务是否已关账
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查关联的收付款单据是否允许撤回
        String billNo = cdsTranH.getString("BillNo_");
        // createType stays 手动建立 for every type except PA/PB/RA/RB. For those, the verify call
        // checks the linked receipt or payment document in BillNo_ and reports how the bill was
        // created.
        var createType = FinanceTools.CreateType.手动建立;
        if (tb == TBType.PA || tb == TBType.PB) {
            createType = IBillSource.verifyCP(this, billNo, ATBNo, isAsync, cdsTranH.getString("DeptCode_"));
            head.setValue("SupCode_", cdsTranH.getString("DeptCode_"));
        } else if (tb == TBType.RA || tb == TBType.RB) {
            createType = IBillSource.verifyCR(this, billNo, ATBNo, isAsync, cdsTranH.getString("DeptCode_"));
            // Agency-fund receivable adjustments can be undone only by the async sync.
            if (cdsTranH.getBoolean("IsAgencyFund_") && !isAsync)
                throw new DataValidateException(String.format("单据 %s 为代收调整单, 不允许手动撤销！", ATBNo));
            head.setValue("CusCode_", cdsTranH.getString("DeptCode_"));
        }
        // For a bill created by an offset, the user is pointed to the offset document. The table
        // is searched for this bill as either in_no_ or out_no_ (%2$s reuses the second argument),
        // and the document's type is taken from the first two letters of its number.
        if (cdsTranH.getBoolean("IsArAPOffset_") && !isAsync) {
            var offsetData = new MysqlQuery(this);
            offsetData.add("select tb_no_ from %s", "t_arap_offsetb");
            offsetData.add("where corp_no_='%s' and (in_no_='%s' or out_no_='%2$s')",
                    this.getCorpNo(), escapeText(ATBNo));
            offsetData.setMaximum(1);
            if (offsetData.openReadonly().eof() == false) {
                String offsetNo = offsetData.getString("tb_no_");
                TBType ofType = TBType.of(offsetNo.substring(0, 2));
                UIUrl url = new UIUrl();
                url.setSite("FrmTran%s.modify?tbNo=%s", ofType.name(), offsetNo);
                url.setText(offsetNo);
                throw new DataValidateException(
                        String.format("单据 %s 由%s[%s]抛转生成, 不允许手动撤销！", ATBNo, ofType.title(), url.toString()));
            }
        }
        // 更新主档
        cdsTranH.edit();
        // Undo resets the status, Final_ and sync status, and clears the link to a receipt/payment
        // document, marking ToBill_ as waiting to be transferred again.
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新单身数据
        cdsTranB.first();
        // Each line's Final_ is cleared as well. The loop advances with next after each post.
        while (!cdsTranB.eof()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            cdsTranB.next();
        }

        // The ledger postings below mirror those in UpdateStatus1 with the opposite sign, so undo
        // cancels confirm. For example, a PA of 100 added 100 to payables on confirm and posts
        // -100 here.
        UpdateManager um = new UpdateManager(this);
        // The book month comes from the stored bill date, so the reversal lands in the same month
        // the confirmation posted to.
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        if (tb == TBType.PA || tb == TBType.PB) {
            um.addBook(new APAmountBook());
            APAmountData data = (APAmountData) um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.PA ? -1 : 1));
            // The ERP upload sends the head and lines under TranPA or TranPB. Unlike confirm, the
            // undo payload carries no ERPDeptCode_.
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), (tb == TBType.PA ? "TranPA" : "TranPB"), dsErp);
        } else if (tb == TBType.RA || tb == TBType.RB) {
            //代收款调整单不进行更新客户额度
            if (!cdsTranH.getBoolean("IsAgencyFund_")) {
                // The credit check flag is on for RB here and for RA on confirm. In both cases
                // that is the posting whose amount is positive.
                um.addBook(new CreditLineBook().setCheckCusAllowAmount(tb == TBType.RB));
                CreditLineData data2 = (CreditLineData) um.add(new CreditLineData());
                data2.setCusCode(cdsTranH.getString("DeptCode_"));
                data2.setDate(cdsTranH.getDatetime("TBDate_"));
                data2.setAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
            }
            um.addBook(new ARAmountBook());
            um.addBook(new ASAmountBook());
            um.addBook(new VipAmountBook());
            um.addBook(new ObjTypeAmountBook());
            // IsBE_ bills post to the member-card book instead of the customer receivable and
            // object-type books.
            if (cdsTranH.getBoolean("IsBE_")) {
                VipAmountData data = (VipAmountData) um.add(new VipAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setCardNo(cdsTranH.getString("CardNo_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
            } else {
                // 同时按客户主档所设置的对象类型逐级更新对象类型金额
                ARAmountData data = (ARAmountData) um.add(new ARAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String objType = cl.get(cdsTranH.getString("DeptCode_")).orElseThrow(
                        () -> new CusNotFindException(cdsTranH.getString("DeptCode_"))
                ).getObjType_();
                // A blank object type in the cached customer is read again directly from the
                // customer record.
                if (objType == null || "".equals(objType)) {
                    objType = getCusObjType(cdsTranH.getString("DeptCode_"));
                }
                // 不记录顶层0级别
                while (objType.length() >= 8) {
                    ObjTypeAmountData data2 = (ObjTypeAmountData) um.add(new ObjTypeAmountData());
                    data2.setObjType(objType);
                    data2.setCurrency(cdsTranH.getString("Currency_"));
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
                    objType = objType.substring(0, objType.length() - 4);
                }
            }
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), (tb == TBType.RA ? "TranRA" : "TranRB"), dsErp);
        } else if (tb == TBType.FY) {
            // FY undo reverses confirm's bank posting. OriAmount_ 50 at ExRate_ 1 posts OutAmount_
            // -50 with local end +50, while -50 posts InAmount_ -50 with local end +50.
            um.addBook(new BankBook());
            BankData data = (BankData) um.add(new BankData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setBankCode(cdsTranH.getString("BankName_"));
            double oriAmount = cdsTranH.getDouble("OriAmount_");
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));
            if (oriAmount > 0) {
                data.setOutAmount(oriAmount * -1.0);
                data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * cdsTranH.getDouble("ExRate_"));
            } else {
                data.setInAmount(oriAmount);
                data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1 * cdsTranH.getDouble("ExRate_"));
            }
        } else if (tb == TBType.BM) {
            // BM moves money between the bank in BankName_ and the bank named by DeptCode_ (its
            // name when found, otherwise the code). Undo posts the negative of both legs that
            // confirm posted.
            um.addBook(new BankBook());
            BankData dataOut = (BankData) um.add(new BankData());
            dataOut.setDate(cdsTranH.getFastDate("TBDate_"));
            dataOut.setBankCode(cdsTranH.getString("BankName_"));
            dataOut.setOutAmount(cdsTranH.getDouble("OriAmount_") * -1.0);
            dataOut.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataOut.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * 1 * cdsTranH.getDouble("ExRate_"));

            BankInfoEntity result = EntityQuery
                    .findOne(this, BankInfoEntity.class, cdsTranH.getString("DeptCode_")).orElse(null);
            String bookCode = result == null ? cdsTranH.getString("DeptCode_") : result.getName_();
            BankData dataIn = (BankData) um.add(new BankData());
            dataIn.setDate(cdsTranH.getFastDate("TBDate_"));
            dataIn.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataIn.setBankCode(bookCode);
            dataIn.setInAmount(cdsTranH.getDouble("OriAmount_") * -1.0 * cdsTranH.getDouble("ExRate_"));
            dataIn.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1.0);
            //撤销并作废关联的费用单
            String fyNo = cdsTranH.getString("ManageNo_");
            // A linked FY bill (ManageNo_ starting with "FY") is undone and then voided through a
            // fresh service instance, because voiding refuses effective bills. ManageNo_ is then
            // cleared so the BM no longer points at it.
            if (!"".equals(fyNo) && fyNo.startsWith(TBType.FY.name())) {
                var app = Application.getBean(this, TAppTranFY.class);
                app.dataIn().head().setValue("TBNo_", fyNo);
                app.dataIn().head().setValue("Status_", TBStatusEnum.未生效);
                if (!app.update_status()) {
                    throw new WorkingException("费用单撤销失败！");
                }
                app.dataIn().head().setValue("Status_", TBStatusEnum.已作废);
                if (!app.update_status()) {
                    throw new WorkingException("费用单作废失败！");
                }
                //更新资金单
                cdsTranH.edit();
                cdsTranH.setValue("ManageNo_", "");
                cdsTranH.post();
            }
        }
        if (tb != TBType.EA && tb != TBType.EB && tb != TBType.EC && tb != TBType.ED && tb != TBType.OA
                && tb != TBType.OB && tb != TBType.OF && tb != TBType.OG) {
            // 更新账面金额
            um.execute();
        }
        // The undo is logged to the one-year history with the user's name, the type title and the
        // bill number.
        String tempStr = String.format("%s 撤消了已生效的%s %s", this.getSession().getUserName(), tb.title(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        // Follow-up data is written only for bills linked to a receipt or payment document. TBNo_
        // now names that document and SrcNo_ names this bill. Amount_ is negated for RB and PB, so
        // an RB of 100 sends -100.
        if (createType != FinanceTools.CreateType.手动建立) {
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("TBNo_", billNo);
            head.setValue("SrcNo_", ATBNo);
            head.setValue("createType", createType);
            head.setValue("isAsync", isAsync);
            head.setValue("updateCRCP", true);
            // For two fixed company codes, a bill with ODNo_ is treated as async downstream.
            if (("181013".equals(getCorpNo()) || "201002".equals(getCorpNo()))
                    && !Utils.isEmpty(cdsTranH.getString("ODNo_"))) {
                head.setValue("isAsync", true);
            }
            double n = tb == TBType.RB || tb == TBType.PB ? -1.0 : 1.0;
            head.setValue("Amount_", cdsTranH.getDouble("OriAmount_") * n);
            head.setValue("TB_", cdsTranH.getString("TB_"));
        }
        return true;
    }

    /**
     * Reads the customer's object type straight from the customer entity and throws
     * CusNotFindException when the code is unknown.
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        var cusEntityOne = EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(
                        () -> new CusNotFindException(cusCode));
        CusInfoEntity cusEntity = cusEntityOne.get();
        return cusEntity.getObjType_();
    }

    /**
     * 确认草稿状态的单据
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws ServiceException, DataException {
        // Confirmation order: load, date and ERP checks, status, period and line checks, workflow
        // diversion, permission, then the status change, ledgers, ERP upload, linked expense bill,
        // history and period lock. A throw at any step aborts the whole transaction opened by
        // update_status.
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        // Month starts are compared, so any date in the current month or earlier passes, and a
        // date in a later month is refused.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof()
                .after(new Datetime().toMonthBof()))
            throw new DataValidateException(
                    String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));

        var tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        if (tb == TBType.FY || tb == TBType.BM) {
            /* 启用ERP同步时，资金单和费用单不允许手工生效 */
            boolean syncErp = EnableSyncERP.isOn(this);
            if (this.dataIn().head().exists("SyncERPToVine")) {
                syncErp = false;
            }
            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }
        }
        // 检查单据的合理性
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效)
            throw new DataValidateException("不可以重复确认单据！");
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException("不可以确认已作废单据！");
        // 检查财务是否已关账
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // A bill without lines cannot be confirmed.
        if (cdsTranB.eof())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        TBType type;
        // PA/PB/RA/RB each pair with a mirror type. Lines of these types must be positive, and the
        // error names the mirror type to use instead; a PA line of -20 asks the user to use PB.
        // Other types allow zero or negative lines.
        switch (tb) {
            case PA:
                type = TBType.PB;
                break;
            case PB:
                type = TBType.PA;
                break;
            case RA:
                type = TBType.RB;
                break;
            case RB:
                type = TBType.RA;
                break;
            default:
                type = TBType.NULL;
                break;
        }
        TBType a = type;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (a != TBType.NULL)
                DataValidateException.stopRun(
                        String.format("%s 单序 %s 金额不允许小于等于0！或请到%s进行作业", tb.title(), cdsTranB.getInt("It_"), a.title()),
                        cdsTranB.getDouble("OriAmount_") <= 0);
        }
        // 检查所需的工作流程
        if (tb == TBType.PA || tb == TBType.PB) {
            // For the listed companies, PA/PB/RA/RB need a head remark before they can be
            // confirmed.
            if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                DataValidateException.stopRun("单头备注不允许为空！", "".equals(cdsTranH.getString("Remark_")));
            }
            // When a workflow is needed and the request is not from ERP sync, the bill only moves
            // to 已送签 and WorkFlow_ is returned, with no ledger touched. The permission check below
            // is skipped because the method returns first.
            boolean needWorkflow = isNeedWorkflow(tb, cdsTranH);
            if (needWorkflow && !dataIn().head().hasValue("SyncERPToVine")) { // ERP同步过来的单据不走工作流
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            DataValidateException.stopRun(String.format("您没有%s生效权限，不允许生效！", tb.title()),
                    !ps.isFinish() && !isAsync);
        } else if (tb == TBType.RA || tb == TBType.RB) {
            if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                DataValidateException.stopRun("单头备注不允许为空！", "".equals(cdsTranH.getString("Remark_")));
            }
            boolean needWorkflow = isNeedWorkflow(tb, cdsTranH);
            if (needWorkflow && !dataIn().head().hasValue("SyncERPToVine")) { // ERP同步过来的单据不走工作流
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(String.format("您没有%s生效权限，不允许生效！", tb.title()),
                    !ps.isFinish() && !isAsync);
        } else if (tb == TBType.EA || tb == TBType.EB || tb == TBType.OA || tb == TBType.OB) {
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(String.format("您没有%s生效权限，不允许生效！", tb.title()),
                    !ps.isFinish() && !isAsync);
        } else if (tb == TBType.EC || tb == TBType.ED || tb == TBType.OF || tb == TBType.OG) {
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            DataValidateException.stopRun(String.format("您没有%s生效权限，不允许生效！", tb.title()),
                    !ps.isFinish() && !isAsync);
        } else if (tb == TBType.FY || tb == TBType.BM) {
            // FY and BM require acc.data.input whether async or not. FY checks for a workflow
            // after the permission check, while BM never diverts.
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            DataValidateException.stopRun(String.format("您没有%s生效权限，不允许生效！", tb.name()),
                    !ps.isFinish());
            if (tb == TBType.FY) {
                boolean needWorkflow = isNeedWorkflow(tb, cdsTranH);
                if (needWorkflow) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                    cdsTranH.setValue("UpdateUser_", this.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    dataOut().head().setValue("WorkFlow_", true);
                    return true;
                }
            }
        }
        // 生效处理
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        // A BM without a cash-flow code takes the first code returned by the cash-flow service. An
        // empty result leaves it blank.
        if (tb == TBType.BM && "".equals(cdsTranH.getString("CashCode_"))) {
            ServiceSign svr = FinanceServices.SvrCashFlow.collectBranch.callLocal(this,
                    DataRow.of("CollectBranch_", 0));
            DataSet dataOut = svr.dataOut();
            if (!dataOut.eof())
                cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
        }
        // 启用此选项时，单据日期更新为生效当天
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // The date changes before the book month is derived below, so the ledgers follow the
            // new date.
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        if (!isAsync) { // 异步同步的单据保留BillNo_和ToBill_字段
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        }
        cdsTranH.post();
        // dataSet collects the bank-fee lines (Subject_, OriAmount_, Remark_) while Final_ is set
        // on each line. For BM, these later become an FY bill.
        DataSet dataSet = new DataSet();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            if (cdsTranB.getBoolean("BankFee_")) {
                dataSet.append();
                dataSet.copyRecord(cdsTranB.current(), "Subject_", "OriAmount_", "Remark_");
            }
            cdsTranB.next();
        }

        // Payables get +OriAmount_ for PA and -OriAmount_ for PB. Receivables and credit lines
        // treat RA and RB the same way. The ERP payload also carries ERPDeptCode_, taken from the
        // creator's department.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        if (tb == TBType.PA || tb == TBType.PB) {
            um.addBook(new APAmountBook());
            APAmountData data = (APAmountData) um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.PA ? 1 : -1));
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.head().setValue("ERPDeptCode_", getERPDeptCode(cdsTranH.getString("AppUser_")));
            dsErp.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), (tb == TBType.PA ? "TranPA" : "TranPB"), dsErp);
        } else if (tb == TBType.RA || tb == TBType.RB) {
            //代收款调整单不进行更新客户额度
            if (!cdsTranH.getBoolean("IsAgencyFund_")) {
                um.addBook(new CreditLineBook().setCheckCusAllowAmount(tb == TBType.RA));
                CreditLineData data2 = (CreditLineData) um.add(new CreditLineData());
                data2.setCusCode(cdsTranH.getString("DeptCode_"));
                data2.setDate(cdsTranH.getDatetime("TBDate_"));
                data2.setAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? 1 : -1));
            }
            um.addBook(new ARAmountBook());
            um.addBook(new ASAmountBook());
            um.addBook(new VipAmountBook());
            um.addBook(new ObjTypeAmountBook());
            if (cdsTranH.getBoolean("IsBE_")) {
                VipAmountData data = (VipAmountData) um.add(new VipAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setCardNo(cdsTranH.getString("CardNo_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? 1 : -1));
            } else {
                // 同时按客户主档所设置的对象类型逐级更新对象类型金额
                ARAmountData data = (ARAmountData) um.add(new ARAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? 1 : -1));
                // The batch cache is tried first. A blank object type there falls back to reading
                // the customer record, and an unknown customer throws CusNotFindException. The
                // walk below is the same four-character trimming as in undo.
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String objType = cl.get(cdsTranH.getString("DeptCode_")).orElseThrow(
                        () -> new CusNotFindException(cdsTranH.getString("DeptCode_"))
                ).getObjType_();

                if (objType == null || "".equals(objType)) {
                    objType = getCusObjType(cdsTranH.getString("DeptCode_"));
                }
                // 不记录顶层0级别
                while (objType.length() >= 8) {
                    ObjTypeAmountData data2 = (ObjTypeAmountData) um.add(new ObjTypeAmountData());
                    data2.setObjType(objType);
                    data2.setCurrency(cdsTranH.getString("Currency_"));
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? 1 : -1));
                    objType = objType.substring(0, objType.length() - 4);
                }
            }

            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.head().setValue("ERPDeptCode_", getERPDeptCode(cdsTranH.getString("AppUser_")));
            dsErp.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), (tb == TBType.RA ? "TranRA" : "TranRB"), dsErp);
        } else if (tb == TBType.FY) {
            // FY confirm: OriAmount_ 50 at ExRate_ 2 posts OutAmount_ 50 with local end -100, and
            // -50 posts InAmount_ 50 with local end -100.
            um.addBook(new BankBook());
            BankData data = (BankData) um.add(new BankData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setBankCode(cdsTranH.getString("BankName_"));
            double oriAmount = cdsTranH.getDouble("OriAmount_");
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));
            if (oriAmount > 0) {
                data.setOutAmount(oriAmount);
                data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1.0 * cdsTranH.getDouble("ExRate_"));
            } else {
                data.setInAmount(oriAmount * -1.0);
                data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * cdsTranH.getDouble("ExRate_"));
            }
        } else if (tb == TBType.BM) {
            // BM confirm: 200 at ExRate_ 1 posts 200 out of the BankName_ bank (local -200) and
            // 200 into the DeptCode_ bank (local +200). The incoming InAmount_ is multiplied by
            // ExRate_, while its local end is not.
            um.addBook(new BankBook());
            BankData dataOut = (BankData) um.add(new BankData());
            dataOut.setDate(cdsTranH.getFastDate("TBDate_"));
            dataOut.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataOut.setBankCode(cdsTranH.getString("BankName_"));
            dataOut.setOutAmount(cdsTranH.getDouble("OriAmount_") * 1.0);
            dataOut.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1.0 * cdsTranH.getDouble("ExRate_"));
            BankInfoEntity result = EntityQuery
                    .findOne(this, BankInfoEntity.class, cdsTranH.getString("DeptCode_")).orElse(null);
            String bankName = result == null ? cdsTranH.getString("DeptCode_") : result.getName_();
            BankData dataIn = (BankData) um.add(new BankData());
            dataIn.setDate(cdsTranH.getFastDate("TBDate_"));
            dataIn.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataIn.setBankCode(bankName);
            dataIn.setInAmount(cdsTranH.getDouble("OriAmount_") * 1.0 * cdsTranH.getDouble("ExRate_"));
            dataIn.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * 1.0);
            // Bank-fee lines become one FY bill in CNY at rate 1, charged to the default bank-fee
            // department, dated and due on the BM date, with this BM's number in its ManageNo_. It
            // is saved with append and confirmed through update_status, and its number is stored
            // in the BM's ManageNo_, which undo uses to cancel it. If FY needs a workflow, the
            // nested confirm leaves it in 已送签 without error.
            if (!dataSet.eof()) {
                //系统默认银行费用部门代码
                String deptCode = Application.getBean(BMDefaultDeptCode.class).getValue(this);
                if ("".equals(deptCode))
                    throw new WorkingException("默认银行费用部门代码为空，无法生成费用单！");
                //生成费用单
                var app = Application.getBean(this, TAppTranFY.class);
                DataRow headIn = app.dataIn().head();
                DataSet dataIn1 = app.dataIn();
                headIn.setValue("TB_", TBType.FY.name());
                headIn.setValue("TBDate_", cdsTranH.getDatetime("TBDate_"));
                headIn.setValue("BankName_", cdsTranH.getString("BankName_"));
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("Status_", TBStatusEnum.未生效);
                headIn.setValue("Currency_", "CNY");
                headIn.setValue("ExRate_", 1);
                headIn.setValue("DueDate_", cdsTranH.getDatetime("TBDate_"));
                headIn.setValue("Remark_", "银行费用");
                headIn.setValue("AccCode_", "");
                headIn.setValue("Final_", false);
                headIn.setValue("SalesCode_", this.getUserCode());
                headIn.setValue("ManageNo_", ATBNo);
                // The head total is the sum of the fee lines; Save recomputes the same total from
                // the lines it writes.
                double oriAmount = 0;
                while (dataSet.fetch()) {
                    dataIn1.append();
                    dataIn1.copyRecord(dataSet.current());
                    dataIn1.setValue("Final_", false);
                    dataIn1.setValue("BankFee_", false);
                    oriAmount += dataIn1.getDouble("OriAmount_");
                }
                headIn.setValue("OriAmount_", oriAmount);
                if (!app.append()) {
                    throw new WorkingException("生成费用单失败，请核查！");
                }
                // 生效费用单
                String fyNo = app.dataOut().head().getString("TBNo_");
                app.dataIn().head().setValue("Status_", TBStatusEnum.已生效);
                app.dataIn().head().setValue("TBNo_", fyNo);
                if (!app.update_status()) {
                    throw new WorkingException("生成费用单失败，请核查！");
                }
                //更新资金单
                cdsTranH.edit();
                cdsTranH.setValue("ManageNo_", fyNo);
                cdsTranH.post();
            }

        }
        if (tb != TBType.EA && tb != TBType.EB && tb != TBType.EC && tb != TBType.ED && tb != TBType.OA
                && tb != TBType.OB && tb != TBType.OF && tb != TBType.OG) {
            // 更新账面金额
            um.execute();
        }
        String tempStr = String.format("%s 确认了草稿状态的%s %s", this.getSession().getUserName(), tb.title(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        AdminTools.addTBAccCode(this, tb);
        // 更新当前月底为锁定状态
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);
        // 后续处理
        DataRow head = this.dataOut().head();
        // The output head feeds update_status: company, number, date, type, CRNo_ from the
        // request, and isAsync. updateCRCP, together with the supplier or customer code, is added
        // only for PA/PB and RA/RB.
        head.setValue("CorpNo_", this.getCorpNo());
        head.setValue("TBNo_", cdsTranH.getString("TBNo_"));
        head.setValue("TBDate_", cdsTranH.getString("TBDate_"));
        head.setValue("TB_", tb.name());
        head.setValue("CRNo_", this.dataIn().head().getString("CRNo_"));
        head.setValue("isAsync", isAsync);
        if (("181013".equals(getCorpNo()) || "201002".equals(getCorpNo()))
                && !Utils.isEmpty(cdsTranH.getString("ODNo_"))) {
            head.setValue("isAsync", true);
        }
        if (tb == TBType.PA || tb == TBType.PB) {
            head.setValue("updateCRCP", true);
            head.setValue("SupCode_", cdsTranH.getString("DeptCode_"));
        } else if (tb == TBType.RA || tb == TBType.RB) {
            head.setValue("updateCRCP", true);
            head.setValue("CusCode_", cdsTranH.getString("DeptCode_"));
        }

        return true;
    }

    /**
     * Returns false when workflow is off for the type. Otherwise it asks the configured workflow
     * bean to check the head, and a workflow is needed only when that check fails; a bill that
     * passes is confirmed directly.
     */
    private boolean isNeedWorkflow(TBType tb, MysqlQuery cdsTranH) throws ServiceException, DataException {
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                        DataRow.of("tb", tb.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (!workFlowEnabled)
            return false;
        var flowClass = WorkflowConfig.getFlowClass(this, tb);
        var obj = (WorkflowImpl) Application.getBean(this, flowClass);
        return !obj.check(cdsTranH.current());
    }

    /**
     * 通过建档人员所属部门获得ERP的部门代码
     */
    private Object getERPDeptCode(String appUser) throws UserNotFindException {
        // Throws UserNotFindException for an unknown creator. A missing department gives an empty
        // ERP code.
        UserInfoEntity ur = UserList.build().get(appUser).orElseThrow(() -> new UserNotFindException(appUser));
        String code = ur.getDeptCode_();
        DeptEntity item = EntityQuery.findOne(this, DeptEntity.class, code).orElse(null);
        return item == null ? "" : item.getRemark_();
    }

    /**
     * 作废
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws DataValidateException, TBNotSupportException, CusNotFindException, SupNotFindException,
            ServiceExecuteException, WorkingException {
        // Voids a bill that was never confirmed. The permission is checked by side using
        // isRecycle, with no async exception. Voided bills and bills with Final_ set are refused,
        // then the status becomes 已作废 and the void is logged. No ledger changes are made.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        var tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        // 检查单据的合理性
        if (tb == TBType.PA || tb == TBType.PB || tb == TBType.EC || tb == TBType.ED || tb == TBType.OF
                || tb == TBType.OG) {
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            DataValidateException.stopRun(String.format("您没有%s作废权限，不允许作废！", tb.title()),
                    !ps.isRecycle());
        } else if (tb == TBType.RA || tb == TBType.RB || tb == TBType.EA || tb == TBType.EB || tb == TBType.OA
                || tb == TBType.OB) {
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(String.format("您没有%s作废权限，不允许作废！", tb.title()),
                    !ps.isRecycle());
        } else if (tb == TBType.FY || tb == TBType.BM) {
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            DataValidateException.stopRun(String.format("您没有%s作废权限，不允许作废！", tb.title()),
                    !ps.isRecycle());
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException("不可以重复作废单据！");
        // Effective bills must be undone first. BM undo does exactly that before voiding its FY
        // bill.
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        // 更新主档
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        String tempStr = String.format("%s 作废了草稿状态的%s %s", this.getSession().getUserName(), tb.title(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 关联了管理单号的收款调整单，加入处理队列
        if (Application.containsBean(QueueTFrmPaidRBToServiceImpl.class)) {
            var queue = (QueueTFrmPaidRBToServiceImpl) Application.getBean(QueueTFrmPaidRBToServiceImpl.class);
            if (queue != null) {
                var deptCode = cdsTranH.getString("DeptCode_");
                var cusinfo = EntityOne.open(this, CusInfoEntity.class,
                        where -> where.eq("ShortName_", "司机商城客户"));
                if (cdsTranH.current().hasValue("ManageNo_") && tb == TBType.RB && !Utils.isEmpty(deptCode)
                        && !cusinfo.isEmpty()
                        && deptCode.equals(cusinfo.get().getCode_()))
                    queue.append(this, cdsTranH.getString("ManageNo_"));
            }
        }
        return true;
    }

    /**
     * Overload that treats a missing head as an error.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    /**
     * Opens the head and lines of one bill for the session company. With AllowEof false, a missing
     * head throws; otherwise empty queries come back. Both are opened for editing, so callers post
     * their changes through them.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws DataValidateException {
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "APDeptH", this.getCorpNo(),
                escapeText(ATBNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new DataValidateException(String.format("找不到单据编号：%s", ATBNo));

        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "APDeptB", this.getCorpNo(),
                escapeText(ATBNo));
        cdsTranB.open();
    }

    // 校验会员卡在不在客户档案内
    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        // Both codes must be non-empty, the customer must exist, and a vipcard row must link this
        // card to this customer.
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", "".equals(cardNo));
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo",
                this.getCorpNo(), escapeText(cusCode));
        cdsCus.open();
        DataValidateException.stopRun("客户代码不存在，请检查您的输入或退出系统再试一次！", cdsCus.eof());
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCode_", cusCode);
        f.byField("Code_", cardNo);
        f.add("select * from %s ", "vipcard");
        DataSet cdsVip = f.open();
        DataValidateException.stopRun(
                String.format("当前客户代码【%s】与会员卡号【%s】不匹配，单据无法保存！", cusCode, cardNo), cdsVip.eof());
    }

    // 转义字符串常量中的反斜杠与单引号
    private static String escapeText(String value) {
        // Null is returned unchanged. Otherwise backslashes are doubled before single quotes, so
        // O'B\ becomes O''B\\.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 取消工作流时，将已送签的单据状态更新为未生效
     */
    public boolean updateFlowH_B() throws DataValidateException, TBNoNotFindException {
        // Cancels a workflow. An unknown number throws TBNoNotFindException, and an effective bill
        // is refused. Any other bill is reset to 未生效 after its workflow record is updated.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");

        // 更新单据为未生效
        var dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "APDeptH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeText(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(
                    String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        // 更新工作流中的单据状态
        WorkflowConfig.updateFlowH_B(this, tbNo);
        dsH.edit();
        dsH.setValue("Status_", TBStatusEnum.未生效);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }
}
