/*
 * Builds the employee picker over p_hr. The constructor hands SelectForm the table, the target
 * field workerCode, the title and the columns Code_, Name_ and Mobile_. where limits the rows, and
 * addColumns lays out the grid shown to the user.
 */
package site.obvoro.common.hr.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.other.SelectForm;

/** The employee picker (p_hr, WorkStatus_ 1 = 在职中): the chosen employee goes to selectTarget as workerCode. */
@Permission("users")
@Component
@Scope("prototype")
public class SelectStaff extends SelectForm {

    public SelectStaff() {
        super("p_hr", "workerCode", "请选择员工", "Code_", "Name_", "Mobile_");
    }

    /**
     * Only WorkStatus_ 1 passes, so employees left at the entity default of 0 never appear.
     */
    @Override
    protected void where(SqlWhere where, MemoryBuffer buff) {
        where.eq("WorkStatus_", 1);
    }

    @Override
    protected void addColumns(DataGrid grid) {
        new StringField(grid, "员工代码", "Code_", 5);
        new StringField(grid, "员工姓名", "Name_", 6);
        // The department column is shown here but is not among the columns passed to the
        // constructor.
        new StringField(grid, "部门代码", "DeptCode_", 5);
        new StringField(grid, "手机号码", "Mobile_", 6);
    }
}
