package site.obvoro.common.manufacture.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/**
 * 订单成本: the cost of sales order lines (ord_cost, one row per OrdNo_/OrdIt_ of OrdH/OrdB): material, labour and
 * overhead cost against the sale amount; and the deliveries (sales lines, tranb1b.OrdNo_) of an order.
 */
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    /** The order lines not yet costed (TBNo_/It_, or the filters TBDate_From/To, CusCode_, TBNo_, ManageNo_, PartCode_). */
    public boolean SearchODToCost() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // The inner join drops order lines that have no head. The customer join is a left join, so
        // a missing customer leaves CusName_ empty.
        query.add("select b.*,h.TBDate_,h.CusCode_,h.ManageNo_,c.ShortName_ as CusName_ from OrdB b");
        query.add("inner join OrdH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.add("left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_");
        SqlWhere where = query.addWhere().eq("b.CorpNo_", getCorpNo());
        // It_ narrows the result to one line only when TBNo_ is also given. On its own, it matches
        // that line number in every order.
        if (headIn.hasValue("It_"))
            where.eq("b.It_", headIn.getInt("It_"));
        filter(where, headIn, "b", "b.TBNo_");
        where.build();
        // This clause starts with "and", which is valid because the where clause always holds at
        // least the CorpNo_ condition. Lines that already have an ord_cost row are excluded.
        query.add("and not exists(select * from ord_cost o where o.CorpNo_=b.CorpNo_ and o.OrdNo_=b.TBNo_ and o.OrdIt_=b.It_)");
        query.add("order by b.TBNo_,b.It_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /**
     * Takes the rows' order lines (TBNo_, It_, PartCode_, ..., Num_, OriUP_, OriAmount_) into the order costs, with their
     * standard cost (the latest TotalUP_ × Num_) and the profit on it.
     */
    public boolean AppendOrdCost() throws DataValidateException {
        MysqlQuery query = new MysqlQuery(this);
        // "where 1=0" opens the columns of ord_cost with no rows, so the query can be used only
        // for appending.
        query.add("select * from ord_cost where 1=0");
        query.open();
        for (DataRow row : dataIn()) {
            // Each line is checked just before it is inserted. A line that is already costed stops
            // the call, but rows earlier in the same call have already been posted.
            DataValidateException.stopRun(String.format("订单 %s 序 %s 已导入！", row.getString("TBNo_"), row.getString("It_")),
                    FinanceDb.number(this, "select count(*) from ord_cost where CorpNo_=? and OrdNo_=? and OrdIt_=?", getCorpNo(),
                            row.getString("TBNo_"), row.getInt("It_")) > 0);
            // The standard cost is the TotalUP_ of the latest YM_ multiplied by Num_, e.g. 2.5 ×
            // 40 = 100.
            double std = FinanceDb.number(this, "select TotalUP_ from part_std_cost where CorpNo_=? and PartCode_=?"
                    + " order by YM_ desc limit 1", getCorpNo(), row.getString("PartCode_")) * row.getDouble("Num_");
            double sale = row.getDouble("OriAmount_");
            query.append().setValue("CorpNo_", getCorpNo()).setValue("OrdNo_", row.getString("TBNo_")).setValue("OrdIt_", row.getInt("It_"));
            for (String field : new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Remark_" })
                query.setValue(field, row.getString(field));
            // SaleUP_ and SaleAmount_ start as the order's OriUP_ and OriAmount_, and
            // ModifyOrdCost may change them later. The rate is a percentage with two decimals:
            // sale 200 and standard cost 150 give round(50 × 10000 / 200) / 100 = 25.0. A zero
            // sale gives a rate of 0 instead of dividing by zero.
            query.setValue("Num_", row.getDouble("Num_")).setValue("OriUP_", row.getDouble("OriUP_"))
                    .setValue("OriAmount_", row.getDouble("OriAmount_")).setValue("StdAmount_", std)
                    .setValue("SaleUP_", row.getDouble("OriUP_")).setValue("SaleAmount_", row.getDouble("OriAmount_"))
                    .setValue("ProfitAmount_", sale - std)
                    .setValue("ProfitRate_", sale == 0 ? 0 : Math.round((sale - std) * 10000 / sale) / 100.0);
            query.post();
        }
        return true;
    }

    /** The order costs, filtered by TBDate_From/To, CusCode_, DeptCode_, OrdNo_, ManageNo_, PartCode_. */
    public boolean SearchOrdCost() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select o.*,h.TBDate_,h.CusCode_,h.DeptCode_,h.ManageNo_,c.ShortName_ as CusName_ from ord_cost o");
        // The left joins keep cost rows whose order head is gone. A DeptCode_ filter on h,
        // however, excludes those rows.
        query.add("left join OrdH h on h.CorpNo_=o.CorpNo_ and h.TBNo_=o.OrdNo_");
        query.add("left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_");
        SqlWhere where = query.addWhere().eq("o.CorpNo_", getCorpNo());
        if (headIn.hasValue("DeptCode_"))
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        // OrdNo_ and, through filter, TBNo_ both compare o.OrdNo_. Giving both with different
        // values therefore returns nothing.
        if (headIn.hasValue("OrdNo_"))
            where.eq("o.OrdNo_", headIn.getString("OrdNo_"));
        filter(where, headIn, "o", "o.OrdNo_");
        where.build();
        query.add("order by o.OrdNo_,o.OrdIt_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The cost of the order line OrdNo_/OrdIt_ in the head; none fails. */
    public boolean DownloadOrdCost() throws DataValidateException {
        // open stops with "没有成本记录" when the order line has no cost row.
        dataOut().head().copyValues(open(dataIn().head()).current());
        return true;
    }

    /**
     * Saves the costs (MatAmount_, LabAmount_, MakeAmount_), sale (SaleUP_) and Remark_ of OrdNo_/OrdIt_: CostAmount_ is
     * their sum, CostUP_ per unit, SaleAmount_ = SaleUP_ × Num_, ProfitAmount_ = sale - cost, ProfitRate_ its % of the sale.
     */
    public boolean ModifyOrdCost() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = open(headIn);
        // Num_ is taken from the stored cost row, never from the input.
        double num = query.getDouble("Num_"), cost = 0;
        query.edit();
        for (String field : new String[] { "MatAmount_", "LabAmount_", "MakeAmount_" }) {
            // Every cost is checked before the single post at the end, so one negative cost stops
            // the call with nothing saved.
            DataValidateException.stopRun("成本不允许为负数！", headIn.getDouble(field) < 0);
            query.setValue(field, headIn.getDouble(field));
            cost += headIn.getDouble(field);
        }
        // An input SaleUP_ takes precedence and is multiplied by the stored Num_, e.g. 5 × 20 =
        // 100. Otherwise SaleAmount_ is taken as given.
        double sale = headIn.hasValue("SaleUP_") ? headIn.getDouble("SaleUP_") * num : headIn.getDouble("SaleAmount_");
        // A zero Num_ stores CostUP_ and SaleUP_ as 0, even when a SaleUP_ was given. The rate is
        // computed as in AppendOrdCost: cost 80 and sale 100 give 20.0.
        query.setValue("CostAmount_", cost).setValue("CostUP_", num == 0 ? 0 : cost / num).setValue("SaleUP_", num == 0 ? 0 : sale / num)
                .setValue("SaleAmount_", sale).setValue("ProfitAmount_", sale - cost)
                .setValue("ProfitRate_", sale == 0 ? 0 : Math.round((sale - cost) * 10000 / sale) / 100.0)
                .setValue("Remark_", headIn.getString("Remark_")).post();
        return true;
    }

    /** The sales lines delivering the order OrdNo_ (TBNo_, It_, PartCode_, Num_, OriUP_, OriAmount_, ManageNo_), ODNum_ = ordered. */
    public boolean getDetailOut() {
        MysqlQuery query = new MysqlQuery(this);
        // ODNum_ is the quantity of the linked order line. It is 0 when the sales line matches no
        // order line.
        query.add("select b.*,ifnull(o.Num_,0) as ODNum_ from tranb1b b");
        query.add("left join OrdB o on o.CorpNo_=b.CorpNo_ and o.TBNo_=b.OrdNo_ and o.It_=b.OrdIt_");
        query.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.OrdNo_", dataIn().head().getString("OrdNo_")).build();
        query.add("order by b.TBNo_,b.It_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The search filters: order date, number, customer, management number (on OrdH h) and product (on the line alias). */
    private static void filter(SqlWhere where, DataRow headIn, String line, String tbNo) {
        // Both date bounds are inclusive and apply to the order head's date.
        if (headIn.hasValue("TBDate_From"))
            where.gte("h.TBDate_", headIn.getFastDate("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            where.lte("h.TBDate_", headIn.getFastDate("TBDate_To"));
        // TBNo_ is compared with the column the caller names: b.TBNo_ for order lines, o.OrdNo_
        // for costs.
        if (headIn.hasValue("TBNo_"))
            where.eq(tbNo, headIn.getString("TBNo_"));
        for (String field : new String[] { "CusCode_", "ManageNo_" })
            if (headIn.hasValue(field))
                where.eq("h." + field, headIn.getString(field));
        // PartCode_ is matched with like, not with equality.
        if (headIn.hasValue("PartCode_"))
            where.like(line + ".PartCode_", headIn.getString("PartCode_"));
    }

    /**
     * The row is opened editable because ModifyOrdCost edits it. It stops with an error when the
     * order line has no cost row.
     */
    private MysqlQuery open(DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from ord_cost");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", headIn.getString("OrdNo_")).eq("OrdIt_", headIn.getInt("OrdIt_")).build();
        query.open();
        DataValidateException.stopRun(String.format("订单 %s 序 %s 没有成本记录！", headIn.getString("OrdNo_"), headIn.getString("OrdIt_")),
                query.eof());
        return query;
    }
}
