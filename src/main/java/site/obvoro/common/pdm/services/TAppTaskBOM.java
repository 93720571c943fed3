package site.obvoro.common.pdm.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.finance.FinanceDb;

/**
 * 标准成本 of the products for this month (part_std_cost), from their bills of material (bom: PartCode_ made of
 * Num_ of MaterialCode_): a product without a bill costs its purchase price InUP_ (level 0); a made product's
 * material cost is the sum of its materials' total costs, its level one more than its deepest material's. The labour,
 * overhead and other costs entered on the month row are kept; a bill that loops or is deeper than 9 levels is
 * marked ErrorCount_ 1.
 */
@Component
@Scope("prototype")
public class TAppTaskBOM extends CustomService {
    /**
     * Product code to its month cost row. It stays null until calc runs, and its keys are exactly
     * the partinfo codes.
     */
    private final Map<String, DataRow> costs = new HashMap<>();
    /**
     * Product to material to quantity; repeated lines of one material are summed.
     */
    private final Map<String, Map<String, Double>> boms = new HashMap<>();
    /**
     * Codes on the current calc path; meeting one again means the bill loops.
     */
    private final Set<String> open = new HashSet<>();

    /** Recalculates every product; with CalCostUPToInUP the made products' total cost becomes their InUP_. */
    public boolean batchCalStdCost() {
        // The current month both selects the kept rows and keys the rows written.
        String ym = new Datetime().getYearMonth();
        MysqlQuery bom = new MysqlQuery(this);
        bom.add("select PartCode_,MaterialCode_,Num_ from bom");
        bom.addWhere().eq("CorpNo_", getCorpNo()).build();
        for (DataRow row : bom.openReadonly())
            boms.computeIfAbsent(row.getString("PartCode_"), k -> new HashMap<>()).merge(row.getString("MaterialCode_"),
                    row.getDouble("Num_"), Double::sum);
        MysqlQuery parts = new MysqlQuery(this);
        parts.add("select Code_,InUP_ from partinfo");
        parts.addWhere().eq("CorpNo_", getCorpNo()).build();
        // Seeding every product with null lets calc tell known codes from unknown ones. Materials
        // missing from partinfo add nothing to cost or level.
        for (DataRow row : parts.openReadonly())
            costs.put(row.getString("Code_"), null);
        MysqlQuery std = new MysqlQuery(this);
        std.add("select * from part_std_cost");
        std.addWhere().eq("CorpNo_", getCorpNo()).eq("YM_", ym).build();
        // A month row supplies the entered WorkUP_, MakeUP_ and OtherUP_; rows of products not in
        // partinfo are ignored.
        for (DataRow row : std.openReadonly())
            if (costs.containsKey(row.getString("PartCode_")))
                costs.put(row.getString("PartCode_"), row);
        // Iterates a copy of the keys, since calc writes into costs.
        for (String code : costs.keySet().toArray(new String[0]))
            calc(code, parts);
        for (Map.Entry<String, DataRow> item : costs.entrySet()) {
            DataRow cost = item.getValue();
            if (cost == null)
                continue;
            // Last earlier month's total. CostRate_ is the percent change: last 80 and total 100
            // give 25; a last of 0 gives 0 rather than dividing by zero.
            double last = FinanceDb.number(this, "select TotalUP_ from part_std_cost where CorpNo_=? and PartCode_=? and YM_<?"
                    + " order by YM_ desc limit 1", getCorpNo(), item.getKey(), ym);
            // Delete then insert replaces this month's row. Type_ 1 marks a made product (level >
            // 0), 0 a purchased one.
            FinanceDb.execute(this, "delete from part_std_cost where CorpNo_=? and YM_=? and PartCode_=?", getCorpNo(), ym, item.getKey());
            FinanceDb.execute(this, "insert into part_std_cost (CorpNo_,YM_,PartCode_,BomLevel_,MaterialUP_,WorkUP_,MakeUP_,"
                    + "OtherUP_,TotalUP_,LastCost_,CostRate_,Type_,IsCal_,ErrorCount_) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    getCorpNo(), ym, item.getKey(), cost.getInt("BomLevel_"), cost.getDouble("MaterialUP_"), cost.getDouble("WorkUP_"),
                    cost.getDouble("MakeUP_"), cost.getDouble("OtherUP_"), cost.getDouble("TotalUP_"), last,
                    last == 0 ? 0 : Math.abs(cost.getDouble("TotalUP_") - last) * 100 / last, cost.getInt("BomLevel_") > 0 ? 1 : 0,
                    true, cost.getInt("ErrorCount_"));
            // Only made products get their price overwritten; purchased ones keep InUP_.
            if (dataIn().head().getBoolean("CalCostUPToInUP") && cost.getInt("BomLevel_") > 0)
                FinanceDb.execute(this, "update partinfo set InUP_=? where CorpNo_=? and Code_=?", cost.getDouble("TotalUP_"),
                        getCorpNo(), item.getKey());
        }
        return true;
    }

    /** The cost row of the product, calculated once (null for an unknown product). */
    private DataRow calc(String code, MysqlQuery parts) {
        DataRow cost = costs.get(code);
        // Done_ marks a row already calculated in this run; an unknown code answers null.
        if (cost != null && cost.exists("Done_") || !costs.containsKey(code))
            return cost;
        if (cost == null)
            costs.put(code, cost = new DataRow());
        // Loop: the row is marked level 10 with error 1 and not Done_. Every product above it
        // reaches level 10 and inherits the error.
        if (!open.add(code))
            return cost.setValue("ErrorCount_", 1).setValue("BomLevel_", 10);
        double material = 0;
        int level = 0, error = 0;
        Map<String, Double> bill = boms.get(code);
        if (bill == null) {
            // No bill means purchased: its InUP_, or 0 when partinfo lacks it.
            material = parts.locate("Code_", code) ? parts.getDouble("InUP_") : 0;
        } else {
            for (Map.Entry<String, Double> line : bill.entrySet()) {
                DataRow child = calc(line.getKey(), parts);
                if (child == null)
                    continue;
                // Quantity times the material's total: 2 of a material at 3.5 adds 7.
                material += child.getDouble("TotalUP_") * line.getValue();
                level = Math.max(level, child.getInt("BomLevel_") + 1);
                error = Math.max(error, child.getInt("ErrorCount_"));
            }
        }
        // Removed after the children, so two branches sharing a material are not taken for a loop.
        open.remove(code);
        // Deeper than 9 levels is an error; the stored level is capped at 10.
        if (level > 9)
            error = 1;
        // The labour, overhead and other costs come from the month row loaded in batchCalStdCost.
        double total = material + cost.getDouble("WorkUP_") + cost.getDouble("MakeUP_") + cost.getDouble("OtherUP_");
        return cost.setValue("MaterialUP_", material).setValue("TotalUP_", total).setValue("BomLevel_", Math.min(level, 10))
                .setValue("ErrorCount_", error).setValue("Done_", true);
    }
}
