package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjUsedEnum;

/**
 * 对象代码维护: the 核算对象 of a book (ac_accounting_obj). An object is a customer, bank, supplier, staff member
 * or department taken over (src_code_ keeps that record's code), or one entered by hand; each gets the next code
 * O001, O002, ...
 */
@Component
public class SvrAccountingObj implements IService {
    /** The base table of each ObjTypeEnum ordinal (客户, 银行, 供应商, 员工, 部门). */
    private static final String[] SOURCES = { "cusinfo", "scmbank", "supinfo", "p_hr", "dept" };

    /**
     * obj_type_name_ is the ObjTypeEnum name of obj_type_, or "" for a value outside the enum.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_accounting_obj");
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("code_"))
            where.eq("code_", headIn.getString("code_"));
        // A negative obj_type_ means all types.
        if (headIn.hasValue("obj_type_") && headIn.getInt("obj_type_") >= 0)
            where.eq("obj_type_", headIn.getInt("obj_type_"));
        if (headIn.hasValue("used_"))
            where.eq("used_", headIn.getInt("used_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().like("code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        // Rows come grouped by type, then by code.
        query.add("order by obj_type_,code_");
        query.openReadonly();
        ObjTypeEnum[] types = ObjTypeEnum.values();
        for (DataRow row : query) {
            int type = row.getInt("obj_type_");
            row.setValue("obj_type_name_", type >= 0 && type < types.length ? types[type].name() : "");
        }
        return query.setState(1);
    }

    /** Takes over one customer, bank, supplier, staff member or department by its code. */
    @DataValidate(value = "code_", message = "对象代码不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle);
        String code = headIn.getString("code_");
        // Duplicates are found by type and source code together. The same code can therefore be
        // taken over once for each type.
        DataValidateException.stopRun(String.format("对象代码 %s 已存在", code),
                query.locate("obj_type_;src_code_", headIn.getInt("obj_type_"), code));
        // Without a name_, the source code stands as the name.
        String name = headIn.hasValue("name_") ? headIn.getString("name_") : code;
        insert(handle, query, maxNo(query) + 1, code, name, headIn.getInt("obj_type_"), headIn.getString("remark_"));
        return query.setState(1);
    }

    /** Adds an object entered by hand. */
    @DataValidate(value = "name_", message = "对象名称不允许为空！")
    public DataSet appendFill(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle);
        String name = headIn.getString("name_");
        // A hand-entered object must have a name unused by any object of the book, whatever its
        // type.
        DataValidateException.stopRun(String.format("对象名称 %s 已存在", name), query.locate("name_", name));
        // srcCode "" marks the object as entered by hand, so insert links it to no base record.
        insert(handle, query, maxNo(query) + 1, "", name, headIn.getInt("obj_type_"), headIn.getString("remark_"));
        return query.setState(1);
    }

    /** Takes over every record of the base table of type_ (all five types when type_ is empty) not yet taken. */
    public DataSet appendAll(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle);
        // no starts at the book's highest O number and rises before each insert. The codes added
        // in one run are consecutive.
        int count = 0, no = maxNo(query);
        for (int type = 0; type < SOURCES.length; type++) {
            // A type_ given limits the run to that one ordinal of SOURCES.
            if (headIn.hasValue("type_") && headIn.getInt("type_") != type)
                continue;
            MysqlQuery source = new MysqlQuery(handle);
            // The table name comes only from SOURCES, never from the request.
            source.add("select Code_,Name_ from %s", SOURCES[type]);
            source.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
            source.openReadonly();
            for (DataRow row : source) {
                // Records already taken over for this type are skipped, so running it again adds
                // only new ones.
                if (query.locate("obj_type_;src_code_", type, row.getString("Code_")))
                    continue;
                insert(handle, query, ++no, row.getString("Code_"), row.getString("Name_"), type, "");
                count++;
            }
        }
        // count_ in the head is the number added; it is 0 when every record was already taken.
        query.head().setValue("count_", count);
        return query.setState(1);
    }

    /** Changes the status and remark of one object. */
    @DataValidate(value = "code_", message = "对象代码不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle);
        // The code is looked up across all types of the book.
        DataValidateException.stopRun(String.format("对象代码 %s 不存在", headIn.getString("code_")),
                !query.locate("code_", headIn.getString("code_")));
        query.edit();
        query.setValue("used_", headIn.getInt("used_"));
        query.setValue("remark_", headIn.getString("remark_"));
        query.post();
        return query.setState(1);
    }

    /**
     * Opens all objects of the book. append, appendFill and appendAll check duplicates, number and
     * insert on this one query.
     */
    private MysqlQuery open(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_accounting_obj");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        return query.open();
    }

    /** The greatest number of the book's O codes. */
    private static int maxNo(MysqlQuery query) {
        // Codes not of the form O plus digits are ignored. An empty book gives 0, so the first
        // code is O001.
        int max = 0;
        for (DataRow row : query) {
            String code = row.getString("code_");
            if (code.matches("O\\d+"))
                max = Math.max(max, Integer.parseInt(code.substring(1)));
        }
        return max;
    }

    /** Adds the object numbered no, taken over from the record srcCode of the base table of type (none: ""). */
    private void insert(IHandle handle, MysqlQuery query, int no, String srcCode, String name, int type, String remark) {
        // no 7 gives O007. Past 999 the code grows to four digits, e.g. O1000.
        String code = "O" + String.format("%03d", no);
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        query.setValue("code_", code);
        query.setValue("src_code_", srcCode);
        query.setValue("name_", name);
        query.setValue("obj_type_", type);
        query.setValue("used_", ObjUsedEnum.使用中.ordinal());
        query.setValue("remark_", remark);
        // The write-back below relies on ObjTypeEnum's first three ordinals matching SOURCES (客户,
        // 银行, 供应商). Staff, departments and hand-entered objects are never written back.
        query.post();
        // a customer, bank or supplier taken over is linked to its object (ObjCode_ of its table), which a voucher's
        // bank line, 应收票据 and the 应收/应付差异检查 read
        if (type <= ObjTypeEnum.供应商.ordinal() && !srcCode.isEmpty())
            FinanceDb.execute(handle, String.format("update %s set ObjCode_=? where CorpNo_=? and Code_=?", SOURCES[type]), code,
                    handle.getCorpNo(), srcCode);
    }
}
