package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 二维码 (qrcode): a code with the page (Class_) and the data (Data_, JSON) it opens. */
@Component
@Scope("prototype")
public class SvrQRCode extends CustomService {

    /** Saves the code Code_ of the book (replacing its page and data) and answers its key in code_. */
    public boolean create() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("二维码代码不允许为空！", !headIn.hasValue("Code_"));
        String corpNo = getCorpNo();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from qrcode");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", headIn.getString("Code_")).build();
        query.open();
        // With no row yet, a new one keyed by corporation and code is appended. Otherwise the
        // existing row is edited, so saving the same code again overwrites it.
        if (query.eof())
            query.append().setValue("CorpNo_", corpNo).setValue("Code_", headIn.getString("Code_"));
        else
            query.edit();
        // Every field is written on each call, so a field missing from the input overwrites the
        // saved value.
        query.setValue("Name_", headIn.getString("Name_")).setValue("Class_", headIn.getString("Class_"))
                .setValue("Data_", headIn.getString("Data_")).setValue("IsLong_", headIn.getBoolean("IsLong_")).post();
        // The key joins corporation and code with a dash. For example, corporation 100 and code A1
        // give 100-A1.
        dataOut().append().setValue("code_", corpNo + "-" + query.getString("Code_"));
        return true;
    }
}
