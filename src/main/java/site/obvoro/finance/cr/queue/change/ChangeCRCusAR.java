/*
 * Moves customer receipts (ARCashH header, ARCashB lines) and their settlement bills
 * (crbillh/crbillb) to a target customer, either by giving a whole receipt the new customer or by
 * splitting the matching lines off into a new receipt. groupTBNo turns the queue's business
 * document numbers into receipt numbers through the old-to-new map shared by getSupChangeCRCus(),
 * and changeAll reports whether every line of a receipt is covered. splitTBNo moves lines,
 * rewrites their bill lines through rewriteBillAmount, builds the new receipt and its bill through
 * createNewOrder and creatorCR, and then shrinks the original receipt and its bill through
 * modifyCR. createNewOrder keeps the new receipt's detail query in newArb, and callback reads it
 * later, so callback needs a split to have run on this instance first.
 */
package site.obvoro.finance.cr.queue.change;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Arcashb;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.config.SvrArrangeCarModifyChild_Center;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.QFConversionDetailEntity;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.finance.cr.queue.data.OldChangeNew;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

/**
 * 用于拆分/整体，更换客户收款单
 */
@Component
@LastModified(main = "张三", name = "李四", date = "2024-04-28")
public class ChangeCRCusAR extends ChangeCRCus {
    /**
     * Used only when the FrmCurrencyRate menu is on, to format the receipt's Amount_ in its own
     * currency and OriAmount_ in the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Detail query of the receipt last created by createNewOrder; callback reads the TBNo_ of its
     * rows.
     */
    private MysqlQuery newArb;

    /**
     * Collects the receipt numbers (ArApValue) recorded in the shared map for each queued
     * document, skipping documents with no entry or an empty value.
     */
    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        Map<String, OldChangeNew> oldChangeNew = getSupChangeCRCus().getOldChangeNew();
        List<String> tbNos = new ArrayList<>();
        entity.getTcNos().forEach(item -> {
            OldChangeNew changeNew = oldChangeNew.get(item.getTcNo());
            // a business document that no receipt settled has no receipt number
            if (changeNew != null && !Utils.isEmpty(changeNew.getArApValue())) {
                tbNos.add(changeNew.getArApValue());
            }
        });
        // distinct keeps first-seen order and drops repeats, so a receipt that settled several
        // queued documents is returned once.
        return tbNos.stream().distinct().toList();
    }

    /**
     * Moves every line of receipt tbNo whose SrcNo_ is a key of the shared map into a newly
     * numbered receipt for the target customer. Each moved line's bill line is marked effective,
     * old and new values are recorded, and the moved BillAmount_ total becomes the new receipt's
     * amount and is taken off the original.
     */
    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws Exception {
        // 原收款单主子档
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "ARCashH");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();
        MysqlQuery queryB = new MysqlQuery(handle);
        queryB.add("select * from %s", "ARCashB");
        queryB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();

        // Keys are business document numbers, the same values groupTBNo looks up, and they are
        // matched against each line's SrcNo_.
        Map<String, OldChangeNew> oldChangeNew = getSupChangeCRCus().getOldChangeNew();

        double amount = 0;
        // 创建新的收款单号，并将需更换客户的子档移入新单
        String arNo = BuildTBNo.CreateOfTB(handle, TBType.AR);
        int it = 2; // 从2开始创建，第1行留给新单的汇总明细
        while (queryB.fetch()) {
            String crNo = queryB.getString("CRNo_");
            Integer crIt = queryB.getInt("CRIt_");
            String srcNo = queryB.getString("SrcNo_");

            // Lines whose source is not queued stay on the original receipt with their line
            // numbers unchanged.
            if (oldChangeNew.containsKey(srcNo)) {
                // 修改收款单子档
                queryB.edit();
                queryB.setValue("TBNo_", arNo);
                queryB.setValue("It_", it);
                queryB.post();
                // 更新对账单金额
                rewriteBillAmount(handle, crNo, crIt, TBStatusEnum.已生效, queryH.getString("TBNo_"), queryB.getString("SrcNo_"),
                        queryB.getDouble("BillAmount_"), queryH.getFastDate("TBDate_"));
                // 维护更新前后的值
                putOldValue(srcNo, queryH.getString("TBNo_"));
                // The recorded new value uses the new receipt number arNo with the new line
                // number.
                putNewValue(srcNo, arNo, it);
                // The running total is rounded to two decimals at each step, e.g. 300 then 200.5
                // gives 500.5.
                amount = Utils.roundTo(amount + queryB.getDouble("BillAmount_"), -2);
                it++;
            }
        }
        // 创建新的收款单
        createNewOrder(handle, arNo, queryH.current(), entity.getTargetCusCode(), amount);

        // 修改原收款单的金额
        amount = Utils.roundTo(queryH.getDouble("Amount_") - amount, -2);
        // With an original Amount_ of 1000 and 500.5 moved, the original receipt keeps 499.5.
        queryH.edit();
        // Without the currency-rate menu both amounts are the plain difference; with it OriAmount_
        // is the difference times ExRate_, formatted in the default currency.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            queryH.setValue("Amount_", amount);
            queryH.setValue("OriAmount_", amount);
        } else {
            queryH.setValue("Amount_", currencyRate.formatAmount(handle, queryH.getString("Currency_"), amount));
            queryH.setValue("OriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amount * queryH.getDouble("ExRate_")));
        }
        queryH.post();

        // 修改原收款单的结账信息
        DataSet crData = new DataSet();
        crData.append();
        crData.setValue("TBNo_", queryH.getString("TBNo_"));
        crData.setValue("TBDate_", queryH.getFastDate("TBDate_"));
        crData.setValue("TB_", queryH.getString("TB_"));
        // the settlement line's source is the receipt itself (creatorCR and modifyCR read SrcTB_/SrcNo_)
        crData.setValue("SrcTB_", queryH.getString("TB_")).setValue("SrcNo_", queryH.getString("TBNo_"));
        crData.setValue("AddAmount_", 0);
        // The settlement line carries the receipt as a reduction: ReduceAmount_ is the new header
        // Amount_ and Amount_ is its negative, e.g. 499.5 gives -499.5.
        crData.setValue("ReduceAmount_", queryH.getDouble("Amount_"));
        crData.setValue("Amount_", Utils.roundTo(queryH.getDouble("Amount_") * -1, -2));
        // BillAmount_ is RemainAmount_ minus Amount_, e.g. 600 minus 499.5 gives 100.5.
        crData.setValue("BillAmount_", Utils.roundTo(queryH.getDouble("RemainAmount_") - queryH.getDouble("Amount_"), -2));
        crData.setValue("Subject_", "客户月结收款");
        crData.setValue("Remark_", queryH.getString("Remark_"));
        crData.setValue("ManageNo_", queryH.getString("ManageNo_"));
        crData.setValue("ObjCode_", queryH.getString("CardNo_"));
        crData.setValue("CusCode_", queryH.getString("ObjCode_"));
        crData.setValue("Final_", queryH.getString("Final_"));
        crData.setValue("BillNo_", queryH.getString("BillNo_"));
        // the receipt's own settlement bill is its BillNo_ (a receipt has no CRNo_), as in ChangeCRCusAP
        modifyCR(handle, queryH.getString("BillNo_"), crData);

    }


    /**
     * Inserts receipt header tbNo as a copy of the original header, with the target customer and
     * the moved amount. It adds one summary line numbered 1, then creates a new settlement bill
     * from a single reduction row, using the original receipt's bill as the template. Throws
     * DataValidateException if tbNo already exists in ARCashH.
     */
    private void createNewOrder(IHandle handle, String tbNo, DataRow head, String cusCode, double amount) throws DataValidateException, WorkingException {
        BatchCache<CusInfoEntity> phrBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "ARCashH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        // The number was just generated, so an existing row means a clash, and copying over it is
        // refused.
        if (!dsH.eof()) {
            throw new DataValidateException(String.format("收款单 %s 已存在，请重新新增！", tbNo));
        }
        dsH.append();
        // Copies every field of the original header, then overwrites the number, customer, amounts
        // and audit fields below.
        dsH.copyRecord(head);
        // 修改新增数据
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("ObjCode_", cusCode);
        // The name is looked up for cusCode in the batch-loaded customer cache, with cusCode as
        // the fallback.
        dsH.setValue("ObjName_", phrBatch.getOrDefault(CusInfoEntity::getName_, cusCode));
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            dsH.setValue("Amount_", amount);
            dsH.setValue("OriAmount_", amount);
        } else {
            dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), amount));
            dsH.setValue("OriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amount * dsH.getDouble("ExRate_")));
        }
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        // UID_ came with copyRecord; dropping it keeps the new row from carrying the original
        // receipt's UID_.
        dsH.current().remove("UID_");
        dsH.post();

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "ARCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
        dsB.append();
        dsB.setValue("CorpNo_", handle.getCorpNo());
        dsB.setValue("TBNo_", tbNo);
        dsB.setValue("It_", 1);
        dsB.setValue("Subject_", head.getString("Subject_"));
        dsB.setValue("Amount_", amount);
        dsB.post();

        // 修改收款单的结账信息
        DataSet crData = new DataSet();
        crData.append();
        crData.setValue("TBNo_", dsH.getString("TBNo_"));
        crData.setValue("TBDate_", dsH.getFastDate("TBDate_"));
        crData.setValue("TB_", dsH.getString("TB_"));
        crData.setValue("SrcTB_", dsH.getString("TB_")).setValue("SrcNo_", dsH.getString("TBNo_"));
        crData.setValue("AddAmount_", 0);
        crData.setValue("ReduceAmount_", dsH.getDouble("Amount_"));
        crData.setValue("Amount_", Utils.roundTo(dsH.getDouble("Amount_") * -1, -2));
        // Same rule as for the original receipt: RemainAmount_ minus the new Amount_.
        crData.setValue("BillAmount_", Utils.roundTo(dsH.getDouble("RemainAmount_") - dsH.getDouble("Amount_"), -2));
        crData.setValue("Subject_", "客户月结收款");
        crData.setValue("Remark_", dsH.getString("Remark_"));
        crData.setValue("ManageNo_", dsH.getString("ManageNo_"));
        crData.setValue("ObjCode_", dsH.getString("CardNo_"));
        crData.setValue("CusCode_", dsH.getString("ObjCode_"));
        crData.setValue("Final_", dsH.getString("Final_"));
        crData.setValue("BillNo_", dsH.getString("BillNo_"));
        // The original receipt's BillNo_ names the bill that creatorCR copies its date, customer,
        // currency and type from.
        creatorCR(handle, head.getString("BillNo_"), crData);
        // Kept for callback; it is overwritten by each split that runs on this instance.
        this.newArb = dsB;
    }

    /**
     * Reassigns the whole receipt: only the header's customer code and name change, and the lines
     * keep their numbers.
     */
    @Override
    public void wholeOrderChange(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        BatchCache<CusInfoEntity> phrBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "ARCashH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        dsH.edit();
        dsH.setValue("ObjCode_", entity.getTargetCusCode());
        dsH.setValue("ObjName_", phrBatch.getOrDefault(CusInfoEntity::getName_, entity.getTargetCusCode()));
        dsH.post();

        // The settlement bill is updated with the target customer, the same one the receipt
        // header gets.
        modifyCR(handle, tbNo, entity.getTargetCusCode());
    }

    /**
     * Creates a new effective, final settlement bill with a freshly generated CR number, copying
     * header fields from bill oldCrNo. Each dataSet row becomes a detail line, and each line's
     * source document then gets the new bill number written back. Throws DataValidateException if
     * the generated number already exists.
     */
    private void creatorCR(IHandle handle, String oldCrNo, DataSet dataSet) throws WorkingException, DataValidateException {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "crbillh");
        head.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), oldCrNo);
        head.open();

        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CR);
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (!dsH.eof()) {
            throw new DataValidateException(String.format("结账单 %s 已存在，请重新新增！", tbNo));
        }
        // 新增结账单主档
        dsH.append();
        dsH.setValue("CorpNo_", handle.getCorpNo());
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("TBDate_", head.getFastDate("TBDate_"));
        // Customer, currency, due date, create type and bill type come from the template bill, not
        // from dataSet.
        dsH.setValue("CusCode_", head.getString("CusCode_"));
        dsH.setValue("Status_", TBStatusEnum.已生效);
        dsH.setValue("Final_", true);
        dsH.setValue("Currency_", head.getString("Currency_"));
        dsH.setValue("DueDate_", head.getFastDate("DueDate_"));
        dsH.setValue("CreateType_", head.getEnum("CreateType_", FinanceTools.CreateType.class));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        dsH.setValue("CrBillType_", head.getInt("CrBillType_"));
        dsH.post();

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "crbillb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
        while (dataSet.fetch()) {
            dsB.append();
            // It_ follows the row's position in the query, so lines are numbered 1, 2, ... in
            // dataSet order.
            int recNo = dsB.recNo();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", recNo);
            dsB.setValue("SrcTB_", dataSet.getString("SrcTB_"));
            dsB.setValue("SrcNo_", dataSet.getString("SrcNo_"));
            dsB.copyRecord(dataSet.current(), "Subject_", "BankAccount_",
                    "BankNo_", "BankName_", "Remark_", "ObjCode_");
            dsB.setValue("AddAmount_", dataSet.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", dataSet.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", dataSet.getDouble("Amount_"));
            // NotAmount_ is Amount_ less TaxAmount_; the rows built in this class set no
            // TaxAmount_, so it reads as 0 and NotAmount_ equals Amount_.
            dsB.setValue("NotAmount_", dataSet.getDouble("Amount_") - dataSet.getDouble("TaxAmount_"));
            dsB.setValue("BillAmount_", dataSet.getDouble("BillAmount_"));
            dsB.setValue("TaxAmount_", dataSet.getDouble("TaxAmount_"));
            // For an AR row, Amount_ equals BillAmount_ only when RemainAmount_ is 0 (e.g. -499.5
            // and 0 - 499.5), and such a line gets the 自动冲账 status.
            if (dataSet.getDouble("Amount_") == dataSet.getDouble("BillAmount_")
                    && TBType.AR.name().equals(dataSet.getString("TB_"))) {
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("Final_", true);
            dsB.post();
            // 更新源单
            IBillSource obj = IBillSource.getBean(dataSet.getString("SrcTB_"));
            // The source bean is chosen by SrcTB_, and it records the new bill number on the
            // source document as effective.
            obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }
        // 自动更新账单金额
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
    }

    /**
     * Sets only the customer code on bill header tbNo and leaves its lines and amounts as they
     * are.
     */
    private void modifyCR(IHandle handle, String tbNo, String cusCode) {
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        dsH.edit();
        dsH.setValue("CusCode_", cusCode);
        dsH.post();
    }

    /**
     * Overwrites lines of bill tbNo with the rows of dataSet and then sums all of the bill's lines
     * into its header Amount_, BillAmount_ and NotAmount_.
     */
    private void modifyCR(IHandle handle, String tbNo, DataSet dataSet) {
        // 修改结账单主子档
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "crbillb");
        SqlWhere where = dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        dsB.open();
        while (dataSet.fetch()) {
            // Edits the line the query currently points at, which after open is its first line;
            // It_ is set to that line's recNo.
            dsB.edit();
            int recNo = dsB.recNo();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", recNo);
            dsB.setValue("SrcTB_", dataSet.getString("SrcTB_"));
            dsB.setValue("SrcNo_", dataSet.getString("SrcNo_"));
            dsB.copyRecord(dataSet.current(), "Subject_", "BankAccount_",
                    "BankNo_", "BankName_", "Remark_", "ObjCode_");

            dsB.setValue("AddAmount_", dataSet.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", dataSet.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", dataSet.getDouble("Amount_"));
            dsB.setValue("NotAmount_", dataSet.getDouble("Amount_") - dataSet.getDouble("TaxAmount_"));
            dsB.setValue("BillAmount_", dataSet.getDouble("BillAmount_"));
            dsB.setValue("TaxAmount_", dataSet.getDouble("TaxAmount_"));
            if (dataSet.getDouble("Amount_") == dataSet.getDouble("BillAmount_") && TBType.AR.name().equals(dataSet.getString("TB_"))) {
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("Final_", true);
            dsB.post();
        }
        // 自动更新账单金额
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

    }

    /**
     * Sends the TBNo_ of each row in newArb to every SvrArrangeCarModifyChild_Center plugin, and
     * only when the list is non-empty and business-center mode is on.
     */
    @Override
    public void callback(IHandle handle) throws Exception {
        // 同步更新发车计划
        List<String> tcNos = this.newArb.records().stream().map(item -> item.getString
                ("TBNo_")).collect(Collectors.toList());

        if (!Utils.isEmpty(tcNos)) {
            if (EnableBusiCenterMode.isOn(handle)) {
                for (SvrArrangeCarModifyChild_Center plugins : PluginsFactory.getPluginsList(handle,
                        SvrArrangeCarModifyChild_Center.class)) {
                    plugins.updateArrangeCar(handle, tcNos);
                }
            }
        }
    }

    /**
     * 更新收款单明细对应账单的金额
     *
     * @param handle          当前会话
     * @param tbNo            对账单
     * @param it              对账单行号
     * @param status          传递单据的状态
     * @param arNo            收款单号
     * @param srcNo           应收单来源单号
     */
    private void rewriteBillAmount(IHandle handle, String tbNo, int it, TBStatusEnum status, String arNo, String
            srcNo, double billAmount, Datetime tbDate) throws WorkingException, ServiceExecuteException {
        // Loads all lines of bill tbNo, fails with WorkingException if it has none, and updates
        // line it when it is found. Afterwards the header BillAmount_ is always reset to the sum
        // over all lines.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "crbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();
        String srcTb = "";
        if (ds.eof()) {
            throw new WorkingException(String.format("应收对账单 %s 不存在", tbNo));
        }
        // If line it is missing, no line changes and srcTb stays empty, so the header total is
        // still rewritten but the advance rollback below is skipped.
        if (ds.locate("It_", it)) {
            srcTb = ds.getString("SrcTB_");
            ds.edit();
            // 更新账单金额
            if (status == TBStatusEnum.已生效) {
                // An effective status settles the whole line, so BillAmount_ becomes the line's
                // Amount_; splitTBNo only ever passes this status.
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else if (TBType.AR.name().equals(srcTb)) {
                MysqlQuery dsAR = new MysqlQuery(handle);
                dsAR.add("select RemainAmount_,Amount_ from %s", "ARCashH");
                dsAR.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), srcNo);
                dsAR.open();
                // For a receipt source, the open part is the receipt's RemainAmount_ minus
                // Amount_, rounded to four decimals, e.g. 800 - 500 gives 300.
                ds.setValue("BillAmount_", Utils.roundTo((dsAR.getDouble("RemainAmount_") - dsAR.getDouble("Amount_")), -4));
            } else {
                ds.setValue("BillAmount_", 0);
            }

            // ARNo_ stores the receipt number passed in, which in splitTBNo is the original
            // receipt's number.
            ds.setValue("ARStatus_", status);
            ds.setValue("ARNo_", arNo);
            ds.post();
        }
        // The total is taken before clear() because clearing drops the detail rows; the same query
        // is then reused for the header.
        double totalBillAmount = ds.records().stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();
        ds.clear();


        // 更新对账单主档账单金额
        ds.add("select * from %s", "crbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("应收对账单 %s 不存在", tbNo));
        }
        ds.edit();
        ds.setValue("BillAmount_", totalBillAmount);
        ds.post();

        //如果是出车单,同步更改预付单金额
        if (srcTb.equals(TBType.TC.name())) {
            // Only TC-sourced lines call the advance rollback service; ARNo_ and ARDate_ are added
            // only for the effective status, and a failed call throws.
            DataRow headIn = DataRow.of("CRNo_", tbNo, "CRIt_", it, "status", status, "SrcNo_", srcNo);
            if (status == TBStatusEnum.已生效) {
                headIn.setValue("ARNo_", arNo);
                headIn.setValue("ARDate_", tbDate);
            }
            FplCommonServices.SvrTranAdvance.advanceRollback.callLocal(handle, headIn).isOkElseThrow();
        }
    }

    /**
     * Marks this handler as the receipt (收款单) execute type.
     */
    @Override
    public QFConversionDetailEntity.ExecuteType getType() {
        return QFConversionDetailEntity.ExecuteType.收款单;
    }

    /**
     * True when every ARCashB line of receipt tbNo has a SrcNo_ among the queued documents, e.g.
     * lines TC1 and TC2 against a queue of TC1 gives false; a receipt with no lines gives true, as
     * allMatch does on an empty stream.
     */
    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        List<String> list = entity.getTcNos().stream()
                .map(QueueChangeCRCusData.TcNoEntity::getTcNo)
                .distinct()
                .toList();

        return EntityQuery.findMany(handle, Arcashb.class, tbNo).stream()
                .allMatch(t -> list.contains(t.getSrcNo_()));
    }


}
