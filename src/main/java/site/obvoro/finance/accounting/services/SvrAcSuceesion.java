/*
 * Maintains the links in ac_succession between product series, each a Class1_/Class2_/Class3_
 * triple taken from partinfo, and an account code. downloadPresetClass lists the company's
 * distinct series, and downloadClass removes from that list every series already linked to any
 * account. append links a batch of series to one account inside a transaction, and search and
 * delete work on the links of a single account. Every query is limited to the current company.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 会计科目传承: the product series (大类/中类/系列 of partinfo) whose business posts to an account
 * (ac_succession); a series belongs to one account at most.
 */
@Component
public class SvrAcSuceesion implements IService {

    /** The series linked to AccCode_, with the account's name. */
    @DataValidate(value = "AccCode_", message = "科目代码不允许为空！")
    public DataSet search(IHandle handle, DataRow headIn) {
        // The left join keeps a link even when its account is missing from acctype2; acc_name_ is
        // then empty.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select s.*,a.Name_ as acc_name_ from ac_succession s");
        query.add("left join acctype2 a on a.CorpNo_=s.corp_no_ and a.Code_=s.acc_code_");
        query.addWhere().eq("s.corp_no_", handle.getCorpNo()).eq("s.acc_code_", headIn.getString("AccCode_")).build();
        query.add("order by s.class1_,s.class2_,s.class3_");
        return query.openReadonly().setState(1);
    }

    /** The product series of the book (filtered by Class1_/Class2_/Class3_) that no account has yet. */
    public DataSet downloadClass(IHandle handle, DataRow headIn) {
        // Starts from the full, filtered series list and then takes out the series that are
        // already linked.
        DataSet result = downloadPresetClass(handle, headIn);
        MysqlQuery linked = new MysqlQuery(handle);
        linked.add("select class1_,class2_,class3_ from ac_succession");
        linked.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        // Loads the company's links for every account, so a series linked to any account is
        // removed.
        linked.openReadonly();
        result.first();
        // The cursor moves on only when a row is kept, because after a delete the next row takes
        // the current place.
        while (!result.eof()) {
            if (linked.locate("class1_;class2_;class3_", result.getString("Class1_"), result.getString("Class2_"),
                    result.getString("Class3_")))
                result.delete();
            else
                result.next();
        }
        return result.setState(1);
    }

    /** The product series of the book, filtered by Class1_/Class2_/Class3_. */
    public DataSet downloadPresetClass(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // distinct gives one row per triple no matter how many parts share it.
        query.add("select distinct Class1_,Class2_,Class3_ from partinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // Each class filter applies only when it is given, so an empty head lists every series of
        // the company.
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq(field, headIn.getString(field));
        where.build();
        query.add("order by Class1_,Class2_,Class3_");
        query.openReadonly();
        // The rows are copied into a plain DataSet so downloadClass can delete from it without
        // touching the query.
        DataSet result = new DataSet();
        for (DataRow row : query)
            result.append().copyRecord(row);
        return result.setState(1);
    }

    /** Links the series of the rows (Class1_, Class2_, Class3_) to the account AccCode_ of the head. */
    @DataValidate(value = "AccCode_", message = "科目代码不允许为空！")
    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        String accCode = dataIn.head().getString("AccCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_succession");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        // All of the company's links are loaded once, and each incoming row is checked against
        // them with locate; rows appended below are found as well, so a series repeated in dataIn
        // is added only once.
        query.open();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                String class1 = row.getString("Class1_"), class2 = row.getString("Class2_"), class3 = row.getString("Class3_");
                // A series already linked to this same account is skipped, but one linked to
                // another account stops the run before commit, so no link from the batch is
                // committed.
                if (query.locate("class1_;class2_;class3_", class1, class2, class3)) {
                    DataValidateException.stopRun(String.format("系列 %s->%s->%s 已关联科目 %s", class1, class2, class3,
                            query.getString("acc_code_")), !accCode.equals(query.getString("acc_code_")));
                    continue;
                }
                query.append();
                query.setValue("corp_no_", handle.getCorpNo());
                query.setValue("acc_code_", accCode);
                query.setValue("class1_", class1);
                query.setValue("class2_", class2);
                query.setValue("class3_", class3);
                query.post();
            }
            // Commits only after every row has passed, so the batch is saved as a whole or not at
            // all.
            tx.commit();
        }
        // Returns every link the company has, not only the rows just added.
        return query.setState(1);
    }

    @DataValidate(value = "AccCode_", message = "科目代码不允许为空！")
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ac_succession");
        // The link must match the account and all three class values exactly; a series linked to a
        // different account is not found.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("acc_code_", headIn.getString("AccCode_"))
                .eq("class1_", headIn.getString("Class1_")).eq("class2_", headIn.getString("Class2_"))
                .eq("class3_", headIn.getString("Class3_")).build();
        query.open();
        DataValidateException.stopRun("要删除的系列不存在", query.eof());
        query.delete();
        // Returns an empty set with only the success state.
        return new DataSet().setState(1);
    }
}
