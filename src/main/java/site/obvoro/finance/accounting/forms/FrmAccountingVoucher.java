/*
 * Web form for searching accounting voucher entries by voucher number, date range and account,
 * listing them, and saving edits to their cash-flow, item and object codes. execute builds the
 * page. It restores a search form through a per-user memory buffer, reads the request into the
 * search row, and calls the getVoucher service with that row. Results show as stacked blocks on
 * phones and as an editable grid elsewhere. The footer button's script names
 * FrmAccountingVoucher.saveData, which parses a JSON "data" parameter and hands it to the
 * updateVoucher service. _call routes function ids through the base class.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registered in module TAcc as submenu entry 20 under FrmTAccBase and guarded by permission
 * acc.data.report2. Prototype scope makes Spring create a new instance per lookup, so request
 * state is not shared between users.
 */
@Webform(module = "TAcc", name = "会计凭证维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 20, subname = "会计凭证", parent = "FrmTAccBase")
@Description("会计凭证维护")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmAccountingVoucher extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        // 本单据用的 JavaScript
        jspPage.addScriptFile("js/accounting/FrmAccountingVoucher.js");
        // 页头
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        // The help section hangs off the toolbar and explains that cash-flow, object and item
        // codes are the editable parts.
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("会计凭证维护 可针对现金流量代码 对象代码 项目代码进行维护");

        // 页尾
        UIFooter footer = jspPage.getFooter();
        // The button passes the method id "FrmAccountingVoucher.saveData" to the client-side
        // saveTran function, which links it to saveData below.
        footer.addButton("保存", "javascript:saveTran('FrmAccountingVoucher.saveData', this)");
        // 用户表单缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingVoucher")) {
            // 搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search form uses the per-user buffer keyed by "FrmAccountingVoucher" and posts
            // back to this same form.
            search.buffer(buff).action("FrmAccountingVoucher").dataRow(new DataRow()).strict(false);
            search.setId("accountingVoucher");
            // 默认搜索表单样式
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_"));

            // Optional fields start hidden on phones and selectable on PC. The template id also
            // differs, for example "FrmAccountingVoucher_execute_search_pc" on PC, so each layout
            // gets its own configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString("凭证单号", "tb_no_")).display(display);
            // 默认强制显示
            search.addBlock(style.getDateRange("日期", "date_from", "date_to").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());
            // Both dates default to today. They are set before loadConfig and readAll run, so the
            // buffer or the request can replace them, and an untouched search covers a single day.
            search.dataRow().setValue("date_from", new FastDate());
            search.dataRow().setValue("date_to", new FastDate());

            search.addBlock(style.getCodeName("会计科目", "acc_code_", "showAccountEditDialog")
                    .field("acc_code_,acc_name_")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The service receives the whole search row, including search_text_, tb_no_, the date
            // range and acc_code_.
            ServiceSign svr = FinanceServices.TAppAccBook.getVoucher.callLocal(header, search.dataRow());
            // On failure the page returns with only the service message and no result list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // On phones each record becomes a chunk of rows: it-number and date, summary, voucher
            // number, account code and name, debit and credit, and item code. The code columns are
            // not editable in this layout.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("日期", "tb_date_").hideTitle(true));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("摘要", "desc_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("凭证单号", "tb_no_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("会计科目", "acc_code_"));
                block4.slot1(chunkStyle.getRowString2("科目名称", "acc_name_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber("借方金额", "dr_amount_"));
                block5.slot1(chunkStyle.getRowNumber("贷方金额", "cr_amount_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("项目代码", "item_code_"));

            } else {

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                grid.setDataSet(dataOut);
                new ItField(grid);
                // These untitled columns put tb_no_id_, tb_date_, dr_cr_ and amount_ into every
                // grid row alongside the visible columns. tb_date_ is added again below as the
                // titled date column.
                new StringField(grid, "", "tb_no_id_");
                new StringField(grid, "", "tb_date_");
                new StringField(grid, "", "dr_cr_");
                new StringField(grid, "", "amount_");
                new StringField(grid, "日期", "tb_date_", 6);
                new StringField(grid, "摘要", "desc_", 6);
                new StringField(grid, "凭证单号", "tb_no_", 6);
                new StringField(grid, "会计科目", "acc_code_", 6);
                new StringField(grid, "科目名称", "acc_name_", 6);
                new DoubleField(grid, "借方金额", "dr_amount_", 6);
                new DoubleField(grid, "贷方金额", "cr_amount_", 6);

                // Each editable code uses the same pattern: a width-0 editable code column plus an
                // editable name column. The name column's onclick passes the code column's field
                // name, here selectCashDialog(this, 'cash_code_'), so the page script knows which
                // column to fill.
                StringField cashCode = new StringField(grid, "现金流量代码", "cash_code_", 0);
                cashCode.setReadonly(false);
                cashCode.setShortName("");
                StringField cashName = new StringField(grid, "现金流量名称", "cash_name_", 6);
                cashName.setOnclick(String.format("selectCashDialog(this, '%s')", cashCode.getField()));
                cashName.setReadonly(false);

                StringField itemCode = new StringField(grid, "项目代码", "item_code_", 0);
                itemCode.setReadonly(false);
                itemCode.setShortName("");
                StringField itemName = new StringField(grid, "项目名称", "item_name_", 6);
                itemName.setOnclick(String.format("selectItemDialog(this, '%s')", itemCode.getField()));
                itemName.setReadonly(false);

                StringField objCode = new StringField(grid, "对象代码", "obj_code_", 0);
                objCode.setReadonly(false);
                objCode.setShortName("");
                StringField objName = new StringField(grid, "对象名称", "obj_name_", 6);
                objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
                objName.setReadonly(false);
            }
        }

        return jspPage;
    }

    /**
     * Answers the save post by writing a ResultMessage straight to the response instead of
     * returning a page.
     */
    public void saveData() throws IOException {
        ResultMessage result = new ResultMessage();

        DataSet dataSet = new DataSet().setJson(getRequest().getParameter("data"));

        // An empty posted set gets a "no changes" message and its result flag is never set to
        // true.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingVoucher")) {
            // The service receives the form itself plus every posted row. A success flag and
            // "保存成功" are set only when it reports ok; otherwise its message is passed through.
            ServiceSign svr = FinanceServices.TAppAccBook.updateVoucher.callLocal(this, dataSet);

            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }

        // Both the failure and success paths reach this print, so the client always gets exactly
        // one message.
        getResponse().getWriter().print(result);
    }

    /**
     * Function ids such as saveData are dispatched by the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
