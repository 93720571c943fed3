/*
 * Posts business documents stored as AcSourceDataEntity rows into accounting vouchers, takes those
 * postings back, and resets their posting state. Each public entry point walks the input rows and
 * rejects any row whose month falls before the opening accounting month. It hands the remaining
 * rows to a private worker keyed by source class and document number. The workers build or delete
 * the voucher through FinancialDocument and FinanceTools, write acc_no_ and state_ back to the
 * entity, and notify the document's QueueAccSource bean with toNo, toAccNo and toAcc. createTBAcc
 * instead groups documents by month and merges each group into one voucher.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.FinancialDocument;
import site.obvoro.common.finance.TAppBookRecord;
import site.obvoro.common.finance.accounting.QueueAccSource;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.entity.AcTranDraftEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.services.TAppACLockedSet;

/**
 * Prototype-scoped Spring bean, so every lookup gets a new instance. The class declares no fields,
 * so all working state lives in the database and in the DataSets passed in and returned.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈刚", date = "2024-04-18")
public class SvrTBToACC extends CustomService {

    /**
     * Posts each input row as its own voucher inside one transaction. Rows that fail a check only
     * leave a message in Result_, and the returned set always has state 1, so callers must read
     * Result_ to learn about failures.
     */
    public DataSet createAcc(IHandle handle, DataSet dataIn) throws ParseException, ServiceException, DataValidateException, DataQueryException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            // When the head carries YearMonth, it replaces every row's tb_date_. With YearMonth
            // "202403", a row dated 2024-05-10 is checked and posted as March.
            String yearMonth = dataIn.head().getString("YearMonth");
            while (dataIn.fetch()) {
                String sourceClass = dataIn.getString("source_class_");
                String tbNo = dataIn.getString("tb_no_");
                FastDate Ym = dataIn.getFastDate("tb_date_");
                if (!Utils.isEmpty(yearMonth)) {
                    Ym = new FastDate(yearMonth);
                }
                // Result_ sits on the head, so when several rows are skipped, only the last row's
                // message remains.
                if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                    dataOut.head().setValue("Result_", tbNo + "：业务单据日期小于期初开帐日期，不允许抛转！");
                    continue;
                }
                createOneAcc(handle, dataOut, sourceClass, tbNo, Ym);
            }
            // The month tested here is today's calendar month, not the month of any posted
            // document.
            String ym = new Datetime().getYearMonth();
            if (TAppTBToACC.checkAllTB(this, ym)) {
                TAppACLockedSet.UpdateLockStatus(this, ym, false);
            }
            // Reached only when no exception escapes the loop. Otherwise the try-with-resources
            // closes the transaction without committing.
            tx.commit();
        }
        return dataOut.setState(1);
    }

    private void createOneAcc(IHandle handle, DataSet dataOut, String sourceClass, String tbNo, Datetime yearMonth)
            throws ServiceException, DataValidateException, DataQueryException {
        // source_class_ must be the name of a registered QueueAccSource bean, because the bean is
        // looked up by that string.
        QueueAccSource qSource = Application.getBean(sourceClass, QueueAccSource.class);
        getCreateToAcc(handle, qSource, dataOut, sourceClass, tbNo, yearMonth);
    }

    /**
     * Undoes postings row by row, with no YearMonth override and no transaction of its own, so
     * each row's work stands independently of the others.
     */
    public DataSet deleteAcc(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataSet dataSet = new DataSet();
        while (dataIn.fetch()) {
            String sourceClass = dataIn.getString("source_class_");
            String tbNo = dataIn.getString("tb_no_");
            FastDate Ym = dataIn.getFastDate("tb_date_");
            if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                dataSet.head().setValue("Result_", tbNo + "：业务单据日期小于期初开帐日期，不允许撤销抛转！");
                continue;
            }
            deleteOneAcc(handle, dataSet, sourceClass, tbNo);
        }
        return dataSet.setState(1);
    }

    /**
     * Takes input rows naming a voucher by acc_no_ and undoes the posting of every source document
     * linked to that voucher under the given source class.
     */
    public DataSet deleteAccByAccNo(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataSet dataSet = new DataSet();
        while (dataIn.fetch()) {
            String sourceClass = dataIn.getString("source_class_");
            String accNo = dataIn.getString("acc_no_");
            // 取出此凭证关联的业务单据
            var many = EntityMany.open(handle, AcSourceDataEntity.class,
                    where -> where.eq("source_class_", sourceClass).eq("acc_no_", accNo));
            // Each input voucher gets its own transaction, so a failure on a later voucher leaves
            // earlier vouchers already committed.
            try (Transaction tx = new Transaction(handle)) {
                for (var item : many) {
                    Datetime Ym = item.getTb_date_();
                    if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                        dataSet.head().setValue("Result_", item.getTb_no_() + "：业务单据日期小于期初开帐日期，不允许撤销抛转！");
                        continue;
                    }
                    deleteToAcc(handle, dataSet, sourceClass, item.getTb_no_());
                }
                tx.commit();
            }
        }
        return dataSet.setState(1);
    }

    private void deleteOneAcc(IHandle handle, DataSet dataOut, String sourceClass, String tbNo)
            throws ServiceException, DataException {
        QueueAccSource qSource = Application.getBean(sourceClass, QueueAccSource.class);
        getDeleteToAcc(handle, qSource, dataOut, sourceClass, tbNo);
    }

    /**
     * Returns true only after a voucher is saved, the entity is marked as posted, and the source
     * queue is notified. Every failure path writes Result_ and returns false without touching the
     * entity.
     */
    private boolean getCreateToAcc(IHandle handle, QueueAccSource qSource, DataSet dataOut, String sourceClass,
                                   String tbNo, Datetime yearMonth) throws ServiceException, DataValidateException, DataQueryException {
        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });
        if (dataEntity.isEmpty()) {
            dataOut.append();
            dataOut.head().setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        AcSourceDataEntity sourceData = dataEntity.get();
        // A missing entity is reported above, before sourceData is dereferenced.
        DataRow data = new DataRow().setJson(sourceData.getData_());
        // A snapshot without tb_state_ passes this check; only a present value other than 生效
        // blocks posting.
        if (data.hasValue("tb_state_")
                && data.getEnum("tb_state_", AcSourceDataEntity.TbStateEnum.class) != AcSourceDataEntity.TbStateEnum.生效) {
            dataOut.head().setValue("Result_", String.format("业务单据：%s 未生效，抛转失败！", tbNo));
            return false;
        }
        dataOut.append();
        if (dataEntity.isEmpty()) {
            dataOut.head().setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // Posting the same document twice is refused, so a document must first be reset to 待抛转
        // before it can be posted again.
        if (sourceData.getState_() == AcSourceDataEntity.StateEnum.已抛转) {
            dataOut.head().setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }

        DataRow dataRow = new DataRow();
        // The FinancialDocument bean is passed into its own toAccBook call. It fills dataRow and,
        // on success, exposes the new voucher number through getAccNo.
        var abr = Application.getBean(this, FinancialDocument.class);
        if (!abr.toAccBook(sourceData, dataRow, yearMonth, abr)) {
            return false;
        }
        String accNo = abr.getAccNo();
        // acc_no_ and state_ change together, so a posted entity always carries the number of its
        // voucher.
        dataEntity.update(item -> {
            item.setAcc_no_(accNo);
            item.setState_(AcSourceDataEntity.StateEnum.已抛转);
        });
        // The success message goes on the row appended above, while the failure messages go on the
        // head.
        dataOut.setValue("Result_", "执行成功！");

        // toAcc 1 tells the source queue that the document is now posted under toAccNo.
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", accNo);
        dataRow.setValue("toAcc", 1);
        qSource.execute(handle, dataRow);
        return true;
    }

    /**
     * Reverses one posting and also releases every other document that shares the same voucher,
     * because deleting the voucher removes it for all of them.
     */
    private void getDeleteToAcc(IHandle handle, QueueAccSource qSource, DataSet dataOut, String sourceClass,
                                String tbNo) throws ServiceException, DataException {
        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });
        dataOut.append();
        if (dataEntity.isEmpty()) {
            dataOut.head().setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return;
        }
        AcSourceDataEntity sourceData = dataEntity.get();
        // A document still waiting to be posted has nothing to undo, so it returns silently with
        // no message.
        if (sourceData.getState_() == AcSourceDataEntity.StateEnum.待抛转) {
            return;
        }
        // The voucher number is kept here because the update below clears acc_no_, and the sibling
        // query further down still needs it.
        String accNo = sourceData.getAcc_no_();
        if (!FinanceTools.deleteAccBook(this, sourceData.getAcc_no_())) {
            // When the voucher cannot be deleted, the entity keeps its posted state and number.
            dataOut.head().setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }
        dataEntity.update(item -> {
            item.setAcc_no_("");
            item.setState_(AcSourceDataEntity.StateEnum.待抛转);
        });
        dataOut.setValue("Result_", "撤销并删除成功！");

        // 发送消息 清空账号
        DataRow dataRow = new DataRow();
        // getSubject fills dataRow from the document type before the routing fields are added.
        FinancialDocument.getSubject(sourceData.getTb_(), dataRow);
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", "");
        dataRow.setValue("toAcc", 0);
        qSource.execute(handle, dataRow);


        // 同一凭证下同时抛转的其他单据，一并改回待抛转
        var dataMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
            where.eq("acc_no_", accNo);
            where.neq("tb_no_", sourceData.getTb_no_());
        });
        // Siblings are matched on acc_no_ and excluded only by tb_no_. Each sibling is announced
        // through the QueueAccSource bean of its own source class.
        if (!dataMany.isEmpty()) {
            dataMany.updateAll(item -> {
                item.setAcc_no_("");
                item.setState_(AcSourceDataEntity.StateEnum.待抛转);
                // 发送消息 清空账号
                QueueAccSource source = Application.getBean(item.getSource_class_(), QueueAccSource.class);
                DataRow headIn = new DataRow();
                FinancialDocument.getSubject(item.getTb_(), headIn);
                headIn.setValue("toNo", item.getTb_no_());
                headIn.setValue("toAccNo", item.getAcc_no_());
                headIn.setValue("toAcc", 0);
                source.execute(handle, headIn);
            });
        }
    }

    /**
     * Same reversal as getDeleteToAcc, but it releases only this document. deleteAccByAccNo
     * already iterates over every document linked to the voucher itself.
     */
    private void deleteToAcc(IHandle handle, DataSet dataOut, String sourceClass, String tbNo)
            throws ServiceException, DataException {
        QueueAccSource qSource = Application.getBean(sourceClass, QueueAccSource.class);

        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });

        dataOut.append();
        if (dataEntity.isEmpty()) {
            dataOut.head().setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return;
        }
        AcSourceDataEntity sourceData = dataEntity.get();
        if (sourceData.getState_() == AcSourceDataEntity.StateEnum.待抛转) {
            return;
        }
        // Stops before the entity is changed, so a document whose voucher survives stays marked as
        // posted.
        if (!FinanceTools.deleteAccBook(this, sourceData.getAcc_no_())) {
            dataOut.head().setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }
        dataEntity.update(one -> {
            // 把会计凭证号字段赋值为空
            one.setAcc_no_("");
            one.setState_(AcSourceDataEntity.StateEnum.待抛转);
        });
        dataOut.setValue("Result_", "撤销并删除成功！");

        DataRow dataRow = new DataRow();
        FinancialDocument.getSubject(sourceData.getTb_(), dataRow);
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", "");
        dataRow.setValue("toAcc", 0);
        qSource.execute(handle, dataRow);
    }

    /**
     * Writes the head's ToAcc_ value as the new state of each eligible document and clears its
     * voucher number. It does not delete any voucher and runs without a transaction of its own.
     */
    public DataSet updateAllToAcc(IHandle handle, DataSet dataIn)
            throws TBNotSupportException, ParseException, WorkingException {
        DataSet dataOut = new DataSet();

        int toAcc = dataIn().head().getInt("ToAcc_");
        while (dataIn.fetch()) {
            String sourceClass = dataIn.getString("source_class_");
            String tbNo = dataIn.getString("tb_no_");
            FastDate Ym = dataIn.getFastDate("tb_date_");
            if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                dataOut.head().setValue("Result_", tbNo + "：业务单据日期小于期初开帐日期，不允许转待抛转！");
                continue;
            }
            QueueAccSource qSource = Application.getBean(sourceClass, QueueAccSource.class);
            // Documents dated before the opening month are skipped above, and every other row is
            // updated one by one.
            updateOneToAcc(handle, tbNo, toAcc, qSource, sourceClass);
        }

        String ym = new Datetime().getYearMonth();
        if (TAppTBToACC.checkAllTB(this, ym)) {
            TAppACLockedSet.UpdateLockStatus(this, ym, false);
        }
        return dataOut.setState(1);
    }

    /**
     * Does not change posting state itself. It only asks the matching ITransferAcc to queue each
     * document again, using the stored tb date and tb state.
     */
    public DataSet remodifyToAcc(IHandle handle, DataSet dataIn)
            throws TBNotSupportException, ParseException, WorkingException {
        DataSet dataOut = new DataSet();
        while (dataIn.fetch()) {
            String sourceClass = dataIn.getString("source_class_");
            String tbNo = dataIn.getString("tb_no_");
            FastDate Ym = dataIn.getFastDate("tb_date_");
            if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                dataOut.head().setValue("Result_", tbNo + "：业务单据日期小于期初开帐日期，不允许转待抛转！");
                continue;
            }

            // A document with no entity row is passed over with no message.
            Optional<AcSourceDataEntity> optional = EntityQuery.findOne(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });

            if (optional.isPresent()) {
                AcSourceDataEntity source = optional.get();
                QueueAccSource qSource = Application.getBean(sourceClass, QueueAccSource.class);
                // 发送消息通知工作区
                if (qSource != null) {
                    ITransferAcc bean;
                    // When the queue source carries a CRCP value, the transfer bean is chosen by
                    // both TB and that type; otherwise TB alone picks it.
                    if (qSource.getCRCP() != null) {
                        bean = ITransferAcc.getBean(qSource.getTB(), TBType.of(qSource.getCRCP()));
                    } else {
                        bean = ITransferAcc.getBean(qSource.getTB());
                    }
                    bean.sendToAccQueue(handle, tbNo, source.getTb_date_().toFastDate(), qSource.getTB(), source.getTb_state_());
                }
            }
        }

        String ym = new Datetime().getYearMonth();
        if (TAppTBToACC.checkAllTB(this, ym)) {
            TAppACLockedSet.UpdateLockStatus(this, ym, false);
        }

        return dataOut.setState(1);
    }

    /**
     * Sets state_ by the enum's position, not by name. A toAcc of 0 selects the first StateEnum
     * constant, and a value past the last constant throws ArrayIndexOutOfBoundsException.
     */
    private void updateOneToAcc(IHandle handle, String tbNo, int toAcc, QueueAccSource qSource, String sourceClass) {
        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });
        dataEntity.update(item -> {
            item.setAcc_no_("");
            item.setState_(AcSourceDataEntity.StateEnum.values()[toAcc]);
        });

        DataRow dataRow = new DataRow();
        // The entity is read again after the update to get the document type for getSubject.
        FinancialDocument.getSubject(dataEntity.get().getTb_(), dataRow);
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", tbNo);
        dataRow.setValue("toAcc", toAcc);
        qSource.execute(handle, dataRow);
    }

    /**
     * 按年月将多张业务单据合并生成一张会计凭证
     */
    public DataSet createTBAcc(IHandle handle, DataSet dataIn) throws ParseException, ServiceException, DataValidateException {
        // All groups are built and posted inside one transaction, and one voucher is created per
        // year-month.
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            String yearMonth = dataIn.head().getString("YearMonth");
            // maps and sources share the same month keys. maps holds bare document numbers for the
            // query, while sources holds "sourceClass`tbNo" pairs for the queue messages.
            Map<String, List<String>> maps = new HashMap<>();
            Map<String, List<String>> sources = new HashMap<>();
            Set<String> tbNoSourceSet = new HashSet<>();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("tb_no_");
                FastDate Ym = dataIn.getFastDate("tb_date_");
                String sourceClass = dataIn.getString("source_class_");
                if (!Utils.isEmpty(yearMonth)) {
                    Ym = new FastDate(yearMonth);
                }
                if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                    dataOut.head().setValue("Result_", tbNo + "：业务单据日期小于期初开帐日期，不允许抛转！");
                    // One early row before the opening month cancels the whole batch, and it
                    // returns before commit is reached.
                    return dataOut.setState(1);
                }
                // Rows dated 2024-03-02, 2024-03-20 and 2024-04-01 give two keys, so two vouchers
                // are built. A head YearMonth puts every row under one key.
                String key = Ym.getYearMonth();
                if (!maps.containsKey(key)) {
                    List<String> lists = new ArrayList<>();
                    List<String> lists1 = new ArrayList<>();
                    lists.add(tbNo);
                    lists1.add(sourceClass + "`" + tbNo);
                    maps.put(key, lists);
                    sources.put(key, lists1);
                } else {
                    List<String> lists = maps.get(key);
                    List<String> lists1 = sources.get(key);
                    lists.add(tbNo);
                    lists1.add(sourceClass + "`" + tbNo);
                }
                // This set of every pair in the batch lets later steps ignore entities that share
                // a document number but belong to another source class.
                tbNoSourceSet.add(sourceClass + "`" + tbNo);
            }
            for (Map.Entry<String, List<String>> entry : maps.entrySet()) {
                FastDate Ym = new FastDate(entry.getKey());
                createOneTBAcc(handle, dataOut, entry.getValue(), sources.get(entry.getKey()), Ym, tbNoSourceSet);
                // Any message left by the group just processed stops the batch before the lock
                // check and the commit.
                if (dataOut.head().hasValue("Result_")) {
                    return dataOut.setState(1);
                }
            }
            String ym = new Datetime().getYearMonth();
            if (TAppTBToACC.checkAllTB(this, ym)) {
                TAppACLockedSet.UpdateLockStatus(this, ym, false);
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }

    private void createOneTBAcc(IHandle handle, DataSet dataOut, List<String> tbNos, List<String> sources, FastDate yearMonth, Set<String> tbNoSourceSet)
            throws ServiceException, DataValidateException {
        getTBCreateToAcc(handle, dataOut, tbNos, sources, yearMonth, tbNoSourceSet);
    }

    /**
     * Validates, merges and posts one month's documents, then marks them and notifies each source.
     * It returns false when validation or saving fails.
     */
    private boolean getTBCreateToAcc(IHandle handle, DataSet dataOut, List<String> tbNos, List<String> sources, FastDate yearMonth, Set<String> tbNoSourceSet) throws ServiceException, DataValidateException {
        // The query filters on tb_no_ only, so the results can include rows of other source
        // classes. Those rows are excluded from each step by checking the pair against
        // tbNoSourceSet.
        var dataEntity = EntityMany.open(handle, AcSourceDataEntity.class, where -> where.in("tb_no_", tbNos));
        DataSet dataSet = dataEntity.dataSet();
        while (dataSet.fetch()) {
            DataRow data = new DataRow().setJson(dataSet.getString("data_"));
            String tbNo = dataSet.getString("tb_no_");
            String sourceClass = dataSet.getString("source_class_");
            // A single batch document with a tb_state_ other than 生效 blocks the whole month.
            if (tbNoSourceSet.contains(sourceClass + "`" + tbNo) && data.hasValue("tb_state_")
                    && data.getEnum("tb_state_", AcSourceDataEntity.TbStateEnum.class) != AcSourceDataEntity.TbStateEnum.生效) {
                dataOut.head().setValue("Result_", String.format("业务单据：%s 未生效，抛转失败！", tbNo));
                return false;
            }
        }

        var abr = Application.getBean(this, FinancialDocument.class);

        DataRow dataRow = new DataRow();
        if (!toTBAccBook(dataEntity, dataOut, dataRow, yearMonth, abr, tbNoSourceSet)) {
            return false;
        }
        String accNo = abr.getAccNo();
        // Only the pairs in the batch receive the voucher number, even though every loaded entity
        // passes through this update.
        dataEntity.updateAll(item -> {
            if (tbNoSourceSet.contains(item.getSource_class_() + "`" + item.getTb_no_())) {
                item.setAcc_no_(accNo);
                item.setState_(AcSourceDataEntity.StateEnum.已抛转);
            }
        });

        // The same dataRow is reused for every message, and each pass overwrites toNo and the
        // subject fields before sending.
        for (String str : sources) {
            String[] split = str.split("`");
            QueueAccSource qSource = Application.getBean(split[0], QueueAccSource.class);

            FinancialDocument.getSubject(qSource.getTB().name(), dataRow);
            dataRow.setValue("toNo", split[1]);
            dataRow.setValue("toAccNo", accNo);
            dataRow.setValue("toAcc", 1);
            qSource.execute(handle, dataRow);
        }
        return true;
    }

    /**
     * Fills the FinancialDocument with merged voucher lines from each batch document's draft rows,
     * checks the totals, and saves. Any message in Result_ makes it return false.
     */
    private boolean toTBAccBook(EntityMany<AcSourceDataEntity> dataEntity, DataSet dataOut, DataRow dataRow, FastDate yearMonth, FinancialDocument abr, Set<String> tbNoSourceSet) throws ServiceException, DataValidateException {
        // The header's subject, number and date come from the first loaded entity, and that
        // entity's own subject_ overrides the type-based subject when it is not empty.
        abr.setSubject(FinancialDocument.getSubject(dataEntity.get(0).getTb_(), dataRow));
        if (!Utils.isEmpty(dataEntity.get(0).getSubject_())) {
            abr.setSubject(dataEntity.get(0).getSubject_());
        }
        abr.setTBNo(dataEntity.get(0).getTb_no_());
        // The voucher date is the last day of the group's month.
        abr.setTBDate(yearMonth.toMonthEof().toFastDate());
        Map<String, TAppBookRecord> recordMap = new HashMap<>();
        dataEntity.forEach(sourceData -> {
            String tb_no_ = sourceData.getTb_no_();
            String sourceClass = sourceData.getSource_class_();
            if (tbNoSourceSet.contains(sourceClass + "`" + tb_no_)) {
                DataSet dataSet = EntityMany.open(this, AcTranDraftEntity.class,
                        new String[]{sourceClass, tb_no_}).dataSet();
                // 抛转前，先核对借贷方金额是否相等   借贷平衡
                double crAmount = 0;
                double drAmount = 0;
                while (dataSet.fetch()) {
                    crAmount += dataSet.getDouble("cr_amount_");
                    drAmount += dataSet.getDouble("dr_amount_");
                }
                // Both totals are rounded with roundTo -2 before they are compared, so tiny
                // floating-point residue does not make a balanced document look unbalanced.
                crAmount = Utils.roundTo(crAmount, -2);
                drAmount = Utils.roundTo(drAmount, -2);
                if (crAmount != drAmount) {
                    dataOut.head().setValue("Result_", "借贷不平，无法抛转！");
                    // The return only ends this entity's lambda, and forEach moves on to the next
                    // entity. The Result_ check after the loop turns the message into a failure.
                    return;
                }

                // The draft rows are read a second time, so the cursor is reset after the summing
                // pass.
                dataSet.first();
                while (dataSet.fetch()) {
                    double amount = dataSet.getDouble("cr_amount_");
                    // drCr true means the credit side. A draft row with a nonzero cr_amount_ is
                    // taken as credit, otherwise its dr_amount_ is taken as debit, and a row with
                    // both at zero is skipped.
                    boolean drCr = true;
                    if (amount == 0) {
                        amount = dataSet.getDouble("dr_amount_");
                        drCr = false;
                    }
                    if (amount == 0) {
                        continue;
                    }
                    String subject = dataSet.getString("subject_");
                    String itemCode = dataSet.getString("item_code_");
                    String objCode = dataSet.getString("obj_code_");
                    String cashCode = dataSet.getString("cash_code_");
                    Double num = dataSet.getDouble("num_");

                    // A two-character slice of the draft's tb_no_ goes into the merge key, so
                    // lines from documents with different prefixes are never merged.
                    String tb = Utils.copy(dataSet.getString("tb_no_"), 1, 2);
                    try {
                        String acc_code_ = dataSet.getString("acc_code_");
                        // Draft lines with equal prefix, account, item, object, side and subject
                        // merge into one record. Credits of 100 and 50.5 on the same key give one
                        // record with Amount and CrAmount of 150.5.
                        String key = tb + acc_code_ + itemCode + objCode + drCr + subject;
                        if (!recordMap.containsKey(key)) {
                            recordMap.put(key, abr.addRecord(drCr, acc_code_, amount, cashCode, itemCode, objCode, subject, num));
                        } else {
                            TAppBookRecord record = recordMap.get(key);
                            record.Amount = Utils.roundTo(record.Amount + amount, -2);
                            if (drCr) {
                                record.CrAmount = Utils.roundTo(record.CrAmount + amount, -2);
                            } else {
                                record.DrAmount = Utils.roundTo(record.DrAmount + amount, -2);
                            }
                            // Quantities add up unrounded, and Desc is set to the subject.
                            record.Num = record.Num + num;
                            record.Desc = subject;
                        }
                    } catch (DataValidateException | DataQueryException e) {
                        // The exception object is stored as the message, and processing continues
                        // with the next draft row.
                        dataOut.head().setValue("Result_", e);
                    }
                }
            }
        });
        if (dataOut.head().hasValue("Result_")) {
            return false;
        }

        DataRow data = new DataRow();
        // checkAcc reports its reason in data's Result_, and that reason becomes the exception
        // text. The exception escapes createTBAcc before the commit.
        boolean checkAcc = abr.checkAcc(data);
        if (!checkAcc) {
            throw new DataValidateException(data.getString("Result_"));
        }

        return abr.saveToBook(1);
    }

    /**
     * Releases every document posted under accNo, setting each to 待抛转 and notifying its own queue
     * source. It leaves the voucher itself untouched.
     */
    public void updateToAcc(IHandle handle, String accNo) {
        var many = EntityMany.open(handle, AcSourceDataEntity.class, where -> where.eq("acc_no_", accNo));

        if (!many.isEmpty()) {
            many.updateAll(dataSet -> {
                dataSet.setAcc_no_("");
                dataSet.setState_(AcSourceDataEntity.StateEnum.待抛转);

                String sourceClass = dataSet.getSource_class_();
                QueueAccSource source = Application.getBean(sourceClass, QueueAccSource.class);

                DataRow dataRow = new DataRow();
                FinancialDocument.getSubject(dataSet.getTb_(), dataRow);
                dataRow.setValue("toNo", dataSet.getTb_no_());
                dataRow.setValue("toAccNo", dataSet.getAcc_no_());
                dataRow.setValue("toAcc", 0);
                source.execute(handle, dataRow);
            });
        }
    }

    /**
     * Passes this service class to ServiceSign.buildSourceCode when the class is run on its own.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTBToACC.class);
    }
}
