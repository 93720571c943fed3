/*
 * Maintains the asset class records in ware_class_record: listing them, creating one with a
 * generated hexadecimal code, reading one by code and updating one. search and download both turn
 * up to four stored account codes into readable names through FinanceTools.GetAccName and put them
 * in extra columns. append and getNewClassCode share one static lock, so the highest existing code
 * is read and the new row is inserted before another append in the same JVM can read that code.
 * modify runs inside one transaction and copies the new account codes to the matching ware_class
 * rows and to the untransferred share details of assets in that class.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareShareDetailEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.finance.entity.WareClassRecordEntity;

@Component
@LastModified(main = "张伟", name = "李强", date = "2024-03-21")
public class SvrWareClassRecord implements IService {

    /**
     * Static, so every instance in the JVM uses this one lock; because a ReentrantLock lets the
     * owning thread lock it again, the nested lock in getNewClassCode does not block inside
     * append, and each finally releases one hold.
     */
    private static final ReentrantLock classCodeLock = new ReentrantLock();

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareClassRecord.class);
    }

    /**
     * 查询资产类别
     *
     * @param handle 安全校验对象
     * @param headIn 包含 ClassName_ 和 Used_ 字段
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        SqlQuery dataOut = EntityMany
                .open(handle, WareClassRecordEntity.class,
                        where -> {
                            // ClassName_ is only filtered when supplied, but the Used_ condition
                            // is added on every call.
                            if (headIn.hasValue("ClassName_")) {
                                where.like("ClassName_", headIn.getString("ClassName_"));
                            }
                            where.like("Used_", headIn.getString("Used_"));
                        })
                .dataSet();
        // The results are detached from storage before the computed name columns such as CrAccName
        // are written into them.
        dataOut.disableStorage();
        // 科目取名称
        dataOut.first();
        // A row gets a name column only for each account code it actually holds, so a row without
        // MrAccCode_ has no MrAccName written.
        while (dataOut.fetch()) {
            if (dataOut.current().hasValue("CrAccCode_")) {
                dataOut.setValue("CrAccName", FinanceTools.GetAccName(handle, dataOut.getString("CrAccCode_")));
            }
            if (dataOut.current().hasValue("DrAccCode_")) {
                dataOut.setValue("DrAccName", FinanceTools.GetAccName(handle, dataOut.getString("DrAccCode_")));
            }
            if (dataOut.current().hasValue("FAAccCode_")) {
                dataOut.setValue("FAAccName", FinanceTools.GetAccName(handle, dataOut.getString("FAAccCode_")));
            }
            if (dataOut.current().hasValue("MrAccCode_")) {
                dataOut.setValue("MrAccName", FinanceTools.GetAccName(handle, dataOut.getString("MrAccCode_")));
            }
        }
        // State 1 marks the call as successful for the caller.
        return dataOut.setState(1);
    }

    /**
     * 插入一条资产类别记录
     *
     * @param handle 安全校验对象
     * @param headIn 包含 类别名称，贷方、借方、固定资产、调剂和备注项
     */
    @DataValidate(value = "ClassName_", message = "类别名称不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException, WorkingException {
        // The lock is held across both code generation and insert, so no second append can read
        // the same maximum Code_ before this row is written.
        classCodeLock.lock();
        try {
            // The code is generated before the duplicate-name check, so a rejected name still
            // costs one query but writes nothing.
            String classCode = getNewClassCode(handle, headIn);
            // Opened keyed on the class name; isPresentThrow rejects a name that already exists,
            // leaving orElseInsert to create the record only when none was found.
            EntityOne<WareClassRecordEntity> entity = EntityOne.open(handle, WareClassRecordEntity.class,
                            headIn.getString("ClassName_"))
                    .isPresentThrow(() -> new DataQueryException(String.format("类别名称已存在",
                            headIn.getString("ClassName_"))));
            // Used_ is not assigned here, unlike in modify, so a new record keeps the entity's own
            // default for it.
            entity.orElseInsert(item -> {
                item.setCode_(classCode);
                item.setClassName_(headIn.getString("ClassName_"));
                item.setCrAccCode_(headIn.getString("CrAccCode_"));
                item.setDrAccCode_(headIn.getString("DrAccCode_"));
                item.setFAAccCode_(headIn.getString("FAAccCode_"));
                item.setMrAccCode_(headIn.getString("MrAccCode_"));
                item.setRemark_(headIn.getString("Remark_"));
            });
            return entity.dataSet().setState(1);
        } finally {
            classCodeLock.unlock();
        }
    }

    /**
     * 获取指定 Code_ 的记录信息
     *
     * @param handle 安全校验对象
     * @param headIn 包含 Code 码项
     */
    @DataValidate(value = "Code_", message = "科目代码不允许为空")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        // 获取资产类别数据
        DataSet dataOut = EntityOne
                .open(handle, WareClassRecordEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new DataQueryException(String.format("%s 科目代码不存在", headIn.getString("Code_"))))
                .dataSet().disableStorage();
        // 科目取名称
        if (!Utils.isEmpty(dataOut.getString("CrAccCode_"))) {
            // Only non-empty codes are looked up, so a blank code leaves its name column unset
            // instead of holding a failed lookup.
            dataOut.setValue("CrAccName", FinanceTools.GetAccName(handle, dataOut.getString("CrAccCode_")));
        }
        if (!Utils.isEmpty(dataOut.getString("DrAccCode_"))) {
            dataOut.setValue("DrAccName", FinanceTools.GetAccName(handle, dataOut.getString("DrAccCode_")));
        }
        if (!Utils.isEmpty(dataOut.getString("MrAccCode_"))) {
            dataOut.setValue("MrAccName", FinanceTools.GetAccName(handle, dataOut.getString("MrAccCode_")));
        }
        if (!Utils.isEmpty(dataOut.getString("FAAccCode_"))) {
            dataOut.setValue("FAAccName", FinanceTools.GetAccName(handle, dataOut.getString("FAAccCode_")));
        }
        return dataOut.setState(1);
    }

    /**
     * 修改指定的资产类别记录
     *
     * @param handle 安全校验对象
     * @param headIn 包含 Code，类别名称，贷方、借方、固定资产、调剂、使用状态和备注项
     */
    @DataValidate(value = "Code_", name = "类别代码不允许为空")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataQueryException {
        // The record, the ware_class rows and the share details are written in this one
        // transaction, and commit is reached only if every step before it completes without
        // throwing.
        try (Transaction tx = new Transaction(handle)) {
            // An unknown Code_ throws here, before any table is touched.
            EntityOne<WareClassRecordEntity> entity = EntityOne
                    .open(handle, WareClassRecordEntity.class,
                            headIn.getString("Code_"))
                    .isEmptyThrow(() -> new DataQueryException(String.format("%s类别代码不存在", headIn.getString("Code_"))))
                    .update(item -> {
                        item.setClassName_(headIn.getString("ClassName_"));
                        item.setCrAccCode_(headIn.getString("CrAccCode_"));
                        item.setDrAccCode_(headIn.getString("DrAccCode_"));
                        item.setFAAccCode_(headIn.getString("FAAccCode_"));
                        item.setMrAccCode_(headIn.getString("MrAccCode_"));
                        // Used_ is read as the entity's enum type rather than as a plain string.
                        item.setUsed_(headIn.getEnum("Used_", WareClassRecordEntity.WareClassRecordUsedEnum.class));
                        item.setRemark_(headIn.getString("Remark_"));
                    });
            // 同步更新资产类别档案
            EntityMany.open(handle, WareClassEntity.class, where -> {
                where.eq("Code_", headIn.getString("Code_"));
            }).updateAll(item -> {
                item.setCrAccCode_(headIn.getString("CrAccCode_"));
                item.setDrAccCode_(headIn.getString("DrAccCode_"));
                item.setFAAccCode_(headIn.getString("FAAccCode_"));
                item.setMrAccCode_(headIn.getString("MrAccCode_"));
            });
            // 同步更新该类别下资产未转账的分摊明细
            BuildQuery build = new BuildQuery(handle);
            // The query finds the asset numbers whose class (ware_info.ClassCode_ to ware_class)
            // maps to this record's Code_ in ware_class_record, within the caller's corporation.
            build.byField("wi.CorpNo_", handle.getCorpNo());
            build.byField("wr.Code_", headIn.getString("Code_"));
            build.add("select wi.AssetNo_ from %s wi", "ware_info");
            build.add("inner join %s wc on wi.CorpNo_ = wc.CorpNo_ and wi.ClassCode_ = wc.ClassCode_", "ware_class");
            build.add("inner join %s wr on wi.CorpNo_ = wr.CorpNo_ and wr.Code_ = wc.Code_", "ware_class_record");
            MysqlQuery query = build.open();
            // distinct keeps each asset number once in the IN list even when the joins return it
            // more than once.
            List<String> list = query.records().stream().map(m -> m.getString("AssetNo_")).distinct().collect(Collectors.toList());
            // When the class has no assets, the share-detail step is skipped entirely and no IN
            // query is issued.
            if (!Utils.isEmpty(list)) {
                EntityMany<WareShareDetailEntity> entityMany = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                    where.in("AssetNo_", list);
                    where.eq("Trans_", false);
                });
                // Only details with Trans_ false are selected; each is posted on its own and
                // receives the credit, debit and fixed-asset codes, while MrAccCode_ is not copied
                // to them.
                for (WareShareDetailEntity item : entityMany) {
                    item.setCrAccCode_(headIn.getString("CrAccCode_"));
                    item.setDrAccCode_(headIn.getString("DrAccCode_"));
                    item.setFAAccCode_(headIn.getString("FAAccCode_"));
                    item.post();
                }
            }
            // Commit comes after all three updates, so none of them is committed unless every one
            // succeeded.
            tx.commit();
            return entity.dataSet().setState(1);
        }
    }

    /**
     * Builds the next class code from the highest Code_ stored for the caller's corporation,
     * treating codes as hexadecimal.
     */
    private String getNewClassCode(IHandle handle, DataRow headIn) throws WorkingException {
        ReentrantLock lock = classCodeLock;
        try {
            lock.lock();
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            // ifnull makes a corporation with no records start from "100".
            cdsTmp.add("select ifnull(Max(Code_),100) as MaxCode_ from %s", "ware_class_record");
            cdsTmp.add("where CorpNo_='%s'", handle.getCorpNo());
            cdsTmp.open();
            // The code is parsed as base 16: with no records "100" gives 256, so the first code
            // becomes 257, written as "101"; a stored maximum of "1A" gives 26, and the next code
            // is "1B".
            int lastClassCode = Integer.valueOf(cdsTmp.getString("MaxCode_"), 16);
            // Values above 4095 stop generation with a WorkingException instead of producing a
            // code.
            if (lastClassCode > 4095) {
                throw new WorkingException("资产类别编码太多，生成失败！");
            }
            // %02x pads to at least two hex digits and toUpperCase turns a–f into A–F, e.g. 10
            // becomes "0A".
            return String.format("%02x", lastClassCode + 1).toUpperCase();
        } finally {
            lock.unlock();
        }
    }
}
