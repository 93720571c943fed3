/*
 * Lists expense reimbursement documents that can be turned into payment applications, shows one
 * document's lines and attachments, and converts one into a payment application through the save
 * service. execute builds a search form, runs the selectSourceToPF service with its values, and
 * renders the results as a chunk list on phones or as a grid on desktop. Each row links to detail,
 * and detail's footer button calls importTB with that document number. All three methods open the
 * same per-user buffer. importTB stores failure text under "msg" there and redirects back, and
 * execute and detail show that message once and then clear it.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FileIcon;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the form under the charge module's submenu and requires the acc.tran.charge.er
 * permission. Prototype scope gives each Spring lookup a fresh instance, so per-request state is
 * not shared.
 */
@Webform(module = "FrmChargeManage", name = "报销审核作业", group = MenuGroupEnum.日常操作)
@Submenu(order = 12, parent = "FrmChargeReimbursed", subname = "审核作业")
@Description("通过报销审核作业生成付款申请单")
@Component
@Permission("acc.tran.charge.er")
@Scope("prototype")
@LastModified(name = "王五", date = "2023-12-27")
public class FrmERSourceToPF extends CustomForm{
    /**
     * Default entry point: builds the search form, queries eligible documents, and renders the
     * list plus a hidden submit form.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("费用报销单通过报销审核作业生成付款申请单");
        section.addLine("只允许选择相同的报销人");
        // The buffer key FrmERSourceToPF is shared with importTB and detail, and this method reads
        // and clears its "msg" entry at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmERSourceToPF")) {
            // 浏览模式
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmERSourceToPF");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // On phones the optional filters start hidden and use the plain template. Desktop
            // switches both the display mode and the template id to the _pc variant.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getCodeName("报销人", "HCode_", "showWorker")
                    .placeholder("请点击选择获取员工")).display(display);
            search.addBlock(style.getCodeName("供应商简称", "SupCode_", DialogConfig.showSupDialog())
                    .placeholder("请点击获取供应商")).display(display);
            // The date range is the only filter that is always shown and required. Input must
            // match the four-digit year, two-digit month and day pattern.
            search.addBlock(style.getDateRange("报销日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(ViewDisplay.强制显示.ordinal());
            // Defaults to the current month, so a request on any day of a 30-day month gives day
            // 01 to day 30. These are set before loadConfig and readAll, which run afterwards and
            // may replace them.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            search.addBlock(style.getString("报销单号", "TBNo_")).display(display);
            // The document-number filter is pre-filled with ER*, the same ER type that importTB
            // writes as SrcTB_.
            search.dataRow().setValue("TBNo_", "ER*");
            search.loadConfig(this);
            // Request values named for the submit button "search" are read into the search row,
            // which is then passed as the service input.
            search.readAll(getRequest(), "submit", "search");

            // On failure only the service message is shown and no list or form is built.
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.selectSourceToPF.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 此表单用于提交，将真正的值在此处进行提交
            UIForm importForm = new UIForm(jspPage.getContent());
            importForm.setId("form2");
            importForm.setAction("FrmERSourceToPF.importTB");

            // 创建显示方式
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The document number becomes a link to FrmChargeReimbursed.modify with that
                // number as tbNo.
                block1.slot1(chunkStyle.getRowString2("报销单号", "TBNo_").url(() -> {
                    String tbNo = dataOut.getString("TBNo_");
                    return String.format("<a href=\"FrmChargeReimbursed.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("报销日期", "TBDate_"));
                // Formats the amount with pattern #.## inside an i element with role amount,
                // matching the desktop column.
                block2.slot1(chunkCommonStyle.getCustomRowString("请付金额", "Amount_", () ->
                        String.format("<i role='amount'>%s</i>",
                                Utils.formatFloat("#.##",
                                        dataOut.getDouble("Amount_")))));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("报销人", "WorkerName_"));
                block3.slot1(chunkStyle.getRowString2("报销部门", "DeptCodeName_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("收款人", "ReceiveName_"));
                block4.slot1(chunkStyle.getRowString2("收款部门", "ReceiveDeptName_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                block5.slot1(chunkStyle.getString2("供应商简称", "SupName_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("备注", "Remark_"));


            } else {
                // The grid is created inside importForm, so its rows belong to the form that posts
                // to importTB.
                DataGrid grid = jspPage.createGrid(importForm, dataOut);
                ItField col0 = new ItField(grid);
                StringField col1 = new StringField(grid, "报销单号", "TBNo_", 6);
                // Renders the same modify link as the phone layout.
                col1.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    html.println("<a href=\"FrmChargeReimbursed.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                });
                StringField col2 = new StringField(grid, "报销日期", "TBDate_", 6);
                DoubleField col3 = new DoubleField(grid, "请付金额", "Amount_");
                col3.createText((record, html) -> {
                    html.println("<i role='amount'>%s</i>",
                            Utils.formatFloat("#.##", record.getDouble("Amount_")));
                });
                StringField col4 = new StringField(grid, "报销人", "WorkerName_", 3);
                StringField col5 = new StringField(grid, "报销部门", "DeptCodeName_", 3);
                StringField col6 = new StringField(grid, "收款人", "ReceiveName_", 3);
                StringField col7 = new StringField(grid, "收款部门", "ReceiveDeptName_", 3);
                StringField col8 = new StringField(grid, "管理编号", "ManageNo_", 3);
                StringField col9 = new StringField(grid, "供应商简称", "SupName_", 3);
                StringField col10 = new StringField(grid, "备注", "Remark_", 7);
                // An unlabeled operation column whose "明细" link opens detail with the row's TBNo_
                // as tbNo.
                OperaField col11 = new OperaField(grid);
                col11.setShortName("");
                col11.setValue("明细");
                col11.createUrl((record, url) -> {
                    url.setSite("FrmERSourceToPF.detail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
            }
            // Runs after either layout. It carries the whole result set as JSON in the submit
            // form, even when it is empty.
            importForm.addHidden("selectSource", dataOut.json());

            // Shows a message left by importTB or detail once, then blanks it so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Converts the document named by the tbNo request parameter into one payment application and
     * redirects to its edit page. Every failure writes "msg" and redirects back to the list.
     */
    public IPage importTB() throws ServiceExecuteException, TBNoNotFindException, SupNotFindException, WorkingException, IOException {
        // apBuff is the buffer of the target page FrmAPCashApply.modify and only receives the
        // success message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmERSourceToPF");
             MemoryBuffer apBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            // 获得编号
            String tbNo = getRequest().getParameter("tbNo");

            // 根据报销单获得明细
            ServiceSign downloadSvr = FinanceServices.SvrChargeReimbursed.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // Errors are not shown here. They go into the shared buffer, and execute shows them
            // after the redirect.
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.dataOut().message());
                return new RedirectPage(this, "FrmERSourceToPF");
            }

            // 将报销单明细赋予付款申请单
            DataSet items = downloadSvr.dataOut();
            // 设置支付类型
            APCashApplyHEntity.PayTypeEnum payType = items.head().getEnum("PayType_", APCashApplyHEntity.PayTypeEnum.class);
            DataSet dsAP = new DataSet();
            var head = dsAP.head();
            // The new document starts unconfirmed, in CNY at rate 1, so the original-currency
            // amount set below equals the amount.
            head.setValue("Final_", 0);
            head.setValue("Subject_", "费用报销");
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("PayType_", payType);
            // Employee records are looked up by the reimburser code. Every line uses the same
            // hCode, so all lines get identical bank name, account number and bank.
            BatchCache<PhrEntity> phrInfo = EntityQuery.findBatch(this, PhrEntity.class);

            // 获取信息
            String hCode = items.head().getString("HCode_");
            boolean autoGenerate = items.head().getBoolean("AutoGenerate_");

            // 录入付款申请单明细信息
            while (items.fetch()) {
                // 如果已经被生成则返回报错信息
                if (Utils.isNotEmpty(items.getString("KPNo_"))) {
                    buff.setValue("msg", String.format("%s 存在已生成的付款申请单！", tbNo));
                    return new RedirectPage(this, "FrmERSourceToPF");
                }
                // 每次追加明细
                dsAP.append();
                dsAP.setValue("Amount_", items.getDouble("Amount_"));
                // autoGenerate is read once from the head and applies to every line. Example: with
                // it false, a line with ExpenseName_ "差旅费" gets Subject_ "差旅费".
                if (autoGenerate) {
                    // 如果是自动生成的，则沿用明细的摘要
                    dsAP.setValue("Subject_", items.getString("Subject_"));
                } else {
                    // 如果是维护的，直接抄入费用项目
                    dsAP.setValue("Subject_", items.getString("ExpenseName_"));
                }
                dsAP.setValue("APNo_", items.getString("APNo_"));
                dsAP.setValue("BankAccount_", phrInfo.getOrDefault(PhrEntity::getName_, hCode));
                dsAP.setValue("BankNo_", phrInfo.getOrDefault(PhrEntity::getAccountNo_, hCode));
                dsAP.setValue("BankName_", phrInfo.getOrDefault(PhrEntity::getAccountBank_, hCode));
                // SrcNo_ and SrcTB_ link each line back to the ER document it came from.
                dsAP.setValue("SrcNo_", items.getString("TBNo_"));
                dsAP.setValue("SrcTB_", TBType.ER.name());
                dsAP.setValue("Remark_", items.getString("Remark_"));
            }
            // 录入头部信息
            head.setValue("Amount_", items.head().getString("Amount_"));
            // 增加原币金额
            head.setValue("OriAmount_", items.head().getString("Amount_"));
            // For personal payment the payee is the reimburser's code and HrName_. Any other pay
            // type uses the supplier code and name from the reimbursement head.
            if (payType == APCashApplyHEntity.PayTypeEnum.个人) {
                head.setValue("ObjCode_", hCode);
                head.setValue("ObjName_", items.head().getString("HrName_"));
            } else {
                head.setValue("ObjCode_", items.head().getString("SupCode_"));
                head.setValue("ObjName_", items.head().getString("SupName_"));
            }
            // 将当前用户设置为业务员
            dsAP.head().setValue("SalesCode_", getUserCode());

            // The save service assigns the document number. On failure its message goes back to
            // the list page.
            var svr = FinanceServices.SvrAPCashApply.save.callLocal(this, dsAP);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmERSourceToPF");
            }

            // The saved head's TBNo_ is used both in the message for FrmAPCashApply.modify and as
            // its tbNo parameter.
            DataRow headOut = svr.getHeadOutElseThrow();
            apBuff.setValue("msg", String.format("生成付款申请单：[%s]", headOut.getString("TBNo_")));
            return new RedirectPage(this, "FrmAPCashApply.modify").put("tbNo", headOut.getString("TBNo_"));
        }
    }

    /**
     * Shows one reimbursement's lines and its attachments, and offers a footer button that runs
     * importTB for the same number.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        jspPage.addCssFile("css/TWebStandardCost.css");
        jspPage.addSummerCssFile("css/viewer/viewer.min.css");
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        header.addLeftMenu("FrmERSourceToPF", "报销审核作业");
        header.setPageTitle("费用报销单明细");
        // Turns the attachment grid grid2 into an image viewer that reads data-original. Clicks on
        // elements with class imgGridClass, which below are only non-image file icons, stop
        // propagating to outer handlers.
        jspPage.addScriptCode((html) -> {
            html.println("$('#grid2').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
            html.println("$('.imgGridClass').click(function(event) {");
            html.println("  event.stopPropagation();");
            html.println("});");
        });
        UIFooter footer = jspPage.getFooter();
        section.addLine("查看当前费用报销单明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmERSourceToPF")) {
            // The document number is read through the page helper with the shared buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The button is added before the empty check, so it appears on the error page as well.
            footer.addButton("生成付款申请单", String.format("FrmERSourceToPF.importTB?tbNo=%s", tbNo));
            // An empty number stops the page with a cache error message before any service or
            // attachment query runs.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的报销单单号！");
                return jspPage;
            }
            // 根据报销单获得明细
            ServiceSign downloadSvr = FinanceServices.SvrChargeReimbursed.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();
            // 附件创建
            var ds = new MongoQuery(this);
            ds.add("select fileName_,fileSize_,It_,uploadTime_ from %s", MongoTable.getTemplate());
            ds.add("where corpNo_='%s' and tbNo_='%s'", getCorpNo(), tbNo);
            ds.open();
            // 头部显示框
            {
                // 单据列表
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("procList");
                UILabel lb2 = new UILabel(box);
                lb2.setText("报销明细");
                DataGrid grid = jspPage.createGrid(box, dataOut);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // Page size 10000 keeps all lines of one reimbursement on a single page.
                grid.getPages().setPageSize(10000);// 全部显示所有费用明细详细
                StringField col1 = new StringField(grid, "序", "It_", 2);
                StringField col2 = new StringField(grid, "费用类别", "ExpenseName_", 3);
                StringField col3 = new StringField(grid, "报销金额", "Amount_", 2);
                StringField col4 = new StringField(grid, "备注", "Remark_", 6);

                // 多行显示
                if (this.getClient().isPhone()) {
                    // 移动端分三行显示，第一行序号、费用类别；第二行报销金额；第三行备注
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4);
                }
            }
            // 附件列表
            if (!ds.eof()) {
                String ossSite = ObvoroOss.host();
                UIGroupBox attachBox = new UIGroupBox(jspPage.getContent());
                attachBox.setCssClass("boml1List");
                UILabel attachLabel = new UILabel(attachBox);
                attachLabel.setText("附件列表");
                DataGrid attachGrid = jspPage.createGrid(attachBox, ds);
                attachGrid.setId("grid2");
                attachGrid.getPages().setPageSize(1000);// 附件可能很多，要求一次显示完
                // 序号
                ItField it = new ItField(attachGrid);
                // 文件名
                StringField col5 = new StringField(attachGrid, "文件名", "fileName_", 10);
                col5.setShortName("");
                // The file link is the OSS host plus company/template/document/file name. For
                // example, company C01, document ER001 and file a.png give
                // host/C01/template/ER001/a.png, opened in a new tab.
                col5.createUrl((record, url) -> {
                    String ossFile = String.format("%s/template/%s/%s", getCorpNo(), tbNo,
                            record.getString("fileName_"));
                    url.setSite(ossSite + "/" + ossFile);
                    url.setTarget("_blank");
                });
                // 文件类型图片
                StringField fileType = new StringField(attachGrid, "文件缩略图", "imageBox", 6);
                // 缩略图显示逻辑
                fileType.createText((data, html) -> {
                    String ossPath = ossSite + String.format("/%s/template/%s/%s",
                            getCorpNo(), tbNo, data.getString("fileName_"));
                    String imgGridClass = "imgGridClass";
                    String iconString = "<img style='max-height:1.25rem;' src='%s' class='%s'>";
                    if (FileIcon.isImage(ossPath)) {
                        imgGridClass = "";
                        if (this.getClient().isPhone()) {
                            iconString = "<img style='height: 2rem;width: auto;' src='%s' class='%s'>";
                        }
                    }
                    // 根据后缀名获得图片地址
                    String icon = FileIcon.getIcon(ossPath);
                    // 按表达式格式输出
                    html.print(iconString, icon, imgGridClass);
                });
                // 文件大小
                DoubleField col6 = new DoubleField(attachGrid, "文件大小", "fileSize_", 4);
                // Size is divided by 1000, not 1024, so 1500 bytes shows as 1.5KB.
                col6.createText((record, html) -> {
                    html.print(
                            Utils.formatFloat("#.##", record.getDouble("fileSize_") / 1000) + "KB");
                });
                // 上传时间
                DateTimeField col7 = new DateTimeField(attachGrid, "上传时间", "uploadTime_");

                // The download column exists only on desktop. On phones opera1 stays null and is
                // not placed in the layout.
                OperaField opera1 = null;
                if (!this.getClient().isPhone()) {
                    opera1 = new OperaField(attachGrid);
                    opera1.setShortName("").setValue("下载").createUrl((record, url) -> {
                        url.setSite("FrmUploadFile.download");
                        url.putParam("fileName", record.getString("fileName_"));
                        url.putParam("tbNo", tbNo);
                    });
                }
                // 多行显示
                if (this.getClient().isPhone()) {
                    // 移动端分两行显示，第一行序号、文件名、文件大小；第二行上传时间
                    attachGrid.addLine().addItem(it, col5, col6).setTable(true);
                    attachGrid.addLine().addItem(col7).setTable(true);
                }
            }

            // Shows and clears a pending buffer message, the same way execute does.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Dispatches the requested function id through the parent's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
