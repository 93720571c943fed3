package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportResult;

/**
 * A form that takes rows from an uploaded Excel file (see ImportExcelPage): before the first row,
 * once per row, and after the last row.
 */
public interface IimportExcel {

    /** The import page (ImportExcelPage.show), which also takes the uploaded file. */
    IPage importExcel() throws Exception;

    /**
     * Called once, before the first row.
     */
    void importBefore(IHandle handle) throws Exception;

    /**
     * Called once per row of the file.
     */
    ImportResult importExecute(IHandle handle, DataRow current);

    /**
     * Called once after the last row, with all rows, the imported file and the result to report.
     */
    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception;
}
