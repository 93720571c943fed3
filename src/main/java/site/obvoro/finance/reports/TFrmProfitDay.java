/*
 * Builds a daily business-statistics report as a web form, plus a drill-down page, a
 * profit-analysis page, and actions for recomputing and printing. execute reads a date range and
 * calls the finance service TAppTodayTotal.Download. It shows the rows as stacked blocks on phones
 * or as a grid elsewhere, and each amount links to detail with the row's objType, objCode, subject
 * and the clicked column's fieldCode. detail calls GetDetail and sums the returned Value_ amounts.
 * execute, detail and reset share a per-user MemoryBuffer keyed "TFrmProfitDay", so dates chosen
 * on the main page and the message left by reset carry across requests. searchProfit uses its own
 * buffer and queries TradeServices.TAppTranBC.Search2, and sendPrint hands print parameters to
 * FrmSendPrint through a third buffer.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form in module TAcc under the management-report menu group. Access requires the
 * "acc.data.report" permission. Prototype scope makes Spring create a new instance for each
 * lookup, so per-request state such as the request and client never leaks between users.
 */
@Webform(module = "TAcc", name = "营业统计分析", group = MenuGroupEnum.管理报表)
@Description("用于统计某一时间范围内的营业额")
@Permission("acc.data.report")
@Component
@Scope("prototype")
public class TFrmProfitDay extends CustomForm {
    // 导出Excel
    public IPage export() throws WorkingException {
        // Delegates to ExportExcelQueue under the key "TFrmProfitDay.export". The export link
        // built in execute passes along the service id and exportKey of the query whose results
        // should be exported.
        return new ExportExcelQueue(this).export("TFrmProfitDay", "TFrmProfitDay.export");
    }

    /**
     * Entry page of the form: search form, service call, result layout, toolbar links, then any
     * pending message left by reset.
     */
    @Override
    public IPage execute() {
        // Everything below is added to this page, and every exit path returns it, including the
        // early return when the service fails.
        UICustomPage jspPage = new UICustomPage(this);

        UIFooter footer = jspPage.getFooter();
        // The footer button runs the browser-side reset() function rather than submitting the
        // search form.
        footer.addButton("执行统计", "javascript:reset();");

        // 开始取出缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProfitDay")) {
            // The script file is added before the inline calls page_main() and trPosition() so
            // those calls come after it on the rendered page.
            jspPage.addScriptFile("js/arap/TFrmProfitDay.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trPosition();");
            });

            // 构建查询界面
            VuiForm search = new VuiForm(jspPage.getContent());
            // dataIn holds the search values and is the row later sent to the service through
            // search.dataRow().
            DataRow dataIn = new DataRow();
            // Binds the form to the shared buffer so the date range can be kept between visits.
            // strict(false) relaxes the form's checking of fields against the row.
            search.buffer(buff).dataRow(dataIn).strict(false);
            // The phone template id ends in "_execute_search". Non-phone clients get the same id
            // with "_pc" appended.
            search.action("TFrmProfitDay").templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search" + "_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 默认当天
            dataIn.setValue("TBDate_From", new FastDate());
            // With both dates set to today, an untouched form queries a one-day range.
            dataIn.setValue("TBDate_To", new FastDate());

            // 查询字段
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));

            search.loadConfig(this);
            // Reads the request into the form, treating "submit" as the submit button name.
            search.readAll(this.getRequest(), "submit");

            // Sends the form's row (the two dates) to the finance service and waits for the result
            // locally.
            ServiceSign svr = FinanceServices.TAppTodayTotal.Download.callLocal(this, search.dataRow());
            // On failure only the service message is shown. No grid, toolbar, export or print
            // links are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // One row per statistic line. Each row carries Subject_, ObjType_, ObjCode_, the
            // amount columns, SumAmount and Remark_.
            DataSet dataOut = svr.dataOut();

            // 判断终端设备
            if (getClient().isPhone()) {
                // 构建查询界面
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The chunk renders one set of blocks per dataOut record.
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                // 应用环节摘要标题
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // slot0 shows the row number and slot1 shows the subject.
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("摘要", "Subject_"));

                // Each url supplier reads dataOut.getString, which returns values from the
                // dataset's current record. The link therefore carries the values of whichever row
                // is being rendered when the supplier runs.
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                // 销售出货
                block11.slot0(blockStyle.getString2("销售出货", "BCAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    // Every amount link targets TFrmProfitDay.detail with the same three row keys.
                    // Only the fieldCode changes, and detail uses it to pick which amount to break
                    // down.
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    // "BCAmount_" must match the column name the detail service expects. Changing
                    // the display field without changing this value would break the drill-down.
                    urlRecord.putParam("fieldCode", "BCAmount_");
                    return urlRecord.getUrl();
                }));

                // 零售出货
                block11.slot1(blockStyle.getString2("零售出货", "BEAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "BEAmount_");
                    return urlRecord.getUrl();
                }));

                // 应收增加
                block11.slot2(blockStyle.getString2("应收增加", "RAAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "RAAmount_");
                    return urlRecord.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // 应收减少
                block2.slot0(blockStyle.getString2("应收减少", "RBAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "RBAmount_");
                    return urlRecord.getUrl();
                }));

                // 出货退回
                block2.slot1(blockStyle.getString2("出货退回", "AGAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "AGAmount_");
                    return urlRecord.getUrl();
                }));

                // 收入登记
                block2.slot2(blockStyle.getString2("收入登记", "ARAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "ARAmount_");
                    return urlRecord.getUrl();
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // 采购入库
                block3.slot0(blockStyle.getString2("采购入库", "ABAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "ABAmount_");
                    return urlRecord.getUrl();
                }));

                // 进货退回
                block3.slot1(blockStyle.getString2("进货退回", "BGAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "BGAmount_");
                    return urlRecord.getUrl();
                }));

                // 支付登记
                block3.slot2(blockStyle.getString2("支付登记", "APAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "APAmount_");
                    return urlRecord.getUrl();
                }));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                // 应付增加
                block4.slot0(blockStyle.getString2("应付增加", "PAAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "PAAmount_");
                    return urlRecord.getUrl();
                }));

                // 应付减少
                block4.slot1(blockStyle.getString2("应付减少", "PBAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "PBAmount_");
                    return urlRecord.getUrl();
                }));

                // 营业费用
                block4.slot2(blockStyle.getString2("营业费用", "FYAmount_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", dataOut.getString("ObjType_"));
                    urlRecord.putParam("objCode", dataOut.getString("ObjCode_"));
                    urlRecord.putParam("subject", dataOut.getString("Subject_"));
                    urlRecord.putParam("fieldCode", "FYAmount_");
                    return urlRecord.getUrl();
                }));

                // The subtotal SumAmount is shown as a number and has no drill-down link.
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                // 小计
                block5.slot0(blockStyle.getRowNumber("小计", "SumAmount"));

                // Remark_ is displayed on its own line at the bottom of each record's blocks.
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                // 备注
                block6.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                // Desktop layout: one grid row per dataOut record.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Adds the row-number column.
                new ItField(grid);

                // Subject_ with width 4; the amount columns below use width 3.
                new StringField(grid, "摘要", "Subject_", 4);

                // createUrl receives each rendered record, so these links read the record passed
                // in rather than the dataset's current position.
                DoubleField col2 = new DoubleField(grid, "销售<br>出货", "BCAmount_", 3);
                col2.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    // col2.getField() yields "BCAmount_", the same value the phone layout passes
                    // literally. Phone and desktop links therefore reach detail with identical
                    // parameters.
                    urlRecord.putParam("fieldCode", col2.getField());
                });

                DoubleField col3 = new DoubleField(grid, "零售<br>出货", "BEAmount_", 3);
                col3.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col3.getField());
                });

                DoubleField col4 = new DoubleField(grid, "应收<br>增加", "RAAmount_", 3);
                col4.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col4.getField());
                });

                DoubleField col5 = new DoubleField(grid, "应收<br>减少", "RBAmount_", 3);
                col5.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col5.getField());
                });

                // Like the phone block, this column sends fieldCode "AGAmount_", which triggers
                // the AG/AI split in detail.
                DoubleField col6 = new DoubleField(grid, "出货<br>退回", "AGAmount_", 3);
                col6.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col6.getField());
                });

                DoubleField col7 = new DoubleField(grid, "收入<br>登记", "ARAmount_", 3);
                col7.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col7.getField());
                });

                DoubleField col9 = new DoubleField(grid, "采购<br>入库", "ABAmount_", 3);
                col9.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col9.getField());
                });

                DoubleField col10 = new DoubleField(grid, "进货<br>退回", "BGAmount_", 3);
                col10.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col10.getField());
                });

                DoubleField col11 = new DoubleField(grid, "支付<br>登记", "APAmount_", 3);
                col11.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col11.getField());
                });

                DoubleField col12 = new DoubleField(grid, "应付<br>增加", "PAAmount_", 3);
                col12.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col12.getField());
                });

                DoubleField col13 = new DoubleField(grid, "应付<br>减少", "PBAmount_", 3);
                col13.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col13.getField());
                });

                DoubleField col14 = new DoubleField(grid, "营业<br>费用", "FYAmount_", 3);
                col14.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmProfitDay.detail");

                    urlRecord.putParam("objType", record.getString("ObjType_"));
                    urlRecord.putParam("objCode", record.getString("ObjCode_"));
                    urlRecord.putParam("subject", record.getString("Subject_"));
                    urlRecord.putParam("fieldCode", col14.getField());
                });

                // SumAmount has no link because detail has no per-document breakdown for the
                // subtotal.
                new DoubleField(grid, "小计", "SumAmount", 3);

                // The expander column has an empty short name, and its expand area holds the
                // remark field added below.
                ExpendField expender = new ExpendField(grid, "操作", "expend", 3);
                expender.setShortName("");

                // Remark_ is placed in the grid's expander area instead of a regular column.
                new StringField(grid.getExpender(), "备注", "Remark_");
            }

            // 工具栏定义
            UIToolbar toolbar = jspPage.getToolBar(this);

            // Attaches the help content registered under "TFrmProfitDay" to the toolbar.
            PageHelp.get(toolbar, "TFrmProfitDay");
            // Link section to the profit-analysis page of this form and to three other statistics
            // forms.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 营业利润统计分析
            UrlRecord url1 = section2.addUrl();
            url1.setName("营业利润统计分析");
            url1.setSite("TFrmProfitDay.searchProfit");

            // 跳转销售统计
            UrlRecord url2 = section2.addUrl();
            url2.setName("销售统计");
            url2.setSite("TSchTotalBC");

            // 跳转零售统计
            UrlRecord url3 = section2.addUrl();
            url3.setName("零售统计");
            url3.setSite("TSchTotalBE");

            // 采购统计
            UrlRecord url4 = section2.addUrl();
            url4.setName("进货统计");
            url4.setSite("TSchTotalAB");

            // 导出
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // The export link carries svr.id() and svr.getExportKey() from the query above, so the
            // export covers the same service call.
            UrlRecord url = section4.addUrl();
            url.setName("导出文件");
            url.setSite("TFrmProfitDay.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 打印
            UISheetUrl section5 = new UISheetUrl(toolbar);
            section5.setCaption("打印报表");
            UrlRecord url5 = section5.addUrl();

            url5.setName("打印每日营业报表");
            url5.setSite("TFrmProfitDay.sendPrint");
            url5.putParam("service", svr.id());
            url5.putParam("key", svr.getExportKey());
            // "TRptProfitDay" is passed through as the print class name that FrmSendPrint
            // receives.
            url5.putParam("printClassName", "TRptProfitDay");

            // 判断是否已经有服务执行后返回来的信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Clearing msg after showing it means the notice appears once. Without this, it
                // would reappear on every later visit.
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Drill-down for one report line and one amount column. The parameters set by the links in
     * execute decide which documents the service returns.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // Sets the page title for the drill-down.
        header.setPageTitle("营业统计分析明细");

        // 开始取出缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProfitDay")) {
            jspPage.addScriptCode(html -> {
                // Only trPosition() is emitted; the script file and page_main() from execute are
                // not added here.
                html.println("trPosition();");
            });

            // The search form is bound to the shared buffer, and every field on it is read-only.
            // Its submit button reruns the same query rather than changing it.
            UIFormHorizontal search = jspPage.createSearch(buff);
            // Submitting the form posts back to the detail action.
            search.setAction("TFrmProfitDay.detail");
            // 来源表
            StringField tbName = new StringField(search, "数据来源", "dataSource");
            tbName.setReadonly(true);

            // 客户
            StringField objCode = new StringField(search, "统计对象", "objCode");
            // Each read-only field is filled with jspPage.getValue against the buffer, and readAll
            // runs afterwards.
            search.current().setValue(objCode.getField(), jspPage.getValue(buff, "objCode"));
            objCode.setReadonly(true);

            // 日期范围
            StringField tbDateFrom = new StringField(search, "起始日期", "TBDate_From");
            search.current().setValue(tbDateFrom.getField(), jspPage.getValue(buff, "TBDate_From"));
            tbDateFrom.setReadonly(true);

            StringField tbDateto = new StringField(search, "截止日期", "TBDate_To");
            search.current().setValue(tbDateto.getField(), jspPage.getValue(buff, "TBDate_To"));
            tbDateto.setReadonly(true);

            // 表头摘要
            StringField subject = new StringField(search, "数据摘要", "subject");
            search.current().setValue(subject.getField(), jspPage.getValue(buff, "subject"));
            subject.setReadonly(true);

            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // fieldCode and objType have no visible field and are read straight through getValue.
            String fieldCode = jspPage.getValue(buff, "fieldCode");
            String objType = jspPage.getValue(buff, "objType");

            // Request row for GetDetail: object type and code, the date range from the main page,
            // and the amount column whose documents are wanted.
            DataRow head = new DataRow();
            head.setValue("ObjType", objType);
            // objCode and the dates come from the form fields as they stand after readAll, not
            // from the raw values fetched above.
            head.setValue("ObjCode", objCode.getString());
            head.setValue("TBDateFrom", tbDateFrom.getString());
            head.setValue("TBDateTo", tbDateto.getString());
            head.setValue("FieldCode", fieldCode);

            // Calls the finance service's detail query; on failure, only its message is shown.
            ServiceSign svr = FinanceServices.TAppTodayTotal.GetDetail.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据来源
            search.current().setValue(tbName.getField(), dataOut.head().getString("TBName"));
            search.getBuffer().setValue(tbName.getField(), dataOut.head().getString("TBName"));

            // Document grid: number, linked document number, date, object, amount and two remarks.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_");
            // An empty short name is set on the document-number link column.
            col1.setShortName("");
            DateField col7 = new DateField(grid, "单据日期", "TBDate_");
            StringField col2 = new StringField(grid, "对象代码", "ObjCode_", 4);
            StringField col3 = new StringField(grid, "对象简称", "ObjName_", 6);
            DoubleField col4 = new DoubleField(grid, "发生额", "Value_", 4);
            StringField col5 = new StringField(grid, "外部备注(在打印报表上显示)", "Remark_", 10);
            StringField col6 = new StringField(grid, "内部备注(不在打印报表上显示)", "PayRemark_", 10);

            // Phone layout: fields are regrouped into table lines, two per line, remarks alone.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // 总合计
            double totalAG = 0;
            double totalAI = 0;
            double totalValue = 0;
            // When the clicked column was AGAmount_, rows are split by document type. For example,
            // rows AG 100, AI 30 and AB 5 give totalAG 100 and totalAI 30, and the AB row is
            // ignored. For any other field, the same rows give totalValue 135.
            boolean agAmount = "AGAmount_".equals(fieldCode);

            // Positions the dataset at its start before the fetch loop walks the rows.
            dataOut.first();
            while (dataOut.fetch()) {
                if (agAmount) {
                    if (TBType.AG.name().equals(dataOut.getString("TB_"))) {
                        totalAG = totalAG + dataOut.getDouble("Value_");
                    }
                    if (TBType.AI.name().equals(dataOut.getString("TB_"))) {
                        totalAI = totalAI + dataOut.getDouble("Value_");
                    }
                } else {
                    totalValue = totalValue + dataOut.getDouble("Value_");
                }
            }

            // The totals are displayed in a toolbar section instead of a grid footer.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            StrongItem line;
            // AI totals are labelled retail returns and AG totals sales returns. Other fields show
            // one combined amount.
            if (agAmount) {
                // 零售退回
                line = new StrongItem(section1);
                line.setName("零售退回");
                line.setValue(totalAI);

                // 销售退回
                line = new StrongItem(section1);
                line.setName("销售退回");
                line.setValue(totalAG);
            } else {
                line = new StrongItem(section1);
                line.setName("合计金额");
                line.setValue(totalValue);
            }
        }

        // Returned for both the normal path and the early return after a failed service call.
        return jspPage;
    }

    /**
     * 营业利润统计分析
     */
    public IPage searchProfit() {
        // Profit analysis page with its own search and totals.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("营业利润统计分析");

        // 读取配置文件查看是否显示利润的数据
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // The flag is also exposed on the page as "allowViewProfit".
        jspPage.add("allowViewProfit", allowViewProfit);

        // 开始取出缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProfitDay.searchProfit")) {
            jspPage.addScriptCode(html -> {
                // Client script that blanks every table cell whose text parses as zero. "0.00"
                // becomes empty, while non-numeric text parses as NaN and stays.
                html.print("$(\"td\").each(function () { if (parseFloat($(this).text()) == 0) $(this).text(''); });");
                html.println("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search form posts back to this same action.
            search.setAction("TFrmProfitDay.searchProfit");

            // 日期范围
            DateField fdDateFrom = new DateField(search, "起始日期", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults the range to the current month, from its first day ...
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, "截止日期", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // ... to its last day. Both defaults are set before readAll, which runs afterwards.
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 进货作业
            BooleanField chkIn = new BooleanField(search, "进货作业", "chkIn");
            // All three document groups (purchase, sales, retail) are preselected. They are sent
            // to the service as booleans.
            search.current().setValue(chkIn.getField(), true);
            // 销售作业
            BooleanField chkOutBC = new BooleanField(search, "销售作业", "chkOutBC");
            search.current().setValue(chkOutBC.getField(), true);
            // 零售作业
            BooleanField chkOutBE = new BooleanField(search, "零售作业", "chkOutBE");
            search.current().setValue(chkOutBE.getField(), true);

            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll returns the pressed button, or null when no search was submitted.
            ButtonField button = search.readAll();

            // The toolbar is created before the query so the help link and totals can be added
            // whether or not a query runs.
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 页面帮助说明
            PageHelp.get(toolbar, "TFrmProfitDay.searchProfit");

            // 合计变量
            double inAmount = 0;
            double outAmount = 0;
            double profitAmount = 0;
            double recAmount = 0;
            double payAmount = 0;
            double cashAmount = 0;

            // The query runs only after a search submit or when a pageno parameter is present,
            // which keeps grid paging working. A plain first visit shows just the form and zero
            // totals.
            if (button != null || this.getRequest().getParameter("pageno") != null) {
                // Request row: the date range and the three document-group switches.
                DataRow dataIn = new DataRow();
                dataIn.setValue("TBDate_From", fdDateFrom.getDate());
                dataIn.setValue("TBDate_To", fdDateTo.getDate());
                dataIn.setValue("chkIn", chkIn.getBoolean());
                dataIn.setValue("chkOutBC", chkOutBC.getBoolean());
                dataIn.setValue("chkOutBE", chkOutBE.getBoolean());

                // Calls the trade service's Search2 query; on failure, its message is shown
                // instead of results.
                ServiceSign svr = TradeServices.TAppTranBC.Search2.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // The grid is built only when rows came back; an empty result shows a retry
                // message instead.
                if (dataOut.size() > 0) {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField it = new ItField(grid);
                    DateField col1 = new DateField(grid, "单据日期", "TBDate_");
                    StringField col2 = new StringField(grid, "单据类型", "TB_", 6);
                    // Shows the title of the document type instead of the raw TB_ code.
                    col2.createText((record, html) -> html.print(TBType.of(record.getString("TB_")).title()));
                    TBLinkField col3 = new TBLinkField(grid, "单据编号", "TBNo_");
                    col3.setShortName("");
                    StringField col4 = new StringField(grid, "往来单位", "ObjCode_", 4);
                    // Note the field is ObjName here, while detail's grid uses ObjName_.
                    StringField col5 = new StringField(grid, "单位简称", "ObjName", 6);
                    DoubleField col6 = new DoubleField(grid, "采购额", "Amount3", 4);
                    DoubleField col7 = new DoubleField(grid, "销售额", "Amount1", 4);
                    DoubleField col8 = null;
                    // The profit column is created only when the option allows it, so col8 stays
                    // null otherwise.
                    if (allowViewProfit) {
                        col8 = new DoubleField(grid, "毛利", "Profit_", 4);
                    }
                    DoubleField col9 = new DoubleField(grid, "收款额", "Amount2", 4);
                    DoubleField col10 = new DoubleField(grid, "付款额", "Amount4", 4);
                    DoubleField col11 = new DoubleField(grid, "现金额", "Diff", 4);
                    // PayType_ is rendered as one of four payment choices and centred.
                    RadioField col12 = new RadioField(grid, "付款", "PayType_", 3);
                    col12.add("现金", "月结", "代缴", "其他");
                    col12.setAlign("center");
                    ExpendField expender = new ExpendField(grid, "操作", "expend", 3);
                    expender.setShortName("");
                    // Creator and updater are shown in the expander, each as a code plus a name
                    // field.
                    UserField col13 = new UserField(grid.getExpender(), "制单人员", "AppUser_", "AppUserName");
                    UserField col14 = new UserField(grid.getExpender(), "更新人员", "UpdateUser_", "UpdateUserName");

                    // Phone layout: paired fields per line, with the money and user lines folded
                    // under the expander.
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(it, col3, expender);
                        grid.addLine().addItem(col2, col1).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8, col9).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col10, col11).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col12).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col13, col14).setTable(true).setExpender(expender);
                    }
                } else {
                    jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
                }

                // Accumulates the page totals: Amount3 purchases, Amount1 sales, Profit_ gross
                // profit, Amount2 receipts, Amount4 payments and Diff cash.
                while (dataOut.fetch()) {
                    inAmount = inAmount + dataOut.getDouble("Amount3");
                    outAmount = outAmount + dataOut.getDouble("Amount1");
                    profitAmount = profitAmount + dataOut.getDouble("Profit_");
                    recAmount = recAmount + dataOut.getDouble("Amount2");
                    payAmount = payAmount + dataOut.getDouble("Amount4");
                    cashAmount = cashAmount + dataOut.getDouble("Diff");
                }
            }

            // The totals section is always added, zero-filled when no query ran.
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            // 进货总额
            StrongItem line1 = new StrongItem(section1);
            line1.setName("进货总额");
            line1.setValue(inAmount);
            // 销售总额
            StrongItem line2 = new StrongItem(section1);
            line2.setName("销售总额");
            line2.setValue(outAmount);
            // 毛利总额
            if (allowViewProfit) {
                StrongItem line3 = new StrongItem(section1);
                line3.setName("毛利合计");
                line3.setValue(profitAmount);
            }
            // 收款总额
            StrongItem line4 = new StrongItem(section1);
            line4.setName("收款总额");
            line4.setValue(recAmount);
            // 付款总额
            StrongItem line5 = new StrongItem(section1);
            line5.setName("付款总额");
            line5.setValue(payAmount);
            // 现金汇总
            StrongItem line6 = new StrongItem(section1);
            // Labelled as receivable minus payable, summed from Diff.
            line6.setName("现金(应收-应付)汇总");
            line6.setValue(cashAmount);
        }

        return jspPage;
    }

    /**
     * 执行统计
     */
    public IPage reset() {
        // A dialog page is created but not returned; the method ends with a redirect.
        JspPageDialog jspPage = new JspPageDialog(this);
        // 开始取出缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProfitDay")) {
            // 传递过去用户所选区间开始时间
            String tbDateFrom = jspPage.getValue(buff, "TBDate_From");
            // 传递过去用户所选区间结束时间
            String tbDateTo = jspPage.getValue(buff, "TBDate_To");
            // Queues the recomputation as an asynchronous task under the finance service's reset
            // sign. exec() submits it, and the request does not wait for the result.
            AsyncService svr = new AsyncService(this);
            svr.setSubject("营业统计分析执行统计");
            svr.setSign(FinanceServices.TAppTaskdayTotal.reset);
            // The dates go in the request head, the only input sent to the task.
            svr.dataIn().head().setValue("TBDate_From", tbDateFrom);
            svr.dataIn().head().setValue("TBDate_To", tbDateTo);
            svr.exec();

            // Written to the shared buffer so the next execute shows it once and then clears it.
            buff.setValue("msg", "您的执行计算已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
        }

        // Returns the user to the main report page, where the message is shown.
        return new RedirectPage(this, "TFrmProfitDay");
    }

    /**
     * Hands printing off to FrmSendPrint. It writes the print command, the printClassName, the
     * service id and the key from the print link into the user's FrmSendPrint buffer, then
     * redirects there. The request's "key" is stored as exportKey, lastUrl points back to this
     * form, and tb is cleared.
     */
    public IPage sendPrint() {
        // 记录上次执行的方法
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("service", this.getRequest().getParameter("service"));
            buff.setValue("exportKey", this.getRequest().getParameter("key"));
            buff.setValue("lastUrl", "TFrmProfitDay");
            buff.setValue("tb", "");
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatch of function codes is left entirely to the base form's default handler.
        return super.callDefault(funcCode);
    }

}
