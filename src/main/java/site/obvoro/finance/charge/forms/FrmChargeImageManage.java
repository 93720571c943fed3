/*
 * Turns uploaded expense images into reimbursement detail rows and attaches them to a
 * reimbursement form. execute lists images, filtered by processing result and user. imageManage
 * (PC) and imageManage_phone let the user edit detail rows for one image code; those rows travel
 * as JSON in a hidden form field and are also kept in a per-user MemoryBuffer. selectER lists open
 * reimbursement forms, and its buffer then holds the data, code, userCode and expenseCode.
 * createER (new form) and appendBodyCamera (chosen form) read those values only from the selectER
 * buffer and redirect to FrmChargeReimbursed.modify. On failure they put a message in that buffer
 * and redirect back, so the flow runs in order: image list, detail editing, form selection, then
 * create or append.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITextarea;
import cn.cerc.ui.vcl.UIUl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoTableCard;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.finance.charge.services.SvrChargeCamera;

/**
 * 处理费用图片
 */
@Webform(module = "FrmChargeManage", name = "费用图片处理", group = MenuGroupEnum.日常操作)
@Description("处理费用图片，根据图片生成费用单")
@Permission("users")
@Component
@Scope("prototype")
public class FrmChargeImageManage extends CustomForm {

    /**
     * Builds the image list page: reads the search filters, calls the image search service, then
     * renders either a phone card layout or a PC grid over the same result set.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("处理费用图片，根据图片生成费用单");
        // The buffer is keyed by the user code and this form name, so saved search values are per
        // user; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeImageManage")) {
            jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            jspPage.addSummerCssFile("css/viewer/viewer.min.css");
            // The viewer plugin binds to every element with class imgGridClass, which is the class
            // both the phone img markup and the PC UIImage cells use, so clicking a thumbnail
            // opens the rotatable viewer.
            jspPage.addScriptCode(html -> {
                html.println("    $('.imgGridClass').viewer({\n" +
                        "        url: 'data-original',\n" +
                        "        rotatable: true,\n" +
                        "        scalable: false,\n" +
                        "        fullscreen: false,\n" +
                        "        title: false\n" +
                        "    });\n");
            });
            // The result filter defaults to 未处理, so a first visit without submitted filters lists
            // only images that have not been processed yet.
            DataRow current = new DataRow();
            current.setValue("result_", SvrChargeCamera.ResultEnum.未处理);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmChargeImageManage");
            search.dataRow(current);
            search.strict(false);
            // Tab keys are enum ordinals as strings with the empty key meaning all, e.g. the first
            // ResultEnum constant gives key "0"; LinkedHashMap keeps insertion order so 全部 is
            // always the first tab.
            Map<String, String> tabMaps = new LinkedHashMap<>();
            tabMaps.put("", "全部");
            for (SvrChargeCamera.ResultEnum result : SvrChargeCamera.ResultEnum.values())
                tabMaps.put(String.valueOf(result.ordinal()), result.name());
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("result_", "search_text_")).toMap(tabMaps);
            // On phones the user filter starts hidden and uses the plain template; on other
            // clients it is selectable and uses the _pc template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getCodeName("用户查询", "user_code_", DialogConfig.showUserDialog())
                            .field("user_code_,user_name_").readonly(true))
                    .display(display);
            search.loadConfig(this);
            // readAll copies submitted values (with "submit" as the trigger) over the defaults in
            // current, which is then passed unchanged as the service input.
            search.readAll(getRequest(), "submit");

            // On failure the page shows only the service message and no list.
            ServiceSign svr = FinanceServices.SvrChargeImageManage.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock3101 block = new VuiBlock3101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString2("", "user_name_"));
                // The link is built when each card is rendered, reading code from dataOut's
                // current record, so each card points imageManage at its own image.
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeImageManage.imageManage");
                    url.putParam("code", dataOut.getString("code"));
                    return url.getUrl();
                }));
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                // An empty or missing path still produces an img tag, with an empty src, so the
                // card layout keeps its shape.
                block1.slot0(chunkCommonStyle.getCustomRowString("图片", "origin_path_", () -> {
                    String url = dataOut.getString("origin_path_");
                    url = Utils.isNotEmpty(url) ? url : "";
                    return String.format("<img src='%s' height='100' class='imgGridClass'>", url);
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // Only a stored result of 0 reads as 未处理; any other value is shown as 已处理.
                block3.slot0(chunkCommonStyle.getCustomString("是否处理", "result_", () -> {
                    int result = dataOut.getInt("result_");
                    if (result == 0) return "未处理";
                    return "已处理";
                }));
                block3.slot1(chunkCommonStyle.getTBLinkField("报销单号", "ERNo_"));
                block3.slot2(chunkStyle.getString2("备注", "remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itField = new ItField(grid);
                StringField col1 = new StringField(grid, "用户名", "user_name_", 4);
                col1.setAlign("center");
                col1.setShortName("");

                // 阿里云图片缩放处理
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                StringField col2 = new StringField(grid, "图片", "origin_path_", 10);
                col2.setAlign("center");
                // Rows without a path print nothing, so the cell is blank instead of showing a
                // broken image.
                col2.createText((dataOut1, html) -> {
                    String url = dataOut1.getString("origin_path_");
                    if (Utils.isNotEmpty(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setCssClass("imgGridClass");
                        // The image is requested at size 100 but displayed 25 high to keep grid
                        // rows compact.
                        image.setSrc(url, 100).setHeight("25");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
                // The radio field maps the stored result value onto the ResultEnum names for
                // display.
                RadioField col3 = new RadioField(grid, "是否处理", "result_", 4);
                col3.setAlign("center");
                col3.add(SvrChargeCamera.ResultEnum.values());
                TBLinkField col4 = new TBLinkField(grid, "报销单号", "ERNo_");

                // The second grid line of each record holds the remark under a blank leading cell.
                AbstractGridLine line1 = grid.getLine(1);
                StringField f2 = new StringField(line1, "", "blank");
                StringField f3 = new StringField(line1, "备注", "remark_", 2);
                // The hook only acts on the line whose fields include remark_ and hides it when
                // the record's remark is empty, so only rows with a remark get the extra line.
                grid.setBeforeOutput(dataSet -> {
                    if (dataSet.getFields().toString().contains("remark_")) {
                        dataSet.setVisible(Utils.isNotEmpty(dataSet.dataSet().getString("remark_")));
                    }
                });
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(2);
                opera2.setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                // The link toggles the element id tr<recNo>_1, i.e. the remark line of the same
                // record; e.g. record 3 toggles tr3_1.
                opera2.createUrl((dataSet, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataSet.dataSet().recNo()));
                });
                // refresh=true makes imageManage clear the buffered detail JSON, so opening an
                // image from the list always starts from fresh details.
                OperaField opera1 = new OperaField(grid, "操作", 2);
                opera1.setShortName("").setValue("内容").createUrl((dataSet, url) -> {
                    url.setSite("FrmChargeImageManage.imageManage")
                            .putParam("code", dataSet.getString("code"))
                            .putParam("refresh", "true");
                });
                // 总的colspan 设置
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            return jspPage;
        }
    }

    /**
     * 单个处理费用图片
     */
    public IPage imageManage() {
        // Shows one image with its recognised text and an editable grid of detail rows, which the
        // user can add to, delete from, and pass on to selectER.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("图片处理");
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("处理费用图片，根据图片生成费用报销单单");
        // This buffer key is shared with imageManage_phone and read by selectER, so the code and
        // the detail JSON survive across those pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.imageManage")) {
            jspPage.addScriptFile("js/ui/UIFilesUpload.js");
            // initCanvas and init are called from the page script; they rely on the script files
            // added around this call.
            jspPage.addScriptCode(html -> {
                html.print("initCanvas('.imgTable');init();");
            });
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/FrmChargeImageManage.js");

            // If the code is missing from both the request and the buffer, the page stops with a
            // message asking the user to re-enter.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code))
                return jspPage.setMessage("缓存出错，图片代码为空，请重新进入此页面！");

            // 刷新明细
            if (Utils.isNotEmpty(getRequest().getParameter("refresh")))
                buff.setValue("data", "");

            DataRow dataIn = DataRow.of(
                    "code", code
            );
            // The same search service used by the list is called with only the code, and dataOut's
            // current record supplies the image, recognised info, user, expense defaults and
            // result.
            ServiceSign svr = FinanceServices.SvrChargeImageManage.search.callLocal(this, dataIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            UIDiv infoContain = new UIDiv(jspPage.getContent()).setCssClass(
                    "infoContain infoContainCar");
            UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
            UIDiv textInfoList = new UIDiv(infoList);
            UIInfoTableCard card1 = new UIInfoTableCard(textInfoList);
            card1.setImage(dataOut.getString("origin_path_"));
            String info = dataOut.getString("info_");
            // Recognised text is split on semicolons into one card line per piece, and angle
            // brackets are replaced in each piece before it is added.
            String[] arr = info.split(";");
            card1.openCopy();
            for (String item : arr) {
                card1.addLine(item.replaceAll("<", "&lt").replaceAll(">", "&gt"));
            }

            jspPage.addCssFile("css/FrmChargeImage-pc.css");

            // Detail rows posted back in the request take precedence over the buffered copy, so
            // edits made in the browser before an add or delete are kept.
            String data = getRequest().getParameter("data");
            if (Utils.isEmpty(data))
                data = buff.getString("data");

            DataSet dataSet = new DataSet().setJson(data);

            //  第一次进入添加一条默认数据
            if (dataSet.eof()) {
                dataSet.append();
                dataSet.setValue("ExpenseCode_", dataOut.getString("ExpenseCode_"));
                dataSet.setValue("ExpenseName_", dataOut.getString("ExpenseName_"));
            }

            // A delete request removes the row whose _it_ matches deleteId, which the delete link
            // fills from the row's recNo.
            String submit = getRequest().getParameter("opera");
            if (Utils.isNotEmpty(submit) && "delete".equals(submit)) {
                String deleteId = getRequest().getParameter("deleteId");
                dataSet.locate("_it_", deleteId);
                dataSet.delete();
            }
            // The buffer is updated after any delete, so a later refresh or a return from selectER
            // shows the same rows the form carries.
            buff.setValue("data", dataSet.json());
            // form2 carries code, user, expense code and the detail JSON as hidden fields; the
            // footer scripts post it to imageManage or selectER.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("code", code);
            form2.addHidden("userCode", dataOut.getString("user_code_"));
            form2.addHidden("expenseCode", dataOut.getString("ExpenseCode_"));
            form2.addHidden("data", dataSet.json());
            form2.addHidden("deleteId", "");

            String result = dataOut.getString("result_");
            // The result string is parsed as an index into ResultEnum.values(); editing controls
            // appear only when there is no result or it is not 已处理, so processed images are
            // read-only.
            if (Utils.isEmpty(result) || SvrChargeCamera.ResultEnum.values()[Integer.parseInt(result)] != SvrChargeCamera.ResultEnum.已处理) {
                DataGrid grid = jspPage.createGrid(form2, dataSet);
                ItField itField = new ItField(grid);
                StringField fdExpenseCode = new StringField(grid, "费用类别代码", "ExpenseCode_");
                fdExpenseCode.setReadonly(false);
                StringField fdExpenseName = new StringField(grid, "费用类别", "ExpenseName_", 5);
                // The name field's click passes the code field name to selectCharge, which is how
                // a chosen category fills both columns.
                fdExpenseName.setOnclick(String.format("selectCharge(this,'%s')",
                        fdExpenseCode.getField()));
                fdExpenseName.setReadonly(false);
                StringField fdSubject = new StringField(grid, "摘要", "Subject_", 10);
                fdSubject.setReadonly(false);
                DoubleField fdAmount = new DoubleField(grid, "金额", "Amount_", 5);
                fdAmount.setReadonly(false);
                StringField fdRemark = new StringField(grid, "备注", "Remark_", 8);
                fdRemark.setReadonly(false);

                OperaField opera1 = new OperaField(grid, "操作", 2);
                // The delete link is given a target only while more than one row exists, so the
                // last detail row cannot be removed.
                opera1.setValue("删除").createUrl((dataSet1, url) -> {
                    if (dataSet.size() > 1)
                        url.setSite(String.format("javascript:deleteDetailER('%s', '%s', 'FrmChargeImageManage.imageManage');", form2.getId(),
                                dataSet1.dataSet().recNo()));
                });

                // 增加 posts form2 back to imageManage to append a row; 保存 posts it to selectER to
                // choose the reimbursement form.
                UIFooter footer = jspPage.getFooter();
                footer.addButton("增加", String.format(
                        "javascript:appendDetailER('%s', 'FrmChargeImageManage.imageManage');", form2.getId()));
                footer.addButton("保存",
                        String.format("javascript:selectER('%s', 'FrmChargeImageManage.selectER');", form2.getId()));
            }
        }
        return jspPage;
    }

    /**
     * 单个处理费用图片（手机）
     */
    public IPage imageManage_phone() {
        // Phone version of imageManage, with the same flow, buffer and hidden form, but laid out
        // as blocks with raw inputs.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("图片处理");
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("处理费用图片，根据图片生成费用报销单单");
        // The buffer name matches the PC page, so details entered on either layout are read by the
        // other and by selectER.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.imageManage")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/FrmChargeImageManage.js");
            jspPage.addCssFile("css/FrmChargeImage.css");
            jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            jspPage.addSummerCssFile("css/viewer/viewer.min.css");
            jspPage.addScriptCode(html -> {
                // The viewer here binds to the image inside infoContain, and init() runs after it.
                html.println("    $('.infoContain>div>img').viewer({\n" +
                        "        url: 'data-original',\n" +
                        "        rotatable: true,\n" +
                        "        scalable: false,\n" +
                        "        fullscreen: false,\n" +
                        "        title: false\n" +
                        "    });\n" +
                        "    init();\n");
            });

            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code))
                return jspPage.setMessage("缓存出错，图片代码为空，请重新进入此页面！");

            // 刷新明细
            if (Utils.isNotEmpty(getRequest().getParameter("refresh")))
                buff.setValue("data", "");

            DataRow dataIn = DataRow.of("code", code);
            ServiceSign svr = FinanceServices.SvrChargeImageManage.search.callLocal(this, dataIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            // 图片必然有
            UIDiv infoContain = new UIDiv(jspPage.getContent()).setCssClass("infoContain");
            UIImage image = new UIImage(new UIDiv(infoContain));
            image.setSrc(dataOut.getString("origin_path_"));
            // 识别出来的
            String info = dataOut.getString("info_");
            // The recognised-info list is only built when info_ has text, so an image without
            // recognition shows just the picture.
            if (Utils.isNotEmpty(info)) {
                UIUl infoList = new UIUl(infoContain);
                String[] arr = info.split(";");
                for (String item : arr) {
                    infoList.addItem().setText(item.replaceAll("<", "&lt")
                            .replaceAll(">", "&gt"));
                }
            }

            String data = getRequest().getParameter("data");
            if (Utils.isEmpty(data))
                data = buff.getString("data");

            DataSet dataSet = new DataSet().setJson(data);

            //  第一次进入添加一条默认数据
            if (dataSet.eof()) {
                dataSet.append();
                dataSet.setValue("ExpenseCode_", dataOut.getString("ExpenseCode_"));
                dataSet.setValue("ExpenseName_", dataOut.getString("ExpenseName_"));
            }

            String submit = getRequest().getParameter("opera");
            // After deleting, the cursor goes back to the first row so later reads of dataSet
            // start from a defined record.
            if (Utils.isNotEmpty(submit) && "delete".equals(submit)) {
                String deleteId = getRequest().getParameter("deleteId");
                dataSet.locate("_it_", deleteId);
                dataSet.delete();
                dataSet.first();
            }
            buff.setValue("data", dataSet.json());
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("code", code);
            form2.addHidden("userCode", dataOut.getString("user_code_"));
            form2.addHidden("expenseCode", dataOut.getString("ExpenseCode_"));
            form2.addHidden("data", dataSet.json());
            form2.addHidden("deleteId", "");
            String result = dataOut.getString("result_");
            if (Utils.isEmpty(result) || SvrChargeCamera.ResultEnum.values()[Integer.parseInt(result)] != SvrChargeCamera.ResultEnum.已处理) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(blockStyle.getIt());
                // The delete action is only added while more than one row exists, matching the PC
                // rule that the last row stays.
                if (dataSet.size() > 1) {
                    block.slot1(blockStyle.getOpera(() -> {
                        return String.format("javascript:deleteDetailER(\"%s\", \"%s\", \"FrmChargeImageManage.imageManage\");", form2.getId(), dataSet.recNo());
                    }).text("删除"));
                }
                // A hidden input carries the category code next to the visible name input;
                // selectCharge_phone receives both field names so a pick can fill them.
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString("费用类别", "ExpenseName_", () -> {
                    UIInput inputCode = new UIInput(null).setName("ExpenseCode_").setInputType("hidden");
                    inputCode.setValue(dataSet.getString("ExpenseCode_"));
                    UIInput inputName = new UIInput(null).setName("ExpenseName_");
                    inputName.setValue(dataSet.getString("ExpenseName_"));
                    inputName.setCssProperty("onclick", "selectCharge_phone(this, \"ExpenseCode_\", \"ExpenseName_\")");
                    return inputCode.toString() + inputName.toString();
                }));
                // Amount is rendered through getDouble, so a row with no amount yet shows the
                // number value that getDouble returns for it.
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString("金额", "Amount_", () -> {
                    UIInput input = new UIInput(null).setName("Amount_").setInputType("number");
                    input.setValue(String.valueOf(dataSet.getDouble("Amount_")));
                    return input.toString();
                }));
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString("摘要", "Subject_", () -> {
                    UITextarea textarea = new UITextarea().setName("Subject_");
                    textarea.setText(dataSet.getString("Subject_"));
                    return textarea.toString();
                }));
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString("备注", "Remark_", () -> {
                    UITextarea textarea = new UITextarea().setName("Remark_");
                    textarea.setText(dataSet.getString("Remark_"));
                    return textarea.toString();
                }));
                UIFooter footer = jspPage.getFooter();
                // The add button posts to imageManage with append=1 in the URL.
                footer.addButton("增加", String.format(
                        "javascript: appendDetailER('%s', 'FrmChargeImageManage.imageManage?append=1');", form2.getId()));
                footer.addButton("保存",
                        String.format("javascript:selectER('%s', 'FrmChargeImageManage.selectER');",
                                form2.getId()));
            }
        }
        return jspPage;
    }

    /**
     * Lists open reimbursement forms for the detail rows carried over from imageManage; choosing
     * one calls appendBodyCamera, and 增加单据 calls createER.
     */
    public IPage selectER() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择报销单");
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("选择报销单，将明细保存到选择的报销单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.selectER")) {
            // The imageManage buffer is opened alongside this page's own buffer.
            try (MemoryBuffer buffI = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmChargeImageManage.imageManage")) {

                header.addLeftMenu("FrmChargeImageManage.imageManage", "图片处理");

                // getValue with this page's buffer is where the data, code, userCode and
                // expenseCode sent by form2 are read and kept; createER and appendBodyCamera later
                // read them from this buffer.
                String data = jspPage.getValue(buff, "data");
                String code = jspPage.getValue(buff, "code");
                String userCode = jspPage.getValue(buff, "userCode");
                String expenseCode = jspPage.getValue(buff, "expenseCode");

                String dataI = jspPage.getValue(buffI, "data");

                // expenseCode is not required here; only data, code and userCode must be present.
                if (Utils.isEmpty(data) || Utils.isEmpty(code) || Utils.isEmpty(userCode))
                    return jspPage.setMessage("缓存出错，数据为空，请重新进入此页面！");

                DataRow current = new DataRow();
                // The date range defaults to the first and last day of the current month.
                current.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
                current.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.action("FrmChargeImageManage.selectER");
                search.dataRow(current);
                search.strict(false);
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_")
                        .autofocus(true));
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectER");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_selectER_pc");
                }
                search.addBlock(style.getString("单据编号", "TBNo_")).display(display);
                // The date range must match yyyy-MM-dd and is required, so the search cannot run
                // without both dates.
                search.addBlock(style.getDateRange("报销日期", "TBDate_From", "TBDate_To")
                                .patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                        .fixed(search);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");


                DataRow dataIn = current;
                // dataIn is the same object as current, so Status_ 0 is added to the submitted
                // filters before the reimbursement search.
                dataIn.setValue("Status_", 0);
                ServiceSign svr = FinanceServices.SvrChargeReimbursed.search.callLocal(this, dataIn);
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());
                DataSet dataOut = svr.dataOut();

                // Each choice link passes the form number as the second argument of submitForm;
                // appendBodyCamera reads the chosen number from the request parameter opera.
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(chunkStyle.getTBLinkField("", "TBNo_"));
                    block.slot2(chunkStyle.getCustomString("", "opera", () -> {
                        String url = String.format("javascript:submitForm('%s', '%s', 'FrmChargeImageManage.appendBodyCamera');",
                                form.getId(), dataOut.getString("TBNo_"));
                        return String.format("<a href=\"%s\">选择</a>", url);
                    }));

                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(blockStyle.getString2("报销日期", "TBDate_"));
                    block3.slot1(blockStyle.getString2("报销人", "WorkerName_"));
                    block3.slot2(blockStyle.getString2("收款人", "ReceiveName_"));

                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(blockStyle.getString2("报销部门", "DeptCodeName_"));
                    block4.slot1(blockStyle.getString2("收款部门", "ReceiveDeptName_"));
                    block4.slot2(blockStyle.getString2("供应商简称", "SupName_"));

                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    block5.slot0(chunkStyle.getCustomString("报销金额", "Amount_", () -> {
                        return String.valueOf(dataOut.getDouble("Amount_"));
                    }));
                    block5.slot1(blockStyle.getRowString2("管理编号", "ManageNo_"));
                    // Pay type 0 is shown as 企业 and any other value as 个人.
                    block5.slot2(chunkStyle.getCustomString("付款类型", "PayType_", () -> {
                        int result = dataOut.getInt("PayType_");
                        if (result == 0)
                            return "企业";
                        return "个人";
                    }));
                } else {
                    DataGrid grid = jspPage.createGrid(form, dataOut);
                    // 添加操作栏
                    AbstractField opera = new OperaField(grid);
                    opera.setName("选择").setValue("选择");
                    opera.createUrl((dataOut1, url) -> {
                        url.setSite(String.format(
                                "javascript:submitForm('%s', '%s', 'FrmChargeImageManage.appendBodyCamera');",
                                form.getId(), dataOut1.getString("TBNo_")));
                    });
                    ItField itField = new ItField(grid);
                    TBLinkField col1 = new TBLinkField(grid, "报销单号", "TBNo_");
                    // The form number opens FrmChargeReimbursed.modify in a new tab, leaving this
                    // selection page in place.
                    col1.createUrl((dataSet, url) -> {
                        url.setSite("FrmChargeReimbursed.modify");
                        url.putParam("tbNo", dataSet.getString("TBNo_"));
                        url.setTarget("_blank");
                    });
                    DateField col2 = new DateField(grid, "报销日期", "TBDate_", 5);
                    RadioField col4 = new RadioField(grid, "付款类型", "PayType_", 3);
                    col4.add(APCashApplyHEntity.PayTypeEnum.values());
                    StringField col5 = new StringField(grid, "供应商简称", "SupName_", 3);
                    StringField col6 = new StringField(grid, "报销人", "WorkerName_", 3);
                    StringField col7 = new StringField(grid, "报销部门", "DeptCodeName_", 3);
                    StringField col8 = new StringField(grid, "收款人", "ReceiveName_", 3);
                    StringField col11 = new StringField(grid, "收款部门", "ReceiveDeptName_", 3);
                    StringField col12 = new StringField(grid, "管理编号", "ManageNo_", 3);
                    DoubleField col9 = new DoubleField(grid, "报销金额", "Amount_", 3);
                }

                UIFooter footer = jspPage.getFooter();
                // 增加单据 submits with an empty number to createER, which makes a new form instead of
                // appending.
                footer.addButton("增加单据", String.format(
                        "javascript:submitForm('%s', '', 'FrmChargeImageManage.createER');", form.getId()));

                // createER and appendBodyCamera leave errors under msg in this buffer; a non-empty
                // message is shown once and then cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Creates a new reimbursement form from the buffered detail rows and redirects to its edit
     * page, or back to selectER with a message.
     */
    public IPage createER() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.appendBodyCamera");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.selectER")) {
            // All inputs come from the selectER buffer, not the request, so selectER must have
            // stored them first.
            String data = buffS.getString("data");
            String code = buffS.getString("code");
            String userCode = buffS.getString("userCode");
            String expenseCode = buffS.getString("expenseCode");

            if (Utils.isEmpty(data) || Utils.isEmpty(code) || Utils.isEmpty(userCode)) {
                buffS.setValue("msg", "缓存出错，数据为空，请重新进入此页面！");
                return new RedirectPage(this, "FrmChargeImageManage.selectER");
            }

            // Detail rows form the body and the image code, user and expense code go into the
            // head, which is the shape the createER service receives.
            DataSet ds = new DataSet().setJson(data);
            ds.head().setValue("code", code);
            ds.head().setValue("userCode", userCode);
            ds.head().setValue("expenseCode", expenseCode);
            // A data string that parses to no rows is rejected here before the service is called.
            if (ds.eof()) {
                buffS.setValue("msg", "数据为空，请重新执行此操作！");
                return new RedirectPage(this, "FrmChargeImageManage.selectER");
            }

            ServiceSign svr = FinanceServices.SvrChargeReimbursed.createER.callLocal(this, ds);
            if (svr.isFail()) {
                buffS.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmChargeImageManage.selectER");
            }
            // The service returns the new form number in its head; the redirect opens that form.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this,
                    String.format("FrmChargeReimbursed.modify?tbNo=%s", tbNo));

        }
    }

    /**
     * Appends the buffered detail rows to the form chosen in selectER and redirects to that form's
     * edit page, or back to selectER with a message.
     */
    public IPage appendBodyCamera() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.appendBodyCamera")) {

            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmChargeImageManage.selectER")) {

                // The chosen form number arrives as the opera parameter from submitForm; an empty
                // one is refused before any buffered data is read.
                String tbNo = getRequest().getParameter("opera");
                String data = buffS.getString("data");
                String code = buffS.getString("code");
                String userCode = buffS.getString("userCode");
                String expenseCode = buffS.getString("expenseCode");

                if (Utils.isEmpty(tbNo)) {
                    buffS.setValue("msg", "选择的单号为空!");
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                if (Utils.isEmpty(data) || Utils.isEmpty(code) || Utils.isEmpty(userCode)) {
                    buffS.setValue("msg", "缓存出错，数据为空，请重新进入此页面！");
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }

                DataSet ds = new DataSet().setJson(data);
                // The head carries the target form number along with the image code, user and
                // expense code; the body rows are the details to append.
                ds.head().setValue("TBNo_", tbNo);
                ds.head().setValue("code", code);
                ds.head().setValue("userCode", userCode);
                ds.head().setValue("expenseCode", expenseCode);
                if (ds.eof()) {
                    buffS.setValue("msg", "数据为空，请重新执行此操作！");
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }

                ServiceSign svr = FinanceServices.SvrChargeReimbursed.appendBodyCamera.callLocal(this, ds);
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                // The redirect uses the form number from the service output rather than the one
                // requested.
                tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this,
                        String.format("FrmChargeReimbursed.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Dispatch of funcId is passed entirely to callDefault, which routes requests such as
     * FrmChargeImageManage.selectER to the matching public method.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
