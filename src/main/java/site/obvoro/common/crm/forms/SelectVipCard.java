/*
 * Member-card picker: it lists the cards of the customer whose code is cusCode in the buffer, and
 * hands the chosen card number back under the name cardNo.
 */
package site.obvoro.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.other.SelectForm;

/** The member picker (vipcard of the customer cusCode in the buffer): the chosen card goes to selectTarget as cardNo. */
@Permission("users")
@Component
@Scope("prototype")
public class SelectVipCard extends SelectForm {

    public SelectVipCard() {
        // Passes SelectForm the table, the return name cardNo, the title and the fields Code_,
        // Name_ and Phone_.
        super("vipcard", "cardNo", "请选择会员", "Code_", "Name_", "Phone_");
    }

    /**
     * Only the customer filter is added here; unlike the customer picker, no Disable_ or status
     * condition applies.
     */
    @Override
    protected void where(SqlWhere where, MemoryBuffer buff) {
        where.eq("CusCode_", buff.getString("cusCode"));
    }

    /**
     * Three equal-width columns, in the order of the fields given to the constructor.
     */
    @Override
    protected void addColumns(DataGrid grid) {
        new StringField(grid, "会员卡号", "Code_", 6);
        new StringField(grid, "会员姓名", "Name_", 6);
        new StringField(grid, "手机号码", "Phone_", 6);
    }
}
