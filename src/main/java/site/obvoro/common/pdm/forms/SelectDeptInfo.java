/*
 * Configures the shared SelectForm picker for departments with a filter and three grid columns.
 */
package site.obvoro.common.pdm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.other.SelectForm;

/** The department picker (dept, those in use): the chosen department goes to selectTarget as deptCode. */
@Permission("users")
@Component
@Scope("prototype")
public class SelectDeptInfo extends SelectForm {

    public SelectDeptInfo() {
        super("dept", "deptCode", "请选择部门", "Code_", "Name_", "ShortName_");
    }

    /**
     * Applied to the picker's query, so departments with Disable_ true never appear.
     */
    @Override
    protected void where(SqlWhere where, MemoryBuffer buff) {
        where.eq("Disable_", false);
    }

    @Override
    protected void addColumns(DataGrid grid) {
        // The last argument is the column width given to StringField: code 5, name 8, remark 10.
        new StringField(grid, "部门代码", "Code_", 5);
        new StringField(grid, "部门名称", "Name_", 8);
        new StringField(grid, "备注", "Remark_", 10);
    }
}
