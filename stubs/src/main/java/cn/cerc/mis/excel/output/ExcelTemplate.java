// Replacement for the outside framework's excel template: file name, columns and data of an Excel sheet (jxl).
package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class ExcelTemplate {
    private String fileName = "export";
    private final List<Column> columns = new ArrayList<>();
    private DataSet dataSet = new DataSet();

    /** Writes the captions in the first row, then one row per data row (numbers as numbers). */
    public void output(WritableSheet sheet) throws WriteException {
        for (int col = 0; col < columns.size(); col++) {
            sheet.addCell(new Label(col, 0, columns.get(col).getName()));
            sheet.setColumnView(col, Math.max(8, columns.get(col).getWidth()));
        }
        int row = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            row++;
            for (int col = 0; col < columns.size(); col++) {
                Column column = columns.get(col);
                column.setRecord(dataSet.current());
                Object value = column.getValue();
                if (value instanceof Number number)
                    sheet.addCell(new jxl.write.Number(col, row, number.doubleValue()));
                else
                    sheet.addCell(new Label(col, row, value == null ? "" : value.toString()));
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
