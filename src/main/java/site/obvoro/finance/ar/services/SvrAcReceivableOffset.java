/*
 * Maintains one account mapping per company and product-class combination in ac_receivable_offset.
 * search lists the rows with both account names joined from acctype2. append, modify and delete
 * each locate a single row through open, by company plus exact class1_, class2_ and class3_, check
 * whether it exists, then write. save is shared by append and modify: it requires at least one
 * account code, writes both codes, and posts.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 应收对方科目: per product class (大类 class1_, 中类 class2_, 系列 class3_) the sales revenue account
 * (bc_code_) and the sales return account (ag_code_), table ac_receivable_offset.
 */
@Component
public class SvrAcReceivableOffset implements IService {

    /** The rows of the given class levels (those set), filtered by SearchText_, with the account names. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.*,b.Name_ as bc_name_,g.Name_ as ag_name_ from ac_receivable_offset o");
        query.add("left join acctype2 b on b.CorpNo_=o.corp_no_ and b.Code_=o.bc_code_");
        query.add("left join acctype2 g on g.CorpNo_=o.corp_no_ and g.Code_=o.ag_code_");
        // Every query is confined to the caller's company.
        SqlWhere where = query.addWhere().eq("o.corp_no_", handle.getCorpNo());
        // Only levels that carry a value narrow the result. With only class1_ given, all 中类 and 系列
        // rows under that 大类 are returned.
        for (String field : new String[] { "class1_", "class2_", "class3_" })
            if (headIn.hasValue(field))
                where.eq("o." + field, headIn.getString(field));
        // SearchText_ is matched against the three class columns and both account codes, so a row
        // matching any one of them passes.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("o.class1_", text).or().like("o.class2_", text).or().like("o.class3_", text).or()
                    .like("o.bc_code_", text).or().like("o.ag_code_", text);
        }
        where.build();
        query.add("order by o.class1_,o.class2_,o.class3_");
        // State 1 marks the read as successful for the caller.
        return query.openReadonly().setState(1);
    }

    @DataValidate(value = "class1_", message = "商品大类不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle, headIn);
        // Append refuses a second row with the same three class values, so each combination maps
        // to at most one row.
        DataValidateException.stopRun("该商品类别已设置对方科目！", !query.eof());
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        // The class values are stored as headIn gives them, and class2_ and class3_ may be empty.
        for (String field : new String[] { "class1_", "class2_", "class3_" })
            query.setValue(field, headIn.getString(field));
        return save(query, headIn);
    }

    @DataValidate(value = "class1_", message = "商品大类不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle, headIn);
        // Modify changes only the account codes of an existing row, because the class values are
        // the lookup key.
        DataValidateException.stopRun("要修改的记录不存在！", query.eof());
        query.edit();
        return save(query, headIn);
    }

    @DataValidate(value = "class1_", message = "商品大类不允许为空！")
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle, headIn);
        DataValidateException.stopRun("要删除的记录不存在！", query.eof());
        // Delete removes every row the lookup matched. Because append blocks duplicates, that is
        // at most one.
        query.delete();
        return new DataSet().setState(1);
    }

    private MysqlQuery open(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_receivable_offset");
        // All three levels are matched exactly, so (A, "", "") and (A, B, "") are separate rows.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("class1_", headIn.getString("class1_"))
                .eq("class2_", headIn.getString("class2_")).eq("class3_", headIn.getString("class3_")).build();
        query.open();
        return query;
    }

    private DataSet save(MysqlQuery query, DataRow headIn) throws DataValidateException {
        // At least one of the two codes is required.
        DataValidateException.stopRun("销售收入科目与销售退回科目不允许都为空！",
                !headIn.hasValue("bc_code_") && !headIn.hasValue("ag_code_"));
        // Both codes are overwritten, so a modify that leaves one blank clears it in the stored
        // row.
        query.setValue("bc_code_", headIn.getString("bc_code_"));
        query.setValue("ag_code_", headIn.getString("ag_code_"));
        query.post();
        return query.setState(1);
    }
}
