package site.obvoro.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.other.SelectForm;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity.HandleStatusEnum;

/**
 * The complaint picker (customer_complaint_h): the unhandled complaints of the customer cusCode with the plan
 * plan_ in the buffer; the chosen one is added to the adjustment being edited (TFrmPaid&lt;tb&gt;.ksAppendBody, tbNo),
 * then the user goes back to proirPage.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectTranKS extends SelectForm {
    /**
     * Set in where and read in link, so where must run before any row is linked.
     */
    private String tb;
    private String proirPage;

    public SelectTranKS() {
        super("customer_complaint_h", "tbNo", "请选择要导入的客诉单", "tb_no_", "part_code_", "src_no_");
    }

    @Override
    protected void where(SqlWhere where, MemoryBuffer buff) {
        // Only unhandled complaints of this customer and plan are offered.
        tb = buff.getString("tb");
        proirPage = buff.getString("proirPage");
        where.eq("cus_code_", buff.getString("cusCode")).eq("plan_", buff.getString("plan_"))
                .eq("handle_status_", HandleStatusEnum.未处理);
    }

    @Override
    protected String link(String target, DataRow record) {
        // For tb "AR" this posts to TFrmPaidAR.ksAppendBody; the page moves to proirPage after the
        // alert, whatever the answer says.
        return String.format("javascript:postJson('TFrmPaid%s.ksAppendBody', {tbNo: '%s'}, function (answer) "
                + "{ alert(answer.msg); location.href = '%s'; })", tb, record.getString("tb_no_"), proirPage);
    }

    @Override
    protected void addColumns(DataGrid grid) {
        new StringField(grid, "客诉单号", "tb_no_", 6);
        new StringField(grid, "销售单号", "src_no_", 6);
        new StringField(grid, "商品编号", "part_code_", 6);
    }
}
