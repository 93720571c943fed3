package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * 计划成本 (project_cost): the planned cost of a month, by part, work, charge and other cost, with their shares (fractions
 * of the total, as SvrActualCost keeps them), beside the month's actual costs (t_actual_cost).
 */
@Component
@Scope("prototype")
public class SvrInitCost extends CustomService {
    /**
     * The order matters: "other" must come last, because its ratio is the remainder of the first
     * three.
     */
    private static final String[] KINDS = { "part", "work", "charge", "other" };

    /** The months (ym_ = that month only), latest first, at most maxRecord, with the actual costs actual_part_cost_ etc. */
    public boolean searchProjectCost() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // Months without a t_actual_cost row show actual costs of 0.
        query.add("select p.*,ifnull(a.part_cost_,0) as actual_part_cost_,ifnull(a.work_cost_,0) as actual_work_cost_,");
        query.add("ifnull(a.charge_cost_,0) as actual_charge_cost_,ifnull(a.other_cost_,0) as actual_other_cost_ from project_cost p");
        query.add("left join t_actual_cost a on a.corp_no_=p.CorpNo_ and a.ym_=p.ym_");
        SqlWhere where = query.addWhere().eq("p.CorpNo_", getCorpNo());
        if (headIn.hasValue("ym_"))
            where.eq("p.ym_", headIn.getString("ym_"));
        where.build();
        query.add("order by p.ym_ desc");
        if (headIn.hasValue("maxRecord"))
            query.setMaximum(headIn.getInt("maxRecord"));
        dataOut().appendDataSet(query.openReadonly());
        dataOut().first();
        return true;
    }

    /**
     * Saves the four costs of month ym_ (adding it when new); cost_amount_ is their sum, each ratio its share (a fraction of
     * 4 decimals; the other cost's ratio is what the first three leave of 1).
     */
    public boolean modifyProjectCost() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // ym_ must be exactly six digits, not just non-empty.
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
            // Every cost is checked before anything is posted, so one negative cost saves nothing.
            DataValidateException.stopRun("成本不允许为负数！", headIn.getDouble(kind + "_cost_") < 0);
            total += headIn.getDouble(kind + "_cost_");
        }
        // When the total is 0, every ratio is 0 and rest is never used.
        double rest = 1;
        for (String kind : KINDS) {
            // Other's ratio absorbs the rounding of the first three. Example: 2, 1, 0, 0 give
            // 0.6667, 0.3333, 0, and 1 - 1.0000 = 0.
            double ratio = total == 0 ? 0
                    : "other".equals(kind) ? Utils.roundTo(rest, -4) : Utils.roundTo(headIn.getDouble(kind + "_cost_") / total, -4);
            rest -= ratio;
            query.setValue(kind + "_cost_", headIn.getDouble(kind + "_cost_")).setValue(kind + "_ratio_", ratio);
        }
        query.setValue("cost_amount_", total).post();
        return true;
    }
}
