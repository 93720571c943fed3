/*
 * Serves the pages for maintaining the profit statement template: a filtered list, plus actions to
 * add a row, modify a row, restore defaults and export to Excel. Each action builds a
 * UICustomPage, calls the matching SvrProfitStatementMaintain service locally, and then either
 * renders the outcome or redirects. Result messages cross requests through a per-user
 * MemoryBuffer. importNew and append write "msg" under the list's key before redirecting to the
 * list, and execute shows that message once and clears it. modify uses its own key and redirects
 * to itself, so its message appears on the reloaded edit page.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.accounting.entity.ProfitStatementEntity;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested, so
 * per-request page state is not shared between users.
 */
@Webform(module = "TAcc", name = "利润表维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 19, subname = "利润表", parent = "FrmTAccBase")
@Description("维护利润表模板，编写利润公式")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-03")
public class FrmProfitStatementMaintain extends CustomForm {

    /**
     * Builds the list page in a fixed order: search form, service query, footer buttons, then a
     * phone card layout or a desktop grid, then the export link, and finally any pending message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("利润表维护");

        // The buffer key matches the one used by importNew and append, which is how their success
        // or failure text reaches this page after their redirects.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmProfitStatementMaintain")) {
            // 显示搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmProfitStatementMaintain").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 搜索按钮
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // 状态
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phone and desktop get separate template ids, and the status filter starts hidden on
            // phone and shown on desktop.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The empty option means no status filter, while "true" and "false" restrict the list
            // by Display_. The chosen value travels to the search service inside search.dataRow().
            search.addBlock(style.getString("状态", "Display_")
                    .toMap("", "所有").toMap("true", "显示").toMap("false", "未显示")).display(display);

            // Config is loaded and request values are read only after every block is added, so
            // each declared field can be filled before the data row becomes the service input.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "submit");

            // 显示清单资料
            var svr = FinanceServices.SvrProfitStatementMaintain.search.callLocal(this, search.dataRow());
            // On failure, only the service's message is shown: no footer buttons, list or export
            // link are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", "FrmProfitStatementMaintain.append");
            footer.addButton("恢复默认值", "FrmProfitStatementMaintain.importNew");
            // Phone clients get stacked card blocks and other clients get a grid; both layouts
            // show the same fields of dataOut.
            if (getClient().isPhone()) {
                // 手机版显示
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 序号、行号
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("行号", "RowNo_"));
                // The link lambda reads RowNo_ from dataOut's current record, so it relies on the
                // chunk positioning dataOut on each row as it renders that card.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmProfitStatementMaintain.modify");
                    url.putParam("RowNo_", dataOut.getString("RowNo_"));
                    return url.getUrl();
                }));
                // 项目名称、计算公式
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString2("项目名称", "Name_"));
                block2.slot1(chunkStyle.getString2("计算公式", "Formula_"));
                // 备注
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                // 状态
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowBoolean("状态", "Display_").trueText("已显示").falseText("未显示"));
            } else {
                // pc桌面
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, "序", "It_", 3);
                StringField rowNoField = new StringField(grid, "行号", "RowNo_", 3);
                // An empty short name leaves the narrow header label blank for this column.
                rowNoField.setShortName("");
                StringField nameField = new StringField(grid, "项目名称", "Name_", 8);
                // The name is prefixed by FinanceTools.copyBlankSpace for the row's Level_, which
                // shows the hierarchy. Only the name passes through escapeHtml, so markup
                // characters in user-entered names render as text while the indent prefix is
                // written as is.
                nameField.createText((record, html) -> {
                    html.println(FinanceTools.copyBlankSpace(record.getInt("Level_"))
                            + escapeHtml(record.getString("Name_")));
                });

                new StringField(grid, "计算公式", "Formula_", 8);
                new StringField(grid, "备注", "Remark_", 8);
                new BooleanField(grid, "状态", "Display_", 3).setBooleanText("已显示", "未显示");
                // 修改
                OperaField operaField = new OperaField(grid, "操作", 2);
                // Each row's edit link carries RowNo_, which modify uses as the entity key to load
                // that row.
                operaField.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmProfitStatementMaintain.modify");
                    url.putParam("RowNo_", ds.getString("RowNo_"));
                });
            }
            // The export link passes the search service's id and its export key as parameters to
            // the export action, tying the export to this search.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setSite("FrmProfitStatementMaintain.export").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // The message is cleared right after it is shown, so refreshing the list does not show
            // it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Restores the default template through the importNewTwo service, sending an empty row. It
     * records the outcome under the list's buffer key and always redirects to the list, where
     * execute displays the message.
     */
    public IPage importNew() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmProfitStatementMaintain")) {
            var svr = FinanceServices.SvrProfitStatementMaintain.importNewTwo.callLocal(this, new DataRow());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "恢复默认值成功!");
            }
        }

        return new RedirectPage(this, "FrmProfitStatementMaintain");
    }

    /**
     * Hands the export to ExportExcelQueue, naming this form and this export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmProfitStatementMaintain", "FrmProfitStatementMaintain.export");
    }

    /**
     * Works in two phases. Without an "opera" parameter it shows the edit form filled from the
     * stored row. With one, it sends the merged form row to the modify service, stores the result
     * message and redirects back to itself.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // 设计标题栏并在上面显示菜单位置、标题、关闭按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProfitStatementMaintain", "利润表维护"); // 设定父层页面
        header.setPageTitle("修改");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("利润表 修改");
        section.addLine("函数: ");
        section.addLine("row(#100): 通过利润表取得行号获取余额");
        section.addLine("ac(1001): 通过会计科目余额表取得科目代码获取余额");
        section.addLine("例子: ");
        section.addLine("①=row(#100)+row(#101)");
        section.addLine("②row(#100)");
        section.addLine("③ac(1001)");
        section.addLine("④=ac(1001)+ac(1002)");

        // This buffer key differs from the list's, so messages from saving appear on the reloaded
        // edit page, not on the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmProfitStatementMaintain.modify")) {
            String rowNo = getRequest().getParameter("RowNo_");

            // 取得利润表主数据
            EntityOne<ProfitStatementEntity> entityOne = EntityOne.open(this, ProfitStatementEntity.class, rowNo)
                    .isEmptyThrow(() -> new WorkingException(String.format("利润表：%s 不存在 无法进行修改", rowNo)));

            // 表单部分
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            // The first record of the loaded entity becomes the form record, which readAll later
            // overlays with request values.
            DataRow dataRow = entityOne.dataSet().records().get(0);
            search.setRecord(dataRow);
            // 名称
            new StringField(search, "项目名称", "Name_");
            // 序号
            new StringField(search, "序", "It_");

            // 计算公式
            new TextAreaField(search,
                    "<span onclick='showMathDialog(3)'><u>计算公式</u></span>",
                    "Formula_");

            // 状态
            OptionField oFDisplay = new OptionField(search, "状态", "Display_", 5);
            oFDisplay.put("true", "显示");
            oFDisplay.put("false", "取消显示");
            // 备注
            new TextAreaField(search, "备注", "Remark_");

            // readAll runs after setRecord, so values submitted with the request replace the
            // stored ones in search.current(), and unsubmitted fields keep their stored values.
            search.readAll();
            // 底下按钮部分
            UIFooter footer = jspPage.getFooter();
            // The button passes 'save', but the handler below only checks that opera is non-empty,
            // not its value.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", search.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // 提交后执行
                DataRow current = search.current();
                var modify = FinanceServices.SvrProfitStatementMaintain.modify.callLocal(this, current);
                if (modify.isFail()) {
                    buff.setValue("msg", modify.dataOut().message());
                } else {
                    buff.setValue("msg", "操作成功！");
                }

                // The redirect carries RowNo_ so the reloaded page can find the same row again and
                // show the saved message.
                return new RedirectPage(this, "FrmProfitStatementMaintain.modify").put("RowNo_", rowNo);

            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 显示后清空buff
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows a blank add form that posts to itself. Without "opera" it only renders the form. On
     * failure it stays on the form with the service message. On success it writes "msg" under the
     * list's key and redirects to the list.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设计标题栏并在上面显示菜单位置、标题、关闭按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProfitStatementMaintain", "利润表维护"); // 设定父层页面
        header.setPageTitle("增加");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("利润表维护 增加");
        section.addLine("函数: ");
        section.addLine("row(#100): 通过利润表取得行号获取余额");
        section.addLine("ac(1001): 通过会计科目余额表取得科目代码获取余额");

        // A second toolbar holds links that open client-side function-generator dialogs; no server
        // action here handles those links.
        UIToolbar sheetToolbar = jspPage.getToolBar();
        UISheetUrl sheetUrl = new UISheetUrl(sheetToolbar);
        sheetUrl.addUrl(new UrlRecord("javascript: showMathDialog(3);", "math函数生成器"));
        sheetUrl.addUrl(new UrlRecord("javascript: showRowDialog(3);", "row函数生成器"));
        sheetUrl.addUrl(new UrlRecord("javascript: showAcDialog();", "ac函数生成器"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmProfitStatementMaintain")) {
            // 底下按钮部分
            UIFooter footer = jspPage.getFooter();

            // 表单部分
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmProfitStatementMaintain.append");
            // The form id is set before the footer button is built, because the button's
            // submitForm call targets search.getId().
            search.setId("FrmProfitStatementMaintain");
            footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));

            new StringField(search, "项目名称", "Name_");
            // 计算公式
            new TextAreaField(search, "计算公式", "Formula_").setMark(new UIText().setText(
                    "例：①=row(#100)+row(#101) ②row(#100) ③ac(1001) ④=ac(1001)+ac(1002)"));
            // 状态
            OptionField oFDisplay = new OptionField(search, "状态", "Display_", 5);
            oFDisplay.put("true", "显示");
            oFDisplay.put("false", "取消显示");
            // 备注
            new TextAreaField(search, "备注", "Remark_");

            search.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The data row read by readAll, holding the user's input, is sent to the append
            // service.
            ServiceSign append = FinanceServices.SvrProfitStatementMaintain.append.callLocal(this, search.current());
            if (append.isFail()) {
                // No redirect happens on failure, so the values the user entered stay in the form
                // next to the error.
                jspPage.setMessage(append.dataOut().message());
                return jspPage;
            } else {
                buff.setValue("msg", "添加成功！");
                return new RedirectPage(this, "FrmProfitStatementMaintain");
            }
        }
    }

    /**
     * Dispatch of funcId is left entirely to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-significant characters, including both quote kinds so the output is
     * also usable inside attribute values; null becomes an empty string rather than "null".
     * Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The capacity equals the input length. Each escape makes the result longer, and
        // StringBuilder grows as needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            // Any character other than the five listed is copied unchanged, including non-ASCII
            // text such as the Chinese item names.
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
