/*
 * Serves the web pages for maintaining preset account influence factors. Each preset account code
 * carries boolean flags, such as document type, inventory class, bank, customer, department and
 * supplier, and can hold factor-value rows that give a target account, object and item for a
 * combination of factor values. The default entry lists presets, append and modify edit one
 * preset, setUpfactor lists a preset's rows, factorAppend and factorModify edit one row, and
 * appendSuceesion bulk-adds rows from chosen inventory classes. Pages pass status text through
 * per-user MemoryBuffer entries under "msg": a write stores the text in the buffer of the page it
 * redirects to, and that page shows it once and clears it.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form under module TAcc as a submenu of FrmTAccBase at order 14, behind the
 * acc.base.manage permission. Prototype scope makes Spring build a fresh instance for each lookup,
 * so request state held by the form is not shared between users.
 */
@Webform(module = "TAcc", name = "预设科目影响因素", group = MenuGroupEnum.基本设置)
@Submenu(order = 14, subname = "科目影响因素", parent = "FrmTAccBase")
@Description("预设科目影响因素")
@Permission("acc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-12")
public class FrmPresetFactor extends CustomForm {

    /**
     * Builds the list page. It reads the search criteria, asks the search service for matching
     * presets, and renders them as stacked blocks on a phone or as a grid elsewhere. It then shows
     * any message left by append or by a delete in modify. The try-with-resources closes the
     * buffer on every return path, including the early return after a failed search.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");

        // 标题相关定义
        var header = jspPage.getHeader();
        var toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("预设科目影响因素");
        // The buffer key is the user code plus FrmPresetFactor. append and the delete branch of
        // modify write "msg" under this same key before redirecting here, which is how their
        // success text reaches this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmPresetFactor"})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form starts from an empty DataRow with strict checking off. readAll, a few lines
            // below, fills that row from the request before the row is handed to the search
            // service, so the criteria are read before the service call is made.
            search.buffer(buff).action("FrmPresetFactor")
                    .dataRow(new DataRow())
                    .strict(false);
            var style = search.defaultStyle();
            // The only criterion is a code-name picker bound to preset_code_ and preset_name_,
            // filled through the showAccountWindowDialog dialog.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName("预设科目", "preset_code_", "showAccountWindowDialog")
                            .field("preset_code_,preset_name_")));
            // The template id is derived from the class's simple name and evaluates to
            // FrmPresetFactor_execute_search. Renaming the class changes the id that loadConfig
            // receives.
            search.templateId(this.getClass().getSimpleName() + "_execute_" + "search");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "submit");

            // 下载数据
            var svr = FinanceServices.SvrPresetFactor.search.callLocal(header, search.dataRow());
            // A failed search stops rendering here. Only the service's message is shown, with no
            // footer, grid or stored message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            UIFooter footer = jspPage.getFooter();
            // The add button opens the append entry of this form.
            footer.addButton("增加", "FrmPresetFactor.append");
            // Phone clients get one card per record instead of a grid. The cards show the code,
            // the name and seven factor flags: document type, class, bank, customer, department,
            // supplier and receive-dispatch type. Cost element, supplier group, vehicle type,
            // payee and charge type appear only in the desktop grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var style1 = chunk.defaultStyle();
                var css = new SsrChunkStyleCommon();
                // row one
                VuiBlock1101 block = new VuiBlock1101(chunk);
                block.slot0(style1.getIt());
                // row two
                var block2 = new VuiBlock2201(chunk);
                // Row two places the preset code and the preset name side by side.
                block2.slot0(style1.getString2("预设科目代码", "preset_code_"));
                block2.slot1(style1.getString2("预设科目名称", "preset_name_"));
                //row thrid
                var block3 = new VuiBlock3101(chunk);
                // Each flag cell returns an img tag for ImageConfig.DuiGou() when the flag is
                // true, and an empty string otherwise. The lambda reads the flag from dataOut
                // itself rather than from a passed-in record, so dataOut's current row must be the
                // record being drawn when the cell renders.
                block3.slot0(css.getCustomRowString("单别", "factor_tb_", () -> {
                    if (dataOut.getBoolean("factor_tb_")) {
                        return String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>", ImageConfig.DuiGou());
                    }
                    return "";
                }));
                block3.slot1(css.getCustomRowString("存货分类", "factor_class_", () -> {
                    if (dataOut.getBoolean("factor_class_")) {
                        return String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>", ImageConfig.DuiGou());
                    }
                    return "";
                }));
                block3.slot2(css.getCustomRowString("银行", "factor_bank_", () -> {
                    if (dataOut.getBoolean("factor_bank_")) {
                        return String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>", ImageConfig.DuiGou());
                    }
                    return "";
                }));
                // row four
                var block4 = new VuiBlock3101(chunk);
                block4.slot0(css.getCustomRowString("客户", "factor_cus_", () -> {
                    if (dataOut.getBoolean("factor_cus_")) {
                        return String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>", ImageConfig.DuiGou());
                    }
                    return "";
                }));
                block4.slot1(css.getCustomRowString("部门", "factor_dept_", () -> {
                    if (dataOut.getBoolean("factor_dept_")) {
                        return String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>", ImageConfig.DuiGou());
                    }
                    return "";
                }));
                block4.slot2(css.getCustomRowString("供应商", "factor_sup_", () -> {
                    if (dataOut.getBoolean("factor_sup_")) {
                        return String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>", ImageConfig.DuiGou());
                    }
                    return "";
                }));
                // row five
                var block5 = new VuiBlock1101(chunk);
                // Row five holds a single cell for the receive-dispatch flag.
                block5.slot0(css.getCustomRowString("收发类别", "factor_receive_", () -> {
                    if (dataOut.getBoolean("factor_receive_")) {
                        return String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>", ImageConfig.DuiGou());
                    }
                    return "";
                }));
            } else {
                // The desktop grid shows one row per preset. The code and name are plain text
                // columns. The document-type column is a StringField and the other flags are
                // BooleanFields, but each flag column draws its own cell through createText. The
                // image is printed only when the row's flag is true, so false cells stay blank
                // instead of showing a raw boolean.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "预设科目代码", "preset_code_", 4);
                new StringField(grid, "预设科目名称", "preset_name_", 4);
                StringField factorTb = new StringField(grid, "单别", "factor_tb_", 4);
                factorTb.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_tb_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField factorClass = new BooleanField(grid, "存货分类", "factor_class_", 4);
                factorClass.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_class_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField factorBank = new BooleanField(grid, "银行", "factor_bank_", 4);
                factorBank.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_bank_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField factorCus = new BooleanField(grid, "客户", "factor_cus_", 4);
                factorCus.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_cus_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField factorDept = new BooleanField(grid, "部门", "factor_dept_", 4);
                factorDept.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_dept_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField factorSup = new BooleanField(grid, "供应商", "factor_sup_", 4);
                factorSup.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_sup_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField factorReceive = new BooleanField(grid, "收发类别", "factor_receive_", 4);
                factorReceive.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_receive_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField costReceive = new BooleanField(grid, "成本要素", "factor_cost_", 4);
                costReceive.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_cost_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                BooleanField factorSupGroup = new BooleanField(grid, "供应商分组", "factor_sup_group_", 4);
                factorSupGroup.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_sup_group_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                // Vehicle type and payee columns are added only when the application's Original
                // resolves to FPL. The same test guards those two checkboxes in append and modify,
                // so the three pages stay consistent on such deployments.
                if (Original.getOriginal(ServerConfig.getAppOriginal()) == Original.FPL) {
                    BooleanField factorCar = new BooleanField(grid, "车辆类型", "factor_car_", 4);
                    factorCar.setAlign("center").createText(((record, html) -> {
                        if (record.getBoolean("factor_car_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                        }
                    }));
                    BooleanField factorPayee = new BooleanField(grid, "收款人", "factor_payee_", 4);
                    factorPayee.setAlign("center").createText(((record, html) -> {
                        if (record.getBoolean("factor_payee_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                        }
                    }));
                }
                // Charge type comes after the conditional pair, so on FPL deployments it is the
                // last flag column after payee.
                BooleanField factorChargeType = new BooleanField(grid, "费用类别", "factor_charge_type_", 4);
                factorChargeType.setAlign("center").createText(((record, html) -> {
                    if (record.getBoolean("factor_charge_type_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.DuiGou());
                    }
                }));
                OperaField operation = new OperaField(grid, "操作", 2);
                // Each row's operation link opens modify for that preset. preset_code_ is the only
                // parameter, and modify uses it to reload the preset.
                operation.setShortName("").createUrl(((ds, url) -> {
                    url.setSite("FrmPresetFactor.modify");
                    url.putParam("preset_code_", ds.getString("preset_code_"));
                }));
            }

            // 结尾处理
            String msg = jspPage.getValue(buff, "msg");
            // This is the receiving side of the buffer message. Text left by a redirecting write
            // is shown, then reset to empty right away, so it appears on one page load only and
            // not on later visits.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Shows the add form for a new preset. When the form is posted with a non-empty opera, the
     * form values go to the append service. A plain visit only renders the form, with whatever
     * readAll took from the request. On success the user is sent back to the list.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题相关定义
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmPresetFactor", "预设科目影响因素");
        header.setPageTitle("增加");
        // This method uses the list page's buffer key, so the success text written below is shown
        // by execute after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmPresetFactor"})) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmPresetFactor.append");
            search.setId("FrmPresetFactor");
            CodeNameField fdPreCode = new CodeNameField(search, "预设科目", "preset_code_");
            // The preset code is chosen through showAccountWindowDialog. Its display name field is
            // acc_name_, while the next field separately edits preset_name_.
            fdPreCode.setNameField("acc_name_").setDialog("showAccountWindowDialog");
            new StringField(search, "预设科目名称", "preset_name_");
            new BooleanField(search, "单别", "factor_tb_");
            new BooleanField(search, "存货分类", "factor_class_");
            new BooleanField(search, "银行", "factor_bank_");
            new BooleanField(search, "客户", "factor_cus_");
            new BooleanField(search, "部门", "factor_dept_");
            new BooleanField(search, "供应商", "factor_sup_");
            new BooleanField(search, "收发类别", "factor_receive_");
            new BooleanField(search, "成本要素", "factor_cost_");
            new BooleanField(search, "供应商分组", "factor_sup_group_");
            // Same FPL test as in the list grid. Vehicle type and payee checkboxes exist only on
            // those deployments.
            if (Original.getOriginal(ServerConfig.getAppOriginal()) == Original.FPL) {
                new BooleanField(search, "车辆类型", "factor_car_");
                new BooleanField(search, "收款人", "factor_payee_");
            }
            new BooleanField(search, "费用类别", "factor_charge_type_");
            // readAll runs after every field is declared, so each field is filled from the request
            // before search.current() is sent to the service.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            // The footer button posts the form through submitForm with opera set to add. Any
            // non-empty opera value triggers the append call below.
            footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));
            //新增
            String submit = getRequest().getParameter("opera");
            // No opera means a first display. The form is returned without calling the service.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // On failure the form is re-rendered with the posted values and the service message.
            // On success the message is stored for the list page and the browser is redirected
            // there.
            var svr = FinanceServices.SvrPresetFactor.append.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            buff.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmPresetFactor");
        }
    }

    /**
     * Loads one preset, chosen by the preset_code_ request parameter, into an edit form. It then
     * handles opera=modify, which saves and reloads this page, or opera=delete, which removes the
     * preset and returns to the list. Two buffers are open together. buff, keyed to this page,
     * carries the message shown here after a save. buff1, keyed to the list page, carries the
     * delete message that execute shows.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题相关定义
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmPresetFactor", "预设科目影响因素");
        header.setPageTitle("修改");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmPresetFactor.modify"})) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "FrmPresetFactor"})) {
                UIFormVertical search = new UIFormVertical(jspPage.getContent());
                search.setAction("FrmPresetFactor.modify");
                search.setId("FrmPresetFactor");
                String presetCode = getRequest().getParameter("preset_code_");
                // 下载数据
                var svr = FinanceServices.SvrPresetFactor.search.callLocal(this,
                        DataRow.of("preset_code_", presetCode));
                // If the preset cannot be loaded, only the message is shown, and no fields,
                // buttons or submit handling follow.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();
                // The loaded data is also kept as JSON under "data" in this page's buffer.
                buff.setValue("data", dataOut.json());
                // The record is set before the fields are declared and before readAll. Stored
                // values therefore act as defaults, and posted values read by readAll are applied
                // over them. search.current() then carries the edited values to the modify or
                // delete call.
                search.setRecord(dataOut.current());
                StringField fdPreCode = new StringField(search, "预设科目代码", "preset_code_");
                new StringField(search, "预设科目名称", "preset_name_");
                // The code is read-only because it is the key the modify and delete services
                // receive in search.current().
                fdPreCode.setReadonly(true);
                new BooleanField(search, "单别", "factor_tb_");
                new BooleanField(search, "存货分类", "factor_class_");
                new BooleanField(search, "银行", "factor_bank_");
                new BooleanField(search, "客户", "factor_cus_");
                new BooleanField(search, "部门", "factor_dept_");
                new BooleanField(search, "供应商", "factor_sup_");
                new BooleanField(search, "收发类别", "factor_receive_");
                new BooleanField(search, "成本要素", "factor_cost_");
                new BooleanField(search, "供应商分组", "factor_sup_group_");
                // Vehicle type and payee are editable only on FPL deployments, matching append.
                if (Original.getOriginal(ServerConfig.getAppOriginal()) == Original.FPL) {
                    new BooleanField(search, "车辆类型", "factor_car_");
                    new BooleanField(search, "收款人", "factor_payee_");
                }
                new BooleanField(search, "费用类别", "factor_charge_type_");
                search.readAll();

                UIFooter footer = jspPage.getFooter();
                // Both footer buttons post through submitForm. The second argument becomes opera
                // and selects the branch below.
                footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", search.getId()));
                footer.addButton("删除", String.format("javascript:submitForm('%s', 'delete')", search.getId()));

                // 二级页面的跳转
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetUrl section1 = new UISheetUrl(toolbar);
                // The toolbar link opens setUpfactor for the same preset, where its factor-value
                // rows are listed.
                section1.addUrl().setName("按因素值设置科目").setSite("FrmPresetFactor.setUpfactor?preset_code_=" + presetCode);

                String submit = getRequest().getParameter("opera");
                // Any other non-empty opera value matches neither branch, so the page just renders
                // with the posted values.
                if (submit != null && !"".equals(submit)) {
                    // 点击保存
                    if ("modify".equals(submit)) {
                        var svr1 = FinanceServices.SvrPresetFactor.modify.callLocal(this, search.current());
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.dataOut().message());
                            return jspPage;
                        }
                        // The success text goes to this page's own buffer. The redirect reloads
                        // modify for the same code, and the closing block there shows and clears
                        // the text.
                        buff.setValue("msg", "保存成功！");
                        return new RedirectPage(this, "FrmPresetFactor.modify?preset_code_=" + presetCode);
                    } else if ("delete".equals(submit)) {
                        var svr1 = FinanceServices.SvrPresetFactor.delete.callLocal(this, search.current());
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.dataOut().message());
                            return jspPage;
                        }
                        // After a delete the preset no longer exists, so the message is stored
                        // under the list page's key and the user lands on execute.
                        buff1.setValue("msg", "删除成功！");
                        return new RedirectPage(this, "FrmPresetFactor");
                    }
                }

                // 结尾处理
                String msg = jspPage.getValue(buff, "msg");
                // Shows a save message left by the redirect above and clears it, so a manual
                // reload does not repeat it.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 按因素值设置科目
    public IPage setUpfactor() {
        // Lists the factor-value rows of one preset. It first loads the preset to learn which
        // factors are enabled and shows its code and name read-only. It then fetches the rows
        // through factorSearch and collapses each factor column whose flag is off. Messages
        // written by factorModify's delete and by appendSuceesion land in this page's buffer and
        // are shown at the end.
        UICustomPage jspPage = new UICustomPage(this);
        // 标题相关定义
        var header = jspPage.getHeader();
        header.setPageTitle("按因素值设置科目");
        // The buffer key FrmPresetFactor.setUpfactor is shared with factorModify, which writes its
        // delete message here, and with appendSuceesion, which reads its search record from this
        // buffer and writes its save message here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmPresetFactor.setUpfactor"})) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmPresetFactor.setUpfactor");
            search.setId("FrmPresetFactor");

            // 预设科目  
            String code = getRequest().getParameter("preset_code_");
            // The first call loads the preset with its flags. The second call, below, loads the
            // preset's rows. Both are keyed by the same preset_code_ parameter.
            var svr = FinanceServices.SvrPresetFactor.search.callLocal(
                    header, DataRow.of("preset_code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow current = dataOut.current();
            // The preset row becomes the header form's record, and it stays available as current
            // for the column flag checks below.
            search.setRecord(current);
            StringField factorPreCode = new StringField(search, "预设科目代码", "preset_code_");
            factorPreCode.setReadonly(true);
            StringField accName = new StringField(search, "预设科目名称", "preset_name_");
            accName.setReadonly(true);

            search.readAll();

            // A failure here still leaves the header form built, but only the message is shown
            // beneath it and no grid is created.
            var svr1 = FinanceServices.SvrPresetFactor.factorSearch.callLocal(header, DataRow.of("preset_code_", code));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr1.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField accName1 = new StringField(grid, "预设科目", "preset_name_", 4);
            StringField factorTb = new StringField(grid, "单别", "tb_name_", 4);
            // A column whose factor is disabled for this preset keeps its place but gets width 0.
            // For example, a preset with only factor_cus_ and factor_dept_ set shows the customer
            // and department columns, while document type, class, bank and the other factor
            // columns collapse.
            if (!current.getBoolean("factor_tb_")) {
                factorTb.setWidth(0);
            }
            StringField factorClass = new StringField(grid, "存货分类", "class_value_", 4);
            if (!current.getBoolean("factor_class_")) {
                factorClass.setWidth(0);
            }
            StringField factorBank = new StringField(grid, "银行", "bank_value_", 4);
            if (!current.getBoolean("factor_bank_")) {
                factorBank.setWidth(0);
            }
            StringField factorCus = new StringField(grid, "客户", "cus_name_", 4);
            if (!current.getBoolean("factor_cus_")) {
                factorCus.setWidth(0);
            }
            StringField factorDept = new StringField(grid, "部门", "dept_name_", 4);
            if (!current.getBoolean("factor_dept_")) {
                factorDept.setWidth(0);
            }
            StringField factorSup = new StringField(grid, "供应商", "sup_name_", 4);
            if (!current.getBoolean("factor_sup_")) {
                factorSup.setWidth(0);
            }
            StringField factorReceive = new StringField(grid, "收发类别", "receive_name_", 4);
            if (!current.getBoolean("factor_receive_")) {
                factorReceive.setWidth(0);
            }
            StringField factorCost = new StringField(grid, "成本要素", "cost_name_", 4);
            if (!current.getBoolean("factor_cost_")) {
                factorCost.setWidth(0);
            }
            StringField factorSupGrouop = new StringField(grid, "供应商分组", "sup_group_name_", 4);
            if (!current.getBoolean("factor_sup_group_")) {
                factorSupGrouop.setWidth(0);
            }
            // The vehicle type and payee columns are always created on this page. Their visibility
            // follows their flags alone, without the FPL test used on the other pages.
            StringField factorCar = new StringField(grid, "车辆类型", "car_name_", 4);
            if (!current.getBoolean("factor_car_")) {
                factorCar.setWidth(0);
            }
            StringField factorPayee = new StringField(grid, "收款人", "payee_name_", 4);
            if (!current.getBoolean("factor_payee_")) {
                factorPayee.setWidth(0);
            }
            StringField factorChargeType = new StringField(grid, "费用类别", "charge_type_name_", 4);
            if (!current.getBoolean("factor_charge_type_")) {
                factorChargeType.setWidth(0);
            }
            // The target account, item and object columns show regardless of the preset's flags.
            StringField accCode2 = new StringField(grid, "目标科目名称", "acc_name2_", 4);
            StringField itemCode = new StringField(grid, "项目名称", "item_name_", 4);
            StringField objCode = new StringField(grid, "对象名称", "obj_name_", 4);
            OperaField operation = new OperaField(grid, "操作", 2);
            // Each row's link opens factorModify with the preset code and with the row's UID_
            // passed as code_. factorModify uses code_ to load, save or delete that one row.
            operation.setShortName("").createUrl(((ds, url) -> {
                url.setSite("FrmPresetFactor.factorModify");
                url.putParam("preset_code_", code);
                url.putParam("code_", ds.getString("UID_"));
            }));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // The bulk import from inventory classes is offered only when the preset uses the
            // inventory-class factor.
            if (current.getBoolean("factor_class_")) {
                section1.addUrl().setName("存货分类导入").setSite("FrmPresetFactor.appendSuceesion?preset_code_=" + code);
            }

            UIFooter footer = jspPage.getFooter();
            // The add button opens factorAppend for the same preset, keeping preset_code_ in the
            // URL.
            footer.addButton("增加", "FrmPresetFactor.factorAppend?preset_code_=" + code);
            // On phones each field is placed on its own table line. The listed fields are the
            // running number, preset name, document type, class, bank, customer, supplier,
            // receive-dispatch type, vehicle type, target account, object and item, in that order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(accName1).setTable(true);
                grid.addLine().addItem(factorTb).setTable(true);
                grid.addLine().addItem(factorClass).setTable(true);
                grid.addLine().addItem(factorBank).setTable(true);
                grid.addLine().addItem(factorCus).setTable(true);
                grid.addLine().addItem(factorSup).setTable(true);
                grid.addLine().addItem(factorReceive).setTable(true);
                grid.addLine().addItem(factorCar).setTable(true);
                grid.addLine().addItem(accCode2).setTable(true);
                grid.addLine().addItem(objCode).setTable(true);
                grid.addLine().addItem(itemCode).setTable(true);
            }

            // 结尾处理
            String msg = jspPage.getValue(buff, "msg");
            // Shows and clears a message from factorModify's delete or from appendSuceesion, so it
            // appears only on the first load after the redirect.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    //按因素值设置科目-增加
    @SuppressWarnings("deprecation")
    public IPage factorAppend() {
        // Adds one factor-value row to a preset. The form follows the preset's flags. A factor the
        // preset uses becomes a visible input, and the other factors are hidden. Cost element and
        // vehicle type are created only when their flags are set. When posted with opera, the
        // values are copied from the request into a new DataRow and sent to factorAppend. On
        // success the browser goes to factorModify for the new row.
        UICustomPage jspPage = new UICustomPage(this);
        // 标题相关定义
        var header = jspPage.getHeader();
        // The header's back link returns to setUpfactor for the preset code taken from the
        // request.
        header.addLeftMenu("FrmPresetFactor.setUpfactor?preset_code_=" + getRequest().getParameter("preset_code_"), "按因素设置科目");
        header.setPageTitle("增加");
        // The buffer is keyed to factorModify rather than to this page, because the success path
        // redirects there, and factorModify shows and clears the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmPresetFactor.factorModify"})) {
            UIFormVertical search = jspPage.createForm();
            search.setCSSClass("");
            search.setAction("FrmPresetFactor.factorAppend");
            search.setId("FrmPresetFactor");
            search.setCssClass("modify");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
            });
            // 预设科目  
            String code = getRequest().getParameter("preset_code_");
            // The preset is loaded for its code, name and factor flags. Its row becomes the form
            // record, which fills the read-only code and name.
            var svr = FinanceServices.SvrPresetFactor.search.callLocal(this,
                    DataRow.of("preset_code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow current = dataOut.current();
            search.setRecord(current);
            StringField fdPreCode = new StringField(search, "预设科目", "preset_code_");
            fdPreCode.setReadonly(true);

            StringField presetName = new StringField(search, "预设科目名称", "preset_name_");
            presetName.setReadonly(true);

            AbstractField fdTb = new CodeNameField(search, "单别", "tb_value_")
                    .setNameField("tb_name_").setDialog("showTBDialog");
            // Fields for disabled factors are created but hidden, so the form keeps one layout
            // while showing only the factors this preset uses.
            if (!current.getBoolean("factor_tb_")) {
                fdTb.setHidden(true);
            }
            // The class field is read-only and can be filled only through showProductClassDialog.
            // Its value is a path of class names separated by ->, which the submit code splits
            // into levels.
            StringField fdClass = new StringField(search, "存货分类", "class_value_");
            fdClass.setDialog("showProductClassDialog");
            fdClass.setReadonly(true);
            if (!current.getBoolean("factor_class_")) {
                fdClass.setHidden(true);
            }
            StringField fdBank = new StringField(search, "银行", "bank_value_");
            fdBank.setDialog("showsaBankNameDialog");
            if (!current.getBoolean("factor_bank_")) {
                fdBank.setHidden(true);
            }
            CodeNameField fdClient = new CodeNameField(search, "客户", "cus_value_");
            fdClient.setNameField("cus_name_").setDialog("showCusDialog2");
            if (!current.getBoolean("factor_cus_")) {
                fdClient.setHidden(true);
            }
            CodeNameField fdDept = new CodeNameField(search, "部门", "dept_value_");
            fdDept.setNameField("dept_name_").setDialog("showDepartmentDialog");
            if (!current.getBoolean("factor_dept_")) {
                fdDept.setHidden(true);
            }
            CodeNameField fdSup = new CodeNameField(search, "供应商", "sup_value_");
            fdSup.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog2());
            if (!current.getBoolean("factor_sup_")) {
                fdSup.setHidden(true);
            }
            CodeNameField fdReceive = new CodeNameField(search, "收发类别", "receive_value_");
            fdReceive.setNameField("receive_name_");
            fdReceive.setDialog("showReceiveDispatchDialog");
            if (!current.getBoolean("factor_receive_")) {
                fdReceive.setHidden(true);
            }
            // Cost element is a fixed option list. -1 gives an empty choice, and 0, 1 and 2 are
            // the three cost kinds. When the flag is off, the field is not created at all instead
            // of being hidden.
            if (current.getBoolean("factor_cost_")) {
                OptionField fdCost = new OptionField(search, "成本要素", "cost_value_");
                fdCost.put("-1", "");
                fdCost.put("0", "材料费用");
                fdCost.put("1", "人工费用");
                fdCost.put("2", "制造费用");
            }
            // The supplier group picker uses the showMoveCategory dialog and reads back
            // sup_group_name_ for display.
            CodeNameField fdSupGroup = new CodeNameField(search, "供应商类型", "sup_group_value_");
            fdSupGroup.setNameField("sup_group_name_");
            fdSupGroup.setDialog("showMoveCategory");
            if (!current.getBoolean("factor_sup_group_")) {
                fdSupGroup.setHidden(true);
            }
            // Vehicle type follows the same pattern with options -1 to 2. Here it depends only on
            // factor_car_, not on the FPL test.
            if (current.getBoolean("factor_car_")) {
                OptionField fdCar = new OptionField(search, "车辆类型", "car_value_");
                fdCar.put("-1", "");
                fdCar.put("0", "自营车");
                fdCar.put("1", "借贷车");
                fdCar.put("2", "其他车");
            }
            CodeNameField fdPayee = new CodeNameField(search, "收款人", "payee_value_");
            fdPayee.setNameField("payee_name_").setDialog("showPayeeDialog");
            if (!current.getBoolean("factor_payee_")) {
                fdPayee.setHidden(true);
            }
            CodeNameField fdChargeType = new CodeNameField(search, "费用类别", "charge_type_value_");
            fdChargeType.setNameField("charge_type_name_").setDialog("showChargeDialog");
            if (!current.getBoolean("factor_charge_type_")) {
                fdChargeType.setHidden(true);
            }
            // fdClient is reused for the target account picker. The customer field built above
            // stays in the form; only the variable is reassigned.
            fdClient = new CodeNameField(search, "目标科目", "acc_code_");
            fdClient.setNameField("acc_name2_").setDialog("showAccountWindowDialog");
            CodeNameField fdObjEnter = new CodeNameField(search, "对象名称", "obj_code_");
            fdObjEnter.setNameField("obj_name_");
            // The object and item pickers both pass "true" as their dialog argument. The item
            // dialog's name is supplied by DialogConfig.
            fdObjEnter.setDialog("accountingObjDialog", new String[]{"true"});
            CodeNameField fdItemEnter = new CodeNameField(search, "项目名称", "item_code_");
            fdItemEnter.setNameField("item_name_");
            fdItemEnter.setDialog(DialogConfig.accountingItemDialog(), new String[]{"true"});
            UIFooter footer = jspPage.getFooter();
            // Save posts the form with opera set to add.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'add')", search.getId()));

            // 新增
            String submit = getRequest().getParameter("opera");
            // On a first display nothing is written, and the empty form is returned.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // The row is rebuilt from raw request parameters instead of search.current(). Each
            // optional factor value is copied only when the parameter has content, while
            // acc_code_, obj_code_ and item_code_ are always set, even when their parameter is
            // absent.
            DataRow data = new DataRow();
            data.setValue("preset_code_", getRequest().getParameter("preset_code_"));
            data.setValue("preset_name_", getRequest().getParameter("preset_name_"));
            // tb_value_ is tested with Utils.isBlank, while every other factor value here is
            // tested with Utils.isEmpty.
            String tbValue = getRequest().getParameter("tb_value_");
            if (!Utils.isBlank(tbValue)) {
                data.setValue("tb_value_", tbValue);
            }
            String classValue = getRequest().getParameter("class_value_");
            // The class path is split into up to three levels. For example, "A->B->C" sets
            // class1_value_=A, class2_value_=B and class3_value_=C, while "A->B" sets only the
            // first two. Any parts after the third are not stored as levels, and the full path is
            // also kept in class_value_.
            if (!Utils.isEmpty(classValue)) {
                String[] partClass = classValue.split("->");
                if (partClass.length > 0) {
                    data.setValue("class1_value_", partClass[0]);
                }
                if (partClass.length > 1) {
                    data.setValue("class2_value_", partClass[1]);
                }
                if (partClass.length > 2) {
                    data.setValue("class3_value_", partClass[2]);
                }
                data.setValue("class_value_", classValue);
            }
            String bankValue = getRequest().getParameter("bank_value_");
            if (!Utils.isEmpty(bankValue)) {
                data.setValue("bank_value_", bankValue);
            }
            String cusValue = getRequest().getParameter("cus_value_");
            if (!Utils.isEmpty(cusValue)) {
                data.setValue("cus_value_", cusValue);
            }
            String supValue = getRequest().getParameter("sup_value_");
            if (!Utils.isEmpty(supValue)) {
                data.setValue("sup_value_", supValue);
            }
            String carValue = getRequest().getParameter("car_value_");
            if (!Utils.isEmpty(carValue)) {
                data.setValue("car_value_", carValue);
            }
            String receiveValue = getRequest().getParameter("receive_value_");
            if (!Utils.isEmpty(receiveValue)) {
                data.setValue("receive_value_", receiveValue);
            }
            String deptValue = getRequest().getParameter("dept_value_");
            if (!Utils.isEmpty(deptValue)) {
                data.setValue("dept_value_", deptValue);
            }
            String costValue = getRequest().getParameter("cost_value_");
            if (!Utils.isEmpty(costValue)) {
                data.setValue("cost_value_", costValue);
            }
            String supGroupValue = getRequest().getParameter("sup_group_value_");
            if (!Utils.isEmpty(supGroupValue)) {
                data.setValue("sup_group_value_", supGroupValue);
            }
            String payeeValue = getRequest().getParameter("payee_value_");
            if (!Utils.isEmpty(payeeValue)) {
                data.setValue("payee_value_", payeeValue);
            }
            String chargeTypeValue = getRequest().getParameter("charge_type_value_");
            if (!Utils.isEmpty(chargeTypeValue)) {
                data.setValue("charge_type_value_", chargeTypeValue);
            }
            data.setValue("acc_code_", getRequest().getParameter("acc_code_"));
            data.setValue("obj_code_", getRequest().getParameter("obj_code_"));
            data.setValue("item_code_", getRequest().getParameter("item_code_"));
            // On failure the form is redrawn with the service message and no redirect takes place.
            var svr1 = FinanceServices.SvrPresetFactor.factorAppend.callLocal(this, data);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // On success the new row's code_ from the result head goes into the factorModify URL.
            // The user lands on the row just created, where the stored message is shown.
            UIUrl url = new UIUrl();
            url.setSite("FrmPresetFactor.factorModify");
            url.putParam("preset_code_", code);
            url.putParam("code_", svr1.dataOut().head().getString("code_"));
            buff.setValue("msg", "新增成功！");
            return new RedirectPage(this, url.getHref());
        }
    }

    //按因素值设置科目-修改、删除
    @SuppressWarnings("deprecation")
    public IPage factorModify() {
        // Edits or deletes one factor-value row, identified by code_, within the preset given by
        // preset_code_. A submission is handled before any data is loaded, and every branch of a
        // submission ends in a redirect. Only a plain visit, or an opera value other than delete
        // or modify, reaches the loading and rendering code further down.
        UICustomPage jspPage = new UICustomPage(this);
        // 标题相关定义
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmPresetFactor.setUpfactor?preset_code_=" + getRequest().getParameter("preset_code_"), "按因素设置科目");
        header.setPageTitle("修改");
        // buff, keyed to this page, receives save messages and service failure messages, all shown
        // after redirecting back here. buff1, keyed to setUpfactor, receives the delete message,
        // because a deleted row cannot be shown again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmPresetFactor.factorModify"})) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "FrmPresetFactor.setUpfactor"})) {
                String code = getRequest().getParameter("preset_code_");
                String code_ = getRequest().getParameter("code_");
                String submit = getRequest().getParameter("opera");
                jspPage.addScriptCode((html) -> {
                    html.println("clearNearHidden();");
                });
                UIFormVertical search = jspPage.createForm();
                search.setCSSClass("");
                UIUrl url = new UIUrl();
                url.setSite("FrmPresetFactor.factorModify");
                url.putParam("preset_code_", code);
                url.putParam("code_", code_);
                // The action URL carries both preset_code_ and code_. code_ has no field in this
                // form, so the URL is how it comes back on a post, and every redirect below
                // returns to this exact row.
                search.setAction(url.getHref());
                search.setId("FrmPresetFactor");
                search.setCssClass("modify");

                if (submit != null && !"".equals(submit)) {
                    // The update row is built as in factorAppend, with code_ added to identify the
                    // row being changed. Only the modify branch uses it.
                    DataRow data = new DataRow();
                    data.setValue("code_", getRequest().getParameter("code_"));
                    data.setValue("preset_code_", getRequest().getParameter("preset_code_"));
                    data.setValue("preset_name_", getRequest().getParameter("preset_name_"));
                    String tbValue = getRequest().getParameter("tb_value_");
                    if (!Utils.isBlank(tbValue)) {
                        data.setValue("tb_value_", tbValue);
                    }
                    String classValue = getRequest().getParameter("class_value_");
                    if (!Utils.isEmpty(classValue)) {
                        String[] partClass = classValue.split("->");
                        if (partClass.length > 0) {
                            data.setValue("class1_value_", partClass[0]);
                        }
                        if (partClass.length > 1) {
                            data.setValue("class2_value_", partClass[1]);
                        }
                        if (partClass.length > 2) {
                            data.setValue("class3_value_", partClass[2]);
                        }
                        data.setValue("class_value_", classValue);
                    }

                    String bankValue = getRequest().getParameter("bank_value_");
                    if (!Utils.isEmpty(bankValue)) {
                        data.setValue("bank_value_", bankValue);
                    }
                    String cusValue = getRequest().getParameter("cus_value_");
                    if (!Utils.isEmpty(cusValue)) {
                        data.setValue("cus_value_", cusValue);
                    }
                    String supValue = getRequest().getParameter("sup_value_");
                    if (!Utils.isEmpty(supValue)) {
                        data.setValue("sup_value_", supValue);
                    }
                    String receiveValue = getRequest().getParameter("receive_value_");
                    if (!Utils.isEmpty(receiveValue)) {
                        data.setValue("receive_value_", receiveValue);
                    }
                    String carValue = getRequest().getParameter("car_value_");
                    if (!Utils.isEmpty(carValue)) {
                        data.setValue("car_value_", carValue);
                    }
                    String payeeValue = getRequest().getParameter("payee_value_");
                    if (!Utils.isEmpty(payeeValue)) {
                        data.setValue("payee_value_", payeeValue);
                    }
                    String supGroupValue = getRequest().getParameter("sup_group_value_");
                    if (!Utils.isEmpty(supGroupValue)) {
                        data.setValue("sup_group_value_", supGroupValue);
                    }
                    String chargeTypeValue = getRequest().getParameter("charge_type_value_");
                    if (!Utils.isEmpty(chargeTypeValue)) {
                        data.setValue("charge_type_value_", chargeTypeValue);
                    }
                    String costValue = getRequest().getParameter("cost_value_");
                    if (!Utils.isEmpty(costValue)) {
                        data.setValue("cost_value_", costValue);
                    }
                    data.setValue("acc_code_", getRequest().getParameter("acc_code_"));
                    data.setValue("obj_code_", getRequest().getParameter("obj_code_"));
                    data.setValue("item_code_", getRequest().getParameter("item_code_"));
                    // The department value is copied last, after the always-set target account,
                    // object and item codes. The order of these setValue calls does not change the
                    // row's contents.
                    String deptValue = getRequest().getParameter("dept_value_");
                    if (!Utils.isEmpty(deptValue)) {
                        data.setValue("dept_value_", deptValue);
                    }
                    // 删除
                    if ("delete".equals(submit)) {
                        var svr2 = FinanceServices.SvrPresetFactor.factorDelete.callLocal(this,
                                DataRow.of("code_", code_));
                        if (svr2.isFail()) {
                            buff.setValue("msg", svr2.message());
                            return new RedirectPage(this, url.getHref());
                        }
                        buff1.setValue("msg", "删除成功！");
                        return new RedirectPage(this, "FrmPresetFactor.setUpfactor?preset_code_=" + code);
                    } // 修改
                    else if ("modify".equals(submit)) {
                        var svr2 = FinanceServices.SvrPresetFactor.factorModify.callLocal(this, data);
                        if (svr2.isFail()) {
                            buff.setValue("msg", svr2.message());
                            return new RedirectPage(this, url.getHref());
                        }
                        buff.setValue("msg", "保存成功！");
                        return new RedirectPage(this, url.getHref());
                    }
                }

                // 预设科目  
                var svr = FinanceServices.SvrPresetFactor.search.callLocal(this,
                        DataRow.of("preset_code_", code));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataRow current = dataOut.current();

                var svr1 = FinanceServices.SvrPresetFactor.factorSearch.callLocal(this,
                        DataRow.of("code_", code_));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut1 = svr1.dataOut();
                DataRow current1 = dataOut1.current();
                search.setRecord(current1);

                StringField fdPreCode = new StringField(search, "预设科目", "preset_code_");
                fdPreCode.setReadonly(true);
                StringField presetName = new StringField(search, "预设科目名称", "preset_name_");
                presetName.setReadonly(true);

                AbstractField fdTb = new CodeNameField(search, "单别", "tb_value_").setNameField("tb_name_")
                        .setDialog("showTBDialog");
                // Visibility follows the preset's flags in current, while the field values come
                // from the row in current1.
                if (!current.getBoolean("factor_tb_")) {
                    fdTb.setHidden(true);
                }
                StringField fdClass = new StringField(search, "存货分类", "class_value_");
                fdClass.setReadonly(true);
                fdClass.setDialog("showProductClassDialog");
                if (!current.getBoolean("factor_class_")) {
                    fdClass.setHidden(true);
                }
                StringField fdBank = new StringField(search, "银行", "bank_value_");
                fdBank.setDialog("showsaBankNameDialog");
                if (!current.getBoolean("factor_bank_")) {
                    fdBank.setHidden(true);
                }
                CodeNameField fdClient = new CodeNameField(search, "客户", "cus_value_");
                fdClient.setNameField("cus_name_").setDialog("showCusDialog2");
                if (!current.getBoolean("factor_cus_")) {
                    fdClient.setHidden(true);
                }
                CodeNameField fdDept = new CodeNameField(search, "部门", "dept_value_");
                fdDept.setNameField("dept_name_").setDialog("showDepartmentDialog");
                if (!current.getBoolean("factor_dept_")) {
                    fdDept.setHidden(true);
                }
                CodeNameField fdSup = new CodeNameField(search, "供应商", "sup_value_");
                fdSup.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog2());
                if (!current.getBoolean("factor_sup_")) {
                    fdSup.setHidden(true);
                }
                CodeNameField fdSupGroup = new CodeNameField(search, "供应商分组", "sup_group_value_");
                fdSupGroup.setNameField("sup_group_name_");
                fdSupGroup.setDialog("showMoveCategory");
                if (!current.getBoolean("factor_sup_group_")) {
                    fdSupGroup.setHidden(true);
                }
                CodeNameField fdReceive = new CodeNameField(search, "收发类别", "receive_value_");
                fdReceive.setNameField("receive_name_");
                fdReceive.setDialog("showReceiveDispatchDialog");
                if (!current.getBoolean("factor_receive_")) {
                    fdReceive.setHidden(true);
                }
                // Cost element and vehicle type are created only when their flags are set, with
                // the same option lists as in factorAppend.
                if (current.getBoolean("factor_cost_")) {
                    OptionField fdCost = new OptionField(search, "成本要素", "cost_value_");
                    fdCost.put("-1", "");
                    fdCost.put("0", "材料费用");
                    fdCost.put("1", "人工费用");
                    fdCost.put("2", "制造费用");
                }
                if (current.getBoolean("factor_car_")) {
                    OptionField fdCar = new OptionField(search, "车辆类型", "car_value_");
                    fdCar.put("-1", "");
                    fdCar.put("0", "自营车");
                    fdCar.put("1", "借贷车");
                    fdCar.put("2", "其他车");
                }
                CodeNameField fdPayee = new CodeNameField(search, "收款人", "payee_value_");
                fdPayee.setNameField("payee_name_").setDialog("showPayeeDialog");
                if (!current.getBoolean("factor_payee_")) {
                    fdPayee.setHidden(true);
                }
                CodeNameField fdChargeType = new CodeNameField(search, "费用类别", "charge_type_value_");
                fdChargeType.setNameField("charge_type_name_").setDialog("showChargeDialog");
                if (!current.getBoolean("factor_charge_type_")) {
                    fdChargeType.setHidden(true);
                }
                CodeNameField fdClient2 = new CodeNameField(search, "目标科目", "acc_code_");
                fdClient2.setNameField("acc_name2_").setDialog("showAccountWindowDialog");
                CodeNameField fdObjEnter = new CodeNameField(search, "对象名称", "obj_code_");
                fdObjEnter.setNameField("obj_name_");
                fdObjEnter.setDialog("accountingObjDialog", new String[]{"true"});
                CodeNameField fdItemEnter = new CodeNameField(search, "项目名称", "item_code_");
                fdItemEnter.setNameField("item_name_");
                fdItemEnter.setDialog(DialogConfig.accountingItemDialog(), new String[]{"true"});
                UIFooter footer = jspPage.getFooter();
                // Both footer buttons post through submitForm. Their opera value selects the
                // delete or modify branch at the top of this method.
                footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", search.getId()));
                footer.addButton("删除", String.format("javascript:submitForm('%s', 'delete')", search.getId()));

                // 结尾处理
                String msg = jspPage.getValue(buff, "msg");
                // Shows and clears the message left by a save, by a failed delete, or by a failed
                // save.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 按因素值设置科目 -- 存货分类增加系列
    public IPage appendSuceesion() throws TBNotSupportException {
        // Lets the user pick inventory classes and create one factor-value row per class for a
        // preset. A search form filters by a chosen class path, and
        // SvrAcSuceesion.downloadPresetClass returns the matching classes, each drawn with a
        // checkbox. Posting with opera sends the checked classes to
        // SvrPresetFactor.suceesionAppend and returns to setUpfactor.
        UICustomPage jspPage = new UICustomPage(this);
        // 标题相关定义
        UIHeader header = jspPage.getHeader();
        String prtCode = this.getRequest().getParameter("preset_code_");
        // 二级页面的跳转
        header.addLeftMenu("FrmPresetFactor.setUpfactor?preset_code_=" + prtCode, "按因素设置科目");
        header.setPageTitle("选择存货分类");
        jspPage.addScriptCode((html) -> {
            html.println("trCheck();");
        });
        // This method uses setUpfactor's buffer. Its stored record seeds the search form, and the
        // success message written at the end is shown by setUpfactor after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmPresetFactor.setUpfactor"})) {
            DataRow dataRow = buff.getRecord();
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search form's action carries preset_code_, so the preset is kept when the user
            // runs a search.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmPresetFactor.appendSuceesion");
            url.putParam("preset_code_", prtCode);
            search.setAction(url.getUrl());
            search.setRecord(dataRow);
            // 商品类别
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 标题相关定义
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("增加系列");

            DataRow current = search.current();
            // The chosen class path is split into Class1_, Class2_ and Class3_ on the search row
            // before the download call, the same way factorAppend splits class_value_. For "A->B"
            // only Class1_=A and Class2_=B are set.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                current.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                current.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                current.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = FinanceServices.SvrAcSuceesion.downloadPresetClass.callLocal(this, current);
            // A failed class download shows only the message, and no grid is drawn.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 表格显示
            UIForm form = new UIForm(jspPage.getContent());
            // 提交时的地址
            form.setAction("FrmPresetFactor.appendSuceesion");
            // The grid form posts to an action without a query string, so the preset code travels
            // as a hidden input. This keeps prtCode available when the selection is saved.
            form.addHidden("preset_code_", prtCode);

            DataGrid grid = jspPage.createGrid(form, svr.dataOut());
            // Up to 200 classes are listed per page.
            grid.getPages().setPageSize(200);
            AbstractField select = null;
            select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value joins the three levels with semicolons, for example A;B;C. All
            // checkboxes share the name checkBoxName, so the request returns them together as one
            // array.
            select.createText((rs, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s;%s;%s\"/>",
                        rs.getString("Class1_"), rs.getString("Class2_"), rs.getString("Class3_"));
            });

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "大类", "Class1_", 4);
            AbstractField col2 = new StringField(grid, "中类", "Class2_", 4);
            AbstractField col3 = new StringField(grid, "系列", "Class3_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                // On phones the major and middle class share a line, and the series level gets a
                // line of its own.
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            // 底部工具栏
            UIFooter footer = jspPage.getFooter();
            form.setId("toAcc_form");
            footer.setCheckAllTargetId("tbNos");
            // Save posts the grid form with opera set to save. Any non-empty opera value leads to
            // the save steps below.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'save');", form.getId()));

            // 勾选框的全选功能
            footer.setCheckAllTargetId("checkBoxName");

            String submit = this.getRequest().getParameter("opera");
            // 保存入库
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            String[] checkBoxNames = getRequest().getParameterValues("checkBoxName");
            // getParameterValues returns null when no checkbox was checked, and the page then
            // stops with a prompt.
            if (checkBoxNames == null) {
                jspPage.setMessage("请先勾选存货分类！");
                return jspPage;
            }

            // The preset code goes into the head, and each checked class becomes one body row.
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("preset_code_", prtCode);

            for (String str : checkBoxNames) {
                // String.split drops trailing empty parts. A value like A;B; therefore yields two
                // parts, and Class3_ stays unset for that row.
                String[] clss = str.split(";");
                dataSet.append();
                if (clss.length > 0) {
                    dataSet.setValue("Class1_", clss[0]);
                }
                if (clss.length > 1) {
                    dataSet.setValue("Class2_", clss[1]);
                }
                if (clss.length > 2) {
                    dataSet.setValue("Class3_", clss[2]);
                }
            }
            // On failure the page is redrawn with the message. On success the browser goes to
            // setUpfactor with preset_code_, where the stored message is shown once.
            var svr2 = FinanceServices.SvrPresetFactor.suceesionAppend.callLocal(svr, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            buff.setValue("msg", "保存成功！");
            return new RedirectPage(this, "FrmPresetFactor.setUpfactor").put("preset_code_", prtCode);
        }
    }

    /**
     * Delegates every function code to the base class's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
