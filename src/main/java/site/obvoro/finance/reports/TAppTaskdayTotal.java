/*
 * For each day it asks GetDetail per amount field, adds the values into a per-object map, then
 * deletes the company's TodayTotal rows for that date and appends one row per object, so rerunning
 * a range replaces rather than adds.
 */
package site.obvoro.finance.reports;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.finance.FinanceServices;

/**
 * 营业统计分析执行统计: builds the day totals (table TodayTotal) of each day between TBDate_From and
 * TBDate_To, one row a day and object (ObjType_, ObjCode_, its name in Subject_), with each amount
 * summed from the documents that TAppTodayTotal.GetDetail lists for it.
 */
@Component
@Scope("prototype")
public class TAppTaskdayTotal extends CustomService {

    public boolean reset() {
        Datetime day = dataIn().head().getFastDate("TBDate_From");
        Datetime to = dataIn().head().getFastDate("TBDate_To");
        // Both ends count: From equal to To runs once, and To before From runs no day and returns
        // true with TodayTotal unchanged.
        for (; day.getDate().compareTo(to.getDate()) <= 0; day = day.inc(DateType.Day, 1)) {
            Map<String, Map<String, Double>> objects = new LinkedHashMap<>();
            Map<String, DataRow> names = new LinkedHashMap<>();
            for (String field : new String[] { "BCAmount_", "BEAmount_", "RAAmount_", "RBAmount_", "AGAmount_", "ARAmount_",
                    "ABAmount_", "BGAmount_", "APAmount_", "PAAmount_", "PBAmount_", "FYAmount_", "BAAmount_", "ADAmount_" }) {
                DataSet rows = FinanceServices.TAppTodayTotal.GetDetail.callLocal(this, DataRow.of("FieldCode", field,
                        "TBDateFrom", day.getDate(), "TBDateTo", day.getDate(), "ObjType", 0, "ObjCode", "")).dataOut();
                for (rows.first(); rows.fetch();) {
                    // A type of 2 and code C01 give the key 2`C01, so the same code under another
                    // type is a different object.
                    String key = rows.getInt("ObjType_") + "`" + rows.getString("ObjCode_");
                    // First row met per object supplies its type, code and ObjName_; later rows'
                    // names are ignored.
                    names.putIfAbsent(key, rows.current());
                    // Values add per field, so rows of 100 and 50 for one object make 150; a field
                    // with no row stays unset on the appended row.
                    objects.computeIfAbsent(key, k -> new LinkedHashMap<>()).merge(field, rows.getDouble("Value_"), Double::sum);
                }
            }
            String date = day.getDate();
            MysqlQuery total = new MysqlQuery(this);
            total.add("select * from TodayTotal");
            total.addWhere().eq("CorpNo_", getCorpNo()).eq("TBDate_", date).build();
            total.open();
            // Ends because each delete removes the current row; objects that had totals before but
            // no rows now simply vanish.
            while (!total.eof())
                total.delete();
            objects.forEach((key, amounts) -> {
                DataRow obj = names.get(key);
                total.append().setValue("CorpNo_", getCorpNo()).setValue("TBDate_", date).setValue("ObjType_", obj.getInt("ObjType_"))
                        .setValue("ObjCode_", obj.getString("ObjCode_")).setValue("Subject_", obj.getString("ObjName_"))
                        .setValue("AppUser_", getUserCode());
                amounts.forEach(total::setValue);
                total.post();
            });
        }
        return true;
    }
}
