/*
 * Maintains per-corporation office-supply item classes and the department permissions and barcode
 * entries linked to them. Every public method takes a DataRow or DataSet request and returns a
 * DataSet marked with state 1, or a boolean. append draws a new class code and a sort number from
 * the current table contents before it inserts. modify and download need an existing class code.
 * downloadPermission and savePermission work as a pair over the permission rows of one class.
 * partMoveFix runs in one transaction and uses the static code and sort-number helpers for each
 * part row it copies.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.ChargeOfficePermissionEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyClassEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.TAppProductBarcode;
import site.obvoro.common.pdm.entity.DeptUserPermissionEntity;

/**
 * Each public method is a separate service entry. The class holds no fields, so nothing carries
 * over between calls except database rows.
 */
@Description("物品名称维护")
@Component
public class SvrChargeClass implements IService {

    /**
     * Passes this class to ServiceSign.buildSourceCode and takes no part in the service calls
     * themselves.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeClass.class);
    }

    /**
     * Each filter is added only when headIn has a value for it, so an empty headIn lists every
     * class row the entity returns. ClassName_, ClassCode_ and CWCode_ must match exactly, while
     * WareName_ uses like.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany
                .open(handle, ChargeOfficeSupplyClassEntity.class, where -> {
                    if (headIn.hasValue("ClassCode_")) {
                        where.eq("ClassCode_", headIn.getString("ClassCode_"));
                    }
                    if (headIn.hasValue("ClassName_")) {
                        where.eq("ClassName_", headIn.getString("ClassName_"));
                    }
                    if (headIn.hasValue("Disable_")) {
                        where.eq("Disable_", headIn.getBoolean("Disable_"));
                    }
                    if (headIn.hasValue("WareName_")) {
                        where.like("WareName_", headIn.getString("WareName_"));
                    }
                    if (headIn.hasValue("CWCode_")) {
                        where.eq("CWCode_", headIn.getString("CWCode_"));
                    }
                    // search_text_ adds one grouped AND condition, so a row passes when either
                    // ClassName_ or WareName_ matches the text.
                    if (headIn.hasValue("search_text_")) {
                        where.AND()
                                .like("ClassName_", headIn.getString("search_text_"),SqlWhere.LinkOptionEnum.All)
                                .or()
                                .like("WareName_", headIn.getString("search_text_"),SqlWhere.LinkOptionEnum.All);
                    }
                }).dataSet().disableStorage();
        // Rows are ordered by class code, and by It_ within the same code.
        dataOut.setSort(new String[]{"ClassCode_", "It_"});
        while (dataOut.fetch()) {
            // UnUseNum is computed on the fly rather than stored. For example, Stock_ 10 and
            // UseNum_ 3 give 7.
            dataOut.setValue("UnUseNum", dataOut.getDouble("Stock_") - dataOut.getDouble("UseNum_"));
        }
        return dataOut.setState(1);
    }

    /**
     * 条件查询
     */
    public DataSet searchByFC(IHandle handle, DataRow headIn) throws WorkingException {
        // Joins each class (w) to its detail (b) and header (h) rows so that document date and
        // barcode or spec text can filter classes. Only enabled classes of the caller's
        // corporation are returned.
        BuildQuery f = new BuildQuery(handle);
        f.byField("w.CorpNo_", handle.getCorpNo());
        f.byField("w.Disable_", 0);
        if (headIn.hasValue("ClassName_"))
            f.byField("ClassName_", headIn.getString("ClassName_"));
        if (headIn.hasValue("WareName_"))
            f.byLink(new String[]{"WareName_"}, headIn.getString("WareName_"));

        // Gives an empty department code when the user is not in the cache or has no department.
        String userDeptCode = UserList.build().get(handle.getUserCode()).map(UserInfoEntity::getDeptCode_)
                .orElse("");
        // Builds a list of single-quoted department codes, each escaped by quoteText and followed
        // by a comma, for use in an SQL in-clause.
        StringBuilder stringBuilder = new StringBuilder("");
        if (!Utils.isEmpty(userDeptCode)) {
            stringBuilder.append("'");
            stringBuilder.append(quoteText(userDeptCode));
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        // Adds every department linked to the current user through the dept-user permission
        // entity. These are added after the user's own department.
        DataSet dataOutDept = EntityMany
                .open(handle, DeptUserPermissionEntity.class, handle.getUserCode())
                .dataSet();
        dataOutDept.first();
        while (dataOutDept.fetch()) {
            stringBuilder.append("'");
            stringBuilder.append(quoteText(dataOutDept.getString("LinkDeptCode_")));
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        // With no department at all, only classes flagged visible are shown.
        if (Utils.isEmpty(stringBuilder.toString())) {
            f.byParam("w.IsVisible_ = 1");
        } else {
            // Drops the trailing comma. For example, "'D01','D02'," becomes "'D01','D02'".
            String dept = stringBuilder.substring(0, stringBuilder.length() - 1);
            // A class is shown when it is visible to everyone, or when a permission row links it
            // to one of the collected departments.
            f.byParam(String.format("w.IsVisible_ = 1 or exists(select * from %s where CorpNo_=%s and DeptCode_ in (%s) and ClassCode_=w.ClassCode_)", "t_office_supply_permission", handle.getCorpNo(), dept));
        }

        // The date range applies only when TBDate_From is given, but TBDate_To is still read as
        // the upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_"}, headIn.getString("SearchText_"));
        }
        // distinct is needed because the left joins repeat a class once per detail line.
        f.add("select distinct w.ClassCode_,w.ClassName_,w.WareName_,w.Unit_,w.Stock_,w.UseNum_,w.CWCode_");
        f.add("from %s w ", "t_office_supply_class");
        f.add("left join %s b on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "t_office_supply_b");
        f.add("left join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        f.openReadonly();

        // Copies the read-only query result into a new DataSet before adding the UnUseNum column
        // to each row.
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(f.dataSet());
        while (dataOut.fetch()) {
            dataOut.setValue("UnUseNum", dataOut.getDouble("Stock_") - dataOut.getDouble("UseNum_"));
        }
        return dataOut.setState(1);
    }

    @DataValidates({
            @DataValidate(value = "ClassName_", message = "物品类别不允许为空！"),
            @DataValidate(value = "WareName_", message = "物品名称不允许为空！"),
            @DataValidate(value = "Unit_", message = "物品单位不允许为空！"),
            @DataValidate(value = "CWCode_", message = "仓别不允许为空！"),
    })
    public boolean append(IHandle handle, DataRow headIn) throws WorkingException {
        // The DataValidates list above guarantees that ClassName_, WareName_, Unit_ and CWCode_
        // are non-empty before this runs.
        String className = headIn.getString("ClassName_");
        String wareName = headIn.getString("WareName_");
        // The code is drawn before duplicates are checked, so a code that already exists is
        // rejected here instead of being inserted twice.
        String classCode = getNewClassCode(handle, headIn);
        var classEntity = EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class);
        DataSet dataOut = classEntity.dataSet();
        // Both checks run against the rows loaded by the unfiltered open above. A clash on the
        // code or on the ware name aborts with no insert.
        if (dataOut.locate("ClassCode_", classCode)) {
            throw new WorkingException(String.format("%s类别代码重复，请重新转入！", classCode));
        }
        if (dataOut.locate("WareName_", wareName)) {
            throw new WorkingException(String.format("物品名称 %s 已存在", wareName));
        }
        // A caller-given It_ wins. Otherwise the next number after the current maximum is used.
        boolean hasIt = headIn.hasValue("It_");
        classEntity.insert(item -> {
            item.setIt_(hasIt ? headIn.getInt("It_") : getMaxIt(handle, headIn));
            item.setClassCode_(classCode);
            item.setClassName_(className);
            item.setWareName_(wareName);
            item.setUnit_(headIn.getString("Unit_"));
            // New classes start with zero stock and zero usage and are enabled. Only later stock
            // movements change these counts.
            item.setStock_(0D);
            item.setUseNum_(0D);
            item.setDisable_(false);
            item.setRemark_(headIn.getString("Remark_"));
            item.setIsSerialNumber_(headIn.getBoolean("IsSerialNumber_"));
            item.setIsVisible_(headIn.getBoolean("IsVisible_"));
            item.setCWCode_(headIn.getString("CWCode_"));
        });
        return true;
    }

    @DataValidate(value = "ClassCode_", message = "类别代码不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // Reads one class by code and throws when it does not exist.
        String classCode = headIn.getString("ClassCode_");
        DataSet ds = EntityOne
                .open(handle, ChargeOfficeSupplyClassEntity.class, classCode)
                .isEmptyThrow(() -> new WorkingException(String.format("类别代码 %s 不存在！", classCode)))
                .dataSet()
                .disableStorage();
        DataSet dataOut = new DataSet();
        // Returns the record's fields in the head of a new DataSet, not as a data row.
        dataOut.head().copyValues(ds.current());
        return dataOut.setState(1);
    }

    @DataValidate(value = "ClassCode_", message = "类别代码不允许为空")
    public DataSet downloadPermission(IHandle handle, DataRow headIn) throws WorkingException {
        // Starts from the existing permission rows of the class and merges them with all enabled
        // departments.
        DataSet dataOut = EntityMany.open(handle, ChargeOfficePermissionEntity.class,
                        where -> where.eq("ClassCode_", headIn.getString("ClassCode_")))
                .dataSet().disableStorage();
        ServiceSign svr = PdmServices.TAppDept.Download.callLocal(handle,
                DataRow.of("Disable_", false));
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());
        DataSet ds = svr.dataOut();
        ds.first();
        // A department with no permission row is appended with Status_ false. When locate finds a
        // row, that row becomes current, so Status_ true and the names below are written to it.
        while (ds.fetch()) {
            if (!dataOut.locate("DeptCode_", ds.getString("Code_"))) {
                dataOut.append();
                dataOut.setValue("DeptCode_", ds.getString("Code_"));
                dataOut.setValue("Status_", false);
            } else {
                dataOut.setValue("Status_", true);
            }
            dataOut.setValue("DeptName_", ds.getString("Name_"));
            dataOut.setValue("Remark_", ds.getString("Remark_"));
        }
        // Sorted by department code so the list is stable whatever order the department service
        // returns.
        dataOut.setSort(new String[]{"DeptCode_"});
        return dataOut.setState(1);
    }

    @DataValidate(value = "ClassCode_", message = "物品名称不允许为空")
    public DataSet savePermission(IHandle handle, DataSet dataIn) throws WorkingException {
        // ds holds all permission rows and is used only for the existence check. dataOut holds
        // just this class's rows and is used to find deletions.
        String classCode = dataIn.head().getString("ClassCode_");
        var entityMany = EntityMany.open(handle, ChargeOfficePermissionEntity.class);
        DataSet ds = entityMany.dataSet();

        DataSet dataOut = EntityMany.open(handle, ChargeOfficePermissionEntity.class,
                        where -> where.eq("ClassCode_", dataIn.head().getString("ClassCode_")))
                .dataSet().disableStorage();
        // Removes permissions of this class whose department is absent from the incoming rows.
        while (dataOut.fetch()) {
            if (!dataIn.locate("DeptCode_", dataOut.getString("DeptCode_"))) {
                entityMany.deleteIf(
                        item -> item.getDeptCode_().equals(dataOut.getString("DeptCode_"))
                                && item.getClassCode_().equals(classCode));
            }
        }
        // Adds a permission row for each incoming department that has none for this class yet.
        // Existing pairs are left untouched.
        while (dataIn.fetch()) {
            String deptCode = dataIn.getString("DeptCode_");
            boolean exists = ds.locate("DeptCode_;ClassCode_", deptCode, classCode);
            if (!exists) {
                entityMany.insert(item -> {
                    item.setDeptCode_(deptCode);
                    item.setClassCode_(classCode);
                });
            }
        }
        return new DataSet().setState(1);
    }

    @DataValidates({@DataValidate(value = "ClassCode_", message = "类别代码不允许为空！"), @DataValidate(value = "WareName_", message = "物品名称不允许为空！")})
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Throws when the class is missing. Only the fields set below change, so ClassName_,
        // Stock_, UseNum_ and IsSerialNumber_ keep their stored values.
        String classCode = headIn.getString("ClassCode_");
        EntityOne
                .open(handle, ChargeOfficeSupplyClassEntity.class, classCode)
                .isEmptyThrow(() -> new WorkingException(String.format("类别代码 %s 不存在！", classCode)))
                .update(item -> {
                    item.setWareName_(headIn.getString("WareName_"));
                    item.setUnit_(headIn.getString("Unit_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setDisable_(headIn.getBoolean("Disable_"));
                    item.setIt_(headIn.getInt("It_"));
                    item.setIsVisible_(headIn.getBoolean("IsVisible_"));
                    item.setCWCode_(headIn.getString("CWCode_"));
                });
        return true;
    }

    public DataSet getClassName(IHandle handle, DataRow headIn) {
        // Lists the distinct class names of the caller's corporation, for example to fill a
        // selection list.
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select distinct ClassName_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s'", handle.getCorpNo());
        DataSet dataOut = EntityMany
                .open(handle, ChargeOfficeSupplyClassEntity.class, sql)
                .dataSet()
                .disableStorage();
        return dataOut.setState(1);
    }

    @DataValidate(value = "ClassCode_", message = "类别代码不允许为空！")
    public DataSet getBarCodeData(IHandle handle, DataRow headIn) {
        // Lists the barcode entries of one class, excluding scrapped ones: ScrapDate_ is null or
        // empty.
        String classCode = headIn.getString("ClassCode_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select wi.*,wc.WareName_ from %s wi", "t_office_supply_info");
        ds.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_",
                "t_office_supply_class");
        ds.add("where wi.CorpNo_='%s' and wi.ClassCode_='%s' and ifnull(wi.ScrapDate_,'')=''",
                handle.getCorpNo(), quoteText(classCode));
        ds.open();
        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            dataOut.append();
            dataOut.setValue("Code_", ds.getString("WareCode_"));
            // Name_ joins ware name and spec with a comma. For example, "Helmet" and "L" give
            // "Helmet,L".
            dataOut.setValue("Name_", ds.getString("WareName_") + "," + ds.getString("WareSpec_"));
        }
        return dataOut.setState(1);
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes.
     * For example, O'Brien becomes O''Brien. Null becomes an empty string.
     */
    private static String quoteText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the corporation's highest It_ plus one.
     */
    private int getMaxIt(IHandle handle, DataRow headIn) {
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(It_) as It_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s'", handle.getCorpNo());
        return EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql).dataSet().getInt("It_") + 1;
    }

    /**
     * Codes are the prefix "101" followed by a four-digit counter. Only seven-character codes
     * containing "101" count toward the maximum.
     */
    private String getNewClassCode(IHandle handle, DataRow headIn) throws WorkingException {
        String pCode = "101";
        int maxCode = 1000;
        String str = "";
        int aLen = pCode.length();
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(ClassCode_) as MaxCode_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s' and ClassCode_ like '%%%s%%' and length(ClassCode_)=%d",
                handle.getCorpNo(), pCode, aLen + 4);
        DataSet cdsTmp = EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql).dataSet().disableStorage();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            // Reads four characters starting at length-3 as the counter, and uses 1000 when they
            // are not a number.
            maxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 3, 4), 1000);
        }
        // Rejects generation once the counter passes 9999.
        if (maxCode > 9999) {
            throw new WorkingException("物品编码太多，生成失败！");
        }

        // For example, a counter of 1005 gives "1011006". When the query returns no row, the
        // counter stays 1000 and the code is "1011001".
        String code = pCode + Utils.intToStr(maxCode + 1);
        if (code.length() > 20) {
            throw new WorkingException("物品编码长度超过20位，生成失败！");
        }
        return code;
    }

    /**
     * Static form of the sort-number helper, used by partMoveFix.
     */
    private static int getMaxIt(IHandle handle) {
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(It_) as It_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s'", handle.getCorpNo());
        return EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql).dataSet().getInt("It_") + 1;
    }

    /**
     * Static form of the code generator, used by partMoveFix. It applies the same rules but throws
     * DataValidateException.
     */
    private static String getNewClassCode(IHandle handle) throws DataValidateException {
        String pCode = "101";
        int maxCode = 1000;
        String str = "";
        int aLen = pCode.length();
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(ClassCode_) as MaxCode_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s' and ClassCode_ like '%%%s%%' and length(ClassCode_)=%d",
                handle.getCorpNo(), pCode, aLen + 4);
        DataSet cdsTmp = EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql).dataSet().disableStorage();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            maxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 3, 4), 1000);
        }
        if (maxCode > 9999) {
            throw new DataValidateException("物品编码太多，生成失败！");
        }

        String code = pCode + Utils.intToStr(maxCode + 1);
        if (code.length() > 20) {
            throw new DataValidateException("物品编码长度超过20位，生成失败！");
        }
        return code;
    }

    /**
     * Copies a fixed set of parts into supply classes and barcode entries in one transaction. All
     * rows are committed together only after the loop finishes.
     */
    public DataSet partMoveFix(IHandle handle, DataRow headIn)
            throws IOException, DataValidateException, UserNotFindException {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery partInfo = new MysqlQuery(handle);
            // Joins each part to its stock row so that the initial stock can be copied. Parts with
            // no stock row still appear.
            partInfo.add("select p.*,s.InitStock_ from %s p", "PartInfo");
            partInfo.add("left join %s s on p.CorpNo_=s.CorpNo_ and p.Code_=s.Code_",
                    "PartStock");
            partInfo.add("where p.CorpNo_='%s'", handle.getCorpNo());
            partInfo.add(
                    "and p.Desc_ in ('雨衣','铁锤','铁铲','铁铲柄','收紧器','收紧皮带','泡沫胶','剪刀','反光贴','安全帽','吹尘管','气管接头','工作服','灭火器','被子','枕头','床垫','枕头套','床单','被套','护目镜','三角牌','油箱帽','手套','仓储货架','开水器','简易折叠床','手推灭火器/35KG','12V24V纯铜电瓶充电器','枕木','手板葫芦','钢丝绳','钢丝绳','水泥吨袋','喷漆模板','投光灯','角磨机','洗车机','钢丝绳','葫芦','大篷布','应急启动电源','10米绷带','15米绷带','插杆（钢管）')");
            partInfo.open();
            // Loads the class and info tables only so that new rows can be appended and posted
            // through them.
            MysqlQuery wareClass = new MysqlQuery(handle);
            wareClass.add("select * from %s", "t_office_supply_class");
            wareClass.add("where CorpNo_='%s'", handle.getCorpNo());
            wareClass.setMaximum(0);
            wareClass.open();
            MysqlQuery wareInfo = new MysqlQuery(handle);
            wareInfo.add("select * from %s", "t_office_supply_info");
            wareInfo.add("where CorpNo_='%s'", handle.getCorpNo());
            wareInfo.setMaximum(0);
            wareInfo.open();
            // The operator must be in the user cache, or UserNotFindException is thrown before
            // anything is written.
            UserInfoEntity userinfo = UserList.build().get(handle.getUserCode())
                    .orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            String hCode = userinfo.getPersonCode_(); // 当前操作人的员工编码
            String deptCode = userinfo.getDeptCode_();
            // 如果操作人没绑定员工就用操作账号获取员工
            if (Utils.isEmpty(hCode)) {
                String myUserMobile = userinfo.getMobile_();

                // Matches an active employee (WorkStatus_ 1) by the user's mobile and takes at
                // most one row. It throws when none is found.
                PhrEntity phrEntity = EntityOne
                        .open(handle, PhrEntity.class, where -> {
                            where.eq("Mobile_", myUserMobile);
                            where.eq("WorkStatus_", 1);
                            where.sqlText().setMaximum(1);
                        })
                        .isEmptyThrow(() -> new DataValidateException(
                                String.format("自动绑定员工%s失败,在账号权限设置-用户资料中选择员工绑定!", myUserMobile)))
                        .get();

                hCode = phrEntity.getCode_();
                deptCode = phrEntity.getDeptCode_();
                // 更新当前用户的员工编码
                ServiceSign svr2 = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle),
                        DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()));
                if (svr2.isFail()) {
                    throw new DataValidateException(svr2.dataOut().message());
                }
            }

            partInfo.first();
            while (partInfo.fetch()) {
                // 新增物品
                String classCode = getNewClassCode(handle);
                wareClass.append();
                wareClass.setValue("CorpNo_", handle.getCorpNo());
                wareClass.setValue("ClassCode_", classCode);
                wareClass.setValue("It_", getMaxIt(handle));
                wareClass.setValue("ClassName_", partInfo.getString("Class1_"));
                wareClass.setValue("WareName_", partInfo.getString("Desc_"));
                wareClass.setValue("Unit_", partInfo.getString("Unit_"));
                // The part's initial stock becomes the class stock, with no usage yet.
                wareClass.setValue("Stock_", partInfo.getDouble("InitStock_"));
                wareClass.setValue("UseNum_", 0);
                wareClass.setValue("IsSerialNumber_", false);
                wareClass.setValue("Disable_", false);
                wareClass.setValue("Remark_", partInfo.getString("Remark_"));
                wareClass.setValue("IsVisible_", true);
                wareClass.setValue("CWCode_", partInfo.getString("CWCode_"));
                wareClass.setValue("UpdateUser_", handle.getUserCode());
                wareClass.setValue("UpdateDate_", new Datetime());
                wareClass.setValue("AppUser_", handle.getUserCode());
                wareClass.setValue("AppDate_", new Datetime());
                wareClass.post();
                // 物品编码
                wareInfo.append();
                wareInfo.setValue("CorpNo_", handle.getCorpNo());
                wareInfo.setValue("ClassCode_", classCode);
                // Each barcode entry gets a new barcode from TAppProductBarcode and the department
                // and employee found above.
                wareInfo.setValue("WareCode_", TAppProductBarcode.CreateBarcode(handle, 1));
                wareInfo.setValue("WareSpec_", partInfo.getString("Spec_"));
                wareInfo.setValue("Unit_", partInfo.getString("Unit_"));
                wareInfo.setValue("DeptCode_", deptCode);
                wareInfo.setValue("HCode_", hCode);
                wareInfo.setValue("Price_", partInfo.getDouble("InUP_"));
                wareInfo.setValue("Stock_", partInfo.getDouble("InitStock_"));
                wareInfo.setValue("Remark_", partInfo.getString("Remark_"));
                wareInfo.setValue("InDate_", new Datetime());
                // OutDate_ and ScrapDate_ are left null, so getBarCodeData lists the new entry as
                // not scrapped.
                wareInfo.setValue("OutDate_", null);
                wareInfo.setValue("ScrapDate_", null);
                wareInfo.setValue("CWCode_", partInfo.getString("CWCode_"));
                wareInfo.post();
            }
            // Rows are committed only after every part has been posted.
            tx.commit();
        }
        return new DataSet().setOk();
    }

}
