package site.obvoro.common.stock.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;

/**
 * 进销存分析: the stock movement of products (with their Desc_, Spec_) in a period, from the effective purchase documents (trana2h/trana2b:
 * AB 进货, BG 退货) and sales documents (tranb1h/tranb1b: BC 销售; tranb2h/tranb2b: BE 销售, AG and AI 退回); the
 * closing stock is the current stock (partstock) less what moved after the period.
 */
@Component
@Scope("prototype")
public class TAppInOutBalanceAnalysis extends CustomService {
    /**
     * The three selects must keep the same columns in the same order for union all. Dir_ is 1 for
     * purchase lines (trana2) and -1 for sales lines (tranb1, tranb2).
     */
    private static final String MOVES = "select h.CorpNo_,h.Status_,b.PartCode_,h.TB_,h.TBDate_,h.TBNo_,b.It_,b.Num_,b.Remark_,"
            + "1 as Dir_ from trana2h h inner join trana2b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
            + " union all select h.CorpNo_,h.Status_,b.PartCode_,h.TB_,h.TBDate_,h.TBNo_,b.It_,b.Num_,b.Remark_,"
            + "-1 as Dir_ from tranb1h h inner join tranb1b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
            + " union all select h.CorpNo_,h.Status_,b.PartCode_,h.TB_,h.TBDate_,h.TBNo_,b.It_,b.Num_,b.Remark_,"
            + "-1 as Dir_ from tranb2h h inner join tranb2b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_";
    /**
     * Types whose stock effect runs against their side's Dir_: BG takes stock out on the purchase
     * side, and AG and AI bring it back on the sales side.
     */
    private static final List<String> RETURNS = List.of("BG", "AG", "AI");

    /**
     * Per product bought from SupCode_ in TBDate_From..TBDate_To (CusPart_ = our code, PartCode_ = its code at the
     * supplier): InitStock_, InNum_, InBackNum_, OutNum_, OutBackNum_, OtherNum (other documents: in +, out -), Stock_; and
     * last a row of the totals.
     */
    public boolean Search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("供应商不允许为空！", !headIn.hasValue("SupCode_"));
        String from = headIn.getString("TBDate_From"), to = headIn.getString("TBDate_To");
        MysqlQuery parts = new MysqlQuery(this);
        parts.add("select distinct b.PartCode_,ifnull(c.CusPart_,'') as CusPart_,ifnull(p.Desc_,'') as Desc_,ifnull(p.Spec_,'') as Spec_");
        parts.add("from trana2h h");
        parts.add("inner join trana2b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        parts.add("left join part_cus c on c.CorpNo_=h.CorpNo_ and c.CusCode_=h.SupCode_ and c.PartCode_=b.PartCode_");
        parts.add("left join partinfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_");
        parts.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.SupCode_", headIn.getString("SupCode_"))
                .eq("h.Status_", TBStatusEnum.已生效.ordinal()).between("h.TBDate_", day(from), day(to)).build();
        parts.add("order by b.PartCode_");
        String[] fields = { "InitStock_", "InNum_", "InBackNum_", "OutNum_", "OutBackNum_", "OtherNum", "Stock_" };
        double[] totals = new double[fields.length];
        for (DataRow part : parts.openReadonly()) {
            String code = part.getString("PartCode_");
            double in = 0, inBack = 0, out = 0, outBack = 0, other = 0, later = 0;
            MysqlQuery moves = moves(code);
            for (DataRow move : moves) {
                double num = move.getDouble("Num_");
                // Stock effect of the line. For example AB +1, BG -1, BC and BE -1, AG and AI +1,
                // so an AG line of 3 adds 3.
                double sign = move.getInt("Dir_") * (RETURNS.contains(move.getString("TB_")) ? -1 : 1);
                String date = day(move.getString("TBDate_"));
                // Moves after the period go into later, which rolls today's stock back to the
                // period end. Dates compare as yyyy-MM-dd text.
                if (date.compareTo(day(to)) > 0)
                    later += sign * num;
                else if (date.compareTo(day(from)) >= 0)
                    switch (move.getString("TB_")) {
                    case "AB" -> in += num;
                    case "BG" -> inBack += num;
                    case "BC", "BE" -> out += num;
                    case "AG", "AI" -> outBack += num;
                    default -> other += sign * num;
                    }
            }
            MysqlQuery now = new MysqlQuery(this);
            now.add("select sum(Stock_) as Stock_ from partstock");
            now.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", code).build();
            // Closing stock is current stock less later moves. For example, stock 50 with 5 sold
            // after the period (later = -5) gives 55.
            double stock = now.openReadonly().getDouble("Stock_") - later;
            // Opening stock undoes the period. For example, closing 55 with in 20, inBack 2, out
            // 10, outBack 1 and other 0 gives 55 - 20 + 2 + 10 - 1 = 46.
            double[] values = { stock - in + inBack + out - outBack - other, in, inBack, out, outBack, other, stock };
            dataOut().append().setValue("CusPart_", code).setValue("PartCode_", part.getString("CusPart_"))
                    .setValue("Desc_", part.getString("Desc_")).setValue("Spec_", part.getString("Spec_"));
            for (int i = 0; i < fields.length; i++) {
                dataOut().setValue(fields[i], values[i]);
                totals[i] += values[i];
            }
        }
        // The totals row is added even when no product matches, and then all its values are 0.
        dataOut().append().setValue("PartCode_", "合计");
        for (int i = 0; i < fields.length; i++)
            dataOut().setValue(fields[i], totals[i]);
        return true;
    }

    /** The lines of other documents (not purchase, sale or their returns) of PartCode_ in TBDate_From..TBDate_To. */
    public boolean SearchOther() {
        DataRow headIn = dataIn().head();
        for (DataRow move : moves(headIn.getString("PartCode_"))) {
            String date = day(move.getString("TBDate_"));
            // Leaves out the six purchase and sales types and keeps only lines dated within the
            // period, both bounds included.
            if (!List.of("AB", "BG", "BC", "BE", "AG", "AI").contains(move.getString("TB_"))
                    && date.compareTo(day(headIn.getString("TBDate_From"))) >= 0
                    && date.compareTo(day(headIn.getString("TBDate_To"))) <= 0)
                dataOut().append().copyRecord(move);
        }
        return true;
    }

    /** The yyyy-MM-dd part of a date or date-time text. */
    private static String day(String text) {
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

    /** The stock moves of the product (with its Desc_, Spec_) in effective documents (Dir_ 1 = purchase side, -1 = sales side), by date. */
    private MysqlQuery moves(String partCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select m.*,ifnull(p.Desc_,'') as Desc_,ifnull(p.Spec_,'') as Spec_ from (" + MOVES + ") m");
        query.add("left join partinfo p on p.CorpNo_=m.CorpNo_ and p.Code_=m.PartCode_");
        query.addWhere().eq("m.CorpNo_", getCorpNo()).eq("m.Status_", TBStatusEnum.已生效.ordinal()).eq("m.PartCode_", partCode).build();
        query.add("order by m.TBDate_,m.TBNo_,m.It_");
        return query.openReadonly();
    }
}
