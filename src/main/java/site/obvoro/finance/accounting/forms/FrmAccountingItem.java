/*
 * Maintains accounting project codes with three pages. The list page filters by status and text,
 * the add page creates a code, and the edit page changes one. `execute` calls
 * `SvrAccountingItem.search` with the form row, which starts with `used_` set to `"1"`. It renders
 * cards on a phone or a grid elsewhere, and each row links to `modify` with its `code_`. `append`
 * and `modify` only call the service when the request has a non-empty `opera`. `append` writes its
 * success message under the buffer key `"FrmAccountingItem"` and redirects to the list, which
 * shows it. `modify` uses its own key `"FrmAccountingItem.modify"` and redirects to itself with
 * the same `code_`, so its message appears on the edit page.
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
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
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity.ItemUsedEnum;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives a fresh form object per container lookup. The permission string gates
 * access to all three pages.
 */
@Webform(module = "TAcc", name = "项目代码维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 15, subname = "项目代码", parent = "FrmTAccBase")
@Description("项目代码维护")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmAccountingItem extends CustomForm {

    /**
     * Lists project codes filtered by status and search text, with an add button and a per-row
     * edit link.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("项目代码维护");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingItem")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search//
                    .buffer(buff)//
                    .action("FrmAccountingItem")//
                    .dataRow(new DataRow())//
                    .strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            int display = ViewDisplay.默认隐藏.ordinal();
            // 在pc浏览器下展开查询项设置
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // `used_` is a numeric choice labelled by `ItemUsedEnum`, the same list used by the
            // grid and the edit form.
            search.addBlock(style.getNumber("状态", "used_").toList(ItemUsedEnum.values())).display(display);
            // `used_` is preset to `"1"` before the config and request are read, so a first visit
            // filters on that status unless a submitted value replaces it.
            search.dataRow().setValue("used_", "1");

            search.loadConfig(this);
            // This page passes `"submit"` for both trailing arguments, while `FrmAcBusiness`
            // passes `"submit"` and `"search"`.
            search.readAll(getRequest(), "submit", "submit");

            ServiceSign svr = FinanceServices.SvrAccountingItem.search.callLocal(header, search.dataRow());
            // On failure the page returns with only the service message, and any buffered message
            // stays for a later visit.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            var footer = jspPage.getFooter();
            // The add button goes straight to `append`, which shows an empty form.
            footer.addButton("增加", "FrmAccountingItem.append");

            if (getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The link takes `code_` from `dataOut`'s current record when the lambda runs,
                    // so it relies on the chunk having moved to that card's row.
                    block.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmAccountingItem.modify");
                        url.putParam("code_", dataOut.getString("code_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString2("项目代码", "code_"));
                    block.slot1(chunkStyle.getRowString2("项目名称", "name_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    // The card shows the status with the same `ItemUsedEnum` labels as the filter.
                    block.slot0(chunkStyle.getRowNumber("状态", "used_").toList(ItemUsedEnum.values()));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString2("备注", "remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // Adds the row-number column.
                new ItField(grid);
                new StringField(grid, "项目代码", "code_", 4);
                new StringField(grid, "项目名称", "name_", 4);
                // The radio column labels the stored `used_` number with `ItemUsedEnum`, as the
                // phone card does.
                RadioField used = new RadioField(grid, "状态", "used_", 4);
                used.add(ItemUsedEnum.values());
                new StringField(grid, "备注", "remark_", 6);

                OperaField operation = new OperaField(grid, "操作", 2);
                // Each row builds its own edit URL from that row's `code_`.
                operation.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmAccountingItem.modify");
                    url.putParam("code_", ds.getString("code_"));
                });
            }

            // A message left by `append` under this buffer key is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;

    }

    /**
     * The add form collects only name and remark; any code the new record gets must come from the
     * service.
     */
    public IPage append() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAccountingItem", "项目代码维护");
        header.setPageTitle("增加");

        // Same buffer key as `execute`, so the success message written here is read by the list
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingItem")) {

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAccountingItem.append");
            search.setId("FrmAccountingItem");

            new StringField(search, "项目名称", "name_");
            new StringField(search, "备注", "remark_");
            // Reads the submitted name and remark into the form record, which becomes the service
            // input below.
            search.readAll();

            var footer = jspPage.getFooter();
            footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));

            String submit = getRequest().getParameter("opera");
            // No `opera` means a first visit: return the blank form without calling the service.
            if (submit == null || "".equals(submit))
                return jspPage;

            ServiceSign svr = FinanceServices.SvrAccountingItem.append.callLocal(header, search.current());
            // A failed add stays on this page with the error and does not redirect. Only success
            // writes to the buffer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                buff.setValue("msg", "添加成功！");
            }

            return new RedirectPage(this, "FrmAccountingItem");
        }

    }

    /**
     * Edits one code. Code and name are read-only, so only status and remark can change.
     */
    public IPage modify() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAccountingItem", "项目代码维护");
        header.setPageTitle("修改");

        // A separate buffer key from the list, so messages from saves here never show on the list
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingItem.modify")) {

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAccountingItem.modify");
            search.setId("FrmAccountingItem");

            String code = getRequest().getParameter("code_");

            // The item is looked up by the `code_` request parameter and the form shows the
            // result's current record.
            var svr = FinanceServices.SvrAccountingItem.search.callLocal(header, DataRow.of("code_", code));
            search.setRecord(svr.dataOut().current());

            var codeField = new StringField(search, "项目代码", "code_");
            codeField.setReadonly(true);
            new StringField(search, "项目名称", "name_").setReadonly(true);
            // `copyValues` fills the choices from `ItemUsedEnum`, matching the labels used on the
            // list page.
            new OptionField(search, "状态", "used_", 5).copyValues(ItemUsedEnum.values());
            new StringField(search, "备注", "remark_");
            // Submitted values are read after the record is set, so edits replace the stored
            // values in `search.current()`.
            search.readAll();

            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", search.getId()));

            String submit = getRequest().getParameter("opera");
            // Without `opera`, show the form and any message left by the previous save, then clear
            // that message.
            if (submit == null || "".equals(submit)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            DataRow current = search.current();
            ServiceSign modify = FinanceServices.SvrAccountingItem.modify.callLocal(this, current);
            // The outcome is buffered because a redirect follows, which makes the next GET display
            // it.
            if (modify.isFail()) {
                buff.setValue("msg", modify.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }

            // Redirecting with the same `code_` reloads the saved item from the service. The page
            // then shows the stored message through the branch above.
            return new RedirectPage(this, "FrmAccountingItem.modify").put("code_", code);

        }
    }

    /**
     * `callDefault` maps `funcId` values such as `"append"` or `"modify"` to the public method of
     * the same name.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
