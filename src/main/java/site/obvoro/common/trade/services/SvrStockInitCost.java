package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.stock.services.TAppPartStock;

/**
 * 生产成本: the cost adjustments of products per month and warehouse (produce_cost_adjust), and the work records of
 * the production processes (process_detail) among which the month's planned work, overhead and other costs
 * (project_cost) are shared by their share numbers.
 */
@Component
@Scope("prototype")
public class SvrStockInitCost extends CustomService {

    /** The adjustments of month ym_, filtered by part_code_ (search text), Brand_, partClass (A->B->C), cw_code_. */
    public boolean searchAdjust() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select a.*,p.Desc_,p.Spec_,p.Unit_ as unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_ from produce_cost_adjust a");
        query.add("left join partinfo p on p.CorpNo_=a.CorpNo_ and p.Code_=a.part_code_");
        SqlWhere where = query.addWhere().eq("a.CorpNo_", getCorpNo());
        // ym_ and cw_code_ are matched exactly.
        for (String field : new String[] { "ym_", "cw_code_" })
            if (headIn.hasValue(field))
                where.eq("a." + field, headIn.getString(field));
        if (headIn.hasValue("Brand_"))
            where.eq("p.Brand_", headIn.getString("Brand_"));
        // "A->B->C" filters Class1_ to Class3_ in order, and empty levels are skipped. An empty
        // partClass adds no filter.
        String[] classes = headIn.getString("partClass").split("->");
        for (int i = 0; i < classes.length; i++)
            if (!classes[i].isEmpty())
                where.eq("p.Class" + (i + 1) + "_", classes[i]);
        where.build();
        if (headIn.hasValue("part_code_"))
            query.add("and " + TAppPartStock.AddSearch("p", headIn.getString("part_code_")));
        query.add("order by a.ym_ desc,a.part_code_,a.cw_code_");
        if (headIn.hasValue("maxRecord"))
            query.setMaximum(headIn.getInt("maxRecord"));
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The adjustments of the product code in month ym (one row a warehouse); none fails. */
    public boolean downloadAdjust() throws DataValidateException {
        // A null warehouse means every warehouse of the product and month.
        MysqlQuery query = adjust(dataIn().head().getString("code"), dataIn().head().getString("ym"), null);
        DataValidateException.stopRun("找不到此生产成本调整记录！", query.eof());
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** Adds the adjustment amount_ (remark_) of part_code_ in month ym_ and warehouse cw_code_; one per key. */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("part_code_"));
        DataValidateException.stopRun("成本年月不允许为空！", !headIn.getString("ym_").matches("\\d{6}"));
        // The same editable query checks for duplicates and then receives the new row.
        MysqlQuery query = adjust(headIn.getString("part_code_"), headIn.getString("ym_"), headIn.getString("cw_code_"));
        DataValidateException.stopRun("此商品当月该仓别已有调整记录！", !query.eof());
        query.append().setValue("CorpNo_", getCorpNo()).setValue("part_code_", headIn.getString("part_code_"))
                .setValue("ym_", headIn.getString("ym_")).setValue("cw_code_", headIn.getString("cw_code_"))
                .setValue("amount_", headIn.getDouble("amount_")).setValue("remark_", headIn.getString("remark_")).post();
        return true;
    }

    /** Saves amount_ and remark_ of each row's adjustment (part_code_, ym_, cw_code_). */
    public boolean saveCostAdjust() throws DataValidateException {
        for (DataRow row : dataIn()) {
            MysqlQuery query = adjust(row.getString("part_code_"), row.getString("ym_"), row.getString("cw_code_"));
            // Stops at the first row that has no adjustment.
            DataValidateException.stopRun("找不到此生产成本调整记录！", query.eof());
            query.edit().setValue("amount_", row.getDouble("amount_")).setValue("remark_", row.getString("remark_")).post();
        }
        return true;
    }

    /** Deletes the adjustment of part_code_, ym_, cw_code_. */
    public boolean deleteCostAdjust() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = adjust(headIn.getString("part_code_"), headIn.getString("ym_"), headIn.getString("cw_code_"));
        DataValidateException.stopRun("找不到此生产成本调整记录！", query.eof());
        // cw_code_ is part of the key here, so only that warehouse's row is deleted.
        query.delete();
        return true;
    }

    /**
     * The process records of month ym_ (part_code_, dept_code_, ord_no_ filters), with dept_name_ and the goods' Desc_, Spec_,
     * at most maxRecord: those of 计时分摊 (cal_type_ 0) when the search holds the 报工单号 field tb_no_, those of 计件分摊
     * (cal_type_ 1) when it holds op_no_ instead (the field of that page); either filters the 报工单号 tb_no_.
     */
    public boolean searchProcessDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select d.*,t.Name_ as dept_name_,p.Desc_,p.Spec_ from process_detail d");
        query.add("left join dept t on t.CorpNo_=d.CorpNo_ and t.Code_=d.dept_code_");
        query.add("left join partinfo p on p.CorpNo_=d.CorpNo_ and p.Code_=d.part_code_");
        SqlWhere where = query.addWhere().eq("d.CorpNo_", getCorpNo());
        for (String field : new String[] { "ym_", "part_code_", "dept_code_", "ord_no_" })
            if (headIn.hasValue(field))
                where.eq("d." + field, headIn.getString(field));
        for (String field : new String[] { "tb_no_", "op_no_" }) {
            // The mere presence of the field picks cal_type_, even when it is empty. Only a value
            // filters tb_no_.
            if (headIn.exists(field))
                where.eq("d.cal_type_", "tb_no_".equals(field) ? 0 : 1);
            if (headIn.hasValue(field))
                where.eq("d.tb_no_", headIn.getString(field));
        }
        where.build();
        query.add("order by d.tb_no_,d.it_");
        if (headIn.hasValue("maxRecord"))
            query.setMaximum(headIn.getInt("maxRecord"));
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** Shares the planned work/charge/other cost of month ym_ among its process records by share_num_. */
    public boolean importProcess() throws DataValidateException {
        String ym = dataIn().head().getString("ym_");
        MysqlQuery plan = new MysqlQuery(this);
        plan.add("select * from project_cost");
        plan.addWhere().eq("CorpNo_", getCorpNo()).eq("ym_", ym).build();
        // Read-only, because the plan is only read.
        plan.openReadonly();
        DataValidateException.stopRun(String.format("%s 没有计划成本，请先设置！", ym), plan.eof());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from process_detail");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ym_", ym).build();
        query.open();
        double shares = 0;
        // The first pass sums share_num_ over the month's records.
        for (DataRow row : query)
            shares += row.getDouble("share_num_");
        // Zero shares would make every rate a division by zero.
        DataValidateException.stopRun(String.format("%s 没有可分摊的制程记录！", ym), shares == 0);
        while (query.fetch()) {
            // rate is this record's fraction of all shares. Example: shares 1, 1, 2 give 0.25,
            // 0.25, 0.5.
            double rate = query.getDouble("share_num_") / shares, num = query.getDouble("num_");
            query.edit();
            // The record's "make" columns take the plan's charge_cost_. Part cost is not shared.
            for (String[] kind : new String[][] { { "work", "work_cost_" }, { "make", "charge_cost_" }, { "other", "other_cost_" } }) {
                // Rounded to cents, so the parts need not add up to the plan. Example: 1000 over
                // three equal shares gives 333.33 each, 999.99 in all.
                double amount = Math.round(plan.getDouble(kind[1]) * rate * 100) / 100.0;
                // The unit price is left unrounded, and is 0 when num_ is 0.
                query.setValue(kind[0] + "_amount_", amount).setValue(kind[0] + "_up_", num == 0 ? 0 : amount / num);
            }
            query.post();
        }
        return true;
    }

    private MysqlQuery adjust(String partCode, String ym, String cwCode) {
        MysqlQuery query = new MysqlQuery(this);
        // Opened editable, because append, saveCostAdjust and deleteCostAdjust write through it.
        query.add("select a.*,p.Desc_,p.Spec_,p.Unit_ as unit_ from produce_cost_adjust a");
        query.add("left join partinfo p on p.CorpNo_=a.CorpNo_ and p.Code_=a.part_code_");
        SqlWhere where = query.addWhere().eq("a.CorpNo_", getCorpNo()).eq("a.part_code_", partCode).eq("a.ym_", ym);
        if (cwCode != null)
            where.eq("a.cw_code_", cwCode);
        where.build();
        return query.open();
    }
}
