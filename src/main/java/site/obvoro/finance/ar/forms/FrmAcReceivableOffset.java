/*
 * Maintains a table that maps a product class path (class1_, class2_, class3_) to a sales-revenue
 * account (bc_code_/bc_name_) and a sales-return account (ag_code_/ag_name_), with each operation
 * delegated to the SvrAcReceivableOffset service. execute draws a search form and the result list,
 * and each row links to modify with its three class keys. append and modify render a vertical form
 * and save only when the request carries a non-empty opera parameter, then redirect back to the
 * list. modify's footer links to delete, which saves nothing on screen and only redirects. All
 * four methods open the same per-user MemoryBuffer under the key "FrmAcReceivableOffset", so a
 * "msg" written by append, modify or delete before redirecting is shown once by execute and then
 * cleared.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmARManage", name = "应收对方科目维护", group = MenuGroupEnum.基本设置)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈一鸣", name = "赵小林", date = "2024-03-25")
public class FrmAcReceivableOffset extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("应收对方科目维护");

        // The buffer key must match the one in append, modify and delete, or the "msg" hand-off
        // across redirects breaks.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // On phones the class block starts as 默认隐藏 and the phone template is used; on other
            // clients it is 选择显示 with the "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getString("商品类别", "classify_").placeholder("请点击选择大类").readonly(true).dialog("showProductClassDialog")).display(display);
            search.loadConfig(this);
            // Fills current from the request, so classify_ below holds whatever path the class
            // dialog put into the field.
            search.readAll(this.getRequest(), "submit", "submit");

            // split the selected class path into its three levels
            String[] partClass = current.getString("classify_").split("->");
            // The path is joined with "->", so "A->B->C" yields class1_=A, class2_=B, class3_=C,
            // while "A" sets only class1_. If classify_ is empty, split returns one empty element,
            // so class1_ is set to an empty string.
            if (partClass.length > 0) {
                current.setValue("class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                current.setValue("class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                current.setValue("class3_", partClass[2]);
            }

            // The search runs with current as its filter; on failure the page shows the service
            // message and returns without a list or footer.
            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", "FrmAcReceivableOffset.append");

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("大类", "class1_"));
                // The lambda reads dataOut's current row, so the modify link carries the class
                // keys of whichever record dataOut is on when the URL is built.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcReceivableOffset.modify");
                    url.putParam("class1_", dataOut.getString("class1_"));
                    url.putParam("class2_", dataOut.getString("class2_"));
                    url.putParam("class3_", dataOut.getString("class3_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("中类", "class2_"));
                block2.slot1(chunkStyle.getRowString2("系列", "class3_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString2("销售收入科目编码", "bc_code_"));
                block3.slot1(chunkStyle.getString2("销售收入科目名称", "bc_name_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle.getString2("销售退回科目编码", "ag_code_"));
                block4.slot1(chunkStyle.getString2("销售退回科目名称", "ag_name_"));
            } else {
                // On desktop each record becomes a grid row, and the last column links to modify
                // using that record's own class keys.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, "大类", "class1_", 6);
                new StringField(grid, "中类", "class2_", 6);
                new StringField(grid, "系列", "class3_", 6);
                new StringField(grid, "销售收入科目编码", "bc_code_", 6);
                new StringField(grid, "销售收入科目名称", "bc_name_", 6);
                new StringField(grid, "销售退回科目编码", "ag_code_", 6);
                new StringField(grid, "销售退回科目名称", "ag_name_", 6);
                OperaField col8 = new OperaField(grid);
                col8.setField("fdDelete").setValue("内容");
                col8.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmAcReceivableOffset.modify");
                    url.putParam("class1_", record.getString("class1_"));
                    url.putParam("class2_", record.getString("class2_"));
                    url.putParam("class3_", record.getString("class3_"));
                });
            }

            // Clearing "msg" after showing it makes a success or error message from a redirect
            // appear only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows a blank entry form on first load; a request with a non-empty opera parameter splits
     * the chosen class path, calls the append service, and on success stores a message and
     * redirects to the list.
     */
    public IPage append() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAcReceivableOffset.append");
            search.setId("FrmAcReceivableOffset");

            StringField fdPartClass = new StringField(search, "商品类别", "classify_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            CodeNameField baCodeField = new CodeNameField(search, "销售收入科目名称", "bc_code_");
            baCodeField.setNameField("bc_name_");
            baCodeField.setDialog("showAccountEditDialog");

            CodeNameField agCodeField = new CodeNameField(search, "销售退回科目名称", "ag_code_");
            agCodeField.setNameField("ag_name_");
            agCodeField.setDialog("showAccountEditDialog");

            search.readAll();

            UIFooter footer = jspPage.getFooter();
            // The button submits this form by its id through submitForm; saving depends on the
            // request that follows carrying opera.
            footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));

            String submit = this.getRequest().getParameter("opera");
            // With no opera parameter this is a first display, so the form is returned before any
            // service call.
            if (submit == null || "".equals(submit))
                return jspPage;

            DataRow current = search.current();
            // The path is split as in execute: up to three "->"-separated parts fill class1_ to
            // class3_, and any parts after the third are ignored.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                current.setValue("class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                current.setValue("class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                current.setValue("class3_", partClass[2]);
            }

            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.append.callLocal(header, current);
            // On failure the form is returned with the service message and the values entered, and
            // nothing is written to the buffer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The message goes into the shared buffer before the redirect, so execute shows it on
            // the list page.
            buff.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmAcReceivableOffset");
        }
    }

    /**
     * Loads the record named by the class1_..class3_ request parameters into an edit form, saves
     * it when opera is present, and offers a delete link for the same keys.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            // The class keys come straight from the query string built by the list's row links; a
            // failed lookup shows its message and no form.
            ServiceSign svr1 = FinanceServices.SvrAcReceivableOffset.search.callLocal(this, DataRow.of("class1_", getRequest().getParameter("class1_"), "class2_", getRequest().getParameter("class2_"), "class3_", getRequest().getParameter("class3_")));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAcReceivableOffset.modify");
            search.setId("FrmAcReceivableOffset");
            // The record is bound before the fields are added, so each field starts with the
            // stored value and readAll then applies any submitted values over it.
            search.setRecord(svr1.dataOut().current());

            // The class fields are read-only, so the key of the record being edited is shown but
            // cannot be changed here.
            StringField class1Field = new StringField(search, "大类", "class1_");
            class1Field.setReadonly(true);

            StringField class2Field = new StringField(search, "中类", "class2_");
            class2Field.setReadonly(true);

            StringField class3Field = new StringField(search, "系列", "class3_");
            class3Field.setReadonly(true);

            CodeNameField baCodeField = new CodeNameField(search, "销售收入科目名称", "bc_code_");
            baCodeField.setNameField("bc_name_");
            baCodeField.setDialog("showAccountEditDialog");

            CodeNameField agCodeField = new CodeNameField(search, "销售退回科目名称", "ag_code_");
            agCodeField.setNameField("ag_name_");
            agCodeField.setDialog("showAccountEditDialog");

            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'add')", search.getId()));

            // The delete link reuses the request's class parameters rather than form values, so it
            // targets the record that was loaded.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmAcReceivableOffset.delete");
            url.putParam("class1_", getRequest().getParameter("class1_"));
            url.putParam("class2_", getRequest().getParameter("class2_"));
            url.putParam("class3_", getRequest().getParameter("class3_"));

            footer.addButton("删除", url.getUrl());

            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;

            // search.current() still holds the class keys from the loaded record, and the modify
            // service receives them together with the edited account fields.
            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.modify.callLocal(header, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            buff.setValue("msg", "保存成功！");
            return new RedirectPage(this, "FrmAcReceivableOffset");
        }
    }

    /**
     * Has no page of its own: it calls the delete service with the class keys from the request,
     * stores either the service message or a success text in "msg", and always redirects to the
     * list.
     */
    public IPage delete() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.delete.callLocal(this, DataRow.of("class1_", getRequest().getParameter("class1_"), "class2_", getRequest().getParameter("class2_"), "class3_", getRequest().getParameter("class3_")));
            if (svr.isFail()) {
                // On failure the message is read from the ServiceSign itself, not from dataOut as
                // the other methods do.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmAcReceivableOffset");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
