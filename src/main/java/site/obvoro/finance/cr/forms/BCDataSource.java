/*
 * Supplies the link, labelled "商品销售与退货" and pointing at the FrmTranCRBill.selectCR route, that
 * this receivable data source contributes to the owner component.
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.stereotype.Component;

import site.obvoro.finance.cp.ARDataSourceImpl;

@Component
public class BCDataSource implements ARDataSourceImpl {
    @Override
    public UIUrl getForm(UIComponent owner) {
        return new UIUrl(owner).setText("商品销售与退货").setSite("FrmTranCRBill.selectCR");
    }
}
