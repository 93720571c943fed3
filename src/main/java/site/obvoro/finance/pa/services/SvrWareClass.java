/*
 * Serves asset class records (ware_class) for the current company. search lists them joined to
 * their categories (ware_class_record), and append creates one under a generated hexadecimal class
 * code. download returns one record with display names added, and modify updates one. Two helpers
 * list category names and barcode rows for unscrapped assets. Every public method reads its inputs
 * from the head of dataIn, writes to dataOut, filters by getCorpNo and returns true on success;
 * modify alone may return false. Code generation and the insert in append run under one static
 * lock.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.core.AccCodeNotFindException;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.finance.entity.WareClassRecordEntity;

/**
 * Prototype scope gives each lookup a new instance, so nothing is shared between calls except the
 * static lock below.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-03-04")
public class SvrWareClass extends CustomService {

    // 资产档案代码生成的锁，跨实例共享，由 append 持有至新档案写入
    private static final ReentrantLock CLASS_CODE_LOCK = new ReentrantLock();

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareClass.class);
    }

    /**
     * Every filter is optional except the company, and empty input fields add no condition. Rows
     * only appear when their Code_ has a matching category record, because of the inner join.
     */
    public boolean search() throws DataValidateException, DataQueryException {

        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("wc.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("ClassCode_")) {
            f.byField("wc.ClassCode_", headIn.getString("ClassCode_"));
        }
        if (headIn.hasValue("ClassName_")) {
            f.byField("wr.ClassName_", headIn.getString("ClassName_"));
        }
        if (headIn.hasValue("Disable_")) {
            f.byField("wc.Disable_", headIn.getBoolean("Disable_"));
        }
        if (headIn.hasValue("WareName_")) {
            // WareName_ goes through byLink, while every other filter is an exact byField match.
            f.byLink(new String[]{"wc.WareName_"}, headIn.getString("WareName_"));
        }
        if (headIn.hasValue("Code_")) {
            f.byField("wc.Code_", headIn.getString("Code_"));
        }
        f.add("select * from %s wc", "ware_class");
        f.add("inner join %s wr on wr.CorpNo_=wc.CorpNo_ and wr.Code_=wc.Code_", "ware_class_record");
        // Rows are sorted by the display order It_ first and the class code second.
        f.setOrderText("order by wc.It_,wc.ClassCode_");
        f.open();
        // Departments are loaded once into a batch cache before the loop, so each row looks up its
        // department without a query of its own.
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(this, DeptEntity.class);
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        // Each output row is enriched in place: up to four account names, readable type texts and
        // a department name.
        while (dataOut.fetch()) {
            if (dataOut.current().hasValue("CrAccCode_")) {
                dataOut.setValue("CrAccName", FinanceTools.GetAccName(this, dataOut.getString("CrAccCode_")));
            }
            if (dataOut.current().hasValue("DrAccCode_")) {
                dataOut.setValue("DrAccName", FinanceTools.GetAccName(this, dataOut.getString("DrAccCode_")));
            }
            if (dataOut.current().hasValue("FAAccCode_")) {
                dataOut.setValue("FAAccName", FinanceTools.GetAccName(this, dataOut.getString("FAAccCode_")));
            }
            if (dataOut.current().hasValue("MrAccCode_")) {
                dataOut.setValue("MrAccName", FinanceTools.GetAccName(this, dataOut.getString("MrAccCode_")));
            }
            // AssetType_ is overwritten with its text from TypeSet, looked up by the integer's
            // string form (for example 2 is looked up as "2"). After this step the output column
            // holds text, not the stored number.
            dataOut.setValue("AssetType_",
                    TypeSet.getAssetType().get(String.valueOf(dataOut.getInt("AssetType_"))));
            dataOut.setValue("DeprecationMethod_",
                    TypeSet.getDeprecationMethod().get(String.valueOf(dataOut.getInt("DeprecationMethod_"))));
            String deptName = dept.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("DefaultManageDept_"));
            dataOut.setValue("DefaultManageDeptName_", deptName);
        }
        return true;
    }

    /**
     * Validation runs before the lock is taken, so bad input never blocks other appends. The
     * salvage rate must lie in [0, 1): 0.05 passes, while 1.0 or -0.1 fail. Fixed assets also need
     * a non-zero depreciation method and a positive service life.
     */
    public boolean append() throws DataValidateException, WorkingException, DataQueryException {
        DataRow headIn = dataIn().head();

        // The numeric check must come before getInt reads ServiceLife_ below, so that text input
        // gets a clear message.
        DataValidateException.stopRun("预计使用期间数只能是数值类型", headIn.hasValue("ServiceLife_") && Utils.isNotNumeric(headIn.getString("ServiceLife_")));

        String wareName = headIn.getString("WareName_");
        DataValidateException.stopRun("资产名称不允许为空！", "".equals(wareName));
        double salvageValuePercent = headIn.getDouble("SalvageValuePercent_");
        DataValidateException.stopRun("预计净残值率请输入0-1之间的四位小数！", salvageValuePercent >= 1d || salvageValuePercent < 0d);
        int assetType = headIn.getInt("AssetType_");
        boolean isFixedAssets = assetType == AssetTypeEnum.固定资产.getKey();
        int deprecationMethod = headIn.getInt("DeprecationMethod_");
        int serviceLife = headIn.getInt("ServiceLife_");
        DataValidateException.stopRun("折旧方法不允许为空！", isFixedAssets && deprecationMethod == 0);
        DataValidateException.stopRun("预计使用期间数不允许为空！", isFixedAssets && serviceLife <= 0);

        // The lock is held from reading the current maximum code until the new record is posted.
        // getNewClassCode locks again on the same thread, which the ReentrantLock allows.
        CLASS_CODE_LOCK.lock();
        try {
            EntityMany<WareClassEntity> loadMany = EntityMany.open(this, WareClassEntity.class);
            String classCode = getNewClassCode();
            // The generated code is checked against the loaded records, and so is the asset name:
            // two classes may not share a WareName_.
            if (loadMany.stream().anyMatch(item -> item.getClassCode_().equals(classCode))) {
                throw new WorkingException(String.format("代码重复，请重新添加", classCode));
            }
            if (loadMany.stream().anyMatch(item -> item.getWareName_().equals(wareName))) {
                throw new DataValidateException(String.format("资产名称 %s 已存在", wareName));
            }
            // The category named by Code_ must exist, because the new record copies its
            // ClassName_.
            EntityOne<WareClassRecordEntity> entityOne = EntityOne.open(loadMany, WareClassRecordEntity.class,
                    headIn.getString("Code_")).isEmptyThrow(() -> new DataQueryException("资产类别不存在"));
            WareClassEntity item = new WareClassEntity();
            item.setCorpNo_(getCorpNo());
            item.setCode_(headIn.getString("Code_"));
            // Without an explicit It_, the record goes after the current highest display order for
            // the company.
            item.setIt_(headIn.hasValue("It_") ? headIn.getInt("It_") : getMaxIt());
            item.setClassCode_(classCode);
            item.setClassName_(entityOne.get().getClassName_());
            item.setWareName_(wareName);
            item.setUnit_(headIn.getString("Unit_"));
            item.setDisable_(false);
            item.setDefaultManageDept_(headIn.getString("DeptCode_"));
            item.setAssetType_(assetType);
            item.setDeprecationMethod_(deprecationMethod);
            item.setServiceLife_(serviceLife);
            // The rate is rounded to four places before storing, so 0.123456 becomes 0.1235.
            item.setSalvageValuePercent_(Utils.roundTo(salvageValuePercent, -4));
            item.setRemark_(headIn.getString("Remark_"));
            item.setCrAccCode_(headIn.getString("CrAccCode_"));
            item.setDrAccCode_(headIn.getString("DrAccCode_"));
            item.setFAAccCode_(headIn.getString("FAAccCode_"));
            item.setMrAccCode_(headIn.getString("MrAccCode_"));
            item.setWorkUnit_(headIn.getString("WorkUnit_"));
            item.setEconomicUse_(headIn.getString("EconomicUse_"));
            item.setLocation_(headIn.getString("Location_"));
            item.setRate_(headIn.getDouble("Rate_"));
            item.setProducer_(headIn.getString("Producer_"));
            item.setProducerArea_(headIn.getString("ProducerArea_"));
            item.setSupplier_(headIn.getString("Supplier_"));
            item.setDocumentStaff_(headIn.getString("DocumentStaff_"));
            item.setVerify_(headIn.getString("Verify_"));
            item.setAccessEquip_(headIn.getString("AccessEquip_"));
            item.setOriginalDecrease_(headIn.getDouble("OriginalDecrease_"));
            item.setOriginalDeprecationAmount_(headIn.getDouble("OriginalDeprecationAmount_"));
            loadMany.post(item);
            // The posted entity is echoed into the output head, which is how the caller learns the
            // generated ClassCode_.
            this.dataOut().head().loadFromEntity(item);
        } finally {
            CLASS_CODE_LOCK.unlock();
        }
        return true;
    }

    /**
     * Returns one class by ClassCode_. It fails when the class or its category record is missing,
     * and adds account names, the category name and the default department name.
     */
    public boolean download()
            throws DataValidateException, AccCodeNotFindException, DataQueryException, WorkingException {
        DataRow headIn = dataIn().head();
        String classCode = headIn.getString("ClassCode_");
        DataValidateException.stopRun("代码不允许为空！", "".equals(classCode));
        EntityOne<WareClassEntity> cdsTmp = EntityOne.open(this, WareClassEntity.class, classCode)
                .isEmptyThrow(() -> new DataQueryException(String.format("代码 %s 不存在！", classCode)));

        DataRow head = this.dataOut().head();
        // The stored fields are copied into the head first, so the lookups below read the codes
        // from the head.
        head.copyValues(cdsTmp.current());
        String className = EntityQuery.findOne(this, WareClassRecordEntity.class, head.getString("Code_"))
                .orElseThrow(() -> new DataQueryException(String.format("当前资产类别代码%s不存在", head.getString("Code_"))))
                .getClassName_();
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);

        // Account names are only looked up for codes that are not empty.
        if (!Utils.isEmpty(head.getString("CrAccCode_"))) {
            head.setValue("CrAccName", FinanceTools.GetAccName(this, head.getString("CrAccCode_")));
        }
        if (!Utils.isEmpty(head.getString("DrAccCode_"))) {
            head.setValue("DrAccName", FinanceTools.GetAccName(this, head.getString("DrAccCode_")));
        }
        if (!Utils.isEmpty(head.getString("FAAccCode_"))) {
            head.setValue("FAAccName", FinanceTools.GetAccName(this, head.getString("FAAccCode_")));
        }
        if (!Utils.isEmpty(head.getString("MrAccCode_"))) {
            head.setValue("MrAccName", FinanceTools.GetAccName(this, head.getString("MrAccCode_")));
        }
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, head.getString("DefaultManageDept_"));
        // The department name goes into DeptName_ here, while search writes it to
        // DefaultManageDeptName_.
        head.setValue("DeptName_", deptName);
        head.setValue("ClassName_", className);
        return true;
    }

    /**
     * Overwrites most fields from the input after the same checks as append. The class code, Code_
     * and ClassName_ stay as stored. Only the upper bound of the salvage rate is checked here.
     */
    public boolean modify() throws DataValidateException, DataQueryException {
        DataRow headIn = dataIn().head();
        String classCode = headIn.getString("ClassCode_");
        DataValidateException.stopRun("代码不允许为空！", "".equals(classCode));
        DataValidateException.stopRun("资产名称不允许为空！", !headIn.hasValue("WareName_"));
        double salvageValuePercent = headIn.getDouble("SalvageValuePercent_");
        DataValidateException.stopRun("预计净残值率请输入0-1之间的四位小数！", salvageValuePercent >= 1d);
        int assetType = headIn.getInt("AssetType_");
        boolean isFixedAssets = assetType == AssetTypeEnum.固定资产.getKey();
        int deprecationMethod = headIn.getInt("DeprecationMethod_");
        int serviceLife = headIn.getInt("ServiceLife_");
        DataValidateException.stopRun("折旧方法不允许为空！", isFixedAssets && deprecationMethod == 0);
        DataValidateException.stopRun("预计使用期间数不允许为空！", isFixedAssets && serviceLife <= 0);
        boolean disable = headIn.getBoolean("Disable_");
        // Disabling is refused with a message and a false result, not an exception, when assets
        // already use this class in ware_basic.
        if (disable && existWareBasic(classCode)) {
            this.setMessage("当前类别下已经创建过了资产，不允许作废");
            return false;
        }
        EntityOne.open(this, WareClassEntity.class, classCode).isEmptyThrow(() -> new DataQueryException(String.format("代码 %s 不存在！", classCode))).update(item -> {
            // The department is only replaced when DeptCode_ is supplied, while It_ and the other
            // fields are always overwritten from the input.
            if (headIn.hasValue("DeptCode_")) {
                item.setDefaultManageDept_(headIn.getString("DeptCode_"));
            }
            item.setAssetType_(assetType);
            item.setDeprecationMethod_(deprecationMethod);
            item.setServiceLife_(serviceLife);
            item.setSalvageValuePercent_(Utils.roundTo(salvageValuePercent, -4));
            item.setWareName_(headIn.getString("WareName_"));
            item.setUnit_(headIn.getString("Unit_"));
            item.setRemark_(headIn.getString("Remark_"));
            item.setCrAccCode_(headIn.getString("CrAccCode_"));
            item.setDrAccCode_(headIn.getString("DrAccCode_"));
            item.setFAAccCode_(headIn.getString("FAAccCode_"));
            item.setMrAccCode_(headIn.getString("MrAccCode_"));
            item.setDisable_(disable);
            item.setIt_(headIn.getInt("It_"));
            item.setWorkUnit_(headIn.getString("WorkUnit_"));
            item.setEconomicUse_(headIn.getString("EconomicUse_"));
            item.setLocation_(headIn.getString("Location_"));
            item.setRate_(headIn.getDouble("Rate_"));
            item.setProducer_(headIn.getString("Producer_"));
            item.setProducerArea_(headIn.getString("ProducerArea_"));
            item.setSupplier_(headIn.getString("Supplier_"));
            item.setDocumentStaff_(headIn.getString("DocumentStaff_"));
            item.setVerify_(headIn.getString("Verify_"));
            item.setAccessEquip_(headIn.getString("AccessEquip_"));
            item.setOriginalDecrease_(headIn.getDouble("OriginalDecrease_"));
            item.setOriginalDeprecationAmount_(headIn.getDouble("OriginalDeprecationAmount_"));
        });
        return true;
    }

    /**
     * Returns true as soon as at least one ware_basic row of this company carries the class code.
     */
    private boolean existWareBasic(String classCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("ClassCode_", classCode);
        f.add("select * from %s", "ware_basic");
        f.open();
        DataSet ds = f.dataSet();
        return !ds.eof();
    }

    /**
     * Lists each distinct pair of category name and code for the company, with no input needed.
     */
    public boolean getClassName() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct ClassName_,Code_ from %s", "ware_class_record");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Builds one barcode row per asset of the class whose ScrapDate_ is null or empty. Code_ holds
     * the asset number and Name_ the asset name and spec joined by a comma, for example "Drill"
     * and "X1" give "Drill,X1".
     */
    public boolean getBarCodeData() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String classCode = headIn.getString("ClassCode_");

        DataValidateException.stopRun("器具代码不允许为空！", "".equals(classCode));
        BuildQuery f = new BuildQuery(this);
        f.byField("wi.CorpNo_", this.getCorpNo());
        f.byField("wi.ClassCode_", classCode);
        f.byParam("ifnull(wi.ScrapDate_,'')=''");
        f.add("select wi.*,wc.WareName_ from %s wi", "ware_info");
        f.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_", "ware_class");
        f.open();
        DataSet ds = f.dataSet();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("Code_", ds.getString("AssetNo_"));
            this.dataOut().setValue("Name_", ds.getString("WareName_") + "," + ds.getString("WareSpec_"));
        }
        return true;
    }

    /**
     * Returns the company's highest It_ plus one, so a maximum of 7 gives 8.
     */
    private int getMaxIt() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Max(It_) as It_ from %s", "ware_class");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.open();
        return ds.getInt("It_") + 1;
    }

    private String getNewClassCode() throws WorkingException {
        // The lock is shared and held by append until the new class is posted, so two concurrent
        // appends cannot read the same maximum.
        ReentrantLock lock = CLASS_CODE_LOCK;
        try {
            lock.lock();
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // ifnull supplies 100 when the company has no matching classes yet, and it is read as
            // hex below.
            cdsTmp.add("select ifnull(Max(ClassCode_),100) as MaxCode_ from %s", "ware_class");
            cdsTmp.add("where CorpNo_='%s'", this.getCorpNo());
            cdsTmp.add("and AppDate_>'2020-07-08'");
            cdsTmp.open();
            // 类别代码按十六进制递增
            int lastClassCode = Integer.valueOf(cdsTmp.getString("MaxCode_"), 16);
            // 4095 is "FFF", so the largest code that can be generated is "FFF", produced from a
            // maximum of "FFE".
            if (lastClassCode > 4095) {
                throw new WorkingException("器具编码太多，生成失败！");
            }
            // %02x pads small values to two digits and toUpperCase gives letters like "1A", so new
            // codes follow the same style as the codes they are compared with.
            return String.format("%02x", lastClassCode + 1).toUpperCase();
        } finally {
            lock.unlock();
        }
    }

}
