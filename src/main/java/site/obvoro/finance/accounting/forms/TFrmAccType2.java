/*
 * Serves the web pages that list, create, edit, enable or disable, and delete accounting subjects,
 * export the list, and link leaf subjects to product class series. Most actions build a page, read
 * the submitted form, check a few fields locally and pass the row to a FinanceServices call,
 * showing the service message when the call fails. After a successful write, an action stores a
 * result message (and, for new subjects, the new code) in a per-user MemoryBuffer and redirects;
 * the target page shows that message once and then clears it. The list page drills down one level
 * at a time by PCode. The list, append, append1, modify and delete share the buffer keyed
 * TFrmAccType2, while the product-series pages use their own keys.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableObjBook;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.config.AccConfigFactory;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype-scoped form controller whose public IPage methods are page actions. The links built
 * here address them as TFrmAccType2 for execute and as TFrmAccType2.<method> for the rest.
 * escapeHtml is the one private helper, used wherever subject names are embedded in HTML.
 */
@Webform(module = "TAcc", name = "会计科目维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 11, subname = "会计科目", parent = "FrmTAccBase")
@Description("维护会计科目")
@Permission("acc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-02-02")
public class TFrmAccType2 extends CustomForm {

    /**
     * List page that builds the search form and downloads the subjects for the chosen parent code,
     * or with Level_ 0 when the code is blank. It shows them as phone blocks or as a grid of 200
     * rows per page, then adds the footer add button, the toolbar links and the export entry.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Because this buffer key is shared with append, append1, modify and delete, the messages
        // those actions store are shown here; try-with-resources closes the buffer on every return
        // path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccType2")) {
            // An explicit submit clears the values remembered in the buffer before the form reads
            // the request; the drill-down links below also send submit.
            if (getRequest().getParameter("submit") != null) {
                buff.clear();
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmAccType2").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("科目代码", "PCode")
                                                                                 .placeholder("为空=所有科目")
                                                                                 .autofocus(true)));
            // On phones the Enable_ filter starts hidden; on other clients it becomes
            // user-selectable and the form switches to the _pc template, so display and templateId
            // change together.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString("启用否", "Enable_")
                            .toMap("true", "未停用")
                            .toMap("false", "已停用"))
                  .display(display);
            // The filter defaults to enabled subjects; this is set before loadConfig and readAll
            // so that saved config or the request can override it.
            search.dataRow().setValue("Enable_", true);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 当前页科目
            String PCode = search.dataRow().getString("PCode");
            // A code of four or more characters can take children. For PCode 1001 the footer links
            // to append1?PCode=1001, while a blank or shorter code offers the top-level append
            // page instead.
            UIFooter footer = jspPage.getFooter();
            if (!"".equals(PCode) && PCode.length() >= 4) {
                footer.addButton("增加子科目", String.format("TFrmAccType2.append1?PCode=%s", PCode));// 新增二级科目
            } else {
                footer.addButton("增加一级科目", "TFrmAccType2.append");// 新增一级科目
            }
            // Download filter: a blank PCode asks for Level_ 0 rows, otherwise it asks for rows
            // whose PCode_ matches. The chosen Enable_ value is passed in both cases.
            DataRow headIn = new DataRow();
            if ("".equals(PCode)) {
                headIn.setValue("Level_", 0);
            } else {
                headIn.setValue("PCode_", PCode);
            }
            headIn.setValue("Enable_", search.dataRow().getBoolean("Enable_"));
            // On failure the page returns with only the service message, skipping the grid,
            // toolbar, export entry and scripts set up below.
            ServiceSign svr = FinanceServices.TAppAccType2.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // With rows, phones get stacked VuiBlock chunks and other clients get a DataGrid; both
            // render the name cell with the same rule.
            if (!dataOut.eof()) {

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    // Name cell. A subject with children becomes a link back to this list with
                    // PCode set to its own code and submit set, so clicking drills one level down.
                    // Otherwise the name is blue when AssistControl_ is on and either some
                    // calculate flag is set or ObjType_ is present and not -1; in every other case
                    // it is plain. Names are always passed through escapeHtml first.
                    block1.slot1(chunkCommonStyle.getCustomString("", "Name_", () -> {
                        // 任一辅助核算项被勾选时为 true
                        boolean isBool = dataOut.getBoolean("CusCalculate_") || dataOut.getBoolean("SupCalculate_")
                                || dataOut.getBoolean("BankCalculate_") || dataOut.getBoolean("DeptCalculate_")
                                || dataOut.getBoolean("HrCalculate_");
                        if (dataOut.getInt("Children_") != 0) {
                            UIUrl url = new UIUrl(null);
                            url.setText(escapeHtml(dataOut.getString("Name_")));
                            url.setSite("TFrmAccType2");
                            url.putParam("PCode", dataOut.getString("Code_"));
                            url.putParam("Enable_", dataOut.getString("Enable_"));
                            url.putParam("submit", "submit");
                            return url.toString();
                        } else if (dataOut.getBoolean("AssistControl_") && isBool) {
                            return String.format("<span style='color:#0283f7'>%s</span>", escapeHtml(dataOut.getString("Name_")));
                        } else if (dataOut.getBoolean("AssistControl_") && dataOut.current().hasValue("ObjType_") && dataOut.getInt("ObjType_") != -1 && dataOut.getInt("Children_") == 0) {
                            return String.format("<span style='color:#0283f7'>%s</span>", escapeHtml(dataOut.getString("Name_")));
                        } else {
                            return String.format("<span>%s</span>", escapeHtml(dataOut.getString("Name_")));
                        }
                    }));
                    // The edit link carries the current list PCode along with the row code, so
                    // modify can redirect back to this same level after saving.
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmAccType2.modify");
                        url.putParam("PCode", PCode);
                        url.putParam("code", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    // Type_ is shown through the configured type list in its configured order.
                    // append and modify store Type_ as the position in this same list, so
                    // reordering the configuration changes how stored types display.
                    List<String> typeList = new ArrayList<>();
                    AccConfigFactory.get(this).getTypes().forEach(item -> typeList.add(item));
                    block2.slot0(chunkStyle.getRowNumber("科目类别", "Type_").toList(typeList));
                    // DrCr_ true reads as a credit subject and false as a debit subject; the grid
                    // column below uses the same mapping.
                    block2.slot1(chunkCommonStyle.getCustomRowString("借贷方向", "DrCr_", () -> dataOut.getBoolean("DrCr_") ? "贷方科目" : "借方科目"));

                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getRowBoolean("损益科目", "PLAcc_"));
                    block3.slot1(chunkStyle.getRowBoolean("结转科目", "COSub_"));

                    // 内置科目、科目代码
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowBoolean("内置科目", "BuiltSub_"));
                    block4.slot1(chunkStyle.getRowString2("科目代码", "Code_"));

                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle.getRowString2("科目属性", "AccAttribute_"));
                } else {
                    // The PC grid shows up to 200 rows per page.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    grid.getPages().setPageSize(200);

                    // 序号
                    new ItField(grid);

                    // 科目类别
                    RadioField col1 = new RadioField(grid, "科目类别", "Type_", 4);
                    // Options are added in configured order, matching the index keys 0, 1, 2 used
                    // by append and modify.
                    AccConfigFactory.get(this).getTypes().forEach(item -> col1.add(item));

                    // 科目代码
                    new StringField(grid, "科目代码", "Code_", 8);

                    // 科目名称
                    AbstractField col3 = new StringField(grid, "科目名称", "Name_", 8).setShortName("");
                    // Same three-way name rule as the phone chunk, but the drill-down URL is
                    // escaped as well because it sits inside an href attribute.
                    col3.createText((record, html) -> {
                        // 任一辅助核算项被勾选时为 true
                        boolean isBool = record.getBoolean("CusCalculate_") || record.getBoolean("SupCalculate_")
                                || record.getBoolean("BankCalculate_") || record.getBoolean("DeptCalculate_")
                                || record.getBoolean("HrCalculate_");
                        if (record.getInt("Children_") != 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmAccType2");
                            url.putParam("PCode", record.getString("Code_"));
                            url.putParam("Enable_", record.getString("Enable_"));
                            url.putParam("submit", "submit");
                            html.print(String.format("<a href='%s'>%s</a>", escapeHtml(url.getUrl()),
                                    escapeHtml(record.getString("Name_"))));
                        } else if (record.getBoolean("AssistControl_") && isBool) {
                            html.print(String.format("<span style='color:#0283f7'>%s</span>",
                                    escapeHtml(record.getString("Name_"))));
                        } else if (record.getBoolean("AssistControl_") && record.hasValue("ObjType_") && record.getInt("ObjType_") != -1 && record.getInt("Children_") == 0) {
                            html.print(String.format("<span style='color:#0283f7'>%s</span>",
                                    escapeHtml(record.getString("Name_"))));
                        } else {
                            html.print(String.format("<span>%s</span>", escapeHtml(record.getString("Name_"))));
                        }
                    });
                    // 辅助类型
                    OptionField ofObjType = new OptionField(grid, "辅助类型", "ObjType_", 5);
                    // Builds the auxiliary label from the objTypeMap entry for ObjType_, or from
                    // an empty string when the key is missing. It then appends each checked
                    // calculate flag, with a slash separator, unless the label already contains
                    // it; a 全部 label is left unchanged. Example: an empty base with the customer
                    // and supplier flags gives 客户/供应商, and a base of 客户 with the customer flag
                    // stays 客户.
                    ofObjType.createText((record, html) -> {
                        String text = Acctype2Entity.objTypeMap.getOrDefault(record.getString("ObjType_"), "");
                        if (!text.equals("全部")) {
                            if (record.getBoolean("CusCalculate_")) {
                                text += text.contains("客户") ? "" : "".equals(text) ? "客户" : "/客户";
                            }
                            if (record.getBoolean("SupCalculate_")) {
                                text += text.contains("供应商") ? "" : "".equals(text) ? "供应商" : "/供应商";
                            }
                            if (record.getBoolean("BankCalculate_")) {
                                text += text.contains("银行") ? "" : "".equals(text) ? "银行" : "/银行";
                            }
                            if (record.getBoolean("DeptCalculate_")) {
                                text += text.contains("部门") ? "" : "".equals(text) ? "部门" : "/部门";
                            }
                            if (record.getBoolean("HrCalculate_")) {
                                text += text.contains("员工") ? "" : "".equals(text) ? "员工" : "/员工";
                            }
                            if (record.getBoolean("ItemCalculate_")) {
                                text += text.contains("项目") ? "" : "".equals(text) ? "项目" : "/项目";
                            }
                        }
                        html.print(text);
                    });

                    // 借贷方向
                    AbstractField col5 = new StringField(grid, "借贷方向", "DrCr_", 4);
                    col5.createText((record, html) -> {
                        if (record.getBoolean("DrCr_")) {
                            html.print("贷方科目");
                        } else {
                            html.print("借方科目");
                        }
                    });

                    // 科目属性
                    new StringField(grid, "科目属性", "AccAttribute_", 6);
                    // 损益科目
                    new BooleanField(grid, "损益科目", "PLAcc_", 4);
                    // 结转科目
                    new BooleanField(grid, "结转科目", "COSub_", 4);
                    // 内置科目
                    new BooleanField(grid, "内置科目", "BuiltSub_", 4);

                    // Row edit link, built with the same parameters as the phone opera slot.
                    AbstractField opera = new OperaField(grid).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmAccType2.modify");
                        url.putParam("PCode", PCode);
                        url.putParam("code", record.getString("Code_"));
                    });
                }
            } else {
                // 数据为空
                if (getRequest().getParameter("submit") != null) {
                    jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
                }
            }

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 工具栏参数
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmAccType2");

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmAccBookAll").setName("科目余额查询");
            // Export is offered only when rows came back. The download's service id and export key
            // are passed to the exportDetail action, and plugins may attach further export
            // entries.
            if (dataOut.size() > 0) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出所有科目明细到Excel").setSite("TFrmAccType2.exportDetail");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
                Plugins.attachExport(this, section2, svr, "execute");
            }
            jspPage.addScriptFile("js/TFrmAccType2.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));
        }
        return jspPage;
    }

    // 增加一级科目
    public IPage append() {
        // Create page for a top-level subject. A plain request renders the empty form; a post with
        // opera=append validates the fields, calls Append, then redirects to modify for the new
        // code.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加会计科目");

        jspPage.addScriptFile("js/TFrmAccType2.js");
        jspPage.addScriptCode(html -> html.println("initSelect();"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("会计科目请依实际的管理需要进行建立，会计科目在使用后不允许删除，请认真操作！");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("科目余额查询").setSite("TSchAccBookAll");

        // Uses the shared TFrmAccType2 buffer, so the code and success message written at the end
        // are what modify reads after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccType2")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmAccType2.append");
            search.setId("append");

            // 科目代码
            StringField fdAccCode = new StringField(search, "科目代码", "Code_");
            fdAccCode.setPlaceholder("只能是4位数字");

            // 科目类别
            Map<String, String> typeMap = new HashMap<>();
            // Each key is the list index as text, taken from the map size just before the put.
            // Types A, B, C give 0→A, 1→B, 2→C, and the selected key is what gets saved as Type_.
            AccConfigFactory.get(this).getTypes().forEach(type -> typeMap.put(typeMap.size() + "", type));
            OptionField fdtype = new OptionField(search, "科目类别", "Type_");
            fdtype.copyValues(typeMap);
            // The type defaults to key 0, the first configured type.
            search.current().setValue(fdtype.getField(), "0");

            // 科目名称
            StringField fdName = new StringField(search, "科目名称", "Name_");

            // 借贷方向
            OptionField fdDrCr = new OptionField(search, "借贷方向", "DrCr_");
            fdDrCr.put("false", "借方科目");
            fdDrCr.put("true", "贷方科目");
            // Option defaults are written before readAll, which then takes any posted choice.
            search.current().setValue(fdDrCr.getField(), "0");

            // 损益属性
            OptionField fdPlAcc = new OptionField(search, "损益属性", "PLAcc_");
            fdPlAcc.put("false", "非损益类科目");
            fdPlAcc.put("true", "损益类科目");
            search.current().setValue(fdPlAcc.getField(), "0");

            // 结转属性
            OptionField fdCosub = new OptionField(search, "结转属性", "COSub_");
            fdCosub.put("false", "非结转科目");
            fdCosub.put("true", "结转科目");
            search.current().setValue(fdCosub.getField(), "0");

            // 科目属性
            StringField fdAccAttribute = new StringField(search, "科目属性", "AccAttribute_");

            // 备注信息
            new StringField(search, "备注信息", "Remark_");

            // The auxiliary type selector is added only when the object-book option is set to
            // object code accounting; otherwise the copied row carries no ObjType_ from this form.
            OptionField ofObjType = null;
            if (EnableObjBook.getVersion(this) == EnableObjBook.EnableObjbookEnum.对象代码核算) {
                // 辅助类型
                ofObjType = new OptionField(search, "辅助类型", "ObjType_", 5);
                ofObjType.copyValues(Acctype2Entity.objTypeMap);
            }

            // Reads the posted values into the fields; it must run before the getString calls
            // below.
            search.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", search.getId()));

            String name = fdName.getString();
            String accCode = fdAccCode.getString();
            // opera is sent by the save button's submitForm call, so any request without
            // opera=append just shows the form.
            String submit = getRequest().getParameter("opera");
            if (!"append".equals(submit)) {
                return jspPage;
            }

            // 判断科目名称是否为空
            if (Utils.isEmpty(name)) {
                jspPage.setMessage("科目名称不允许为空！");
                return jspPage;
            }

            // 判断科目属性是否为空
            if (Utils.isEmpty(fdAccAttribute.getString())) {
                jspPage.setMessage("科目属性不允许为空！");
                return jspPage;
            }

            // 科目属性字符长度判断超过30个字符不允许建立
            if (fdAccAttribute.getString().length() > 30) {
                jspPage.setMessage("科目属性不允许超过30个字符！");
                return jspPage;
            }

            // Copies every form field and forces an empty ObjCode_ before the row is sent.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            headIn.setValue("ObjCode_", "");

            // 一级科目代码必须是4位数字
            int accInt = Utils.strToIntDef(accCode, 0);
            // strToIntDef returns 0 for non-numeric text, so 10A1 is rejected here. 0000 is also
            // rejected because it parses to 0, and 12345 fails the length check. These checks run
            // after the name and attribute checks, so those messages take priority.
            if (accInt == 0 || accCode.length() != 4) {
                jspPage.setMessage("请输入正确的一级科目代码！");
                return jspPage;
            }

            // 调用服务
            ServiceSign svr = FinanceServices.TAppAccType2.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The service returns the stored code in its head; after the redirect, modify loads
            // the subject by this buffered code.
            String code = svr.dataOut().head().getString("Code_");
            buff.setValue("code", code);
            buff.setValue("msg", String.format("新增会计科目【%s】成功！", name));
            return new RedirectPage(this, "TFrmAccType2.modify");
        }
    }

    // 增加子科目
    public IPage append1() throws DataValidateException {
        // Create page for a child of PCode. The form starts with the parent's PLAcc_, COSub_ and
        // DrCr_ values. On opera=append the row is sent to Append with ObjType_ -1, an empty
        // ObjCode_ and the parent code.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加会计科目");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("会计科目请依实际的管理需要进行建立，会计科目在使用后不允许删除，请认真操作！");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("科目余额查询").setSite("TSchAccBookAll");

        // PCode is read through this method's own buffer. The second handle on the shared
        // TFrmAccType2 buffer exists only to pass the new code and the success message to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccType2.append1");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccType2")) {

            String pCode = jspPage.getValue(buff, "PCode");
            // stopRun throws DataValidateException when no parent code is available, which is why
            // the method declares that exception.
            DataValidateException.stopRun("找不到您要的一级科目代码，请确认是否存在！", "".equals(pCode));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmAccType2.append1");
            search.setId("append");

            // Loads the parent entity by its code. Only the three flags below are copied, so the
            // child form starts with the parent's direction and profit-and-loss and carry-over
            // choices.
            EntityOne<Acctype2Entity> one = EntityOne.open(this, Acctype2Entity.class,
                    new String[]{pCode});
            DataSet dataSet = one.dataSet();

            DataRow dataRow = new DataRow();
            dataRow.copyValues(dataSet.current(), new String[]{"PLAcc_", "COSub_", "DrCr_"});

            search.setRecord(dataRow);
            // 科目名称
            StringField fdName = new StringField(search, "科目名称", "Name_");

            // 借贷方向
            OptionField fdDrCr = new OptionField(search, "借贷方向", "DrCr_");
            fdDrCr.put("false", "借方科目");
            fdDrCr.put("true", "贷方科目");

            // 损益属性
            OptionField fdPlAcc = new OptionField(search, "损益属性", "PLAcc_");
            fdPlAcc.put("false", "非损益类科目");
            fdPlAcc.put("true", "损益类科目");

            // 结转属性
            OptionField fdCosub = new OptionField(search, "结转属性", "COSub_");
            fdCosub.put("false", "非结转科目");
            fdCosub.put("true", "结转科目");

            // 备注信息
            new StringField(search, "备注信息", "Remark_");

            search.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", search.getId()));

            String name = fdName.getString();
            String submit = getRequest().getParameter("opera");

            // Only the name is checked locally here, unlike append, which also checks the
            // attribute and the code.
            if ("append".equals(submit)) {
                // 判断科目名称是否为空
                if ("".equals(name)) {
                    jspPage.setMessage("科目名称不允许为空！");
                    return jspPage;
                }

                // The base row supplies the parent code, an empty object code and ObjType_ -1;
                // copyValues then adds the form's field values to it.
                DataRow headIn = DataRow.of("ObjCode_", "", "ObjType_", -1, "PCode_", pCode);
                headIn.copyValues(search.current());
                // 调用服务
                ServiceSign svr = FinanceServices.TAppAccType2.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 跳转前缓存数据
                String code = svr.dataOut().head().getString("Code_");
                // These are written to the shared buffer rather than this method's own, because
                // modify reads code and msg from TFrmAccType2.
                buffModify.setValue("code", code);
                buffModify.setValue("msg", String.format("新增会计科目【%s】成功！", name));
                return new RedirectPage(this, "TFrmAccType2.modify");
            }
            return jspPage;
        }
    }

    // 修改科目资料
    public IPage modify() {
        // Edit page for one subject. It loads the subject by the buffered code and renders the
        // form. A post either saves the edited fields or toggles Enable_, then redirects to the
        // list level stored as PCode.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改会计科目");

        jspPage.addScriptFile("js/TFrmAccType2.js");
        jspPage.addScriptCode(html -> html.println("initSelect();"));

        // 说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统默认科目、非一级科目无法修改科目性质");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccType2")) {
            // 取出科目代码
            String code = jspPage.getValue(buff, "code");
            // Without a code nothing can be loaded, so the page stops here with a message.
            if ("".equals(code)) {
                jspPage.setMessage("科目代码不允许为空！");
                return jspPage;
            }
            // PCode is the list level the user came from; it is used only for the redirect after a
            // successful post.
            String PCode = jspPage.getValue(buff, "PCode");

            // Download by Code_ returns the subject. Its current row fills the form and supplies
            // Children_, Enable_ and PCode_ for the rules below.
            ServiceSign svr1 = FinanceServices.TAppAccType2.Download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            // 取数据
            DataSet dataOut = svr1.dataOut();
            // 创建垂直窗体
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmAccType2.modify");
            form.setRecord(dataOut.current());

            // 创建页脚按扭
            UIFooter footer = jspPage.getFooter();
            // Enabled subjects get save and disable buttons, disabled subjects only an enable
            // button. The opera values enable_0 and enable_1 select the toggle branch below.
            if (dataOut.current().getBoolean("Enable_")) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
                footer.addButton("停用", String.format("javascript:submitForm('%s','enable_0')", form.getId()));
            } else {
                footer.addButton("启用", String.format("javascript:submitForm('%s','enable_1')", form.getId()));
            }

            // 科目代码
            AbstractField fdCode = new StringField(form, "科目代码", "Code_");
            fdCode.setReadonly(true);

            // 对象代码
            AbstractField fdObjectCode = new StringField(form, "对象代码", "ObjCode_");
            fdObjectCode.setReadonly(true);

            // 科目名称
            AbstractField fdName = new StringField(form, "科目名称", "Name_");
            fdName.setRequired(true).setPlaceholder("科目名称不能为空").setAutofocus(true);

            Map<String, String> typeMap = new HashMap<>();
            AccConfigFactory.get(this).getTypes().forEach(type -> typeMap.put("" + typeMap.size(), type));
            // 科目类别
            OptionField fdType = new OptionField(form, "科目类别", "Type_");
            fdType.copyValues(typeMap);

            // 借贷方向
            OptionField fdDrCr = new OptionField(form, "借贷方向", "DrCr_");
            fdDrCr.put("false", "借方科目");
            fdDrCr.put("true", "贷方科目");

            // 损益属性
            OptionField fdPlacc = new OptionField(form, "损益属性", "PLAcc_");
            fdPlacc.put("false", "非损益类科目");
            fdPlacc.put("true", "损益类科目");

            // 结转属性
            OptionField fdCOSub = new OptionField(form, "结转属性", "COSub_");
            fdCOSub.put("false", "非结转科目");
            fdCOSub.put("true", "结转科目");

            // 账页格式
            OptionField ofAccPageFormat = new OptionField(form, "账页格式", "AccPageFormat_", 5);
            ofAccPageFormat.copyValues(Acctype2Entity.AccPageFormatEnum.values());

            // 辅助类型，有下级科目时只读
            OptionField ofObjType = new OptionField(form, "辅助类型", "ObjType_", 5);
            ofObjType.copyValues(Acctype2Entity.objTypeMap);

            // A subject that has children keeps its auxiliary type read-only.
            if (dataOut.current().getInt("Children_") > 0) {
                ofObjType.setReadonly(true);
            }

            // 辅助核算管控
            BooleanField assistControl = new BooleanField(form, "辅助核算管控", "AssistControl_");
            BooleanField cusCalculate = null;
            BooleanField supCalculate = null;
            BooleanField bankCalculate = null;
            BooleanField deptCalculate = null;
            BooleanField hrCalculate = null;
            BooleanField itemCalculate = null;

            cusCalculate = new BooleanField(form, "客户", "CusCalculate_");
            supCalculate = new BooleanField(form, "供应商", "SupCalculate_");
            bankCalculate = new BooleanField(form, "银行", "BankCalculate_");
            deptCalculate = new BooleanField(form, "部门", "DeptCalculate_");
            hrCalculate = new BooleanField(form, "员工", "HrCalculate_");
            itemCalculate = new BooleanField(form, "项目", "ItemCalculate_");

            // The ids of the six calculate checkboxes are passed to initAssistControl, printed
            // through List.toString as [id1, id2, ...].
            List<String> hiddenList = new ArrayList<>();
            hiddenList.add(cusCalculate.getId());
            hiddenList.add(supCalculate.getId());
            hiddenList.add(bankCalculate.getId());
            hiddenList.add(deptCalculate.getId());
            hiddenList.add(hrCalculate.getId());
            hiddenList.add(itemCalculate.getId());
            jspPage.addScriptCode(html -> {
                html.print(String.format("initAssistControl(%s)", hiddenList));
            });

            // 科目属性
            StringField fdAccAttribute = new StringField(form, "科目属性", "AccAttribute_");
            // The attribute is read-only whenever the subject has a parent code.
            fdAccAttribute.setReadonly(Utils.isNotEmpty(dataOut.getString("PCode_")));

            AbstractField col5 = new StringField(form, "备注", "Remark_");

            // Reads the posted values into the form before the opera branch uses them.
            form.readAll();

            String submit = getRequest().getParameter("opera");
            // No opera means a plain view that shows audit information and action links; any
            // non-empty opera is handled as a save or an enable toggle.
            if (submit == null || "".equals(submit)) {
                UISheetHelp section2 = new UISheetHelp(toolbar);
                section2.setCaption("基本信息");
                section2.addLine("更新人员：%s %s", dataOut.getString("UpdateUser_"), dataOut.getDatetime("UpdateDate_"));
                section2.addLine("建档人员：%s %s", dataOut.getString("AppUser_"), dataOut.getDatetime("AppDate_"));

                // The getAccMaximum result for this code decides whether the child link is shown;
                // a failure stops the page with the service message.
                ServiceSign svr = FinanceServices.TAppAccType2.getAccMaximum.callLocal(this, DataRow.of("AccCode_", code));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet cdsTmp = svr.dataOut();

                UISheetUrl section3 = new UISheetUrl(toolbar);
                // The child link appears only for enabled subjects that already have children, or
                // for which getAccMaximum returned no rows.
                if (((dataOut.getInt("Children_") > 0 || cdsTmp.size() == 0) && dataOut.getBoolean("Enable_"))) {
                    UrlRecord url1 = section3.addUrl();
                    url1.setName("建立子科目");
                    url1.setSite(String.format("TFrmAccType2.append1?PCode=%s", code));
                }

                // Product series can be linked only to subjects with no children.
                if (dataOut.getInt("Children_") == 0) {
                    UrlRecord url1 = section3.addUrl();
                    url1.setName("关联商品系列");
                    url1.setSite(String.format("TFrmAccType2.selectProduct?AccCode=%s", code));
                }

                // The delete link is always offered; the Delete service decides, and on failure
                // delete comes back here showing the service message.
                UrlRecord url2 = section3.addUrl();
                url2.setName("删除此科目");
                url2.setSite(String.format("TFrmAccType2.delete?code=%s", code));
            } else {
                // The name and attribute checks run before the branch, so they also apply to the
                // enable and disable toggles.
                String name = fdName.getString();
                // 判断科目名称是否为空
                if ("".equals(name)) {
                    jspPage.setMessage("科目名称不允许为空");
                    return jspPage;
                }

                // 判断科目属性是否为空
                if (Utils.isEmpty(fdAccAttribute.getString())) {
                    jspPage.setMessage("科目属性不允许为空！");
                    return jspPage;
                }

                // 科目属性字符长度判断超过30个字符不允许建立
                if (fdAccAttribute.getString().length() > 30) {
                    jspPage.setMessage("科目属性不允许超过30个字符！");
                    return jspPage;
                }
                // Starts with only Code_; the save branch adds the edited fields, while the toggle
                // branch replaces the whole row.
                DataRow headIn = new DataRow();
                headIn.setValue("Code_", code);
                // For enable_0 or enable_1, the whole loaded row is resent with only Enable_
                // changed; split("_")[1] yields 0 or 1.
                if (submit.startsWith("enable_")) {
                    headIn = dataOut.current();
                    headIn.setValue("Enable_", submit.split("_")[1]);
                } else {
                    // A save sends the edited values. The auxiliary and checkbox fields are sent
                    // as the strings returned by getString.
                    headIn.setValue("Name_", name);
                    headIn.setValue("DrCr_", fdDrCr.getBoolean());
                    headIn.setValue("PLAcc_", fdPlacc.getBoolean());
                    headIn.setValue("COSub_", fdCOSub.getBoolean());
                    headIn.setValue("Type_", fdType.getInt());
                    if (ofObjType != null) {
                        headIn.setValue("ObjType_", ofObjType.getInt());
                    }
                    headIn.setValue("Remark_", col5.getString());
                    headIn.setValue("AssistControl_", assistControl.getString());
                    headIn.setValue("AccPageFormat_", ofAccPageFormat.getString());
                    headIn.setValue("CusCalculate_", cusCalculate.getString());
                    headIn.setValue("SupCalculate_", supCalculate.getString());
                    headIn.setValue("BankCalculate_", bankCalculate.getString());
                    headIn.setValue("DeptCalculate_", deptCalculate.getString());
                    headIn.setValue("HrCalculate_", hrCalculate.getString());
                    headIn.setValue("ItemCalculate_", itemCalculate.getString());
                    headIn.setValue("AccAttribute_", fdAccAttribute.getString());
                }

                // 更新到服务
                ServiceSign svr = FinanceServices.TAppAccType2.Modify.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 更新成功
                if (submit.startsWith("enable_")) {
                    // parseInt reads the numeric suffix sent by the footer buttons; 1 reports
                    // enabled and any other number reports disabled.
                    String enable = submit.split("_")[1];
                    if (Integer.parseInt(enable) == 1) {
                        buff.setValue("msg", String.format("会计科目【%s】已启用！", name));
                    } else {
                        buff.setValue("msg", String.format("会计科目【%s】已停用！", name));
                    }
                } else {
                    buff.setValue("msg", String.format("会计科目【%s】保存成功！", name));
                }
                // Returns to the list level stored as PCode, where the buffered message is shown.
                return new RedirectPage(this, String.format("TFrmAccType2?PCode=%s", PCode));
            }

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Deletes the subject given by the code parameter. On failure it stores the service message
     * and redirects to modify for that code. On success it stores a confirmation and redirects to
     * the list at the PCode obtained through the dialog page's getValue on the shared buffer.
     */
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccType2")) {
            String code = getRequest().getParameter("code");
            ServiceSign svr = FinanceServices.TAppAccType2.Delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmAccType2.modify?code=%s", code));
            }
            buff.setValue("msg", String.format("会计科目%s删除成功！", code));
            return new RedirectPage(this, String.format("TFrmAccType2?PCode=%s", jspPage.getValue(buff, "PCode")));
        }
    }

    // 会计科目关联商品系列
    public IPage selectProduct() throws TBNotSupportException {
        // Lists the product series linked to the subject given by AccCode, under a header showing
        // its code and name. Each row has a delete link, and the footer offers an add button
        // leading to appendSuceesion.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("关联商品系列");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmAccType2.selectProduct")) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("会计科目关联商品系列");

            // 科目代码
            String accCode = getRequest().getParameter("AccCode");

            EntityOne<Acctype2Entity> entityOne = EntityOne.open(header, Acctype2Entity.class,
                    new String[]{accCode});
            DataRow dataRow = new DataRow();
            // When no subject matches the code, the header falls back to an empty row.
            if (!entityOne.isEmpty()) {
                dataRow = entityOne.dataSet().current();
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setRecord(dataRow);
            new StringField(search, "科目代码", "Code_");
            new StringField(search, "科目名称", "Name_");

            // The grid is driven by the SvrAcSuceesion search result, whose rows use the fields
            // acc_code_, acc_name_ and class1_ to class3_.
            ServiceSign svr = FinanceServices.SvrAcSuceesion.search.callLocal(this, DataRow.of("AccCode_", accCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            grid.getPages().setPageSize(200);

            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "科目代码", "acc_code_", 2);
            AbstractField col2 = new StringField(grid, "科目名称", "acc_name_", 4);
            AbstractField col3 = new StringField(grid, "大类", "class1_", 4);
            AbstractField col4 = new StringField(grid, "中类", "class2_", 4);
            AbstractField col5 = new StringField(grid, "系列", "class3_", 4);

            OperaField fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue("删除");
            // Each delete link carries the three class values, which deleteProduct sends as
            // Class1_ to Class3_.
            fdDelete.setShortName("").createUrl((record, url) -> {
                url.setSite("TFrmAccType2.deleteProduct");
                url.putParam("AccCode", accCode);
                url.putParam("Class1", record.getString("class1_"));
                url.putParam("Class2", record.getString("class2_"));
                url.putParam("Class3", record.getString("class3_"));
            });

            // On phones the columns are regrouped into three lines; other clients keep the default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("TFrmAccType2.appendSuceesion?AccCode=%s", accCode));

            // 消息显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Picks product series to link to AccCode. A search form filters by class path, and the
     * downloadClass result lists series with checkboxes. A post with opera set saves the checked
     * series through SvrAcSuceesion.append, then redirects to selectProduct.
     */
    public IPage appendSuceesion() throws TBNotSupportException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // 科目代码
        String accCode = getRequest().getParameter("AccCode");
        header.addLeftMenu("TFrmAccType2.selectProduct?AccCode=" + accCode, "修改会计科目");

        header.setPageTitle("选择系列");
        jspPage.addScriptCode(html -> html.println("trCheck();"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmAccType2.appendSuceesion")) {
            // Resolves the subject name for AccCode through a batch entity cache, so the read-only
            // header can show it.
            BatchCache<Acctype2Entity> phrBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
            DataRow dataRow = buff.getRecord();
            dataRow.setValue("AccCode_", accCode);
            dataRow.setValue("AccName_", phrBatch.getOrDefault(Acctype2Entity::getName_, accCode));

            UIFormHorizontal search = jspPage.createSearch(buff);
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmAccType2.appendSuceesion");
            url.putParam("AccCode", accCode);
            // The search action URL keeps AccCode, so a search post stays on the same subject.
            search.setAction(url.getUrl());

            search.setRecord(dataRow);
            StringField fiCode = new StringField(search, "科目代码", "AccCode_");
            fiCode.setReadonly(true);
            StringField fiName = new StringField(search, "科目名称", "AccName_");
            fiName.setReadonly(true);

            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("增加系列");

            DataRow current = search.current();
            // The class picker fills PartClass_ with a path separated by ->. A->B->C sets Class1_
            // through Class3_, A->B sets two of them, and an empty field still yields one empty
            // element, so Class1_ becomes empty.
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

            // 查询系列
            ServiceSign svr = FinanceServices.SvrAcSuceesion.downloadClass.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmAccType2.appendSuceesion");
            // The selection form's action has no parameters, so AccCode is posted as a hidden
            // field.
            form.addHidden("AccCode", accCode);

            // The grid is placed inside the form, so the checkboxes are posted with it.
            DataGrid grid = jspPage.createGrid(form, svr.dataOut());
            grid.getPages().setPageSize(200);

            // 加checkbox选择
            AbstractField select = null;
            select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value packs the three classes as Class1;Class2;Class3, and the save
            // step splits them apart again.
            select.createText((rs, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s;%s;%s\"/>",
                        rs.getString("Class1_"), rs.getString("Class2_"), rs.getString("Class3_"));
            });

            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "大类", "Class1_", 4);
            AbstractField col2 = new StringField(grid, "中类", "Class2_", 4);
            AbstractField col3 = new StringField(grid, "系列", "Class3_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            form.setId("toAcc_form");
            footer.setCheckAllTargetId("tbNos");
            // 提交勾选的系列
            footer.addButton("保存",
                    String.format("javascript:submitForm('%s', 'save');", form.getId()));
            footer.setCheckAllTargetId("checkBoxName");

            // Without opera, the page only shows the search form and the selection list.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // Only checked boxes are posted, so when none are checked the page stops with a
            // prompt.
            String[] checkBoxNames = getRequest().getParameterValues("checkBoxName");
            if (checkBoxNames == null || checkBoxNames.length == 0) {
                jspPage.setMessage("请选择要增加的系列！");
                return jspPage;
            }
            // AccCode_ goes in the head and each selected series becomes a detail row.
            DataSet dataSet = new DataSet();

            dataSet.head().setValue("AccCode_", accCode);

            // One detail row is added per checked box. String.split drops trailing empty parts, so
            // A;; gives only Class1_ A and leaves Class2_ and Class3_ unset.
            for (String checkBoxName : checkBoxNames) {
                String[] clss = checkBoxName.split(";");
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

            ServiceSign svr2 = FinanceServices.SvrAcSuceesion.append.callLocal(svr, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            buff.setValue("msg", "保存成功！");
            // The redirect keeps the subject code, so selectProduct lists that subject's series
            // again.
            return new RedirectPage(this, "TFrmAccType2.selectProduct").put("AccCode", accCode);
        }
    }

    /**
     * Removes one linked series using the AccCode and Class1 to Class3 parameters from the list's
     * delete link. It stores the outcome in the selectProduct buffer and redirects back to that
     * list, which shows the message once.
     */
    public IPage deleteProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmAccType2.selectProduct")) {
            String accCode = getRequest().getParameter("AccCode");
            String class1 = getRequest().getParameter("Class1");
            String class2 = getRequest().getParameter("Class2");
            String class3 = getRequest().getParameter("Class3");

            ServiceSign svr2 = FinanceServices.SvrAcSuceesion.delete.callLocal(this, DataRow.of("AccCode_", accCode, "Class1_",
                    class1, "Class2_", class2, "Class3_", class3));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmAccType2.selectProduct").put("AccCode", accCode);
        }
    }

    /**
     * Queues an Excel export of this form's list with isExport set to true in the head, naming
     * exportDetail as the handler.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).headIn("isExport", true).export("TFrmAccType2",
                "TFrmAccType2.exportDetail");
    }

    /**
     * Passes the function code to the CustomForm default dispatcher.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Replaces the five HTML-special characters one at a time and returns an empty string for
     * null. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
