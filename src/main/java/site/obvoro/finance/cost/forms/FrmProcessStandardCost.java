/*
 * Serves the pages for entering hourly standard labour, overhead and other costs for each process
 * and cost month. execute builds a search form above a grid whose rows link to modify, with a
 * footer button that opens append. append and modify each render a vertical form. Once the form is
 * submitted, they pass its current row to a local cost service. On failure the service message is
 * shown on the same page. On success a note is stored in a per-user memory buffer and the browser
 * is redirected. append and execute open the buffer under the same key, so the note saved by
 * append is shown, then cleared, by the list page it redirects to.
 */
package site.obvoro.finance.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form under the McProduceCost module and guarded by the acc.product.cost
 * permission; prototype scope gives each request its own instance.
 */
@Webform(module = "McProduceCost", name = "制程标准工费录入", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmProcessStandardCost extends CustomForm {

    /**
     * Default entry of the form, which builds the query page; the help text states that the
     * figures are in yuan per hour.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("录入每个月制程的每个小时的标准工费，用于计算标准成本");
        section.addLine("单位：元/小时");

        // The buffer is keyed by user code and form name and is closed by try-with-resources on
        // every return; append writes its success note under this same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProcessStandardCost")) {
            DataRow current = new DataRow();
            // The default cost month is the previous month, in the yyyyMM shape that the field
            // pattern below expects; maxRecord starts at 500 as the search row limit.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth()); //默认显示上个月
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(getClass().getSimpleName());
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // Non-phone clients get a separate search template id, replacing the one set on the
            // line above.
            if (!this.isPhone())
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");

            SsrFormStyleDefault searchStyle = search.defaultStyle();
            //customSearchButton
            {
                // The custom search button block pairs the process code/name picker, which opens
                // the BOM process dialog, with the maxRecord limit.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        searchStyle.getCodeName("制程查询", "proc_code_", DialogConfig.showBOMProcessDialogDialog()), "maxRecord"));
            }

            //成本年月
            {
                // The cost month must match four digits followed by two, as in yyyyMM, is
                // required, and is forced to display.
                search.addBlock(searchStyle.getString("成本年月", "ym_")
                        .patten("\\d{4}\\d{2}")
                        .placeholder("yyyyMM")
                        .dialog(DialogConfig.showYMDialog())
                        .required(true))
                        .display(ViewDisplay.强制显示.ordinal());
            }

            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            // The grid is bound to this DataSet, and the row-link callback reads ym_ and
            // proc_code_ from it, so each link is built from the row being rendered.
            DataSet dataOut = new DataSet();

            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.templateId(getClass().getSimpleName() + "execute_grid");
            grid.dataSet(dataOut);

            SsrGridStyleDefault gridStyle = grid.defaultStyle();
            grid.addBlock(gridStyle.getIt()).display(0);
            grid.addBlock(gridStyle.getString("成本年月", "ym_", 5, AlginEnum.center.name()));
            grid.addBlock(gridStyle.getString("制程名称", "proc_name_", 4, AlginEnum.center.name()));
            grid.addBlock(gridStyle.getNumber("标准人工", "standard_work_", 6).align(AlginEnum.right).formatStyle("0.00"));
            grid.addBlock(gridStyle.getNumber("标准制费", "standard_make_", 6).align(AlginEnum.right).formatStyle("0.00"));
            grid.addBlock(gridStyle.getNumber("标准其他费用", "standard_other_", 6).align(AlginEnum.right).formatStyle("0.00"));
            // Operation column: each row links to modify, carrying that row's cost month and
            // process code as parameters.
            grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmProcessStandardCost.modify");
                url.putParam("ym_", dataOut.getString("ym_"));
                url.putParam("proc_code_", dataOut.getString("proc_code_"));
                return url.getUrl();
            }).display(0);
            // Every grid template gets the template-config icon under the templateConfigImg key.
            grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
            grid.loadConfig(this);

            // footer
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", "FrmProcessStandardCost.append");

            // A pending note, such as the one from a successful append, is shown once and then
            // blanked so that a reload does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /*
     * 修改
     */
    public IPage modify() {
        // Edit page for one month and process row; the month and the process are read-only, so
        // only the three cost figures can change.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改标准工费明细");

        // Uses its own buffer key, separate from the list page's, so its success note is shown
        // here after the redirect back to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProcessStandardCost.modify")) {
            String ym = jspPage.getValue(buff, "ym_");
            // Without a cost month the page stops with an error message and builds no form.
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("成本年月不允许为空！");
                return jspPage;
            }

            DataRow dataRow = new DataRow();
            UIFormVertical form = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            // The Save button submits the form through JavaScript, passing the form id and the
            // 'modify' marker.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            form.setRecord(dataRow);
            form.setAction("FrmProcessStandardCost.modify");

            //成本年月
            {
                StringField fd = new StringField(form, "成本年月", "ym_");
                fd.setReadonly(true);
            }

            //制程名称
            {
                CodeNameField fd = new CodeNameField(form, "制程名称", "proc_code_");
                fd.setNameField("proc_name_");
                fd.setReadonly(true);
            }

            //标准人工
            new DoubleField(form, "标准人工", "standard_work_");

            //标准制费
            new DoubleField(form, "标准制费", "standard_make_");

            //标准其他费用
            new DoubleField(form, "标准其他费用", "standard_other_");

            // A non-empty result from readAll is treated as a submission; on a first visit the
            // result is empty and the form is only rendered.
            if (!Utils.isEmpty(form.readAll())) {
                // form.current() is the row bound by setRecord above, now holding the submitted
                // values.
                ServiceSign svr = TradeServices.SvrActualCost.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                buff.setValue("msg", "修改标准工费明细成功");

                // After a successful save the browser reloads modify, which shows the buffered
                // note once.
                return new RedirectPage(this, "FrmProcessStandardCost.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * New-entry page; unlike modify, the month and the process are editable, each with a picker
     * dialog.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增标准工费明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProcessStandardCost")) {
            UIFormVertical form = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form.getId()));
            form.setAction("FrmProcessStandardCost.append");

            //成本年月
            {
                StringField fd = new StringField(form, "成本年月", "ym_");
                fd.setPattern("\\d{4}\\d{2}");
                fd.setPlaceholder("yyyyMM");
                fd.setDialog(DialogConfig.showYMDialog());
                fd.setShowStar(true);
                // Prefills the form's current row with the previous month, the same default the
                // list search uses.
                form.current().setValue(fd.getField(), new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            }

            //制程名称
            {
                CodeNameField fd = new CodeNameField(form, "制程名称", "proc_code_");
                fd.setNameField("proc_name_");
                fd.setDialog(DialogConfig.showBOMProcessDialogDialog());
            }

            //标准人工
            new DoubleField(form, "标准人工", "standard_work_");

            //标准制费
            new DoubleField(form, "标准制费", "standard_make_");

            //标准其他费用
            new DoubleField(form, "标准其他费用", "standard_other_");

            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign svr = TradeServices.SvrActualCost.append.callLocal(this, form.current());
                // On failure the user stays on the form and sees the service's message.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                buff.setValue("msg", "增加标准工费明细成功");

                // Redirects to the list page, which shares this buffer key, so the success note
                // appears there.
                return new RedirectPage(this, "FrmProcessStandardCost");
            }

            return jspPage;
        }
    }

    /**
     * Routes the requested function id through the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
