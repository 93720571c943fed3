package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Tells that a list has no data. */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        // Fixed output: no root element, id or class of this component is written.
        html.println("<div class='noData'>暂无数据</div>");
    }
}
