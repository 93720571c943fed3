/*
 * Manages voucher source types (AcTypeEntity) and their template lines (AcTemplateEntity): it
 * lists, edits, appends and deletes them. Source types are created from the QueueAccSource beans
 * in the application context. An unfiltered search that finds nothing creates them all at once,
 * and downloadAcType creates a single missing one. Template lines are keyed by source class plus
 * the sequence it_. templateSearch turns their account, item, object and cash-flow codes into
 * display names. Each public method returns a DataSet marked with state 1 or marked ok.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.QueueAccSource;
import site.obvoro.common.finance.accounting.entity.AcTemplateEntity;
import site.obvoro.common.finance.accounting.entity.AcTypeEntity;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.accounting.entity.PresetFactorEntity;
import site.obvoro.finance.accounting.entity.CashFlowEntity;

@Component
@LastModified(main = "王明", name = "陈刚", date = "2024-04-03")
public class SvrSourceTemplate implements IService {

    /**
     * Runs refreshAccTemplate on every QueueAccSource bean inside one transaction, so the commit
     * is reached only after all sources finish; an exception from any source leaves the loop
     * before the commit.
     */
    private void templateInit(IHandle handle) {
        try (Transaction tx = new Transaction(handle)) {
            Collection<QueueAccSource> rows = Application.getContext().getBeansOfType(QueueAccSource.class).values();
            for (QueueAccSource row : rows) {
                row.refreshAccTemplate(handle);
            }
            tx.commit();
        }
    }

    public DataSet search(IHandle handle, DataRow handIn) {
        // checkInit stays true unless SearchText_ is given, so an empty result triggers seeding
        // only for a plain or code-only lookup; an empty keyword search is returned as empty.
        boolean checkInit = true;
        SqlWhere where = SqlWhere.create(AcTypeEntity.class);
        where.eq("corp_no_", handle.getCorpNo());
        if (handIn.hasValue("code_")) {
            where.eq("code_", handIn.getString("code_"));
        }
        // SearchText_ is matched anywhere inside either source_class_ or title_
        // (LinkOptionEnum.All), joined to the filters above by AND.
        if (handIn.hasValue("SearchText_")) {
            checkInit = false;
            where.AND().like("source_class_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("title_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        SqlQuery dataSet = EntityMany.open(handle, AcTypeEntity.class, where.build()).dataSet();
        // After seeding, the conditions are cleared and the query runs again, so the second read
        // is not narrowed by the corporation or code_ filters built earlier.
        if (checkInit && dataSet.eof()) {
            templateInit(handle);
            where.clear();
            dataSet = EntityMany.open(handle, AcTypeEntity.class, where.build()).dataSet();
        }
        // 处理模板传递模式标识
        dataSet.setReadonly(false);
        // Each row's transfer_mode_ is rewritten as the name of its enum constant, which needs the
        // read-only flag lifted first; the change lives only in the returned data set.
        while (dataSet.fetch()) {
            dataSet.setValue("transfer_mode_",
                    dataSet.getEnum("transfer_mode_", AcTypeEntity.TransferModeEnum.class).name());
        }
        return dataSet.setState(1);
    }

    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet typeModify(IHandle handle, DataRow handIn) throws WorkingException {
        // The source type is looked up by source_class_ alone; a missing one raises
        // WorkingException before any write, and the update replaces only transfer_mode_ and
        // title_.
        EntityOne<AcTypeEntity> entity = EntityOne.open(handle, AcTypeEntity.class, handIn.getString("source_class_"));
        entity.isEmptyThrow(() -> new WorkingException(String.format("凭证类：%s 不存在 无法修改", handIn.getString("source_class_"))));
        entity.update(item -> {
            item.setTransfer_mode_(handIn.getEnum("transfer_mode_", AcTypeEntity.TransferModeEnum.class));
            item.setTitle_(handIn.getString("title_"));
        });
        DataSet dataSet = entity.dataSet();
        return dataSet.setState(1);
    }

    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet templateSearch(IHandle handle, DataRow handIn) {
        // source_class_ is required by the validator, while it_ and the input key tempGroup_
        // (matched against column temp_group_) are optional filters.
        DataSet dataSet = EntityMany.open(handle, AcTemplateEntity.class, where -> {
            where.eq("source_class_", handIn.getString("source_class_"));
            if (handIn.hasValue("it_")) {
                where.eq("it_", handIn.getString("it_"));
            }
            if (handIn.hasValue("tempGroup_")) {
                where.eq("temp_group_", handIn.getString("tempGroup_"));
            }
        }).dataSet();
        dataSet.setReadonly(false);
        // The source class value doubles as a bean name; that bean's group map later turns stored
        // temp_group_ keys into display values.
        var source = Application.getBean(handIn.getString("source_class_"), QueueAccSource.class);
        Map<String, String> tempGroup = source.getTempGroup(handle);
        while (dataSet.fetch()) {
            String accCode = dataSet.getString("acc_code_");
            // Empty codes and codes that start with { or end with } are left as stored with no
            // lookup; any other acc_code_ takes the preset factor's name when it exists and is not
            // blank, otherwise the account name from FinanceTools, or empty text if none is found.
            if (Utils.isEmpty(accCode) || accCode.startsWith("{") || accCode.endsWith("}")) {
                //不需要处理
            } else {
                EntityOne<PresetFactorEntity> pfOne = EntityOne.open(handle, PresetFactorEntity.class, accCode);
                if (pfOne.isEmpty() || Utils.isEmpty(pfOne.get().getPreset_name_())) {
                    dataSet.setValue("acc_name_", FinanceTools.getAccName(handle,accCode).orElse(""));
                } else {
                    dataSet.setValue("acc_name_", pfOne.get().getPreset_name_());
                }
            }
            // Item, object and cash-flow codes follow the same skip rule; their name column is
            // written only when the referenced entity is found, otherwise it keeps what the row
            // already held.
            String itemCode = dataSet.getString("item_code_");
            if (Utils.isEmpty(itemCode) || itemCode.startsWith("{") || itemCode.endsWith("}")) {
            } else {
                AccountingItemEntity itemEntity = EntityOne.open(handle, AccountingItemEntity.class, itemCode).get();
                if (itemEntity != null) {
                    dataSet.setValue("item_name_", itemEntity.getName_());
                }
            }
            String objCode = dataSet.getString("obj_code_");
            if (Utils.isEmpty(objCode) || objCode.startsWith("{") || objCode.endsWith("}")) {
            } else {
                AccountingObjEntity objEntity = EntityOne.open(handle, AccountingObjEntity.class, objCode).get();
                if (objEntity != null) {
                    dataSet.setValue("obj_name_", objEntity.getName_());
                }
            }
            String cashCode = dataSet.getString("cash_code_");
            if (Utils.isEmpty(cashCode) || cashCode.startsWith("{") || cashCode.endsWith("}")) {
            } else {
                CashFlowEntity cashFlowEntity = EntityOne.open(handle, CashFlowEntity.class, cashCode).get();
                if (cashFlowEntity != null) {
                    dataSet.setValue("cash_name_", cashFlowEntity.getName_());
                }
            }
            // temp_group_ is overwritten in place with its value from the source's group map, so
            // the returned column holds the mapped value, not the stored key.
            dataSet.setValue("temp_group_", tempGroup.get(dataSet.getString("temp_group_")));
        }
        return dataSet.setState(1);
    }

    @DataValidates({
            @DataValidate(value = "source_class_", message = "凭证类不允许为空！"),
            @DataValidate(value = "it_", message = "序不允许为空！")
    })
    public DataSet templateModify(IHandle handle, DataRow handIn) throws WorkingException {
        // A template line is addressed by the pair source_class_ and it_; every listed column,
        // flags included, is replaced by the input value, so callers must send the whole line
        // rather than only changed fields.
        EntityOne<AcTemplateEntity> entity = EntityOne.open(handle, AcTemplateEntity.class, handIn.getString("source_class_"), handIn.getString("it_"));
        entity.isEmptyThrow(() -> new WorkingException(String.format("凭证类：%s 序：%s 不存在 无法修改"
                , handIn.getString("source_class_"), handIn.getString("it_"))));
        entity.update(item -> {
            item.setAcc_code_(handIn.getString("acc_code_"));
            item.setSubject_(handIn.getString("subject_"));
            item.setDr_amount_(handIn.getString("dr_amount_"));
            item.setCr_amount_(handIn.getString("cr_amount_"));
            item.setCash_code_(handIn.getString("cash_code_"));
            item.setObj_code_(handIn.getString("obj_code_"));
            item.setItem_code_(handIn.getString("item_code_"));
            item.setTransfer_detail_(handIn.getBoolean("transfer_detail_"));
            item.setTemp_group_(handIn.getString("temp_group_"));
            item.setFixed_detail_(handIn.getBoolean("fixed_detail_"));
        });
        return entity.dataSet().setState(1);
    }

    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet templateAppend(IHandle handle, DataRow handIn) throws WorkingException {
        String sourceClass = handIn.getString("source_class_");
        DataSet dataSet = EntityMany.open(handle, AcTemplateEntity.class, sourceClass).dataSet();
        // The next sequence is 0 for a source with no lines; otherwise rows are sorted by it_
        // descending and the current row's it_ plus one is used, e.g. existing 0, 1, 4 gives 5, so
        // gaps left by deletes are not reused.
        int it = 0;
        if (dataSet.eof()) {
        } else {
            dataSet.setSort(new String[]{"it_ DESC"});
            dataSet.fields();
            it = dataSet.getInt("it_") + 1;
        }
        // A final copy is required because the insert lambda cannot capture the reassigned it.
        final int itPrimary = it;
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<AcTemplateEntity> entity = EntityOne.open(handle, AcTemplateEntity.class, sourceClass, "" + itPrimary);
            // The existence check and the insert share one transaction; a line already at that
            // sequence raises WorkingException instead of being overwritten.
            if (!entity.isEmpty()) {
                throw new WorkingException(String.format("项目代码：%s 序：%s 已存在", sourceClass, it));
            }
            entity.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setSource_class_(handIn.getString("source_class_"));
                item.setIt_(itPrimary);
                // For the account, cash, object and item columns, the code is stored when given,
                // otherwise the matching name field is written into the code column, so these
                // columns may hold either a code or a name.
                if (handIn.hasValue("acc_code_")) {
                    item.setAcc_code_(handIn.getString("acc_code_"));
                } else {
                    item.setAcc_code_(handIn.getString("acc_name_"));
                }
                item.setSubject_(handIn.getString("subject_"));
                item.setCr_amount_(handIn.getString("cr_amount_"));
                item.setDr_amount_(handIn.getString("dr_amount_"));
                item.setTransfer_detail_(handIn.getBoolean("transfer_detail_"));
                if (handIn.hasValue("cash_code_")) {
                    item.setCash_code_(handIn.getString("cash_code_"));
                } else {
                    item.setCash_code_(handIn.getString("cash_name_"));
                }
                if (handIn.hasValue("obj_code_")) {
                    item.setObj_code_(handIn.getString("obj_code_"));
                } else {
                    item.setObj_code_(handIn.getString("obj_name_"));
                }
                if (handIn.hasValue("item_code_")) {
                    item.setItem_code_(handIn.getString("item_code_"));
                } else {
                    item.setItem_code_(handIn.getString("item_name_"));
                }
                item.setTemp_group_(handIn.getString("temp_group_"));
                item.setFixed_detail_(handIn.getBoolean("fixed_detail_"));
            });

            tx.commit();
        }
        return new DataSet().setState(1);
    }

    @DataValidates({
            @DataValidate(value = "source_class_", message = "凭证类不允许为空！"),
            @DataValidate(value = "it_", message = "序不允许为空！")
    })
    public DataSet templateDelete(IHandle handle, DataRow handIn) throws WorkingException {
        // The line must exist or WorkingException is raised (its text says modify); remaining
        // sequences are not renumbered after the delete.
        EntityOne.open(handle, AcTemplateEntity.class, handIn.getString("source_class_"), handIn.getString("it_"))
                .isEmptyThrow(() -> new WorkingException(String.format("凭证类：%s 序：%s 不存在 无法修改"
                        , handIn.getString("source_class_"), handIn.getString("it_"))))
                .delete();
        return new DataSet().setState(1);
    }

    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet downloadAcType(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataSet = new DataSet();
        String sourceClass = headIn.getString("source_class_");
        // The source class must name a QueueAccSource bean; otherwise the request fails before any
        // table is read.
        QueueAccSource source = Application.getBean(sourceClass, QueueAccSource.class);
        if (source == null) {
            throw new WorkingException("找不到凭证模板 %s ！", sourceClass);
        }
        EntityOne<AcTypeEntity> entity = EntityOne.open(handle, AcTypeEntity.class, sourceClass);
        // When the source type row does not exist yet, the source builds it and the returned
        // entity supplies the head values.
        if (entity.isEmpty()) {
            entity = source.refreshAccTemplate(handle);
        }
        dataSet.head().copyValues(entity.dataSet().current());

        // Each field the source exposes becomes one body row whose field_ reads as the key, a
        // colon and a space, then the value.
        var fields = source.getFields();
        for (String key : fields.keySet()) {
            dataSet.append().setValue("field_", key + ": " + fields.get(key));
        }
        return dataSet.setOk();
    }
}
