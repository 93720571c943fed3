/*
 * Serves the page where each business module is switched on or off for feeding the general ledger.
 * `execute` lists the modules and `modify` edits one. `execute` builds a search form, sends its
 * row to `SvrAcBusiness.search`, and shows the result as cards on a phone or as a grid elsewhere.
 * Every row links to `modify` with its `module_code_`. `modify` reloads that module, and when the
 * request carries `opera` it saves through `SvrAcBusiness.modify`, then redirects back to the
 * list. Both methods open the same per-user `MemoryBuffer` key `"FrmAcBusiness"`, so the result
 * message written before the redirect is shown once by `execute`, which then clears it.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Spring `prototype` scope gives a new instance each time the container is asked for this form, so
 * state held by one call is not shared with another.
 */
@Webform(module = "TAcc", name = "分类账授控设置", group = MenuGroupEnum.基本设置)
@Submenu(order = 12, subname = "分类账授控", parent = "FrmTAccBase")
@Description("分类账授控设置")
@Permission("acc.base.manage")
@Component
@Scope("prototype")
public class FrmAcBusiness extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("开启业务模组管控：业务单据数据进入总账系统");

        // try-with-resources closes the buffer when the method leaves the block, including on the
        // early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBusiness")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search//
                    .buffer(buff)//
                    .action("FrmAcBusiness")//
                    .dataRow(new DataRow())//
                    .strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // The status filter starts hidden and uses the phone template. On a non-phone client
            // it becomes `选择显示` and the template id gets a `_pc` suffix, e.g.
            // `"FrmAcBusiness_execute_search_pc"`.
            int display = ViewDisplay.默认隐藏.ordinal();
            // 在pc浏览器下展开查询项设置
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The empty key is labelled as all statuses, and `"1"`/`"0"` are on and off, matching
            // the values of `enable_`.
            search.addBlock(style.getString("状态", "enable_").toMap("", "所有").toMap("1", "开").toMap("0", "关"))
                    .display(display);

            search.loadConfig(this);
            // `search.dataRow()` holds whatever the form read, and that row is the exact input of
            // the service call below.
            search.readAll(getRequest(), "submit", "search");

            ServiceSign svr = FinanceServices.SvrAcBusiness.search.callLocal(header, search.dataRow());
            // A failed search shows the service message and returns the page without results or
            // the buffered message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The URL reads `module_code_` from `dataOut` when the lambda runs, so it
                    // depends on `dataOut` being positioned on the card's record at that moment.
                    block.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmAcBusiness.modify");
                        url.putParam("module_code_", dataOut.getString("module_code_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString2("模组代码", "module_code_"));
                    block.slot1(chunkStyle.getRowString2("模组名称", "module_name_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // `toList` labels `enable_` by position, so a 0 shows `关` and a 1 shows `开`.
                    block.slot0(chunkStyle.getRowNumber("总账", "enable_").toList("关", "开"));
                    block.slot1(chunkStyle.getRowString2("启用年月", "enable_ym_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, "序", "order_", 4);
                new StringField(grid, "模组代码", "module_code_", 4);
                new StringField(grid, "模组名称", "module_name_", 4);

                // The grid uses the same 0 = `关`, 1 = `开` mapping as the phone card.
                RadioField enable = new RadioField(grid, "总账", "enable_", 1);
                enable.add("关", "开");
                new StringField(grid, "启用年月", "enable_ym_", 4);
                OperaField operation = new OperaField(grid, "操作", 2);
                // The callback receives each row's dataset, so every link carries that row's own
                // `module_code_`.
                operation.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmAcBusiness.modify");
                    url.putParam("module_code_", ds.getString("module_code_"));
                });
            }

            // The message is cleared right after it is shown, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one module for editing, and on submit saves it and hands the outcome to `execute`
     * through the shared buffer.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改业务模组是否与总账连接");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBusiness")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAcBusiness.modify");
            search.setId("FrmAcBusiness");

            // `module_code_` is both the lookup key and, as a read-only field, part of the row
            // sent back on save.
            String code = getRequest().getParameter("module_code_");
            ServiceSign svr = FinanceServices.SvrAcBusiness.search.callLocal(header,
                    DataRow.of("module_code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The form shows the current record of the search result, which is expected to be the
            // single matching module.
            search.setRecord(svr.dataOut().current());

            StringField moduleCodeField = new StringField(search, "模组代码", "module_code_");
            moduleCodeField.setReadonly(true);
            new StringField(search, "模组名称", "module_name_");
            // This form stores status as the strings `"true"`/`"false"`, while the list page shows
            // `enable_` as 0/1.
            OptionField optionField = new OptionField(search, "状态", "enable_", 5);
            optionField.put("true", "开");
            optionField.put("false", "关");
            // Runs after `setRecord` and after the fields are added, so submitted values land on
            // top of the loaded record.
            search.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", search.getId()));

            String submit = getRequest().getParameter("opera");
            // Without `opera` this is a plain visit: show the form plus any pending message and
            // save nothing.
            if (submit == null || "".equals(submit)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            DataRow current = search.current();
            // On success or failure the message goes into the buffer rather than the page, because
            // the page is replaced by a redirect.
            ServiceSign modify = FinanceServices.SvrAcBusiness.modify.callLocal(this, current);
            if (modify.isFail()) {
                buff.setValue("msg", modify.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }

            // The redirect lands on `execute`, which opens the same buffer key and shows the
            // stored message.
            return new RedirectPage(this, "FrmAcBusiness");
        }
    }

    /**
     * `callDefault` dispatches `funcId` values such as `"modify"` to the matching public method.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
