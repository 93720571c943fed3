package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 对象类别 (objecttype): a class Code_ under its parent PCode_ has the code parent + 4 digits. */
@Component
@Scope("prototype")
public class TAppObjType extends CustomService {

    /**
     * Adds the class Name_ under PCode_ (with Remark_) and answers its Code_; a name already under that parent
     * fails, or with IgnoreError answers the existing class.
     */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Both the uniqueness check and the numbering are scoped to this parent.
        String parent = headIn.getString("PCode_"), name = headIn.getString("Name_").trim();
        DataValidateException.stopRun("类别名称不允许为空！", name.isEmpty());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from objecttype");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("PCode_", parent).build();
        query.open();
        if (query.locate("Name_", name)) {
            // With IgnoreError a duplicate is not added; the existing class's Code_ is answered
            // instead.
            DataValidateException.stopRun(String.format("类别 %s 已存在！", name), !headIn.getBoolean("IgnoreError"));
            dataOut().head().setValue("Code_", query.getString("Code_"));
            return true;
        }
        int max = 0;
        for (DataRow row : query)
            if (row.getString("Code_").matches(java.util.regex.Pattern.quote(parent) + "\\d{4}"))
                max = Math.max(max, Integer.parseInt(row.getString("Code_").substring(parent.length())));
        String code = String.format("%s%04d", parent, max + 1);
        query.append().setValue("CorpNo_", getCorpNo()).setValue("Code_", code).setValue("PCode_", parent)
                .setValue("Name_", name).setValue("Remark_", headIn.getString("Remark_")).post();
        dataOut().head().setValue("Code_", code);
        return true;
    }
}
