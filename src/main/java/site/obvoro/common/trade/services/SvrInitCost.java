package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 计划成本 (project_cost): the planned cost of a month, by part, work, charge and other cost, with their shares. */
@Component
@Scope("prototype")
public class SvrInitCost extends CustomService {
    private static final String[] KINDS = { "part", "work", "charge", "other" };

    /** The months (ym_ = that month only), latest first, at most maxRecord. */
    public boolean searchProjectCost() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from project_cost");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("ym_"))
            where.eq("ym_", headIn.getString("ym_"));
        where.build();
        query.add("order by ym_ desc");
        if (headIn.hasValue("maxRecord"))
            query.setMaximum(headIn.getInt("maxRecord"));
        dataOut().appendDataSet(query.openReadonly());
        dataOut().first();
        return true;
    }

    /** Saves the four costs of month ym_ (adding it when new); cost_amount_ is their sum, each ratio its share in %. */
    public boolean modifyProjectCost() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("成本年月不允许为空！", !headIn.getString("ym_").matches("\\d{6}"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from project_cost");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ym_", headIn.getString("ym_")).build();
        query.open();
        if (query.eof())
            query.append().setValue("CorpNo_", getCorpNo()).setValue("ym_", headIn.getString("ym_"));
        else
            query.edit();
        double total = 0;
        for (String kind : KINDS) {
            DataValidateException.stopRun("成本不允许为负数！", headIn.getDouble(kind + "_cost_") < 0);
            total += headIn.getDouble(kind + "_cost_");
        }
        for (String kind : KINDS)
            query.setValue(kind + "_cost_", headIn.getDouble(kind + "_cost_")).setValue(kind + "_ratio_",
                    total == 0 ? 0 : Math.round(headIn.getDouble(kind + "_cost_") * 10000 / total) / 100.0);
        query.setValue("cost_amount_", total).post();
        return true;
    }
}
