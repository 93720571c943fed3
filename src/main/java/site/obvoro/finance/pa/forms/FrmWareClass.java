/*
 * Maintains fixed-asset class records through four pages: a searchable list, an add form, an edit
 * form and a barcode PDF. execute keeps its search criteria in a per-user MemoryBuffer and calls
 * the search service. It draws the result as cards on a phone or as a grid elsewhere, and each row
 * links to modify with its classCode. append pre-fills the default accounting accounts from
 * company options and posts the record to the append service. modify downloads one record, posts
 * changes, then redirects, leaving a success message in its buffer that the next render shows once
 * and clears. printPDF streams barcode data through a PDF template, and export hands the last
 * search to an Excel export queue.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.WareClassDefaultCRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultDRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultFAAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultMRAcc;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccCodeNotFindException;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Webform puts the page in the menu group shown, and Permission requires the given right to open
 * it. Prototype scope makes Spring build a new instance on each lookup, so request-bound state is
 * not shared.
 */
@Webform(module = "pa", name = "资产档案维护", group = MenuGroupEnum.基本设置)
@Description("修改资产档案,打印资产条码")
@Permission("ware.base.manage")
@Component
@Scope("prototype")

@LastModified(main = "李明", name = "李明", date = "2024-03-04")
public class FrmWareClass extends CustomForm {

    /**
     * Builds the list page: header, help line, an add button, the search form, the result list and
     * an export link. Any service failure ends the page early with the service message and no
     * list.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产档案维护");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("资产档案维护");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmWareClass.append");
        // The buffer is keyed by the user code and "FrmWareClass", so search values and the
        // one-shot "msg" survive between visits by the same user. try-with-resources closes it
        // before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareClass")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 搜索功能
            var form = new VuiForm(jspPage.getContent());
            form.action("FrmWareClass");
            form.buffer(buff);
            // The search row starts with Disable_ = false. Unless the request or buffer supplies
            // another value, the list first shows records not marked as void.
            form.dataRow(DataRow.of("Disable_", false));
            form.strict(false);

            form.templateId(FrmWareClass.class.getSimpleName() + "_execute_search");
            var style = form.defaultStyle();

            form.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("资产名称", "WareName_").autofocus(true)));
            // The empty key is added before the class names, so the choice list opens with an
            // all-classes entry ahead of the classes from WareClassTool.
            form.addBlock(style.getString("资产类别", "Code_").toMap("", "所有类别").toMap(WareClassTool.getClassNameMap(this)))
                    .fixed(form);
            form.addBlock(
                    style.getString("使用状态", "Disable_").toMap("", "所有记录").toMap("false", "未作废").toMap("true", "已作废"));

            // Saved layout config is loaded after all blocks are added and before the request is
            // read. The search call below sends the row this reading fills.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // The search row goes to the service as is. On failure the method returns before
            // building the list or the export link, and before the buffered message is shown.
            var svr = FinanceServices.SvrWareClass.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 列表
            DataSet dataOut = svr.dataOut();
            // Phones get stacked card blocks with the same columns; other clients get a
            // configurable grid.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var defaultStyle = chunk.defaultStyle();

                var block11 = new VuiBlock310101(chunk);
                block11.slot0(defaultStyle.getIt());
                block11.slot1(defaultStyle.getString2("", "WareName_"));
                // The lambda reads ClassCode_ from dataOut when the link is built, so it returns
                // the code of whatever row dataOut is positioned on while the chunk draws that
                // row.
                block11.slot2(defaultStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmWareClass.modify");
                    url.putParam("classCode", dataOut.getString("ClassCode_"));
                    return url.getUrl();
                }));
                var block21 = new VuiBlock3201(chunk);
                block21.slot0(defaultStyle.getString2("资产类别", "ClassName_"));
                block21.slot1(defaultStyle.getString2("单位", "Unit_"));
                block21.slot2(defaultStyle.getBoolean("是否作废", "Disable_"));

                var block3 = new VuiBlock2201(chunk);
                block3.slot0(defaultStyle.getString2("折旧类别", "AssetType_"));
                block3.slot1(defaultStyle.getString2("折旧方法", "DeprecationMethod_"));

                var block4 = new VuiBlock2201(chunk);
                block4.slot0(defaultStyle.getString2("固定资产科目", "FAAccName"));
                block4.slot1(defaultStyle.getString2("累计折旧科目", "CrAccName"));

                var block5 = new VuiBlock2201(chunk);
                block5.slot0(defaultStyle.getString2("折旧费用科目", "DrAccName"));
                block5.slot1(defaultStyle.getString2("减值准备科目", "MrAccName"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut).templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                var defaultStyle = grid.defaultStyle();

                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString("资产类别", "ClassName_", 4));
                grid.addBlock(defaultStyle.getString("资产名称", "WareName_", 4));
                grid.addBlock(defaultStyle.getString("单位", "Unit_", 3));
                grid.addBlock(defaultStyle.getString("折旧类别", "AssetType_", 3));
                grid.addBlock(defaultStyle.getString("折旧方法", "DeprecationMethod_", 3));
                grid.addBlock(defaultStyle.getString("固定资产科目", "FAAccName", 4));
                grid.addBlock(defaultStyle.getString("累计折旧科目", "CrAccName", 4));
                grid.addBlock(defaultStyle.getString("折旧费用科目", "DrAccName", 4));
                grid.addBlock(defaultStyle.getString("减值准备科目", "MrAccName", 4));
                // Disable_ is shown as text: true becomes 已作废 (void) and false becomes 未作废 (in
                // use).
                grid.addBlock(defaultStyle.getBoolean("使用状态", "Disable_", 3).trueText("已作废").falseText("未作废"));
                // As on phones, the operate link is built from the ClassCode_ of the current
                // dataOut row and opens modify for that record.
                grid.addBlock(defaultStyle.getOpera(2))
                        .onCallback("url", () -> {
                            var url = new UrlRecord();
                            url.setSite("FrmWareClass.modify");
                            url.putParam("classCode", dataOut.getString("ClassCode_"));
                            return url.getUrl();
                        });
                // Every grid template gets the config icon under templateConfigImg before the
                // saved grid config is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // 工具栏导出
            var section2 = new UISheetExportUrl(toolbar);
            // The export link carries this search call's service id and export key. That ties the
            // Excel export to the query just shown.
            section2.addUrl().setSite("FrmWareClass.export").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // A message left in this buffer is shown once and then blanked, so reloading the list
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name with FrmWareClass.export as its entry point. A
     * WorkingException from the queue propagates to the caller.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareClass", "FrmWareClass.export");
    }

    // 新增
    public IPage append() throws AccCodeNotFindException {
        // Builds the add form, pre-filled with the default account codes and names. It calls the
        // append service only when the request carries an opera parameter.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareClass", "资产档案维护");
        header.setPageTitle("新增资产档案");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("新增资产档案，类别及名称不允许为空！");
        // 科目信息
        String drAccCode = WareClassDefaultDRAcc.getAccCode(this);
        String crAccCode = WareClassDefaultCRAcc.getAccCode(this);
        String faAccCode = WareClassDefaultFAAcc.getAccCode(this);
        String mrAccCode = WareClassDefaultMRAcc.getAccCode(this);
        // The names start as empty strings, so a missing code leaves its name blank in the form.
        String drName = "", crName = "", faName = "", mrName = "";
        // Only the depreciation expense, accumulated depreciation and fixed asset accounts trigger
        // the red warning. An empty impairment account adds no line.
        if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode) || Utils.isEmpty(faAccCode)) {
            section.addLine("<span style='color: red;'>"
                    + "您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！" + "</span>");
        }
        if (!Utils.isEmpty(drAccCode)) {
            // A configured code must exist as an Acctype2 entity. Otherwise
            // AccCodeNotFindException is thrown and the whole page fails rather than showing a
            // blank name.
            Acctype2Entity drAcc = EntityQuery.findOne(this, Acctype2Entity.class, drAccCode).orElseThrow(() -> new AccCodeNotFindException(drAccCode));
            drName = drAcc.getName_();
        }
        if (!Utils.isEmpty(crAccCode)) {
            Acctype2Entity crAcc = EntityQuery.findOne(this, Acctype2Entity.class, crAccCode).orElseThrow(() -> new AccCodeNotFindException(crAccCode));
            crName = crAcc.getName_();
        }
        if (!Utils.isEmpty(faAccCode)) {
            Acctype2Entity faAcc = EntityQuery.findOne(this, Acctype2Entity.class, faAccCode).orElseThrow(() -> new AccCodeNotFindException(faAccCode));
            faName = faAcc.getName_();
        }
        if (!Utils.isEmpty(mrAccCode)) {
            Acctype2Entity mrAcc = EntityQuery.findOne(this, Acctype2Entity.class, mrAccCode).orElseThrow(() -> new AccCodeNotFindException(mrAccCode));
            mrName = mrAcc.getName_();
        }

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmWareClass.append");
        form1.setCssClass("modify");
        // The codes and names are written into the form's current row before the fields are
        // created. Each CodeNameField can then show a code next to its account name.
        DataRow record = form1.current();
        record.setValue("DrAccCode_", drAccCode);
        record.setValue("DrAccName", drName);
        record.setValue("CrAccCode_", crAccCode);
        record.setValue("CrAccName", crName);
        record.setValue("FAAccCode_", faAccCode);
        record.setValue("FAAccName", faName);
        record.setValue("MrAccCode_", mrAccCode);
        record.setValue("MrAccName", mrName);
        UIFooter footer = jspPage.getFooter();
        // The save button posts form1 through the page script. On the server the post is
        // recognised only by the opera parameter checked further down.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        // 获取字段
        form1.addGroup("基本资料");
        OptionField assetTypeField = new OptionField(form1, "折旧类别", "AssetType_");
        assetTypeField.copyValues(TypeSet.getAssetType());
        // Option key 1 is preselected for a new record after the options are copied in. A value
        // read from the request later replaces it.
        form1.current().setValue(assetTypeField.getField(), 1);
        new OptionField(form1, "资产类别", "Code_").copyValues(WareClassTool.getClassNameMap(this));
        StringField col2 = new StringField(form1, "资产名称", "WareName_");
        col2.setRequired(true).setPlaceholder("不允许为空！").setShowStar(true);
        new StringField(form1, "单位", "Unit_");
        new StringField(form1, "显示次序", "It_");
        CodeNameField fdDeptCode = new CodeNameField(form1, "默认管理部门", "DeptCode_");
        fdDeptCode.setPlaceholder("请点击获取部门");
        fdDeptCode.setDialog("showDepartmentDialog");
        
        // 折旧方法
        form1.addGroup("折旧方法");
        OptionField deprecationMethodField = new OptionField(form1, "折旧方法", "DeprecationMethod_");
        deprecationMethodField.copyValues(TypeSet.getDeprecationMethod());
        CodeNameField fdFAAccCode = new CodeNameField(form1, "固定资产科目", "FAAccCode_");
        // The account code cannot be typed. It is chosen through the account dialog, and FAAccName
        // holds the shown name; the three account fields below follow the same pattern.
        fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog")
                .setReadonly(true);

        CodeNameField fdCrAccCode = new CodeNameField(form1, "累计折旧科目", "CrAccCode_");
        fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog")
                .setReadonly(true);
        CodeNameField fdDrAccCode = new CodeNameField(form1, "折旧费用科目", "DrAccCode_");
        fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog")
                .setReadonly(true);
        CodeNameField fdMrAccCode = new CodeNameField(form1, "减值准备科目", "MrAccCode_");
        fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog")
                .setReadonly(true);
        DoubleField serviceLiftField = new DoubleField(form1, "预计使用期间数", "ServiceLife_");
        serviceLiftField.createText((record1, html) -> html
                .print(""))
                .setShowStar(true);
        StringField salvagePercentField = new StringField(form1, "预计净残值率", "SalvageValuePercent_");
        // The 0–1 range is given only as a placeholder; this method sends whatever text is
        // entered.
        salvagePercentField.setPlaceholder("请输入0-1之间的小数");

        new StringField(form1, "备注", "Remark_");
        new DoubleField(form1, "期初减值准备", "OriginalDecrease_");
        new DoubleField(form1, "期初累计折旧", "OriginalDeprecationAmount_");
        form1.addGroup("维保信息");
        new StringField(form1, "附属设备", "AccessEquip_");
        new StringField(form1, "工作量单位", "WorkUnit_");
        new StringField(form1, "经济用途", "EconomicUse_");
        new StringField(form1, "存放地点", "Location_");
        new DoubleField(form1, "可抵扣税额", "Rate_");
        new StringField(form1, "制造商", "Producer_");
        new StringField(form1, "产地", "ProducerArea_");
        new StringField(form1, "供应商", "Supplier_");
        new StringField(form1, "制单", "DocumentStaff_");
        new StringField(form1, "审核", "Verify_");
        // Posted values are read into the current row for every field declared above, so this call
        // must stay after the last field.
        form1.readAll();
        // 提交表单信息
        String submit = getRequest().getParameter("opera");
        // Without opera the page only displays the form. With it, the row, including the
        // pre-filled account codes, is sent to the append service.
        if (submit != null) {
            var svr = FinanceServices.SvrWareClass.append.callLocal(this, record);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            jspPage.setMessage("添加成功！");
            // After a successful add the whole row is cleared. The redrawn form then starts empty,
            // without the default account codes set above.
            record.clear();
        }
        return jspPage;
    }

    // 更新
    public IPage modify() {
        // Edits one asset class chosen by classCode. After a successful save it redirects and
        // carries the success message through its own buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareClass", "资产档案维护");
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("修改资产类别！");
        section.addLine("预计净残值率，请输入0-1之间的两位小数");
        // This buffer uses the key "FrmWareClass.modify", separate from the list's buffer, so
        // messages set here are read only by this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareClass.modify")) {
            // classCode is resolved through jspPage.getValue with this buffer. An empty value
            // stops the page with a message asking the user to re-enter.
            String classCode = jspPage.getValue(buff, "classCode");
            if ("".equals(classCode)) {
                jspPage.setMessage("类别代码为空， 请重新进入该页面！");
                return jspPage;
            }

            // The downloaded head row becomes the form record, so every field below starts from
            // the stored values.
            var svr = FinanceServices.SvrWareClass.download.callLocal(this, DataRow.of("ClassCode_", classCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow record = svr.dataOut().head();

            // 提醒资产科目未完善
            String drAccCode = WareClassDefaultDRAcc.getAccCode(this);
            String crAccCode = WareClassDefaultCRAcc.getAccCode(this);
            if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode)) {
                section.addLine("<span style='color: red;'>"
                        + "您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！" + "</span>");
            }

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("FrmWareClass.modify");
            // The record is attached before the fields are declared, so readAll later writes
            // posted values over the downloaded ones in this same row.
            form1.setRecord(record);

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));

            // 获取表单
            form1.setCssClass("modify");
            form1.addGroup("基本资料");
            // The class name is read-only, so an existing record cannot be moved to another class
            // on this page.
            new StringField(form1, "资产类别", "ClassName_").setReadonly(true);
            new StringField(form1, "资产名称", "WareName_");
            new StringField(form1, "计量单位", "Unit_");
            new StringField(form1, "存放地点", "Location_");
            new StringField(form1, "经济用途", "EconomicUse_");
            new StringField(form1, "产地", "ProducerArea_");
            new StringField(form1, "供应商", "Supplier_");
            new StringField(form1, "制造商", "Producer_");
            Map<String, String> wareType = TypeSet.getAssetType();
            OptionField assetTypeField = new OptionField(form1, "折旧类别", "AssetType_");
            assetTypeField.copyValues(wareType);
            new StringField(form1, "显示次序", "It_");
            CodeNameField fdDeptCode = new CodeNameField(form1, "默认管理部门", "DeptCode_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            // DeptName_ from the downloaded row supplies the text shown beside the department
            // code.
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setDialog("showDepartmentDialog");
            new StringField(form1, "备注", "Remark_");
            new BooleanField(form1, "属性", "Disable_").setName("标识为作废");
            form1.addGroup("折旧方法");
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            OptionField deprecationMethodField = new OptionField(form1, "折旧方法", "DeprecationMethod_");
            deprecationMethodField.copyValues(deprecationMethod);
            CodeNameField fdFAAccCode = new CodeNameField(form1, "固定资产科目", "FAAccCode_");
            fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog")
                    .setReadonly(true);

            CodeNameField fdCrAccCode = new CodeNameField(form1, "累计折旧科目", "CrAccCode_");
            fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog")
                    .setReadonly(true);
            CodeNameField fdDrAccCode = new CodeNameField(form1, "折旧费用科目", "DrAccCode_");
            fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog")
                    .setReadonly(true);
            CodeNameField fdMrAccCode = new CodeNameField(form1, "减值准备科目", "MrAccCode_");
            fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog")
                    .setReadonly(true);
            new DoubleField(form1, "预计使用期间数", "ServiceLife_");
            new DoubleField(form1, "预计净残值率", "SalvageValuePercent_");
            new DoubleField(form1, "减值准备", "OriginalDecrease_");
            new DoubleField(form1, "累计折旧", "OriginalDeprecationAmount_");
            new DoubleField(form1, "可抵扣税额", "Rate_");
            form1.addGroup("附属设备");
            new StringField(form1, "名称", "AccessEquip_");
            new StringField(form1, "单位", "WorkUnit_");
            form1.addGroup("其他");
            new StringField(form1, "制单", "DocumentStaff_");
            new StringField(form1, "审核", "Verify_");
            form1.readAll();

            //提交表单信息
            String submit = getRequest().getParameter("opera");
            // A save runs through LocalService directly instead of callLocal. Its dataIn head is
            // filled by hand before exec.
            if (submit != null) {
                LocalService svr2 = new LocalService(this, FinanceServices.SvrWareClass.modify.id());
                svr2.dataIn().head().setValue("ClassCode_", classCode); //更新记录 要有资产代码
                // The form row started as the downloaded record and was then updated by readAll.
                // Fields the user did not touch therefore go back with their stored values.
                svr2.dataIn().head().copyValues(form1.current());
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // The message is parked in the buffer and the browser is redirected, so refreshing
                // the result page does not post the save again. The message is shown once on the
                // following render.
                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "FrmWareClass.modify?code=" + classCode);
            }

            var section2 = new UISheetUrl(toolbar);
            // The print link opens in a new window and passes classCode as a plain request
            // parameter, which printPDF reads.
            section2.addUrl().setSite("FrmWareClass.printPDF").setName("打印资产条码")
                    .putParam("classCode", classCode).setTarget("_blank");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 打印条码
    public void printPDF() throws IOException, DocumentException, WorkingException {
        // classCode is taken straight from the request, not from a buffer, so the link must carry
        // it.
        String classCode = this.getRequest().getParameter("classCode");
        var svr = FinanceServices.SvrWareClass.getBarCodeData.callLocal(this, DataRow.of("ClassCode_", classCode));
        if (svr.isFail()) {
            // This method writes to the response instead of returning a page, so a service failure
            // is raised as WorkingException rather than shown as a page message.
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // ExportPdf writes to this request's response. The WareBarcodeTemplate template is filled
        // with every row the barcode service returned before export runs.
        ExportPdf export = new ExportPdf(this, this.getResponse());
        export.setTemplateId("WareBarcodeTemplate");
        export.getTemplate().setDataSet(dataOut);
        export.export();
    }

    /**
     * Every function id is passed unchanged to the parent's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
