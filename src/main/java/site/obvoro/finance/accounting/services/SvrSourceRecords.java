/*
 * Serves the accounting source-voucher screens. It reads source records from ac_source_data, where
 * each record holds a data_ JSON, lets users inspect and hand-edit the generated voucher draft
 * lines (AcTranDraftEntity), and regenerates drafts through AccTransferModeExecute. search first
 * runs refresh, which recomputes the factor values inside data_ for rows not yet marked, then
 * lists or groups records and passes each row through factor to add customer, supplier and other
 * auxiliary values and to drop rows that fail the name filters. The draft-line editors address
 * lines by source class, business number and line number it_; deleteDetail renumbers the lines and
 * updateDetailIt swaps neighbours. getNameByDataSet is shared by the detail readers to fill
 * display names, and getAccSourceTB supplies the document-type catalogue, extended by plugins.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.QueueAccSource;
import site.obvoro.common.finance.accounting.QueueHistoryTBCarry;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.entity.AcTemplateEntity;
import site.obvoro.common.finance.accounting.entity.AcTranDraftEntity;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.accounting.entity.HistoryTBCarryEntity;
import site.obvoro.common.finance.accounting.entity.PresetFactorEntity;
import site.obvoro.common.finance.accounting.mode.AccTransferModeExecute;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.finance.accounting.entity.CashFlowEntity;

/**
 * 源凭证
 */
@Component
@LastModified(main ="王五",name = "赵六",date = "2024-04-18")
public class SvrSourceRecords implements IService {
    /**
     * Used only in refresh, to log the message of a factor recomputation that threw.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrSourceRecords.class);

    /**
     * Lists source records for the screen, in one of two modes chosen from the input. When rule_
     * is 按单据类型生成汇总凭证 and state_ is 1, records already carried to an accounting voucher are summed
     * per source class and voucher number. Otherwise each ac_source_data row is returned on its
     * own, with its subject and source title added. refresh runs first so the factor values read
     * later from data_ are current.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        refresh(handle, headIn);
        // tbType is a comma list of document type codes, e.g. "AB,BG" becomes [AB, BG] for the IN
        // filter; an empty value yields one empty element, because splitting an empty string
        // returns it unchanged.
        List<String> tbTypes = Arrays.stream(headIn.getString("tbType").split(",")).collect(Collectors.toList());
        int state = headIn.getInt("state_");
        AcSourceDataEntity.RuleEnum rule = (AcSourceDataEntity.RuleEnum) headIn.getEnum("rule_", AcSourceDataEntity.RuleEnum.class);
        // Both conditions must hold for summary mode, so the same rule with any other state_ still
        // lists single rows.
        boolean type = rule == AcSourceDataEntity.RuleEnum.按单据类型生成汇总凭证 && state == 1;
        MysqlQuery query = new MysqlQuery(handle);
        if (type) {
            // Summary mode joins the accounting voucher header to read its Desc_ and sums amount_;
            // the group by appended after the WHERE clause collapses the rows per source class and
            // voucher number.
            query.add("select d.tb_,d.tb_no_,d.source_class_,d.acc_no_,h.Desc_,d.state_,sum(d.amount_) amount_,data_");
            query.add("from %s h", "AC_TranH");
            query.add("inner join %s d", new Object[]{"ac_source_data", handle.getCorpNo()});
            query.add("on h.CorpNo_=d.corp_no_ and h.TBNo_=d.acc_no_");
        } else {
            query.add("select * from %s d", new Object[]{"ac_source_data"});
        }
        // Filters are limited to the caller's corporation and the listed document types, with the
        // remaining fields and the tb_date_from to tb_date_to range added on the same where.
        SqlWhere where = query.addWhere(headIn);
        where.eq("d.corp_no_", handle.getCorpNo());
        where.in("d.tb_", tbTypes);
        where.eq("d.tb_no_").eq("d.source_class_").eq("d.state_").eq("d.tb_state_").between("d.tb_date_",
                headIn.getString("tb_date_from"), headIn.getString("tb_date_to"));
        // search_text_ adds a LIKE on the business number with LinkOptionEnum.All, on top of the
        // other filters.
        if (headIn.hasValue("search_text_")) {
            where.AND().like("d.tb_no_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The grouping has to be added after where.build() so that it lands after the WHERE clause
        // in the SQL.
        if (type) {
            query.add("group by d.source_class_,d.acc_no_");
        }
        query.openReadonly();
        Map<String, String> strMap = new HashMap<>();
        // Single-row mode fetches the subjects of all listed records in one extra query rather
        // than one query per row.
        if (!type) {
            List<String> tbNos = query.records().stream().map(item -> item.getString("tb_no_")).collect(Collectors.toList());
            if (tbNos.size() > 0) {
                MysqlQuery detailQuery = new MysqlQuery(handle);
                detailQuery.add("select * from %s", "ac_source_detail");
                SqlWhere detailWhere = detailQuery.addWhere();
                detailWhere.eq("corp_no_", handle.getCorpNo());
                detailWhere.in("tb_no_", tbNos);
                // Only detail lines with a non-null, non-empty Subject_ count, so a record whose
                // lines have no subject gets no map entry and receives null as subject_ below.
                detailWhere.isNull("Subject_", false);
                detailWhere.neq("Subject_", "");
                detailWhere.build();
                // Grouping by source class and number leaves one detail row per record. The map
                // key concatenates class and number, e.g. class "Q" and number "AB01" give the key
                // "QAB01".
                detailQuery.add("group by source_class_,tb_no_");
                detailQuery.openReadonly();
                // strMap stays empty when no detail line matches.
                if (!detailQuery.eof()) {
                    strMap = detailQuery.records().stream().collect(Collectors.toMap(item -> item.getString("source_class_") + item.getString("tb_no_"), item -> item.getString("subject_")));
                }
            }
        }
        // Each row gets its display values and then goes through factor, which can remove it when
        // it fails the customer or supplier filters.
        while (query.fetch()) {
            String tb = query.getString("tb_");
            // TBType.of is evaluated for every row, but its title is used only in summary mode.
            TBType of = TBType.of(tb);
            if (!type) {
                String sourceClass = query.getString("source_class_");
                String tbNo1 = query.getString("tb_no_");
                query.setValue("subject_", strMap.get(sourceClass + tbNo1));
                // The source class is the name of a QueueAccSource bean, and that bean's title is
                // shown as the record's source.
                QueueAccSource bean = Application.getBean(sourceClass, QueueAccSource.class);
                query.setValue("source_title_", bean.getTitle());
            } else {
                // In summary mode a row stands for many documents, so the business number is
                // cleared and tb_ shows the document type's title instead of its code.
                query.setValue("tb_no_", "");
                query.setValue("tb_", of.title());
            }
            factor(handle, headIn, query);
        }
        // Second pass over the rows that survived factor, copying them into a fresh DataSet.
        query.first();
        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            // SQL grouping is by source class and voucher, so one voucher can still arrive once
            // per source class; those rows are merged here by acc_no_, joining type titles with a
            // full-width comma and adding the amounts. E.g. two rows for one voucher with 100.5
            // and 20.25 give a single row with 120.75, rounded through Utils.roundTo at scale -4.
            if (type && dataSet.locate("acc_no_", new Object[]{query.getString("acc_no_")})) {
                dataSet.setValue("tb_", dataSet.getString("tb_") + "，" + query.getString("tb_"));
                dataSet.setValue("amount_", Utils.roundTo(query.getDouble("amount_") + dataSet.getDouble("amount_"), -4));
            } else {
                dataSet.append();
                dataSet.copyRecord(query.current());
            }
        }
        dataSet.first();
        // Records already carried (state_ 1) are sorted by voucher number in descending order.
        if (state == 1) {
            dataSet.setSort(new String[]{"acc_no_ desc"});
        }
        return dataSet.setOk();
    }

    // 根据参数查询源凭证数据，并展开其中的 JSON 内容
    public DataSet detailsData(IHandle handle, DataRow headIn) {
        // Returns one row per matching source record, built from its data_ JSON, plus the raw JSON
        // in data and the record state in State_. Each of source_class_, tb_no_ and acc_no_
        // filters only when it is given, so an input without them is not narrowed by those fields.
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        String accNo = headIn.getString("acc_no_");
        DataSet dataSet = new DataSet();
        EntityMany<AcSourceDataEntity> many = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
            if (headIn.hasValue("source_class_")) {
                where.eq("source_class_", sourceClass);
            }
            if (headIn.hasValue("tb_no_")) {
                where.eq("tb_no_", tbNo);
            }
            if (headIn.hasValue("acc_no_")) {
                where.eq("acc_no_", accNo);
            }
        });
        // No match returns an empty set with OK status; matches return state 1.
        if (many.isEmpty())
            return dataSet.setOk();
        for (AcSourceDataEntity entity : many) {
            // setJson turns the stored JSON into a row whose keys become columns, so records from
            // different source classes can bring different columns into the same set.
            DataRow dataRow = new DataRow().setJson(entity.getData_());
            dataSet.append();
            dataSet.copyRecord(dataRow);
            dataSet.setValue("data", entity.getData_());
            dataSet.setValue("State_", entity.getState_());
        }
        return dataSet.setState(1);
    }

    /**
     * Returns every accounting template row kept for the source class, as a dataset with state 1.
     */
    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet detailsTemplate(IHandle handle, DataRow handIn) {
        String sourceClass = handIn.getString("source_class_");
        return EntityMany.open(handle, AcTemplateEntity.class, sourceClass)
                .dataSet()
                .setState(1);
    }

    /**
     * Loads the draft lines of one source document and fills their display names. Throws
     * DataQueryException when the document has no draft, and DataValidateException from
     * getNameByDataSet when a line carries an item, object or cash code that is wrongly prefixed
     * or unknown.
     */
    @DataValidates({
            @DataValidate(value = "source_class_", message = "凭证类不允许为空！"),
            @DataValidate(value = "tb_no_", message = "单据编号不允许为空！")})
    public DataSet detailsDetail(IHandle handle, DataRow headIn) throws WorkingException, DataQueryException, DataValidateException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        EntityMany<AcTranDraftEntity> entity = EntityMany.open(handle, AcTranDraftEntity.class,
                sourceClass, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号 %s 的凭证草稿不存在！", tbNo)));
        // setReadonly(false) is needed because getNameByDataSet writes the name fields into this
        // set.
        DataSet dataSet = entity.dataSet().setReadonly(false);
        while (dataSet.fetch()) {
            getNameByDataSet(handle, dataSet);
        }
        return dataSet.setState(1);
    }

    /**
     * Shows the source detail lines behind one accounting voucher. They are merged so each
     * combination of source class, account, object and item appears once, with summed debit and
     * credit rounded at scale -2, and the result is sorted by account code.
     */
    @DataValidate(value = "acc_no_", message = "会计凭证单号不允许为空！")
    public DataSet detailsDetailByAccNo(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*");
        query.add("from %s d", "ac_source_data");
        query.add("inner join %s b", "ac_source_detail");
        query.add("on d.corp_no_=b.corp_no_ and d.source_class_=b.source_class_ and d.tb_no_=b.tb_no_");
        SqlWhere where = query.addWhere(headIn);
        where.eq("d.corp_no_", handle.getCorpNo())
                .eq("d.acc_no_")
                .build();
        DataSet dataSet = query.openReadonly().disableStorage();
        // An empty join result is returned directly with OK status.
        if (dataSet.eof())
            return dataSet.setOk();
        while (dataSet.fetch()) {
            // locate moves dataOut to the first row with the same source class and account code,
            // and the object and item codes are then compared on that row only, with null equal to
            // null through Objects.equals. E.g. two lines with account 1001, object O1 and debits
            // 30 and 12.5 become one line with debit 42.5; if the located row has object O2, the
            // line is appended instead.
            if (dataOut.locate("source_class_;acc_code_", new Object[]{dataSet.getString("source_class_"), dataSet.getString("acc_code_")})
                    && Objects.equals(dataOut.getString("obj_code_"), dataSet.getString("obj_code_"))
                    && Objects.equals(dataOut.getString("item_code_"), dataSet.getString("item_code_"))) {
                dataOut.setValue("dr_amount_", dataOut.getDouble("dr_amount_") + dataSet.getDouble("dr_amount_"));
                dataOut.setValue("cr_amount_", dataOut.getDouble("cr_amount_") + dataSet.getDouble("cr_amount_"));
            } else {
                // Names are looked up only when a new merged row is created, so each combination
                // costs one lookup.
                dataOut.append().copyRecord(dataSet.current());
                getNameByDataSet(handle, dataOut);
            }
        }
        // Rounding is done once after all additions rather than at each addition.
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("dr_amount_", Utils.roundTo(dataOut.getDouble("dr_amount_"), -2));
            dataOut.setValue("cr_amount_", Utils.roundTo(dataOut.getDouble("cr_amount_"), -2));
        }
        dataOut.setSort(new String[]{"acc_code_"});
        return dataOut.setState(1);
    }

    /*抽取共用代码--根据凭证明细数据集的当前记录，查询辅助项名称并写回*/
    private static void getNameByDataSet(IHandle handle, DataSet dataSet) throws DataValidateException, DataQueryException {
        // Fills acc_name_, item_name_, obj_name_ and cash_name_ on the current row of dataSet for
        // each code present, reading through current() and writing through dataSet, so callers
        // must position the cursor first. A missing account name becomes an empty string. An item
        // code must start with P, an object code with O and a cash-flow code with A, and each must
        // exist; otherwise DataValidateException is thrown.
        DataRow dataRow = dataSet.current();
        if (dataRow.hasValue("acc_code_")) {
            String code = dataRow.getString("acc_code_");
            dataSet.setValue("acc_name_", FinanceTools.getAccName(handle, code)
                    .orElse(""));
        }

        if (dataRow.hasValue("item_code_")) {
            String itemCode = dataRow.getString("item_code_");
            // get() is tested for null below instead of using isEmptyThrow, so a missing item gets
            // the same message as a wrong prefix; the prefix test comes first, so a code like X1
            // throws whether or not it is found.
            AccountingItemEntity itemEntity = EntityOne.open(handle, AccountingItemEntity.class, itemCode).get();
            if (!itemCode.startsWith("P") || itemEntity == null) {
                throw new DataValidateException(String.format("项目代码：%s 错误！ 请去凭证模板维护设置正确项目代码", itemCode));
            } else {
                String itemName = itemEntity.getName_();
                dataSet.setValue("item_name_", itemName);
            }
        }

        if (dataRow.hasValue("obj_code_")) {
            String objCode = dataRow.getString("obj_code_");
            AccountingObjEntity objEntity = EntityOne.open(handle, AccountingObjEntity.class, objCode).get();
            if (!objCode.startsWith("O") || objEntity == null) {
                throw new DataValidateException(String.format("对象代码：%s 错误！ 请去凭证模板维护设置正确对象代码", objCode));
            } else {
                String objName = objEntity.getName_();
                dataSet.setValue("obj_name_", objName);
            }
        }

        if (dataRow.hasValue("cash_code_")) {
            String cashCode = dataRow.getString("cash_code_");
            CashFlowEntity flowEntity = EntityOne.open(handle, CashFlowEntity.class, cashCode).get();
            if (!cashCode.startsWith("A") || flowEntity == null) {
                throw new DataValidateException(String.format("现金流量代码：%s 错误！ 请去凭证模板维护设置正确现金流量代码", cashCode));
            } else {
                String cashName = flowEntity.getName_();
                dataSet.setValue("cash_name_", cashName);
            }
        }
    }

    //批量抛转
    //传参：凭证类和业务单号，若业务单号为空时，默认批量抛转该凭证类下符合抛转条件的所有凭证
    public DataSet refreshBatchVoucher(IHandle handle, DataRow headIn) throws WorkingException {
        // Regenerates drafts for every source record that is effective (tb_state_ 生效) and waiting
        // to be carried (state_ 待抛转), narrowed by source_class_, by tb_nos_ or by both; at least
        // one of them is required. Returns state 1 whether or not anything matched.
        if (!headIn.hasValue("source_class_") && !headIn.hasValue("tb_nos_")) {
            throw new WorkingException("凭证类或业务单号不允许为空！");
        } else {
            EntityMany<AcSourceDataEntity> eMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
                if (headIn.hasValue("source_class_")) {
                    where.eq("source_class_", headIn.getString("source_class_"));
                }

                // Each comma-separated element is split at the backtick into class and number,
                // e.g. "S1`AB001,S2`BC002" gives the pairs [S1, AB001] and [S2, BC002] for a
                // grouped IN; an element without a backtick makes index 1 throw
                // ArrayIndexOutOfBoundsException.
                if (headIn.hasValue("tb_nos_")) {
                    /** tb_nos_的数据格式（sourceClass`tbNo，sourceClass`tbNo，……）*/
                    List<Object[]> list = Arrays.asList(headIn.getString("tb_nos_")
                            .split(","))
                            .stream()
                            .map(m -> new Object[]{m.split("`")[0], m.split("`")[1]})
                            .collect(Collectors.toList());
                    if (!Utils.isEmpty(list)) {
                        where.inGroup(Arrays.asList("source_class_", "tb_no_"), list);
                    }
                }
                where.eq("tb_state_", AcSourceDataEntity.TbStateEnum.生效);
                where.eq("state_", AcSourceDataEntity.StateEnum.待抛转);
            });
            if (eMany.isEmpty()) {
                return new DataSet().setState(1);
            } else {
                // Records are regenerated one after another through voucher; unlike
                // refreshVoucher, this method opens no transaction of its own.
                eMany.forEach(item -> {
                    voucher(handle, item, item.getSource_class_(), item.getTb_no_());
                });
                return new DataSet().setState(1);
            }
        }
    }


    //重新生成草稿
    //传参：凭证类、单据编号
    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet refreshVoucher(IHandle handle, DataRow headIn) throws WorkingException {
        // Regenerates the draft of one source record inside a transaction. The record is looked up
        // by class and tb_no_, and a missing record throws WorkingException before anything is
        // regenerated; tb_no_ is not covered by the validation annotation.
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        // The transaction is committed only after voucher returns; an exception leaves the commit
        // unreached.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class,
                    sourceClass, tbNo)
                    .isEmptyThrow(() -> new WorkingException(
                            String.format("凭证模板：%s 单据：%s 不存在，无法重新生成凭证草稿！", sourceClass, tbNo)));
            voucher(handle, entityOne.get(), sourceClass, tbNo);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    //传入源凭证数据集，重新计算，生成会计凭证草稿
    private void voucher(IHandle handle, AcSourceDataEntity dataEntity, String sourceClass, String tbNo) {
        // The source class doubles as the bean name of the QueueAccSource for the document.
        // createData receives the source and number first, then the entry template is chosen from
        // the class and the tempGroup stored in data_, and refresh then runs with the stored JSON.
        QueueAccSource source = (QueueAccSource) Application.getContext().getBean(sourceClass);
        DataRow msg = new DataRow().setJson(dataEntity.getData_());
        AccTransferModeExecute execute = new AccTransferModeExecute();
        execute.createData(handle, source, tbNo);
        execute.createAccTemplate(sourceClass, msg.getString("tempGroup")); // 定义会计分录模板
        execute.refresh(msg);
    }

    //查询业务单身
    @DataValidates({
            @DataValidate("source_class_"),
            @DataValidate("tb_no_"),
            @DataValidate("it_")

    })
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Returns one draft line, addressed by class, number and it_, with its names filled.
        // Throws DataQueryException when the line is missing, and DataValidateException for a bad
        // item, object or cash code.
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        DataSet dataSet = EntityOne.open(handle, AcTranDraftEntity.class, sourceClass, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException("单身不存在"))
                .dataSet().setReadonly(false);
        getNameByDataSet(handle, dataSet);
        return dataSet.setOk();
    }

    //编辑业务单身
    @DataValidates({
            @DataValidate(value = "source_class_", name = "凭证类"),
            @DataValidate(value = "tb_no_", name = "业务单号"),
            @DataValidate(value = "it_", name = "序")
    })
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Overwrites the account, debit, credit, object, item and cash fields of one existing
        // draft line with the headIn values. A field missing from headIn is still written with
        // whatever the getter returns, not kept, and the debit-credit balance is not checked here,
        // unlike in saveSourceDetail.
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        EntityOne.open(handle, AcTranDraftEntity.class, sourceClass, tbNo, it)
                .isEmptyThrow(() -> new WorkingException("单身不存在"))
                .update(item -> {
                    item.setAcc_code_(headIn.getString("acc_code_"));
                    item.setDr_amount_(headIn.getDouble("dr_amount_"));
                    item.setCr_amount_(headIn.getDouble("cr_amount_"));
                    item.setObj_code_(headIn.getString("obj_code_"));
                    item.setItem_code_(headIn.getString("item_code_"));
                    item.setCash_code_(headIn.getString("cash_code_"));
                });
        return true;
    }

    //添加业务单身
    @DataValidates({
            @DataValidate(value = "source_class_", name = "凭证类"),
            @DataValidate(value = "tb_no_", name = "业务单号"),
    })
    public DataSet appendBody(IHandle handle, DataRow headIn) {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        EntityMany<AcTranDraftEntity> many = EntityMany.open(handle, AcTranDraftEntity.class, sourceClass, tbNo);
        int maxIt = many.stream().mapToInt(item -> item.getIt_()).max().orElse(0);
        AcTranDraftEntity entity = many.insert(item -> {
            item.setSource_class_(sourceClass);
            item.setTb_no_(tbNo);
            item.setIt_(maxIt + 1);
            item.setAcc_code_(headIn.getString("acc_code_"));
            item.setDr_amount_(headIn.getDouble("dr_amount_"));
            item.setCr_amount_(headIn.getDouble("cr_amount_"));
            item.setObj_code_(headIn.getString("obj_code_"));
            item.setItem_code_(headIn.getString("item_code_"));
            item.setCash_code_(headIn.getString("cash_code_"));
            item.setSubject_(headIn.getString("subject_"));
        });
        DataSet dataSet = new DataSet();
        // loadFromEntity copies the inserted entity's fields into the new row, so the caller sees
        // the saved values including it_.
        dataSet.createDataRow().loadFromEntity(entity);
        return dataSet.setOk();
    }

    /**
     * Enriches and filters the current row of query from its data_ JSON; search calls it for each
     * fetched row. With is_cus_ true it writes the customer name, or the code when no customer is
     * found, to cus_value_, and with is_cus_ false it does the same for the supplier in
     * sup_value_. The row is then deleted when the name does not contain cus_code__name or
     * sup_code__name, or, without that filter, when data_ lacks the customer or supplier code.
     */
    public void factor(IHandle handle, DataRow headIn, DataSet query) {
        // The head row of query holds column captions, so the captions set below apply to the
        // whole result, not only to this row.
        DataRow head = query.head();
        // Rows without data_ keep their values and are never filtered out.
        if (!query.current().hasValue("data_")) {
            return;
        }
        DataRow dataRow = new DataRow().setJson(query.getString("data_"));
        String cusCode = dataRow.getString("cus_code_");
        String supCode = dataRow.getString("sup_code_");
        if (headIn.hasValue("is_cus_")) {
            if (headIn.getBoolean("is_cus_")) {
                Optional<CusInfoEntity> cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
                String cusName = cusInfo.isEmpty() ? cusCode : cusInfo.get().getName_();
                query.current().setValue("cus_value_", cusName);
                if (headIn.hasValue("cus_code__name")) {
                    // String.contains is a case-sensitive substring test, e.g. the filter "East"
                    // keeps "North East Co" but drops "east co".
                    if (!cusName.contains(headIn.getString("cus_code__name"))) {
                        query.delete();
                        return;
                    }
                } else if (!dataRow.hasValue("cus_code_")) {
                    query.delete();
                    return;
                }
            } else {
                Optional<SupInfoEntity> supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
                String supName = supInfo.isEmpty() ? supCode : supInfo.get().getName_();
                query.current().setValue("sup_value_", supName);
                if (headIn.hasValue("sup_code__name")) {
                    if (!supName.contains(headIn.getString("sup_code__name"))) {
                        query.delete();
                        return;
                    }
                } else if (!dataRow.hasValue("sup_code_")) {
                    query.delete();
                    return;
                }

            }
        }
        // The auxiliary values below are copied only when data_ carries mark_.
        if (!dataRow.hasValue("mark_")) {
            return;
        }
        // copyValues takes the listed keys from data_. Captions are set on the head row only for
        // keys present in data_; class_value_ sets the three class captions, although those
        // columns come from class1_value_ to class3_value_.
        query.current().copyValues(dataRow, new String[]{"class1_value_", "class2_value_", "class3_value_", "dept_value_", "bank_value_", "receive_value_", "payee_value_", "cost_value_", "car_value_"});
        if (dataRow.hasValue("class_value_")) {
            head.setValue("class1_value_", "大类");
            head.setValue("class2_value_", "中类");
            head.setValue("class3_value_", "系列");
        }
        if (dataRow.hasValue("cus_value_")) {
            head.setValue("cus_value_", "客户");
        }
        if (dataRow.hasValue("dept_value_")) {
            head.setValue("dept_value_", "部门");
        }
        if (dataRow.hasValue("bank_value_")) {
            head.setValue("bank_value_", "银行");
        }
        if (dataRow.hasValue("sup_value_")) {
            head.setValue("sup_value_", "供应商");
        }
        if (dataRow.hasValue("receive_value_")) {
            head.setValue("receive_value_", "收发类别");
        }
        if (dataRow.hasValue("cost_value_")) {
            head.setValue("cost_value_", "成本要素");
        }
        if (dataRow.hasValue("car_value_")) {
            head.setValue("car_value_", "车辆类型");
        }
    }


    /**
     * Plugin hook for getAccSourceTB: each implementation found by PluginsFactory may return one
     * extra catalogue row, or null to add nothing. addDataRow is called twice per plugin, once to
     * test for null and once to copy, so it should return the same row both times.
     */
    public interface SvrSourceRecords_getAccSourceTBImpl extends PluginsImpl {
        // 扩展凭证类和单据类型

        DataRow addDataRow();
    }

    /**
     * Service entry for the document-type catalogue; headIn is not read.
     */
    public DataSet queryAllTB(IHandle handle, DataRow headIn) {
        return getAccSourceTB(handle);
    }

    /**
     * Builds the catalogue of business document categories. Class1_ is the category label, EnName_
     * its key, Class2_ a comma list of code-plus-name entries, and TB_ the matching comma list of
     * codes in the same order, e.g. 出货单 lists BC and BE. String.join with a single element returns
     * that element unchanged, and plugin rows are appended after the fixed ones.
     */
    public static DataSet getAccSourceTB(IHandle handle) {
        DataSet query = new DataSet();
        query.append()
                .setValue("Class1_", "入库单")
                .setValue("EnName_", "inStock")
                .setValue("Class2_", String.join(",", "AB进货单"))
                .setValue("TB_", String.join(",", "AB"));
        query.append()
                .setValue("Class1_", "退回单")
                .setValue("EnName_", "back")
                .setValue("Class2_", "BG进货退回单")
                .setValue("TB_", "BG");
        query.append()
                .setValue("Class1_", "出货单")
                .setValue("EnName_", "shipment")
                .setValue("Class2_", String.join(",", "BC销售单", "BE零售单"))
                .setValue("TB_", String.join(",", "BC", "BE"));
        query.append()
                .setValue("Class1_", "退货单")
                .setValue("EnName_", "refund")
                .setValue("Class2_", String.join(",", "AG销售退货单", "AI零售退货单"))
                .setValue("TB_", String.join(",", "AG", "AI"));
        query.append()
                .setValue("Class1_", "财务单")
                .setValue("EnName_", "finance")
                .setValue("Class2_", String.join(",", "AR收款单", "AP付款单", "FY费用单", "BM转账单", "RA应收增加", "RB应收减少", "PA应付增加", "PB应付减少", "RP应收应付冲抵", "PR应付应收冲抵", "ER费用报销单"))
                .setValue("TB_", String.join(",", "AR", "AP", "FY", "BM", "RA", "RB", "PA", "PB", "RP", "PR", "ER"));
        query.append()
                .setValue("Class1_", "库存")
                .setValue("EnName_", "manufacture")
                .setValue("Class2_", String.join(",", "BA领料单", "AO其它入库单", "BO其它出库单", "AE盘点单", "AL拆装单"))
                .setValue("TB_", String.join(",", "BA", "AO", "BO", "AE", "AL"));
        query.append()
                .setValue("Class1_", "物流")
                .setValue("EnName_", "transport")
                .setValue("Class2_", String.join(",", "TC运单", "RS维修单"))
                .setValue("TB_", String.join(",", "TC", "RS"));
        query.append()
                .setValue("Class1_", "固定资产")
                .setValue("EnName_", "pa")
                .setValue("Class2_", String.join(",", "AF资产进库单", "PZ资产变动单", "BF资产处置单"))
                .setValue("TB_", String.join(",", "AF", "PZ", "BF"));
        query.append()
                .setValue("Class1_", "费用管理")
                .setValue("EnName_", "FrmChargeManage")
                .setValue("Class2_", String.join(",", "AU物品入库单"))
                .setValue("TB_", String.join(",", "AU"));
        query.append()
                .setValue("Class1_", "贸易成本")
                .setValue("EnName_", "McTradeCost")
                .setValue("Class2_", String.join(",", "FT贸易成本"))
                .setValue("TB_", String.join(",", "FT"));

        // 扩展单据来源
        PluginsFactory.getPluginsList(handle, SvrSourceRecords_getAccSourceTBImpl.class)
                .forEach(item -> {
                    // A plugin row is copied with copyValues onto a freshly appended row, so it
                    // needs the same field names to line up with the fixed rows.
                    if (item.addDataRow() != null)
                        query.append().current().copyValues(item.addDataRow());
                });
        return query.setOk();
    }


    // 刷新
    private void refresh(IHandle handle, DataRow headIn) {
        // Re-derives the factor values stored in data_ for the source records that search will
        // read. The records are filtered by tb_no_, state_ and tb_state_ when those are given, and
        // always by the tb_date_from to tb_date_to range; only records whose data_ has no mark_ or
        // a false mark_ are recomputed.
        EntityMany<AcSourceDataEntity> acMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
            if (headIn.hasValue("tb_no_")) {
                where.eq("tb_no_", headIn.getString("tb_no_"));
            }
            if (headIn.hasValue("state_")) {
                where.eq("state_", headIn.getString("state_"));
            }
            if (headIn.hasValue("tb_state_")) {
                where.eq("tb_state_", headIn.getEnum("tb_state_", AcSourceDataEntity.TbStateEnum.class));
            }
            where.between("tb_date_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
        });

        // When nothing matched, updateAll is skipped.
        if (acMany.isEmpty()) {
            return;
        }

        acMany.updateAll(item -> {
            String json = item.getData_();
            DataRow dataRow = new DataRow().setJson(json);
            // Reads as: no mark_, or mark_ present and false, because && binds tighter than ||.
            if (!dataRow.hasValue("mark_") || dataRow.hasValue("mark_") && !dataRow.getBoolean("mark_")) {
                try {
                    QueueAccSource source = (QueueAccSource) Application.getBean(handle, item.getSource_class_());
                    // factor receives the source bean, the current JSON, the business number and
                    // an empty DataRow, and its result replaces data_.
                    dataRow = AccTransferModeExecute.factor(handle, source, dataRow, item.getTb_no_(), new DataRow());
                    item.setData_(dataRow.json());
                } catch (Exception e) {
                    // On any exception the JSON is saved with mark_ false and the message is
                    // logged, so the record stays eligible and is retried on the next refresh; one
                    // failing record does not stop the others.
                    dataRow.setValue("mark_", false);
                    item.setData_(dataRow.json());
                    log.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Queues a carry of historical documents. tbs is a comma list of document codes, the date
     * range bounds the documents, and tbType names one TBType. The entity is passed to
     * QueueHistoryTBCarry.appendToLocal, and state 1 is returned without reading any result from
     * that call.
     */
    @DataValidates({
            @DataValidate(value = "tbs", message = "单据类型不允许为空！"),
            @DataValidate(value = "tb_date_from", message = "单据起始日期不允许为空！"),
            @DataValidate(value = "tb_date_to", message = "单据截止日期不允许为空！")
    })
    public DataSet refreshHistory(IHandle handle, DataRow headIn) throws WorkingException {
        String[] tbs = headIn.getString("tbs").split(",");
        HistoryTBCarryEntity entity = new HistoryTBCarryEntity(headIn.getFastDate("tb_date_from"),
                headIn.getFastDate("tb_date_to"), tbs, TBType.of(headIn.getString("tbType")));
        QueueHistoryTBCarry tbCarry = new QueueHistoryTBCarry();
        tbCarry.appendToLocal(handle, entity);
        return new DataSet().setState(1);
    }

    /**
     * Returns the accounting templates that apply to a voucher or to one source record. With
     * acc_no_, every source record on that voucher contributes its source class and tempGroup;
     * without it, the record given by source_class_ and tb_no_ does, and an empty tempGroup counts
     * as 默认. Templates of those classes, optionally limited to one it_, are named and kept only
     * when their temp_group_ is among the groups collected for their class.
     */
    public DataSet templateSearch(IHandle handle, DataRow handIn) {
        List<String> sourceList = new ArrayList<>();
        Map<String, Set<String>> tempMap = new HashMap<>();
        if (handIn.hasValue("acc_no_")) {
            EntityMany<AcSourceDataEntity> entityMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
                where.eq("acc_no_", handIn.getString("acc_no_"));
            });

            // 获取来源单据的凭证类
            if (entityMany.isPresent()) {
                // Groups accumulate per class, e.g. two records of class S with tempGroup "" and
                // "G1" give S → {默认, G1}.
                entityMany.forEach(item -> {
                    sourceList.add(item.getSource_class_());
                    DataRow sourceRow = new DataRow().setJson(item.getData_());
                    String sourceClassName = item.getSource_class_();
                    String tempGroupName = sourceRow.getString("tempGroup");
                    tempGroupName = Utils.isEmpty(tempGroupName) ? "默认" : tempGroupName;
                    if (tempMap.containsKey(sourceClassName)) {
                        tempMap.get(sourceClassName).add(tempGroupName);
                    } else {
                        Set<String> newSet = new HashSet<>();
                        newSet.add(tempGroupName);
                        tempMap.put(sourceClassName, newSet);
                    }
                });
            }
        } else {
            EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, where -> {
                where.eq("source_class_", handIn.getString("source_class_"));
                where.eq("tb_no_", handIn.getString("tb_no_"));
            });

            if (entityOne.isPresent()) {
                DataRow dataRow = new DataRow().setJson(entityOne.get().getData_());
                String tempGroup = dataRow.getString("tempGroup");
                Set<String> groupSet = new HashSet<>();
                groupSet.add(Utils.isEmpty(tempGroup) ? "默认" : tempGroup);
                tempMap.put(entityOne.get().getSource_class_(), groupSet);
            }
        }

        // When no class was collected, either because acc_no_ was absent or because the voucher
        // has no records, templates are read for the input source_class_.
        DataSet dataSet = EntityMany.open(handle, AcTemplateEntity.class, where -> {
            if (sourceList.size() == 0) {
                where.eq("source_class_", handIn.getString("source_class_"));
            } else {
                where.in("source_class_", sourceList);
            }
            if (handIn.hasValue("it_")) {
                where.eq("it_", handIn.getString("it_"));
            }
        })
                .dataSet().setReadonly(false);

        DataSet newData = new DataSet();
        DataSet defaultData = new DataSet();
        while (dataSet.fetch()) {
            String sourceClass = dataSet.getString("source_class_");

            String accCode = dataSet.getString("acc_code_");
            // Codes that start with { or end with } are skipped and left unnamed. Otherwise a
            // preset factor with a non-empty name wins over the account name.
            if (!Utils.isEmpty(accCode) && !accCode.startsWith("{") && !accCode.endsWith("}")) {
                EntityOne<PresetFactorEntity> pfOne = EntityOne.open(handle, PresetFactorEntity.class, accCode);
                if (pfOne.isEmpty() || Utils.isEmpty(pfOne.get().getPreset_name_())) {
                    dataSet.setValue("acc_name_", FinanceTools.getAccName(handle, accCode).orElse(""));
                } else {
                    dataSet.setValue("acc_name_", pfOne.get().getPreset_name_());
                }
            }
            String itemCode = dataSet.getString("item_code_");
            if (!Utils.isEmpty(itemCode) && !itemCode.startsWith("{") && !itemCode.endsWith("}")) {
                // Unlike getNameByDataSet, an unknown code here leaves the name blank instead of
                // throwing, and no prefix is required.
                AccountingItemEntity entity = EntityOne.open(handle, AccountingItemEntity.class, itemCode).get();
                if (entity != null) {
                    dataSet.setValue("item_name_", entity.getName_());
                }
            }
            String objCode = dataSet.getString("obj_code_");
            if (!Utils.isEmpty(objCode) && !objCode.startsWith("{") && !objCode.endsWith("}")) {
                AccountingObjEntity entity = EntityOne.open(handle, AccountingObjEntity.class, objCode).get();
                if (entity != null) {
                    dataSet.setValue("obj_name_", entity.getName_());
                }
            }
            String cashCode = dataSet.getString("cash_code_");
            if (!Utils.isEmpty(cashCode) && !cashCode.startsWith("{") && !cashCode.endsWith("}")) {
                CashFlowEntity entity = EntityOne.open(handle, CashFlowEntity.class, cashCode).get();
                if (entity != null) {
                    dataSet.setValue("cash_name_", entity.getName_());
                }
            }
            // A class with no collected groups keeps none of its templates.
            Set<String> tempGroupSet = tempMap.get(sourceClass);
            if (!Utils.isEmpty(tempGroupSet)) {
                if (tempGroupSet.contains(dataSet.getString("temp_group_"))) {
                    newData.append();
                    newData.copyRecord(dataSet.current());
                }
            }
        }
        // When nothing matched, an empty dataset with OK status is returned.
        if (!newData.eof()) {
            return newData.setOk();
        }
        return defaultData.setOk();
    }

    /**
     * Lists every source record posted to one accounting voucher, given as accNo; throws
     * DataQueryException when there is none.
     */
    @DataValidate(value = "accNo", message = "会计科目不允许为空！")
    public DataSet detailsAcc(IHandle handle, DataRow handIn) throws DataQueryException {
        String accNo = handIn.getString("accNo");
        EntityMany<AcSourceDataEntity> acDataMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
            where.eq("acc_no_", accNo);
        }).isEmptyThrow(() -> new DataQueryException("未查询出数据！"));
        return acDataMany.dataSet().setState(1);
    }

    /**
     * Running the class as a program passes it to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrSourceRecords.class);
    }

    // 保存 源凭证单身
    public DataSet saveSourceDetail(IHandle handle, DataSet dataIn)
            throws DataQueryException, DataValidateException {
        // Saves edited draft lines and enforces balance. Each incoming row updates the draft line
        // with the same it_, then all lines of the document are summed, and the save is rejected
        // unless total debit equals total credit. Class and number come from the head of dataIn,
        // and the draft must already exist.
        String sourceClass = dataIn.head().getString("source_class_");
        String tbNo = dataIn.head().getString("tb_no_");
        DataValidateException.stopRun("凭证类不允许为空！", Utils.isEmpty(sourceClass));
        DataValidateException.stopRun("业务单号不允许为空！", Utils.isEmpty(tbNo));
        // The lines are loaded once before the transaction and reused for both the updates and the
        // totals.
        EntityMany<AcTranDraftEntity> entityDetail = EntityMany.open(handle, AcTranDraftEntity.class,
                sourceClass, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号 %s 的凭证草稿明细不存在！", tbNo)));
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                double drAmount = dataIn.getDouble("dr_amount_");
                double crAmount = dataIn.getDouble("cr_amount_");
                // it_ is read as an int before the emptiness check, so the check is made on its
                // string form. An incoming row whose it_ matches no line changes nothing.
                int it = dataIn.getInt("it_");
                DataValidateException.stopRun("单序不允许为空！", Utils.isEmpty(dataIn.getString("it_")));
                // updateAll runs over all lines for every incoming row, and only the line with the
                // same it_ is changed; the cash code is not taken from the input here.
                entityDetail.updateAll((item) -> {
                    if (item.getIt_() == it) {
                        item.setSubject_(dataIn.getString("subject_"));
                        item.setAcc_code_(dataIn.getString("acc_code_"));
                        item.setObj_code_(dataIn.getString("obj_code_"));
                        item.setItem_code_(dataIn.getString("item_code_"));
                        item.setDr_amount_(drAmount);
                        item.setCr_amount_(crAmount);
                    }
                });
            }

            // Totals cover all lines after the updates, so unedited lines count too. Each step is
            // rounded through Utils.roundTo at scale -4 so that floating-point residue does not
            // upset the exact != comparison. E.g. debits 100 and 50 against credits 150 pass,
            // while debits 100 against credits 90 throw 借贷不平.
            double sumDrAmount = 0;
            double sumCrAmount = 0;
            for (AcTranDraftEntity itemDetail : entityDetail) {
                sumDrAmount = Utils.roundTo(sumDrAmount + itemDetail.getDr_amount_(), -4);
                sumCrAmount = Utils.roundTo(sumCrAmount + itemDetail.getCr_amount_(), -4);
            }

            // stopRun throws before tx.commit, so an unbalanced save leaves the transaction
            // uncommitted.
            DataValidateException.stopRun("借贷不平！", sumDrAmount != sumCrAmount);

            tx.commit();
        }
        return new DataSet().setOk();
    }

    // 接收参数来源类别(凭证类)、源凭证单号；创建新的分录数据。
    public DataSet appendDetail(IHandle handle, DataRow headIn)
            throws DataQueryException, DataValidateException {
        // Adds an empty, non-fixed draft line, with blank codes and zero amounts, to an existing
        // draft. Unlike appendBody, it throws when the document has no lines, and it numbers the
        // new line from entity.size() rather than from the highest it_.
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun("凭证类不允许为空！", Utils.isEmpty(sourceClass));
        DataValidateException.stopRun("业务单号不允许为空！", Utils.isEmpty(tbNo));
        EntityMany<AcTranDraftEntity> entity = EntityMany.open(handle, AcTranDraftEntity.class,
                sourceClass, tbNo)
                .isEmptyThrow(
                        () -> new DataQueryException(String.format("单号 %s 的凭证草稿不存在！", tbNo)));
        entity.insert((item) -> {
            item.setSource_class_(sourceClass);
            item.setTb_no_(tbNo);
            item.setIt_(entity.size() + 1);
            item.setAcc_code_("");
            item.setObj_code_("");
            item.setItem_code_("");
            item.setCr_amount_(0.0);
            item.setDr_amount_(0.0);
            item.setFixed_detail_(Boolean.FALSE);
        });
        return new DataSet().setOk();
    }

    // 删除源凭证单身数据
    public DataSet deleteDetail(IHandle handle, DataRow headIn)
            throws DataQueryException, DataValidateException {
        // Deletes the draft line or lines with the given it_ and renumbers what remains, all in
        // one transaction. Throws when the draft or the line number is not found.
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        DataValidateException.stopRun("凭证类不允许为空！", Utils.isEmpty(sourceClass));
        DataValidateException.stopRun("业务单号不允许为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("单序不允许为空！", Utils.isEmpty(headIn.getString("it_")));
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<AcTranDraftEntity> entity = EntityMany.open(handle, AcTranDraftEntity.class,
                            sourceClass, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(
                            String.format("单号 %s 的凭证草稿明细不存在！", tbNo)));
            List<AcTranDraftEntity> list = new ArrayList<>();
            for (AcTranDraftEntity item : entity) {
                if (item.getIt_() == it) {
                    list.add(item);
                }
            }
            // An it_ that matches no line is rejected, so nothing is deleted or renumbered.
            DataValidateException.stopRun(String.format("单序 %s 的凭证草稿明细不存在！", it),
                    list.size() == 0);
            entity.deleteAll(list);
            // After the deletion each remaining line's it_ is reset to its findRecNo value, so the
            // numbering follows record order again.
            entity.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    // 上下移动校正单序
    public DataSet updateDetailIt(IHandle handle, DataRow headIn)
            throws DataValidateException, DataQueryException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        boolean isUP = headIn.getBoolean("isUP_");
        DataValidateException.stopRun("凭证类不允许为空！", Utils.isEmpty(sourceClass));
        DataValidateException.stopRun("业务单号不允许为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("单序不允许为空！", Utils.isEmpty(headIn.getString("it_")));
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<AcTranDraftEntity> entity = EntityMany.open(handle,
                            AcTranDraftEntity.class, sourceClass, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(
                            String.format("单号 %s 的凭证草稿明细不存在！", tbNo)));
            // Moving up at the first line, or down at the last, finds no neighbour and is refused,
            // so the line does not move to number 0 or to one past the end.
            int next = isUP ? it - 1 : it + 1;
            DataValidateException.stopRun(String.format("单序 %s 已无法再移动！", it),
                    entity.stream().noneMatch(item -> item.getIt_() == next));
            // -1 parks the moving line so that the next pass, which gives the neighbour the number
            // it, cannot also catch the moved line; this relies on no real line being numbered -1.
            entity.updateAll((item) -> {
                if (it == item.getIt_()) {
                    item.setIt_(-1);
                }
            });
            // The two passes must run in this order, because reversing them would give the parked
            // line the neighbour's number while the neighbour still holds it.
            if (isUP) {
                entity.updateAll((item) -> {
                    if (it - 1 == item.getIt_()) {
                        item.setIt_(it);
                    }
                });
                entity.updateAll((item) -> {
                    if (-1 == item.getIt_()) {
                        item.setIt_(it - 1);
                    }
                });
            } else {
                entity.updateAll((item) -> {
                    if (it + 1 == item.getIt_()) {
                        item.setIt_(it);
                    }
                });
                entity.updateAll((item) -> {
                    if (-1 == item.getIt_()) {
                        item.setIt_(it + 1);
                    }
                });
            }
            // All three renumbering passes commit together.
            tx.commit();
        }
        return new DataSet().setOk();
    }


}
