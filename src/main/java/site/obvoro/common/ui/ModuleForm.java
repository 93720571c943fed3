package site.obvoro.common.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReport;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.IVuiReportGroup;
import site.obvoro.common.core.IVuiReportLine;
import site.obvoro.common.core.IVuiReportPie;

/**
 * The page of a module: its readme, its menu (the forms {@link #loadMenuOrder(List)} lists, in that
 * order) and its cards. The cards are the {@link CardGroup} services of this module, of the modules
 * that the menu's forms belong to, and of the deprecated modules whose menus share an entry with
 * this one (their work moved here); each card shows the output of its service, called when the page
 * is built, if the session holds the service's permission.
 */
public abstract class ModuleForm extends CustomForm {
    @Autowired
    private ApplicationContext context;
    /** Screens whose execute() gives no page, entered at the action that FrmChargeTranBU's menu links. */
    private static final Map<String, String> ENTRIES = Map.of("FrmChargeTranBU2", "FrmChargeTranBU2.importExcel");

    /** One line telling what the module is for. */
    public abstract String getModuleReadme();

    /**
     * Adds the entries of the module's menu ("FrmX" or "FrmX.method") in display order: here the
     * screens that name this module in their Webform, by menu group; a module may add more after them.
     */
    public void loadMenuOrder(List<String> menus) {
        // getUserClass reads the annotation from the real class behind a proxy. Without a Webform
        // no screens are added.
        Webform self = ClassUtils.getUserClass(this).getAnnotation(Webform.class);
        webforms().entrySet().stream()
                .filter(e -> self != null && e.getValue().module().equals(self.module())
                        && e.getValue().group() != MenuGroupEnum.管理模组)
                .sorted(Comparator.comparing((Map.Entry<String, Webform> e) -> e.getValue().group())
                        .thenComparing(Map.Entry::getKey))
                .forEach(e -> menus.add(ENTRIES.getOrDefault(e.getKey(), e.getKey())));
    }

    /** The screens of the program: the simple class name of each Webform bean, with its Webform. */
    private Map<String, Webform> webforms() {
        Map<String, Webform> webforms = new HashMap<>();
        for (String name : context.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> type = ClassUtils.getUserClass(context.getType(name));
            // Keyed by simple name: of two screens with the same simple name, only one is kept.
            webforms.put(type.getSimpleName(), type.getAnnotation(Webform.class));
        }
        return webforms;
    }

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getContent().setId("module");
        Map<String, Webform> webforms = webforms();
        List<String> loaded = new ArrayList<>();
        loadMenuOrder(loaded);
        // each entry once, and only those that name a screen of this program
        List<String> menus = new ArrayList<>(new LinkedHashSet<>(loaded));
        // The method part is cut off to find the screen, so "FrmX.method" stays only if FrmX is a
        // screen.
        menus.removeIf(menu -> !webforms.containsKey(menu.split("\\.")[0]));
        Set<String> groups = new LinkedHashSet<>();
        Webform self = getClass().getAnnotation(Webform.class);
        // The page's own module goes first so its cards lead. Without a Webform the simple class
        // name stands in as the group.
        groups.add(self != null ? self.module() : getClass().getSimpleName());
        page.appendContent(html -> {
            html.println("<p class='readme'>%s</p>", UIComponent.escape(getModuleReadme()));
            if (!menus.isEmpty()) {
                html.print("<ul class='menus'>");
                for (String menu : menus) {
                    // The filter above guarantees the screen is known.
                    String name = webforms.get(menu.split("\\.")[0]).name();
                    html.print("<li><a href='%s'>%s</a></li>", UIComponent.escape(menu), UIComponent.escape(name));
                }
                html.println("</ul>");
            }
        });
        // Modules of the listed screens follow, in menu order.
        for (String menu : menus) {
            Webform webform = webforms.get(menu.split("\\.")[0]);
            if (webform != null)
                groups.add(webform.module());
        }
        // Every module's menu is loaded to compare it with this one; a deprecated module sharing
        // an entry brings its cards here.
        for (ModuleForm module : context.getBeansOfType(ModuleForm.class).values()) {
            Class<?> clazz = AopUtils.getTargetClass(module);
            List<String> other = new ArrayList<>();
            module.loadMenuOrder(other);
            if (clazz.isAnnotationPresent(Deprecated.class) && clazz.isAnnotationPresent(Webform.class)
                    && other.stream().anyMatch(menus::contains))
                groups.add(clazz.getAnnotation(Webform.class).module());
        }
        List<Object> cards = new ArrayList<>(context.getBeansWithAnnotation(CardGroup.class).values());
        // Only IVuiReport cards of the collected groups are shown.
        cards.removeIf(card -> !(card instanceof IVuiReport) || !groups.contains(group(card)));
        List<String> order = new ArrayList<>(groups);
        // Cards are ordered by their group's position; List.sort is stable, so cards of one group
        // keep the context's order.
        cards.sort((a, b) -> Integer.compare(order.indexOf(group(a)), order.indexOf(group(b))));
        page.appendContent(html -> {
            html.println("<div class='cards'>");
            for (Object card : cards)
                writeCard(html, card);
            html.println("</div>");
        });
        return page;
    }

    private static String group(Object card) {
        return AopUtils.getTargetClass(card).getAnnotation(CardGroup.class).value();
    }

    private void writeCard(HtmlWriter html, Object card) {
        Class<?> clazz = AopUtils.getTargetClass(card);
        Permission permission = clazz.getAnnotation(Permission.class);
        // Every listed code must pass; one failure leaves the card out entirely.
        if (permission != null)
            for (String code : permission.value())
                if (!SecurityPolice.check(this, code))
                    return;
        Description description = clazz.getAnnotation(Description.class);
        // The first matching interface decides the card's kind; a card matching none is a table.
        String kind = card instanceof IVuiReportBar ? "bar" : card instanceof IVuiReportPie ? "pie"
                : card instanceof IVuiReportLine ? "line" : card instanceof IVuiReportGroup ? "group" : "table";
        html.println("<section class='card %s' data-card='%s'>", kind, clazz.getSimpleName());
        html.println("<h2>%s</h2>", UIComponent.escape(description != null ? description.value() : clazz.getSimpleName()));
        // The card's service is named after its simple class name and called with empty input each
        // time the page is built.
        ServiceSign svr = new ServiceSign(clazz.getSimpleName() + ".execute").callLocal(this, new DataSet());
        if (svr.isFail()) {
            html.println("<p class='message'>%s</p>", UIComponent.escape(svr.message()));
        } else {
            DataSet data = svr.dataOut();
            // Header and cells use the same field order.
            List<String> fields = data.fields().names();
            html.print("<table><tr>");
            for (FieldMeta meta : data.fields())
                html.print("<th>%s</th>", UIComponent.escape(meta.name()));
            html.println("</tr>");
            // Rewound so fetch starts at the first row.
            data.first();
            while (data.fetch()) {
                html.print("<tr>");
                for (String field : fields)
                    html.print("<td data-field='%s'>%s</td>", UIComponent.escape(field),
                            UIComponent.escape(data.getString(field)));
                html.println("</tr>");
            }
            html.println("</table>");
        }
        html.println("</section>");
    }
}
