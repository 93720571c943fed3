package site.obvoro.common.ui;

import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.IMenuBar;
import site.obvoro.common.core.TBType;

/**
 * The menu bar of a page (in its header): the documents the user fills from the shopping list, as
 * ShoppingImpl.write records them, each a link to its page with its number of lines. The actions that
 * add lines to such a document hand the new bar to the page's script.
 */
@Component
public class MenuBar implements IMenuBar {

    @Override
    public String buildMenusBar(AbstractForm form) {
        MysqlQuery query = new MysqlQuery(form);
        // One link per shopping row of this corporation and user.
        query.add("select TB_,TBNo_,Num_ from %s", "shopping");
        query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("UserCode_", form.getUserCode()).build();
        query.openReadonly();
        HtmlWriter html = new HtmlWriter();
        html.print("<nav class='menuBar'>");
        while (query.fetch()) {
            TBType tb = TBType.of(query.getString("TB_"));
            String tbNo = query.getString("TBNo_");
            // The number is escaped both in the query string and in the text. The page and title
            // come from TBType, and Num_ is the number of lines.
            html.print("<a href='%s?tbNo=%s'>%s %s (%s)</a> ", tb.detailUrl(), UIComponent.escape(tbNo), tb.title(),
                    UIComponent.escape(tbNo), query.getInt("Num_"));
        }
        html.print("</nav>");
        return html.toString();
    }
}
