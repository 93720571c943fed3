/*
 * Serves adjustment documents, each a head row (PsiAdjustHEntity) with body lines
 * (PsiAdjustBEntity), that change amounts on already confirmed source documents. A tb_ of GR works
 * against TranB1H/TranB1B, crbillb and the AR book; any other tb_ works against TranA2H/TranA2B,
 * cpbillb and the AP book. search, download and selectSrc only read, while save and deleteBody
 * edit a draft. updateStatus checks the user's permission and then moves the document between
 * draft (0), effective (1) and void (-1). Going to effective appends one adjustment row per body
 * line to the source document, and undoing the effective state deletes those rows; both paths then
 * rewrite the source head, the matching statement line and the amount book.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.PsiAdjustBEntity;
import site.obvoro.common.finance.entity.PsiAdjustHEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Spring bean. The only state it holds is the injected currencyRate, and the request methods
 * otherwise work only through the handle they are given.
 */
@Component
public class SvrPsiAdjust implements IService {
    /**
     * Used only on the branch that runs when the FrmCurrencyRate order menu is enabled, to format
     * source head amounts in the document currency and in the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Hands this class to ServiceSign.buildSourceCode and nothing else. It is not part of any
     * request path.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrPsiAdjust.class);
    }

    /**
     * Returns matching heads with display names filled in. Every eq(field) call that has no
     * explicit value is bound to headIn through setDataRow.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        SqlWhere where = SqlWhere.create(handle, PsiAdjustHEntity.class).setDataRow(headIn);
        where.eq("tb_no_");
        // The date range is added only when dateFrom is present. dateTo is read on that branch as
        // well.
        if(headIn.hasValue("dateFrom")) {
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        where.eq("obj_code_")
                .eq("app_user_")
                .eq("tb_")
                .eq("create_user_");

        // A status_ above -2 filters on that exact value, so -1, 0 and 1 each select a single
        // state. A value of -2 selects every state above -1, which is drafts and effective
        // documents. A value below -2, such as -3, adds no status filter at all.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2) {
                where.eq("status_", headIn.getInt("status_"));
            } else if (headIn.getInt("status_") == -2) {
                where.gt("status_", -1);
            }
        }
        // The search text is matched against either remark_ or manage_no_, using one like
        // condition on each.
        if(headIn.hasValue("searchText_")){
            where.AND().like("remark_", headIn.getString("searchText_"))
                    .or().like("manage_no_",headIn.getString("searchText_"));
        }

        SqlText sql = where.build().add("order By tb_no_,tb_date_");
        DataSet ds = EntityMany.open(handle, PsiAdjustHEntity.class, sql).dataSet().disableStorage();

        // 获取客户及供应商名称
        String tb = headIn.getString("tb_");
        // Only one cache is built, and the request's tb_ picks which. The loop below tests the
        // same tb_, so it only reads the cache that exists.
        BatchCache<CusInfoEntity> cus = null;
        BatchCache<SupInfoEntity> sup = null;
        if (TBType.GR.name().equals(tb))
            cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        else
            sup = EntityQuery.findBatch(handle, SupInfoEntity.class);

        while (ds.fetch()) {
            String objName = ds.getString("obj_code_");
            if (TBType.GR.name().equals(tb)) {
                // If the code is not in the cache, getOrDefault returns objName, so obj_name_
                // falls back to the raw obj_code_.
                objName = cus.getOrDefault(CusInfoEntity::getShortName_, objName);
            } else {
                objName = sup.getOrDefault(SupInfoEntity::getShortName_, objName);
            }
            ds.setValue("obj_name_", objName);

            // 获取 salesName
            String salesCode = ds.getString("sales_code_");
            ds.setValue("sales_name_", UserList.getName(salesCode));

            // 获取 create_user_
            String createUser = ds.getString("create_user_");
            // create_user_ and update_user_ are overwritten with user names, so the result rows no
            // longer hold the codes. download instead writes separate *_name_ fields and keeps the
            // codes.
            ds.setValue("create_user_", UserList.getName(createUser));

            // 获取 update_user_
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_user_", UserList.getName(updateUser));
        }

        return ds.setState(1);
    }

    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle sess, DataRow headIn) throws TBNoNotFindException {
        // @DataValidate rejects an empty tb_no_ before this runs. A number with no head row throws
        // TBNoNotFindException.
        String tbNo = headIn.getString("tb_no_");
        EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(sess, PsiAdjustHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dsB = EntityMany.open(sess, PsiAdjustBEntity.class, tbNo).dataSet().disableStorage();
        // Copies the head values into the body set's head, so one DataSet returns both the head
        // and the lines.
        dsB.head().copyValues(entityH.dataSet().current());
        DataRow head = dsB.head();
        // The customer or supplier lookup is chosen by the stored head's tb_, not by the request.
        TBType tb = TBType.of(head.getString("tb_"));
        if (tb == TBType.GR) {
            BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(sess, CusInfoEntity.class);
            dsB.head().setValue("obj_name_", cus.getOrDefault(c -> c.getShortName_(), head.getString("obj_code_")));
        } else {
            BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(sess, SupInfoEntity.class);
            dsB.head().setValue("obj_name_", sup.getOrDefault(c -> c.getShortName_(), head.getString("obj_code_")));
        }
        // 设置 salesName
        String salesCode = head.getString("sales_code_");
        dsB.head().setValue("sales_name_", UserList.getName(salesCode));
        // 设置 createName
        String createUser = head.getString("create_user_");
        dsB.head().setValue("create_name_", UserList.getName(createUser));
        // 设置 updateName
        String updateUser = head.getString("update_user_");
        dsB.head().setValue("update_name_", UserList.getName(updateUser));

        return dsB.setState(1);
    }

    /**
     * Removes the line whose it_ is given and recalculates the head. The document must exist and
     * must not be final_.
     */
    public DataSet deleteBody(IHandle sess, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(sess, PsiAdjustHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        if (entityH.get().getFinal_())
            throw new WorkingException(String.format("单据已生效，不允许删除单身：%s", tbNo));
        EntityMany<PsiAdjustBEntity> entityB = EntityMany.open(sess, PsiAdjustBEntity.class, tbNo);
        // 删除表体
        entityB.deleteIf(item -> item.getIt_() == it);
        // 重算项次，防止出现断序现象
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));

        // The head amount is summed again from the remaining lines, and the head remark is rebuilt
        // by joining the non-empty line remarks with commas.
        double totalAmount = entityB.stream().mapToDouble(row -> row.getAmount_()).sum();
        PsiAdjustHEntity item = entityH.get();

        // 更新remark字段
        String remark = entityB
                .stream()
                .filter(i -> !Utils.isEmpty(i.getRemark_()))
                .map(i -> i.getRemark_())
                .collect(Collectors.joining(","));
        item.setRemark_(remark);
        item.setAmount_(totalAmount);
        // 设置 tax_ 字段的值
        Double taxRate = headIn.getDouble("tax_rate_");
        // Treats the amount as tax-inclusive: tax = amount / (1 + rate) * rate, rounded to two
        // decimals. For example, 113 at a rate of 0.13 gives 13.00. The rate comes from headIn,
        // not from the stored head.
        item.setTax_(Utils.roundTo(item.getAmount_() / (1 + taxRate) * taxRate, -2));

        item.post();
        return new DataSet().setOk();
    }

    public DataSet save(IHandle sess, DataSet dataIn) throws DataValidateException, WorkingException, TBNotSupportException {
        // Runs the whole save in one transaction. If an exception is thrown before tx.commit,
        // nothing written in this method is committed.
        try (Transaction tx = new Transaction(sess)) {
            DataRow headIn = dataIn.head();
            // A tb_ that TBType does not know throws TBNotSupportException before anything is
            // read.
            TBType tbType = TBType.ofElseThrow(headIn.getString("tb_"));
            if (headIn.getBoolean("final_")) {
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            }

            // stopRun throws when its condition is true, so a save with more than 500 lines is
            // refused.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            String tbNo = headIn.getString("tb_no_");
            // An empty tb_no_ gets a new number from BuildTBNo, which makes this save create a new
            // head.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(sess, tbType);
            }

            // 设置 tax_ 字段的值
            Double taxRate = headIn.getDouble("tax_rate_");

            // 保留两位小数
            double tax = Utils.roundTo(headIn.getDouble("amount_") / (1 + taxRate) * taxRate, -2);

            EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(sess, PsiAdjustHEntity.class, tbNo);
            MysqlQuery dsB = new MysqlQuery(sess);
            // Loads the existing body rows of this document for this corp with a direct query, so
            // rows can be matched by it_ below. For a new number the set is empty.
            dsB.add("select * from %s", "t_psi_adjust_b");
            dsB.addWhere().eq("corp_no_", sess.getCorpNo())
                    .eq("tb_no_", tbNo)
                    .build();
            dsB.open();

            PsiAdjustHEntity h = entityH.get();
            if (entityH.isPresent()) {
                // Only a draft (status 0 that is not final_) can be edited.
                if (h.getFinal_() || h.getStatus_() != 0)
                    throw new WorkingException("单据已生效或已作废，不允许保存！");
                // 执行修改操作
                DataRow row = new DataRow();
                // Copies only the request values whose names are fields of the head entity.
                row.copyValues(headIn, entityH.dataSet().fields());
                // 税额未被手工修改时，按新金额重算
                if (row.getDouble("tax_") == h.getTax_()) {
                    row.setValue("tax_", tax);
                }
                // h is now a new entity built from the merged row. entityH.post(h) writes it after
                // the body lines are saved.
                h = row.asEntity(PsiAdjustHEntity.class);
            } else {
                // 执行新单据，不是修改数据
                h = new PsiAdjustHEntity();
                h.setTb_no_(tbNo).setTb_date_(headIn.getFastDate("tb_date_"));
                h.setTb_(tbType.name()).setObj_code_(headIn.getString("obj_code_"));
                // Amount starts at 0 and is overwritten with the summed body amount before
                // posting. A new head gets no explicit status here.
                h.setAmount_(0D).setFinal_(false).setRemark_(headIn.getString("remark_"));
                // 设置 tax_ 字段的值
                h.setTax_(tax).setTax_rate_(taxRate).setSales_code_(headIn.getString("sales_code_"));
                h.setCurrency_(headIn.getString("currency_")).setEx_rate_(headIn.getDouble("ex_rate_"));
                h.setManage_no_(headIn.getString("manage_no_"));
            }

            // 保存表体内容
            String[] copyField = new String[]{"tb_no_", "part_code_", "desc_", "spec_", "src_no_", "src_it_", "remark_"};
            // corp_no_,it_ 单独赋值
            double amount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // Body lines are keyed by position: incoming record n updates the stored row whose
                // it_ is n, or appends a new row.
                if (dsB.locate("it_", dataIn.recNo())) {
                    dsB.edit();
                } else {
                    dsB.append();
                    dsB.setValue("tb_no_", tbNo);
                    dsB.setValue("corp_no_", sess.getCorpNo());
                }

                dsB.current().copyValues(dataIn.current(), copyField);
                // Runs before amount_ is overwritten, so buildSubject compares the stored amount
                // with the incoming one.
                buildSubject(dsB, dataIn, tbType == TBType.GR);
                // Each save of a line increases version_ by one.
                dsB.setValue("version_", dsB.getInt("version_") + 1);
                dsB.setValue("amount_", dataIn.getDouble("amount_"));
                dsB.setValue("it_", dataIn.recNo());
                dsB.setValue("acc_code_", dataIn.getString("acc_code_"));
                dsB.setValue("final_", false);
                dsB.post();

                // 累计表头金额，最后再更新表头
                amount += dataIn.getDouble("amount_");
            }

            // 更新remark字段
            String remark = dsB.records().stream()
                    .filter(i -> i.hasValue("remark_"))
                    .map(i -> i.getString("remark_"))
                    .collect(Collectors.joining(","));
            // 提交更新
            if (!Utils.isEmpty(remark)) {
                h.setRemark_(remark);
            }
            h.setAmount_(amount);
            entityH.post(h);
            // Like download, the returned body set carries the saved head values in its head.
            dsB.head().copyValues(entityH.dataSet().current());
            tx.commit();
            return dsB.setState(1);
        }
    }

    /**
     * Sets the subject of the current row in src from the incoming row in tar. If the subjects
     * differ, the incoming one wins. If they are equal and the amounts are equal, the subject is
     * kept. If they are equal but the amount changed, a subject is generated. For example, a GR
     * line going from 100 to -50 gets "销售调整单：减少金额 -50.0". A positive new amount uses 增加, and zero
     * or a negative amount uses 减少.
     */
    private void buildSubject(MysqlQuery src, DataSet tar, boolean isGR) {
        String name = isGR ? "销售调整单" : "进货调整单";
        if (src.getString("subject_").equals(tar.getString("subject_"))) {
            if (src.getDouble("amount_") != tar.getDouble("amount_")) {
                String changeStr = tar.getDouble("amount_") > 0 ? "增加" : "减少";
                src.setValue("subject_", String.format("%s：%s金额 %s", name, changeStr, tar.getDouble("amount_")));
            } else {
                src.setValue("subject_", tar.getString("subject_"));
            }
        } else {
            src.setValue("subject_", tar.getString("subject_"));
        }
    }

    /**
     * Checks permission for the requested status first, then dispatches: -1 voids, 0 undoes the
     * effective state, and 1 makes the document effective. Each helper either returns true, which
     * commits, or throws, which leaves the transaction uncommitted.
     */
    public DataSet updateStatus(IHandle sess, DataRow headIn) throws Exception {
        String tbNo = headIn.getString("tb_no_");
        // 提供的新状态
        int status = headIn.getInt("status_");
        try (Transaction tx = new Transaction(sess)) {
            // A missing document throws TBNoNotFindException inside the transaction, before the
            // permission check.
            EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(sess, PsiAdjustHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<PsiAdjustBEntity> entityB = EntityMany.open(sess, PsiAdjustBEntity.class, tbNo);
            // 验证用户权限
            this.verifyPassport(sess, status, entityH.get().getTb_());

            switch (status) {
                case -1:
                    if (this.updateStatus3(sess, entityH, entityB, tbNo))
                        tx.commit();
                    break;
                case 0:
                    if (this.updateStatus0(sess, entityH, entityB, tbNo))
                        tx.commit();
                    break;
                case 1:
                    // status == 1，生效
                    if (this.updateStatus1(sess, entityH, entityB, tbNo))
                        tx.commit();
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Undoes the effective state. It refuses a document that is already a draft, one that is void,
     * and one with to_cost_ set. For each body line it removes the adjustment row from the source
     * document and clears final_, then sets the head back to status 0 and writes a history entry.
     */
    private boolean updateStatus0(IHandle sess, EntityOne<PsiAdjustHEntity> entityH, EntityMany<PsiAdjustBEntity> entityB, String tbNo) throws ServiceException, DataException {
        PsiAdjustHEntity caH = entityH.get();
        String tb = caH.getTb_();
        if (caH.getStatus_() == 0)
            throw new WorkingException("不可以重复撤消单据！");
        if (caH.getStatus_() == -1)
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", caH.getUpdate_time_(), caH.getUpdate_user_()));

        if (caH.getTo_cost_())
            throw new WorkingException("此单已进行移动成本加权价计算，不允许撤销！");

        // 更改资料库存档
        MysqlQuery query = new MysqlQuery(sess);
        // One query object is shared across all lines. cancelSrcTB clears it before each use.
        for (PsiAdjustBEntity b : entityB) {
            cancelSrcTB(sess, query, b, tb);
            b.setFinal_(false);
            b.post();
        }

        //更新状态
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });

        String form = tb.equals(TBType.GR.name()) ? "销售调整单" : "进货调整单";
        String tempStr = String.format("%s 撤销了生效状态的%s %s", sess.getSession().getUserName(), form, tbNo);
        HistoryLevel.Year1.append(sess, tempStr);
        return true;
    }

    /**
     * Reverses what effectSrcTB did for one body line. It deletes the source body row tagged with
     * this adjustment number for the same source document and part, subtracts the line amount from
     * the source head, and then refreshes the statement and the book.
     */
    private void cancelSrcTB(IHandle sess, MysqlQuery query, PsiAdjustBEntity b, String tb) throws ServiceException, DataException {
        String tableHSrc = tb.equals(TBType.GR.name()) ? "TranB1H" : "TranA2H";
        String tableBSrc = tb.equals(TBType.GR.name()) ? "TranB1B" : "TranA2B";
        // 更改表体
        query.clear();
        query.add("select UID_ from %s", tableBSrc);
        query.add("where CorpNo_='%s' and TBNo_='%s'", sess.getCorpNo(), b.getSrc_no_());
        query.add("and PartCode_='%s'and AdjustNo_='%s'", b.getPart_code_(), b.getTb_no_());
        query.open();
        // Only the current, that is the first, matching row is deleted. If no row matches, the
        // step is skipped.
        if (!query.eof()) {
            query.delete();
        }

        // 更改表头
        query.clear();
        query.add("select * from %s", tableHSrc);
        query.add("where CorpNo_='%s' and TBNo_='%s'", sess.getCorpNo(), b.getSrc_no_());
        query.open();

        // A missing source head throws, which aborts the transaction opened in updateStatus.
        if (query.eof())
            throw new WorkingException(String.format("找不到单据 %s, 请检查！", b.getSrc_no_()));

        query.edit();
        double amount = query.getDouble("Amount_") - b.getAmount_();
        // Without the currency menu, Amount_ and TOriAmount_ get the same value. With it,
        // TOriAmount_ holds Amount_ times ExRate_ in the default currency. For example, 100 at a
        // rate of 7 gives 700.
        if (!CusMenus.isOrderMenu(sess, "FrmCurrencyRate")) { // 不属于订单菜单，不处理币种相关的数据
            query.setValue("Amount_", amount);
            query.setValue("TOriAmount_", amount);
        } else {
            // 格式化Amount_
            query.setValue("Amount_", currencyRate.formatAmount(sess, query.getString("Currency_"), amount));
            // TOriAmount_保存本币
            query.setValue("TOriAmount_", currencyRate.formatAmount(sess, currencyRate.getDefaultCurrency(sess), amount * query.getDouble("ExRate_")));
        }

        query.setValue("BoxAmount_", query.getDouble("Amount_"));

        // 格式化Tax_
        Double taxRate = query.getDouble("TaxRate_");
        // Tax is taken out of the local-currency total as a tax-inclusive amount and stored as
        // text. For example, 700 at 0.13 gives "80.53".
        String tax = Utils.formatFloat("0.##", query.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
        query.setValue("Tax_", tax);

        query.post();
        // 更新应收/应付台账
        if (tb.equals(TBType.GR.name())) {
            // query is still positioned on the updated source head, and the book methods read TB_,
            // BillNo_, TBNo_ and Amount_ from it.
            this.runARAmountBook(sess, query);
        } else {
            this.runAPAmountBook(sess, query);
        }
    }

    /**
     * Makes a draft effective. For each body line it adds an adjustment row to the source document
     * and sets final_, then sets the head to status 1 and writes a history entry.
     */
    private boolean updateStatus1(IHandle sess, EntityOne<PsiAdjustHEntity> entityH, EntityMany<PsiAdjustBEntity> entityB, String tbNo) throws ServiceException, DataException {
        PsiAdjustHEntity caH = entityH.get();
        String tb = caH.getTb_();
        // Compares the start of the document's month with the start of the current month. A
        // document dated next month is refused, while the current and earlier months pass.
        if (caH.getTb_date_().toMonthBof().after(new Datetime().toMonthBof())) {
            throw new WorkingException(String.format("单据日期 %s 大于当月，不允许生效", caH.getTb_date_().toFastDate()));
        }

        if (caH.getStatus_() == 1 || caH.getFinal_())
            throw new WorkingException("不可以重复确认单据！");
        // A void document (-1) is refused, so only status 0 reaches the loop.
        if (caH.getStatus_() == -1)
            throw new WorkingException("此单据已作废，不允许生效！");

        // 更改资料库存档
        MysqlQuery query = new MysqlQuery(sess);
        for (PsiAdjustBEntity b : entityB) {
            effectSrcTB(sess, query, b, tb);
            b.setFinal_(true);
            b.post();
        }

        //更新状态
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        String form = tb.equals(TBType.GR.name()) ? "销售调整单" : "进货调整单";
        String tempStr = String.format("%s 确认了草稿状态的%s %s", sess.getSession().getUserName(), form, tbNo);
        HistoryLevel.Year1.append(sess, tempStr);
        return true;
    }

    /**
     * Appends one adjustment row for body line b to the source document, adds b's amount to the
     * source head, and then refreshes the statement and the book.
     */
    private void effectSrcTB(IHandle sess, MysqlQuery query, PsiAdjustBEntity b, String tb) throws ServiceException, DataException {
        String tableHSrc = tb.equals(TBType.GR.name()) ? "TranB1H" : "TranA2H";
        String tableBSrc = tb.equals(TBType.GR.name()) ? "TranB1B" : "TranA2B";
        // 更改表体
        query.clear();
        query.add("select * from %s", tableBSrc);
        query.add("where CorpNo_='%s' and TBNo_='%s'", sess.getCorpNo(), b.getSrc_no_());
        query.open();

        // Throws if the source document has no body rows, or if none has It_ equal to b's src_it_.
        // locate also leaves query on that row, which is read as src.
        if (query.eof() || !query.locate("It_", b.getSrc_it_()))
            throw new WorkingException(String.format("找不到单据 %s-%s, 请检查！", b.getSrc_no_(), b.getIt_()));

        DataRow src = query.current();
        // Adds up OriAmount_ over the earlier adjustment rows of this document for the same part
        // code, across all of its lines.
        double sumAdjAmount = query.records().stream()
                .filter(i -> i.hasValue("AdjustNo_") && i.getString("PartCode_").equals(b.getPart_code_()))
                .mapToDouble(i -> i.getDouble("OriAmount_"))
                .sum();
        // 验证调整后的金额不可小于0
        if (src.getDouble("OriAmount_") + (sumAdjAmount + b.getAmount_()) < 0) {
            throw new WorkingException(String.format("单据 %s-%s，金额不足以调整！", b.getSrc_no_(), b.getIt_()));
        }

        // The new row copies its identity and control fields from the source line. GR documents
        // also copy CostUP_.
        query.append();
        List<String> copyfields = Stream.of("CorpNo_", "TBNo_", "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "UPControl_", "Final_", "SpareNum_", "UpdateKey_").collect(Collectors.toList());
        if (tb.equals(TBType.GR.name())) {
            copyfields.add("CostUP_");
        }
        query.copyRecord(src, copyfields.toArray(new String[0]));
        // AdjustNo_ marks the row as an adjustment. That is what cancelSrcTB deletes by, and what
        // selectSrc and the sum above filter on.
        query.setValue("AdjustNo_", b.getTb_no_());
        query.setValue("OriAmount_", b.getAmount_());

        UIUrl url = new UIUrl();
        // The remark links back to the FrmTran<tb>.modify page for this adjustment number,
        // followed by b's subject and remark.
        url.setSite("FrmTran%s.modify", tb).setText(b.getTb_no_());
        url.putParam("tbNo", b.getTb_no_()).setTarget("_blank");
        String remark = String.format("调整单：%s，%s，备注：%s", url.toString(), b.getSubject_(), b.getRemark_());
        query.setValue("Remark_", remark);

        // It_ becomes the record count after the append. For example, with 3 rows the new row gets
        // It_ 4.
        query.setValue("It_", query.size());
        //可能为空值的栏位赋值为0
        // CorpNo_，TBNo_ 栏位直接从被引用单据复制过来
        query.setValue("Num_", 0).setValue("OriUP_", 0).setValue("Num1_", 0);
        query.setValue("Rate1_", 0).setValue("Discount_", 0);
        query.post();

        // 更改表头
        query.clear();
        query.add("select * from %s", tableHSrc);
        query.add("where CorpNo_='%s' and TBNo_='%s'", sess.getCorpNo(), b.getSrc_no_());
        query.open();

        if (query.eof())
            throw new WorkingException(String.format("找不到单据 %s, 请检查！", b.getSrc_no_()));

        query.edit();
        // Mirrors cancelSrcTB, except that the amount is added instead of subtracted.
        double amount = query.getDouble("Amount_") + b.getAmount_();
        if (!CusMenus.isOrderMenu(sess, "FrmCurrencyRate")) { // 不属于订单菜单，不处理币种相关的数据
            query.setValue("Amount_", amount);
            query.setValue("TOriAmount_", amount);
        } else {
            // 格式化Amount_
            query.setValue("Amount_", currencyRate.formatAmount(sess, query.getString("Currency_"), amount));
            // TOriAmount_保存本币
            query.setValue("TOriAmount_", currencyRate.formatAmount(sess, currencyRate.getDefaultCurrency(sess), amount * query.getDouble("ExRate_")));
        }

        query.setValue("BoxAmount_", query.getDouble("Amount_"));

        // 格式化Tax_
        Double taxRate = query.getDouble("TaxRate_");
        String tax = Utils.formatFloat("0.##", query.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
        query.setValue("Tax_", tax);
        query.post();

        // 更新应收/应付台账
        if (tb.equals(TBType.GR.name())) {
            this.runARAmountBook(sess, query);
        } else {
            this.runAPAmountBook(sess, query);
        }
    }

    // 更新 ap报表
    private void runAPAmountBook(IHandle sess, MysqlQuery queryH) throws ServiceException, DataException {
        String tb = queryH.getString("TB_");
        String billNo = queryH.getString("BillNo_");
        String tbNo = queryH.getString("TBNo_");
        //更新应付对账单表头
        MysqlQuery dsH = new MysqlQuery(sess);
        dsH.add("select * from %s", "cpbillh");
        dsH.add(" where CorpNo_='%s' and TBNo_='%s'", sess.getCorpNo(), billNo, tbNo);
        dsH.open();

        MysqlQuery dsB = new MysqlQuery(sess);
        dsB.add("select * from %s", "cpbillb");
        dsB.add(" where CorpNo_='%s' and TBNo_='%s' and SrcNo_='%s'", sess.getCorpNo(), billNo, tbNo);
        dsB.open();

        if (dsB.eof())
            return;
        // A settled line (已冲账) or a line with an invoiced amount throws, which blocks the whole
        // status change.
        if (dsB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已冲账)
            throw new WorkingException(String.format("已冲账不允许修改, 请撤销付款单据 %s 之后，再进行修改！", dsB.getString("APNo_")));
        if (dsB.getDouble("IVAmount_") != 0)
            throw new WorkingException(String.format("%s 已开票 不允许调整！", dsB.getString("SrcNo_")));

        dsB.edit();
        // For TB_ "AB", the source amount goes to AddAmount_ and the line Amount_ is positive. Any
        // other TB_ uses ReduceAmount_ and a negative Amount_. For example, 500 becomes 500 or
        // -500.
        dsB.setValue("AB".equals(tb) ? "ReduceAmount_" : "AddAmount_", 0);
        dsB.setValue("AB".equals(tb) ? "AddAmount_" : "ReduceAmount_", queryH.getDouble("Amount_"));
        double oldBillAmount = dsB.getDouble("Amount_");
        dsB.setValue("Amount_", queryH.getDouble("Amount_") * ("AB".equals(tb) ? 1 : -1));
        dsB.post();

        // 计算原台账金额的差值
        double difference = dsB.getDouble("Amount_") - oldBillAmount;

        dsH.edit();
        dsH.setValue("Amount_", dsH.getDouble("Amount_") + difference);
        dsH.post();

        // 更新 ApAmountBook
        UpdateManager um = new UpdateManager(sess);
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        APAmountData data = um.add(new APAmountData());
        data.setObjCode(dsH.getString("SupCode_"));
        data.setDate(dsH.getFastDate("TBDate_"));
        data.setCurrency(dsH.getString("Currency_"));
        data.setAddAmount(difference);
        data.setBillAmount(difference);

        um.execute();
    }

    // 更新 ar 报表
    private void runARAmountBook(IHandle sess, MysqlQuery queryH) throws ServiceException, DataException {
        String tb = queryH.getString("TB_");
        String billNo = queryH.getString("BillNo_");
        String tbNo = queryH.getString("TBNo_");
        //更新应收对账单表头
        MysqlQuery dsH = new MysqlQuery(sess);
        dsH.add("select * from %s", "crbillh");
        dsH.add(" where CorpNo_='%s' and TBNo_='%s'", sess.getCorpNo(), billNo, tbNo);
        dsH.open();

        MysqlQuery dsB = new MysqlQuery(sess);
        dsB.add("select * from %s", "crbillb");
        dsB.add(" where CorpNo_='%s' and TBNo_='%s' and SrcNo_='%s'", sess.getCorpNo(), billNo, tbNo);
        dsB.open();

        if (dsB.eof())
            return;
        // A settled line (已冲账) or a line with an invoiced amount throws, which blocks the whole
        // status change.
        if (dsB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已冲账)
            throw new WorkingException(String.format("已冲账不允许修改, 请撤销收款单据 %s 之后，再进行修改！", dsB.getString("ARNo_")));
        if (dsB.getDouble("IVAmount_") != 0)
            throw new WorkingException(String.format("%s 已开票 不允许调整！", dsB.getString("SrcNo_")));

        dsB.edit();
        // For TB_ "BC", the source amount is stored as an addition with a positive Amount_. Any
        // other TB_ stores it as a reduction with a negative Amount_.
        dsB.setValue("BC".equals(tb) ? "ReduceAmount_" : "AddAmount_", 0);
        dsB.setValue("BC".equals(tb) ? "AddAmount_" : "ReduceAmount_", queryH.getDouble("Amount_"));
        double oldBillAmount = dsB.getDouble("Amount_");
        dsB.setValue("Amount_", queryH.getDouble("Amount_") * ("BC".equals(tb) ? 1 : -1));
        dsB.post();

        // 计算原台账金额的差值
        double difference = dsB.getDouble("Amount_") - oldBillAmount;

        dsH.edit();
        dsH.setValue("Amount_", dsH.getDouble("Amount_") + difference);
        dsH.post();

        // 更新 ArAmountBook
        UpdateManager um = new UpdateManager(sess);
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new ARAmountBook());
        ARAmountData data = um.add(new ARAmountData());
        data.setCusCode(dsH.getString("CusCode_"));
        data.setDate(dsH.getFastDate("TBDate_"));
        data.setCurrency(dsH.getString("Currency_"));
        data.setAddAmount(difference);
        data.setBillAmount(difference);

        um.execute();
    }

    /**
     * Voids a draft. It refuses a document that is already void and one that is final_, and it
     * never touches the source documents, the statements or the books. Only the head status
     * changes to -1, and a history entry is written.
     */
    private boolean updateStatus3(IHandle sess, EntityOne<PsiAdjustHEntity> entityH, EntityMany<PsiAdjustBEntity> entityB, String tbNo) throws WorkingException, SupNotFindException, ServiceExecuteException, CusNotFindException, TBNoNotFindException, DataValidateException {

        PsiAdjustHEntity caH = entityH.get();
        String tb = caH.getTb_();
        if (caH.getStatus_() == -1)
            throw new WorkingException("不可以重复作废单据！");
        if (caH.getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");

        // 更新状态
        entityH.update(item -> {
            item.setStatus_(-1);
            item.setFinal_(false);
        });

        String form = tb.equals(TBType.GR.name()) ? "销售调整单" : "进货调整单";
        String tempStr = String.format("%s 作废了草稿状态的%s %s", sess.getSession().getUserName(), form, tbNo);
        HistoryLevel.Year1.append(sess, tempStr);
        return true;
    }

    // 验证调整单的生效、撤销、作废权限
    private void verifyPassport(IHandle sess, int status, String tb) throws DataValidateException {
        boolean isGR = tb.equals(TBType.GR.name());
        PassportRecord ps = new PassportRecord(sess, isGR ? "purchase.stock.in" : "sell.stock.out.wholesale");
        var msg = "";
        boolean permission = false;
        // 权限说明
        // 01、生效　　 状态：0、-1 到状态 1，权限：确认生效
        // 02、撤销　　 状态：1 到状态 0，权限：撤销
        // 03、作废　　 状态：0 到状态 -1，权限：作废
        switch (status) {
            case -1: //作废
                permission = ps.isRecycle();
                msg = "作废";
                break;
            case 0: //撤销
                permission = ps.isCancel();
                msg = "撤销";
                break;
            case 1: //生效
                permission = ps.isFinish();
                msg = "生效";
                break;
            default:
                break;
        }
        String str = tb.equals(TBType.GR.name()) ? "销售调整单" : "进货调整单";
        DataValidateException.stopRun(String.format("您没有%s的%s权限，不允许%s！", str, msg, msg), !permission);
    }

    /**
     * Lists source lines that can still be adjusted. A line qualifies when its head is effective
     * (Status_ 1) and billed to a statement line whose status is 待冲账 and whose IVAmount_ is 0. The
     * line must also have SpareNum_ 0 and must not be an adjustment row itself. Results are sorted
     * newest document first.
     */
    @DataValidate(value = "obj_code_", message = "对象代码不允许为空！")
    public DataSet selectSrc(IHandle sess, DataRow headIn) {
        String adjNo = headIn.getString("adjNo"); // 调整单号
        String tb = headIn.getString("tb_"); // 单别

        boolean isGR = "GR".equals(tb);

        String hTable = isGR ? "TranB1H" : "TranA2H";
        String bTable = isGR ? "TranB1B" : "TranA2B";
        String cbTable = isGR ? "crbillb" : "cpbillb";

        String objCode = headIn.getString("obj_code_");

        // 查询可调整的来源单据
        MysqlQuery cdsTmp = new MysqlQuery(sess);
        cdsTmp.add("select b.PartCode_,b.Desc_,b.Spec_,b.OriAmount_,b.Num_,b.TBNo_,b.It_,cb.TBNo_ as BillNo_");
        cdsTmp.add("from %s h", hTable);
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", bTable);
        cdsTmp.add("inner join %s cb on h.CorpNo_=cb.CorpNo_ and h.BillNo_=cb.TBNo_", cbTable);
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", sess.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("dateFrom")) {
            where.between("h.TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        where.eq("h.TB_", isGR ? TBType.BC.name() : TBType.AB.name());
        where.eq("cb.SrcTB_", isGR ? TBType.BC.name() : TBType.AB.name());

        if (headIn.hasValue("BillNo_")) {
            where.eq("h.BillNo_", headIn.getString("BillNo_"));
        }
        where.eq(isGR ? "h.CusCode_" : "h.SupCode_", objCode);
        where.eq("h.Status_", 1).build();
        cdsTmp.add("and (h.BillNo_ is not null and h.BillNo_<>'') and b.SpareNum_=0");
        if (isGR) {
            // The stored status is compared with the enum constant's ordinal.
            cdsTmp.add("and cb.ARStatus_=%d", CRBillBEntity.ARStatusEnum.待冲账.ordinal());
        } else {
            cdsTmp.add("and cb.APStatus_=%d", CPBillBEntity.APStatusEnum.待冲账.ordinal());
        }
        cdsTmp.add("and cb.IVAmount_=0");
        cdsTmp.add("and (b.AdjustNo_ is null or b.AdjustNo_='')");
        cdsTmp.add("order by h.TBDate_ desc,b.It_ asc");
        cdsTmp.openReadonly();

        MysqlQuery query9 = new MysqlQuery(sess);
        while (cdsTmp.fetch()) {
            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            query9.clear();
            // Adds up the adjustment amounts already aimed at this source line. It counts lines of
            // the current document adjNo whose head is a draft or effective, plus effective lines
            // of any adjustment document.
            query9.add("select sum(b.amount_) as amount_ from %s h", "t_psi_adjust_h");
            query9.add("inner join %s b on h.corp_no_=b.corp_no_", "t_psi_adjust_b");
            query9.add("and h.tb_no_=b.tb_no_ where h.corp_no_='%s'", sess.getCorpNo());
            query9.add("and ((b.tb_no_='%s' and b.src_no_='%s' and b.src_it_=%s", adjNo, tbNo, it);
            query9.add("and h.status_ in (0, 1)) or (b.src_no_='%s' and b.src_it_=%s and b.final_=1))", tbNo, it);
            query9.openReadonly();

            // Only a negative total reduces the line. For example, 100 with -30 shows 70, 100 with
            // -100 removes the line, and a positive total leaves OriAmount_ unchanged.
            if (!query9.eof() && query9.getDouble("amount_") < 0) {
                double amount = cdsTmp.getDouble("OriAmount_") + query9.getDouble("amount_");
                if (amount <= 0)
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OriAmount_", amount);
            }
        }
        return cdsTmp.setOk();
    }
}
