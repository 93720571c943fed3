package site.obvoro.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.other.SelectForm;

/**
 * The customer picker (cusinfo, those in use): salesMode in the buffer keeps the customers of that sales mode
 * (0 批发, 1 零售; -2 all); the chosen customer goes to selectTarget as code.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectCusInfo extends SelectForm {

    public SelectCusInfo() {
        super("cusinfo", "code", "请选择客户", "Code_", "ShortName_", "Name_");
    }

    /**
     * Disabled customers never show, whatever salesMode asks for.
     */
    @Override
    protected void where(SqlWhere where, MemoryBuffer buff) {
        where.eq("Disable_", false);
        // An empty salesMode or -2 leaves the mode open; any other value must be an integer, or
        // parseInt throws NumberFormatException.
        String salesMode = buff.getString("salesMode");
        if (!"".equals(salesMode) && !"-2".equals(salesMode))
            where.eq("SalesMode_", Integer.parseInt(salesMode));
    }

    @Override
    protected void addColumns(DataGrid grid) {
        new StringField(grid, "客户代码", "Code_", 5);
        new StringField(grid, "客户简称", "ShortName_", 6);
        new StringField(grid, "客户全称", "Name_", 10);
        // The labels go by position, 0 批发 and 1 零售, matching the SalesMode ordinals.
        new RadioField(grid, "销售模式", "SalesMode_", 3).add("批发", "零售");
        new StringField(grid, "联系人", "Contact_", 4);
        new StringField(grid, "电话", "Tel1_", 5);
    }
}
