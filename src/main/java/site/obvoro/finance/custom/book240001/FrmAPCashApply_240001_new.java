/*
 * For corporation 240001, adds a "管理编号" link column bound to ManageNo_ to the FrmAPCashApply grid.
 * Both the normal layout and the phone layout get the column.
 */
package site.obvoro.finance.custom.book240001;

import cn.cerc.ui.grid.DataGrid;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.ui.TBLinkField;
import site.obvoro.finance.ap.forms.FrmAPCashApply;

@Component
public class FrmAPCashApply_240001_new implements FrmAPCashApply.FrmAPCashApply_modifyImpl {

    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    @Override
    public void modify_addColumn(DataGrid dataGrid) {
        // In the normal layout the field is only constructed against the grid.
        new TBLinkField(dataGrid, "管理编号", "ManageNo_");
    }

    @Override
    public void modify_addIsPhoneColumn(DataGrid dataGrid) {
        // In the phone layout the field is placed as an item on a newly added grid line.
        dataGrid.addLine().addItem(new TBLinkField(dataGrid, "管理编号", "ManageNo_"));
    }
}
