// Replacement for the outside framework's cn.cerc.mis.excel.input.ColumnValidateException: a cell of an imported
// sheet that does not fit its column.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    /** row: the sheet row, counted from 1; col: the column index, counted from 0. */
    public ColumnValidateException(String message, int row, int col) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
