/*
 * Supplier picker form built on SelectForm: it reads supinfo, returns the chosen supplier's code,
 * and lists the code, short name, full name, contact and phone.
 */
package site.obvoro.common.scm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.other.SelectForm;

/** The supplier picker (supinfo, those in use): the chosen supplier goes to selectTarget as code. */
@Permission("users")
@Component
@Scope("prototype")
public class SelectSupInfo extends SelectForm {

    public SelectSupInfo() {
        super("supinfo", "code", "请选择供应商", "Code_", "ShortName_", "Name_");
    }

    /**
     * Adds a condition to the query so that disabled suppliers never appear, whatever the buffer
     * holds.
     */
    @Override
    protected void where(SqlWhere where, MemoryBuffer buff) {
        where.eq("Disable_", false);
    }

    @Override
    protected void addColumns(DataGrid grid) {
        // The grid shows the columns in the order of these calls.
        new StringField(grid, "供应商代码", "Code_", 5);
        new StringField(grid, "供应商简称", "ShortName_", 6);
        new StringField(grid, "供应商全称", "Name_", 10);
        new StringField(grid, "联系人", "Contact_", 4);
        new StringField(grid, "电话", "Tel1_", 5);
    }
}
