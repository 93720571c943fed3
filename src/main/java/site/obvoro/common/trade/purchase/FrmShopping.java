package site.obvoro.common.trade.purchase;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.ui.page.JspPageDialog;

/**
 * Takes the items ticked on a 选择物品 page into the user's open document of the type tb: the document that
 * ShoppingImpl.write recorded, through the ShoppingForm that shows it (the form of TBType.detailUrl, whose
 * "&lt;form&gt;.modify" buffer is pointed at it). postPartCode (js/base/product/TWebGatherProducts-2.js) posts tb,
 * the codes (partCode, one a ticked row) and the quantity of each (num). Answers result, message, num (the
 * document's number of lines) and url (the page to show next).
 */
@Permission("users")
@Component
@Scope("prototype")
public class FrmShopping extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        return appendBody();
    }

    public IPage appendBody() throws Exception {
        JsonPage page = new JsonPage(this);
        TBType tb = TBType.of(getRequest().getParameter("tb"));
        // An empty string here means the user has no open document of this type.
        String tbNo = Application.getBean(this, ShoppingImpl.class).read(tb);
        String detail = tb.detailUrl();
        // The bean name is the part of detailUrl before its first '.'. A url without a '.' makes
        // substring throw.
        Object form = Application.getBean(this, detail.substring(0, detail.indexOf('.')));
        if ("".equals(tbNo) || !(form instanceof ShoppingForm shoppingForm))
            return page.setResultMessage(false, String.format("您没有可添加物品的%s", tb.title()));
        // This is set before appendBody runs, so the form works on this document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), detail)) {
            buff.setValue("tbNo", tbNo);
        }
        // One quantity applies to every ticked code. A missing num makes parseDouble throw.
        double num = Double.parseDouble(getRequest().getParameter("num"));
        List<ShopRecord> items = new ArrayList<>();
        String[] codes = getRequest().getParameterValues("partCode");
        // With no ticked codes, the form still gets called, with an empty list.
        if (codes != null)
            for (String code : codes)
                items.add(new ShopRecord(code, num));

        StringBuilder message = new StringBuilder();
        // These are the defaults. The handle below overwrites them only if the form reports a
        // result or a page.
        page.put("result", false).put("url", detail);
        shoppingForm.appendBody(new JspPageDialog((AbstractForm) form), new ShoppingHandle() {
            @Override
            public void addMessage(String text) {
                message.append(text);
            }

            @Override
            public void setResult(boolean result) {
                page.put("result", result);
            }

            @Override
            public void setNum(int lines) {
                page.put("num", lines);
            }

            @Override
            public void setRedirectPage(String url) {
                page.put("url", url);
            }
        }, items);
        // Messages are concatenated in the order the form reported them, with no separator.
        return page.put("message", message.toString());
    }
}
