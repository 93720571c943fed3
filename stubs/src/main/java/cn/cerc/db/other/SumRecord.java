// Replacement for the outside framework's cn.cerc.db.other.SumRecord: column totals of a data set.
package cn.cerc.db.other;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/** A row holding, for each added field, the sum of that field over every row of the data set (0 when it has none). */
public class SumRecord extends DataRow {
    private final DataSet dataSet;
    private final List<String> sumFields = new ArrayList<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            if (!sumFields.contains(field))
                sumFields.add(field);
        return this;
    }

    /** Adds up the fields over all rows; the data set's cursor does not move. */
    public SumRecord run() {
        for (String field : sumFields) {
            BigDecimal total = BigDecimal.ZERO;
            for (DataRow row : dataSet.records())
                total = total.add(row.getBigDecimal(field));
            setValue(field, total.doubleValue());
        }
        return this;
    }

    /** With append, the sums also go into a new row at the end of the data set, which becomes the current row. */
    public SumRecord run(boolean append) {
        run();
        if (append) {
            DataRow row = dataSet.createDataRow();
            sumFields.forEach(field -> row.setValue(field, getValue(field)));
            dataSet.last();
        }
        return this;
    }
}
