package site.obvoro.common.mall;

import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.ui.mvc.IMenuBar;

import site.obvoro.common.core.TBType;

/**
 * The menu bar that the actions changing a document's lines hand back (value "menu"): a link to each document
 * the user is filling (what ShoppingImpl recorded), with its number of lines.
 */
@Component
public class ShoppingMenuBar implements IMenuBar {

    @Override
    public String buildMenusBar(AbstractForm form) {
        MysqlQuery query = new MysqlQuery(form);
        query.add("select * from %s", "shopping");
        query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("UserCode_", form.getUserCode()).build();
        query.add("order by TB_");
        query.openReadonly();
        StringBuilder html = new StringBuilder();
        while (query.fetch()) {
            TBType tb = TBType.of(query.getString("TB_"));
            html.append(String.format("<a href='%s?tbNo=%s'>%s(%d)</a>", tb.detailUrl(), query.getString("TBNo_"), tb.title(),
                    query.getInt("Num_")));
        }
        return html.toString();
    }
}
