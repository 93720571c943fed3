package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/** 企业参数: the corporation options (vineoptions: CorpNo_, Code_ = option key, Name_, Value_, Remark_). */
@Component
@Scope("prototype")
public class TAppVineOptions extends CustomService {

    /** A row per option bean: Code_, Title_ (the saved name, else its description or code), Value_ (saved or default), Remark_. */
    public boolean GetCorpOptions() {
        MysqlQuery saved = new MysqlQuery(this);
        saved.add("select * from vineoptions");
        saved.addWhere().eq("CorpNo_", getCorpNo()).build();
        saved.openReadonly();
        // Lists every CorpOption bean, including ones never saved. Saved rows whose code has no
        // bean are not listed.
        for (CorpOption option : Application.getContext().getBeansOfType(CorpOption.class).values()) {
            String code = option.getKey();
            // locate positions saved on the found row. Name_ and Remark_ are read from it only
            // when a row was found.
            boolean found = saved.locate("Code_", code);
            dataOut().append().setValue("Code_", code)
                    .setValue("Title_", found && !"".equals(saved.getString("Name_")) ? saved.getString("Name_") : title(option))
                    .setValue("Value_", option.getValue(this))
                    .setValue("Remark_", found ? saved.getString("Remark_") : "");
        }
        return true;
    }

    /** The option's description (@Description of its class), else its code. */
    private static String title(CorpOption option) {
        Description description = option.getClass().getAnnotation(Description.class);
        return description != null ? description.value() : option.getKey();
    }

    /** Saves Value_ (and Name_) of the option Code_ for the corporation. */
    public boolean saveOption() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("参数代码不允许为空！", !headIn.hasValue("Code_"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from vineoptions");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        query.open();
        // The first save of a code appends a row, and later saves edit it.
        if (query.eof())
            query.append().setValue("CorpNo_", getCorpNo()).setValue("Code_", headIn.getString("Code_"));
        else
            query.edit();
        // A missing Name_ leaves the stored name as it is. Value_ is always written, even when
        // absent from the input.
        if (headIn.hasValue("Name_"))
            query.setValue("Name_", headIn.getString("Name_"));
        query.setValue("Value_", headIn.getString("Value_"));
        query.post();
        return true;
    }
}
