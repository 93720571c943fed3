package site.obvoro.common.stock.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * Stock look-ups for other modules: the products (partinfo) and their stock per warehouse (partstock: CWCode_,
 * PartCode_, Stock_); stock is valued at the product's cost price CostUP_.
 */
@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /** The product Code_ (one row). */
    public boolean download() {
        MysqlQuery query = parts(DataRow.of("Code_", dataIn().head().getString("Code_")));
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** Stock by product class: by Class1_, within a Class1_ by Class2_, within both by Class3_. */
    public boolean Search_StockTotal_1() {
        DataRow headIn = dataIn().head();
        String group = !headIn.hasValue("Class1_") ? "p.Class1_" : !headIn.hasValue("Class2_") ? "p.Class2_" : "p.Class3_";
        return total(group, headIn);
    }

    /** Stock by brand. */
    public boolean Search_StockTotal_2() {
        return total("p.Brand_", new DataRow());
    }

    /** Stock by product of the brand Brand_. */
    public boolean Search_StockTotal_2_detail() {
        return total("p.Code_", DataRow.of("Brand_", dataIn().head().getString("Brand_")));
    }

    /** Stock by warehouse. */
    public boolean Search_StockTotal_3() {
        return total("s.CWCode_", new DataRow());
    }

    /**
     * The standard costs of month YM_ (part_std_cost, see TAppTaskBOM) of the products of class Class1_/2_/3_ matching
     * SearchText_, of BOM level Level_, only the abnormal ones with ErrorCount_.
     */
    public boolean downProductCost() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select s.*,p.Desc_,p.Spec_,p.Unit_ from part_std_cost s");
        query.add("inner join partinfo p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_");
        SqlWhere where = query.addWhere().eq("s.CorpNo_", getCorpNo()).eq("s.YM_", headIn.getString("YM_"));
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq("p." + field, headIn.getString(field));
        if (headIn.hasValue("Level_"))
            where.eq("s.BomLevel_", headIn.getInt("Level_"));
        if (headIn.getBoolean("ErrorCount_"))
            where.eq("s.ErrorCount_", 1);
        where.build();
        if (headIn.hasValue("SearchText_"))
            query.add("and " + AddSearch("p", headIn.getString("SearchText_")));
        query.add("order by s.BomLevel_,s.PartCode_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** Sets the purchase price InUP_ of each product PartCode_ of the rows. */
    public boolean updatePartStockInUP() throws DataValidateException {
        for (DataRow row : dataIn()) {
            DataValidateException.stopRun("商品料号不能为空！", !row.hasValue("PartCode_"));
            MysqlQuery query = parts(DataRow.of("Code_", row.getString("PartCode_")));
            DataValidateException.stopRun(String.format("商品料号 %s 不存在！", row.getString("PartCode_")), query.eof());
            query.edit().setValue("InUP_", row.getDouble("InUP_")).post();
        }
        return true;
    }

    /**
     * Rows Code_ (the group), Num_ (products), Count_ (products in stock), Stock_ (quantity), Amount_, AmountPercent_, and a
     * row 合计.
     */
    private boolean total(String group, DataRow filter) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select %s as Code_,count(distinct p.Code_) as Num_,count(distinct case when s.Stock_>0 then p.Code_ end) as Count_,",
                group);
        query.add("sum(s.Stock_) as Stock_,sum(s.Stock_*p.CostUP_) as Amount_");
        query.add("from partstock s inner join partinfo p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_");
        SqlWhere where = query.addWhere().eq("s.CorpNo_", getCorpNo());
        for (String field : new String[] { "Class1_", "Class2_", "Brand_" })
            if (filter.hasValue(field))
                where.eq("p." + field, filter.getString(field));
        where.build();
        query.add("group by %s order by %s", group, group);
        query.openReadonly();
        double num = 0, count = 0, stock = 0, amount = 0;
        for (DataRow row : query) {
            num += row.getDouble("Num_");
            count += row.getDouble("Count_");
            stock += row.getDouble("Stock_");
            amount += row.getDouble("Amount_");
        }
        for (DataRow row : query)
            dataOut().append().copyRecord(row)
                    .setValue("AmountPercent_", amount == 0 ? 0 : Math.round(row.getDouble("Amount_") * 10000 / amount) / 100.0);
        dataOut().append().setValue("Code_", "合计").setValue("Num_", num).setValue("Count_", count).setValue("Stock_", stock)
                .setValue("Amount_", amount).setValue("AmountPercent_", amount == 0 ? 0 : 100);
        return true;
    }

    private MysqlQuery parts(DataRow filter) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from partinfo p");
        SqlWhere where = query.addWhere().eq("p.CorpNo_", getCorpNo());
        for (String field : new String[] { "Code_", "Class1_", "Class2_", "Class3_" })
            if (filter.hasValue(field))
                where.eq("p." + field, filter.getString(field));
        where.build();
        if (filter.hasValue("SearchText_"))
            query.add("and " + AddSearch("p", filter.getString("SearchText_")));
        query.add("order by p.Code_");
        return query.open();
    }

    /**
     * The SQL condition that finds products (alias.Code_, Desc_, Spec_ or PYCode_) containing each
     * word of the search text: "(... or ...) and (... or ...)"; "1=1" for no words.
     */
    public static String AddSearch(String alias, String searchText) {
        List<String> terms = new ArrayList<>();
        for (String word : searchText.trim().split("\\s+")) {
            if (word.isEmpty())
                continue;
            String text = word.replace("\\", "\\\\").replace("'", "''").replace("%", "\\%");
            List<String> any = new ArrayList<>();
            for (String field : new String[] { "Code_", "Desc_", "Spec_", "PYCode_" })
                any.add(String.format("%s.%s like '%%%s%%'", alias, field, text));
            terms.add("(" + String.join(" or ", any) + ")");
        }
        return terms.isEmpty() ? "1=1" : String.join(" and ", terms);
    }
}
