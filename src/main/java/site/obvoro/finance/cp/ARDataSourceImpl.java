/*
 * Single-method contract: implementations return a UIUrl form for the given owner component.
 */
package site.obvoro.finance.cp;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

public interface ARDataSourceImpl {

    UIUrl getForm(UIComponent owner);

}
