/*
 * Renders one customer's monthly receivable statement and handles the actions posted back from it.
 * execute reads corpNo, ym and cusCode from a per-user memory buffer named "FrmARCashApplyDetail"
 * and compares corpNo with the logged-in corp to decide who is viewing. The issuing company's
 * services are called locally; a viewing customer calls them remotely through a RemoteToken. The
 * page is a reply form, a read-only identity form, a summary grid and a shipment detail grid.
 * replyMessage, sendBill and decisive read the same buffer, call the matching SvrCusARBill
 * service, store a result text under "msg" and redirect, so the next execute shows that text once
 * and then clears it.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CusARBillEntity;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * Prototype scope makes the Spring container build a new form instance for each lookup, so state
 * set while handling one request is not shared with another.
 */
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-27")
public class FrmARCashApplyDetail extends AbstractForm {

    /**
     * Builds the whole statement page and returns early, with only a message, when the header
     * service fails, returns no rows or the detail service fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("对账单");
        this.setName("对账单");
        jspPage.addScriptFile("js/arap/ar/FrmARCashApplyDetail.js");
        jspPage.addCssFile("css/FrmARCashApplyDetail.css");
        if (this.getClient().isPhone()) {
            jspPage.addCssFile("css/FrmARCashApplyDetail_phone.css");
        }
        jspPage.addScriptFile("js/jSignature/jSignature.min.js");
        var toolbar = jspPage.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        help.addLine("查看客户每月的应收账款对账单");


        // The buffer is keyed by user code and form name, so every handler in this class reads the
        // same corpNo, ym and cusCode. The finally block closes it on every return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmARCashApplyDetail");
        try {
            String corpNo = jspPage.getValue(buff, "corpNo");
            String ym = jspPage.getValue(buff, "ym");
            String cusCode = jspPage.getValue(buff, "cusCode");
            // The viewer is the customer whenever the buffered corpNo differs from the logged-in
            // corp. For example, corpNo "A" viewed from corp "B" gives true, which switches every
            // service call to remote and makes the reply fields editable.
            boolean IsCus = !corpNo.equals(this.getCorpNo());

            // The boolean is printed as a literal true or false into the page_main1 call, so the
            // page script starts knowing which side is viewing.
            jspPage.addScriptCode(html -> html.println("page_main1(%s);", IsCus));

            var bottom = jspPage.getFooter();
            ServiceSign svr;
            if (!IsCus) {
                header.addLeftMenu("FrmCusARBill", "客户应收账款对账单");
                //供应商查看对账单
                svr = FinanceServices.SvrCusARBill.download.callLocal(this, DataRow.of("ym_", ym, "cus_code_", cusCode));
            } else {
                //客户查看对账单
                svr = FinanceServices.SvrCusARBill.download.callRemote(new RemoteToken(this, corpNo), DataRow.of("ym_", ym, "cus_code_", cusCode));
            }
            // isFail passes the service message to the page, and the page is returned with no form
            // or grids.
            if (svr.isFail(msg1 -> jspPage.setMessage(msg1))) {
                return jspPage;
            } else {

                // The head row carries the statement header fields (signatures, reply status,
                // totals, names). It is read before the eof test, and that test stops the page
                // when the dataset has no body rows.
                DataSet dataOut = svr.dataOut();
                DataRow row = dataOut.head();
                if (dataOut.eof()) {
                    jspPage.setMessage("未查询到当前客户的对账记录，请重新进入此页面");
                    return jspPage;
                }

                // Only the issuing side gets footer actions. "Send" appears only while neither the
                // customer signature nor the business signature is stored. "Reject" appears only
                // once a business signature or a supervisor review has moved the status to 业务代签 or
                // 主管审核. Any other status shows no button.
                if (!IsCus) {
                    if (Utils.isEmpty(row.getString("sign_")) && Utils.isEmpty(row.getString("business_sign_"))) {
                        bottom.addButton("寄送", "FrmARCashApplyDetail.sendBill");
                    } else if (row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) == CusARBillEntity.ReplyStatusEnum.业务代签
                            || row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) == CusARBillEntity.ReplyStatusEnum.主管审核) {
                        bottom.addButton("拒绝", "FrmARCashApplyDetail.decisive");
                    }
                }
                // form2 posts to replyMessage. The three hidden signature fields start empty and
                // are read back as request parameters there. total_amount_ is carried along so
                // replyMessage can compare the reply amount with it.
                var form2 = jspPage.createSearch(buff);
                form2.setId("form2");
                form2.setAction("FrmARCashApplyDetail.replyMessage");
                form2.addHidden("Signature_", "");
                form2.addHidden("Business_sign_", "");
                form2.addHidden("Acc_sign_", "");
                form2.addHidden("total_amount_", row.getString("TotalAmount"));

                form2.setSearchTitle("回复内容");
                // This flag controls only the reply amount field. It stays true unless a reply
                // type is already set and is not "0". For example, a stored type "1" clears it, so
                // a customer can enter a differing amount.
                boolean IsReadonly = true;
                // 对账回复信息
                if (IsCus) {
                    // The customer always gets the editable two-choice list, preselected with the
                    // stored reply type.
                    OptionField fdType = new OptionField(form2, "回复类型", "reply_type_");
                    fdType.put("0", "本期账款核对正确");
                    fdType.put("1", "本期账款核对有误");
                    form2.current().setValue("reply_type_", row.getString("reply_type_"));
                    String type = form2.current().getString("reply_type_");
                    IsReadonly = Utils.isEmpty(type) || "0".equals(type);
                } else {
                    // This branch runs only for the issuing side, so the test reduces to a status
                    // that is none of 未回复, 业务代签 or 主管审核. In that case the stored reply type is
                    // shown as read-only text of its enum name. Otherwise the same selectable list
                    // as the customer's is shown.
                    if (row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) != CusARBillEntity.ReplyStatusEnum.未回复
                            && (IsCus || row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) != CusARBillEntity.ReplyStatusEnum.业务代签
                            && row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) != CusARBillEntity.ReplyStatusEnum.主管审核)) {
                        StringField fdType = new StringField(form2, "回复类型", "reply_type_");
                        form2.current().setValue("reply_type_", row.getEnum("reply_type_", CusARBillEntity.ReplyTypeEnum.class).name());
                        fdType.setReadonly(!IsCus);
                    } else {
                        OptionField fdType = new OptionField(form2, "回复类型", "reply_type_");
                        fdType.put("0", "本期账款核对正确");
                        fdType.put("1", "本期账款核对有误");
                        form2.current().setValue("reply_type_", row.getString("reply_type_"));
                        String type = form2.current().getString("reply_type_");
                        IsReadonly = Utils.isEmpty(type) || "0".equals(type);
                    }
                }

                // The amount is editable only when the customer is viewing and IsReadonly was
                // cleared by a non-"0" reply type.
                DoubleField fdAmount = new DoubleField(form2, "回签金额", "reply_amount_");
                form2.current().setValue("reply_amount_", row.getDouble("reply_amount_"));
                fdAmount.setReadonly(IsReadonly || !IsCus);
                StringField fdMsg = (StringField) new StringField(form2, "出入说明", "reply_msg_");
                form2.current().setValue("reply_msg_", row.getString("reply_msg_"));
                // Only the customer may edit the explanation. The reply date is always
                // display-only and is filled from the stored row.
                fdMsg.setReadonly(!IsCus);

                StringField fdDate = new StringField(form2, "回复日期", "reply_date_");
                form2.current().setValue("reply_date_", row.getString("reply_date_"));
                fdDate.setReadonly(true);

                // Customer mode adds a reply button that calls submitCustomer with form2's id. It
                // also adds a signature pad container with ids box-signature and signature, and a
                // clear button with id "clear", for the page script to use.
                if (IsCus) {
                    StringField fdSign = new StringField(form2, "手写签名", "form_signature");
                    ButtonField bt = new ButtonField(form2.getButtons(), "回复", "update", "save");
                    bt.setType("button").setOnclick(String.format("javascript:submitCustomer('%s')", form2.getId()));
                    var signatureBox = new UIGroupBox(jspPage.getContent());
                    signatureBox.setCssClass("input-item box-signature half");
                    signatureBox.setId("box-signature");
                    var box = new UIGroupBox(signatureBox);
                    box.setId("signature");
                    var btnBox = new UIGroupBox(signatureBox);
                    btnBox.setCssClass("btn_box");
                    new UIButton(btnBox).setText("重签").setId("clear");
                } else {
                    // The issuing side shows the customer's stored signature as an image when one
                    // exists. Otherwise it shows an empty read-only placeholder field, sign1_, so
                    // the label still appears.
                    if(!Utils.isEmpty(row.getString("sign_"))){
                        StringField fdSign = new StringField(form2, "手写签名", "sign_");
                        UIImage image = new UIImage(jspPage.getContent()).setSrc(row.getString("sign_"), 100);
                        image.setHeight("120px");
                        image.setId("sign_image");
                    }else{
                        new StringField(form2, "手写签名", "sign1_").setReadonly(true);
                    }
                    // The proxy-sign remark is prefilled from the row and posted back to
                    // replyMessage as remark_.
                    new StringField(form2, "代签说明", "remark_");
                    form2.current().setValue("remark_", row.getString("remark_"));
                    // A stored business signature is shown as a second image, sign_image2, next to
                    // the customer's.
                    if(!Utils.isEmpty(row.getString("business_sign_"))){
                        StringField fdBusinessSign = new StringField(form2, "业务代签", "business_sign_");
                        UIImage image1 = new UIImage(jspPage.getContent()).setSrc(row.getString("business_sign_"), 100);
                        image1.setHeight("120px");
                        image1.setId("sign_image2");
                    }

                    // 仅此帐套启用业务代签、主管审核与财务复核流程
                    if ("231229".equals(this.getCorpNo())) {
                        // A non-empty supervisor remark means a review already happened. The
                        // reviewer code goes into a hidden field so it is posted back, and the
                        // supervisor's name is shown read-only.
                        if (!Utils.isEmpty(row.getString("remark2_"))) {
                            new StringField(form2, "review_user_", "review_user_").setHidden(true);
                            form2.current().setValue("review_user_", row.getString("review_user_"));
                            new StringField(form2, "主管签名", "review_name_").setReadonly(true);
                            form2.current().setValue("review_name_", row.getString("review_name_"));

                            new StringField(form2, "审核说明", "remark2_");
                            form2.current().setValue("remark2_", row.getString("remark2_"));
                        }
                        // A stored finance signature shows the finance remark and the signature
                        // image, sign_image3.
                        if (!Utils.isEmpty(row.getString("acc_sign_"))) {
                            new StringField(form2, "复核说明", "remark3_");
                            form2.current().setValue("remark3_", row.getString("remark3_"));
                            StringField fdSign2 = new StringField(form2, "财务复核", "acc_sign_");
                            UIImage image2 = new UIImage(jspPage.getContent()).setSrc(row.getString("acc_sign_"), 100);
                            image2.setHeight("120px");
                            image2.setId("sign_image3");
                        }

                        // An unreplied statement lets the issuing side sign on the customer's
                        // behalf. The save button calls submitBusines, and the pad uses ids
                        // businesssign and clear2.
                        if (row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) == CusARBillEntity.ReplyStatusEnum.未回复) {
                            ButtonField bt = new ButtonField(form2.getButtons(), "保存", "update", "save");
                            bt.setType("button").setOnclick(String.format("javascript:submitBusines('%s')", form2.getId()));
                            new StringField(form2, "业务代签", "form_businesssign");
                            var signatureBox = new UIGroupBox(jspPage.getContent());
                            signatureBox.setCssClass("input-item box-signature half");
                            signatureBox.setId("box-signature");
                            var box = new UIGroupBox(signatureBox);
                            box.setId("businesssign");
                            var btnBox = new UIGroupBox(signatureBox);
                            btnBox.setCssClass("btn_box2");
                            new UIButton(btnBox).setText("重签").setId("clear2");
                        }
                        // The supervisor step is offered only when the status is 业务代签 and the
                        // logged-in user code equals the stored review_user_. Other users at that
                        // status see the statement without a save button.
                        if (row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) == CusARBillEntity.ReplyStatusEnum.业务代签
                                && this.getUserCode().equals(row.getString("review_user_"))) {
                            ButtonField bt = new ButtonField(form2.getButtons(), "保存", "update", "save");
                            bt.setType("button").setOnclick(String.format("javascript:submitForm('%s')", form2.getId()));

                            // The supervisor's remark field is left empty for input, while
                            // review_user_ and review_name_ are prefilled from the row.
                            new StringField(form2, "审核说明", "remark2_");
                            new StringField(form2, "review_user_", "review_user_").setHidden(true);
                            form2.current().setValue("review_user_", row.getString("review_user_"));
                            new StringField(form2, "主管签名", "review_name_").setReadonly(true);
                            form2.current().setValue("review_name_", row.getString("review_name_"));

                        }
                        // After a supervisor review, the finance reviewer gets a remark field, a
                        // save button that calls submitAcc, and a signature pad with ids accsign
                        // and clear3.
                        if (row.getEnum("reply_status_", CusARBillEntity.ReplyStatusEnum.class) == CusARBillEntity.ReplyStatusEnum.主管审核) {
                            ButtonField bt = new ButtonField(form2.getButtons(), "保存", "update", "save");
                            bt.setType("button").setOnclick(String.format("javascript:submitAcc('%s')", form2.getId()));

                            new StringField(form2, "复核说明", "remark3_");

                            new StringField(form2, "财务复核", "form_accsign");
                            var signatureBox2 = new UIGroupBox(jspPage.getContent());
                            signatureBox2.setCssClass("input-item box-signature half");
                            signatureBox2.setId("box-signature");
                            var box2 = new UIGroupBox(signatureBox2);
                            box2.setId("accsign");
                            var btnBox2 = new UIGroupBox(signatureBox2);
                            btnBox2.setCssClass("btn_box3");
                            new UIButton(btnBox2).setText("重签").setId("clear3");
                        }
                    }
                }
                // form3 shows the statement's identity: period, customer code, customer short name
                // and responsible salesperson. All four fields are read-only and are filled from
                // the buffer and the head row.
                var form3 = jspPage.createSearch(buff);
                StringField fdYM = new StringField(form3, "对账年月", "ym");
                fdYM.setReadonly(true);
                StringField fdCode = new StringField(form3, "客户代码", "cusCode");
                fdCode.setReadonly(true);
                StringField fdName = new StringField(form3, "客户名称", "ShortName_");
                fdName.setReadonly(true);
                StringField fdManager = new StringField(form3, "主责业务", "SalesName_");
                fdManager.setReadonly(true);

                form3.current().setValue("ym", ym);
                form3.current().setValue("cusCode", cusCode);
                form3.current().setValue("ShortName_", row.getString("ShortName_"));
                form3.current().setValue("SalesName_", row.getString("SalesName_"));

                // 查询按钮
                form3.getButtons();
                // 读取查询表单数据
                form3.readAll();

                var tBox = new UIGroupBox(jspPage.getContent());
                tBox.setCssClass("box1_list");
                // The summary grid lists the header service's body rows: prior balance, current
                // shipments, current receipts and total receivable per shipper.
                DataGrid tGrid = jspPage.createGrid(tBox, dataOut);
                StringField col4 = new StringField(tGrid, "发货人", "CorpName_", 4);

                DoubleField col5 = new DoubleField(tGrid, "前期应收未收金额", "init_amount_", 5);
                col5.setShortName("前期应收未收");
                DoubleField col6 = new DoubleField(tGrid, "本期出货金额", "out_amount_", 5);
                col6.setShortName("本期出货");
                DoubleField col7 = new DoubleField(tGrid, "本期已收金额", "in_amount_", 5);
                col7.setShortName("本期已收");
                DoubleField col14 = new DoubleField(tGrid, "合计应收金额", "total_amount_", 5);
                col14.setShortName("合计应收");
                // The shipment detail uses the same local or remote split and the same ym_ and
                // cus_code_ parameters as the header call.
                ServiceSign svr2 = null;
                if (!IsCus) {
                    // 供应商查询明细
                    svr2 = FinanceServices.SvrCusARBill.downloadBCDetails.callLocal(this, DataRow.of("ym_", ym, "cus_code_", cusCode));
                } else {
                    // 客户查询明细
                    svr2 = FinanceServices.SvrCusARBill.downloadBCDetails.callRemote(new RemoteToken(this, corpNo), DataRow.of("ym_", ym, "cus_code_", cusCode));
                }
                if (svr2.isFail(msg1 -> jspPage.setMessage(msg1))) {
                    return jspPage;
                }

                var cBox = new UIGroupBox(jspPage.getContent());
                cBox.setCssClass("boml1List");
                // 显示出货
                var lb1 = new UILabel(cBox);
                lb1.setText("出货明细：");

                // The detail grid shows each shipment's shipper, date, document number and amount
                // from the second service's rows.
                var cGrid = jspPage.createGrid(cBox, svr2.dataOut());
                ItField it = new ItField(cGrid);
                StringField col13 = new StringField(cGrid, "发货人", "CorpName_", 5);
                col13.setShortName("");
                DateField col11 = new DateField(cGrid, "出货日期", "TBDate_");
                StringField col10 = new StringField(cGrid, "单据编号", "SrcNo_", 5);
                col10.setAlign("center");
                DoubleField col12 = new DoubleField(cGrid, "金额", "Amount_", 5);
                // On phones both grids are rearranged into stacked lines, with paired columns set
                // as small tables. Other clients keep the default column layout.
                if (this.getClient().isPhone()) {
                    tGrid.addLine().addItem(col4);
                    tGrid.addLine().addItem(col5, col6).setTable(true);
                    tGrid.addLine().addItem(col7, col14).setTable(true);

                    cGrid.addLine().addItem(it, col13);
                    cGrid.addLine().addItem(col10, col11).setTable(true);
                    cGrid.addLine().addItem(col12).setTable(true);
                }

                // The attachment key tbNo is the ym value followed directly by the customer code.
                // The issuing side gets a toolbar link. The customer gets a footer button whose
                // URL also carries corpNo.
                if (!IsCus) {
                    var sheetUrl = new UISheetUrl(toolbar);
                    var url = sheetUrl.addUrl();
                    url.setSite("FrmARCashApplyDetail.uploadFile").setName("夹带附档")
                            .putParam("tbNo", ym + cusCode).putParam("status", "0");
                } else {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmARCashApplyDetail.uploadFile");
                    url.putParam("tbNo", ym + cusCode);
                    url.putParam("status", "0");
                    url.putParam("corpNo", corpNo);
                    bottom.addButton("夹带附档", url.getUrl());
                }

                // The message stored by a previous handler is shown once and then overwritten with
                // an empty string, so a refresh does not show it again.
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        } finally {
            buff.close();
        }
    }

    /**
     * Validates the posted reply, sends it to replyMessage on the local or remote side, and
     * redirects with a result message. Customer replies and saves carrying no signature return to
     * this page. Saves carrying a business or finance signature go to the FrmCusARBill list.
     */
    public IPage replyMessage() {
        try (
                // 应收账款对账单
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmARCashApplyDetail");
                // 客户应收账款对账单列表
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusARBill"); ) {
            String corpNo = buff.getString("corpNo");
            String ym = buff.getString("ym");
            String cusCode = buff.getString("cusCode");
            // This is the same side test as in execute, recomputed from the buffer rather than
            // taken from the request.
            boolean IsCus = !corpNo.equals(this.getCorpNo());

            String type = this.getRequest().getParameter("reply_type_");
            String amount = this.getRequest().getParameter("reply_amount_");
            String msg = this.getRequest().getParameter("reply_msg_");

            String sign = this.getRequest().getParameter("Signature_");
            String BusinessSign = this.getRequest().getParameter("Business_sign_");
            String accSign = this.getRequest().getParameter("Acc_sign_");
            // The posted total is rounded with Utils.roundTo before it is compared with the reply
            // amount for the "correct" reply type.
            double totalAmount = Utils.roundTo(Double.parseDouble(this.getRequest().getParameter("total_amount_")), -2);

            String remark = this.getRequest().getParameter("remark_");
            String remark2 = this.getRequest().getParameter("remark2_");
            String remark3 = this.getRequest().getParameter("remark3_");

            String review_user_ = this.getRequest().getParameter("review_user_");

            // Checks run in order: type present, amount present, amount numeric. The first failure
            // stores its text and redirects back, where execute shows it.
            if (Utils.isEmpty(type)) {
                buff.setValue("msg", "回复类别不能为空！");
                return new RedirectPage(this, "FrmARCashApplyDetail");
            } else if (Utils.isEmpty(amount)) {
                buff.setValue("msg", "回签金额不能为空！");
                return new RedirectPage(this, "FrmARCashApplyDetail");
            } else if (!Utils.isNumeric(amount)) {
                buff.setValue("msg", "回签金额必须是数字！");
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            double replyAmount = Double.parseDouble(amount);
            // The posted type is compared with enum ordinals, so "0" and "1" must match the
            // declaration order of ReplyTypeEnum. For example, type "0" with a total of 1500.00
            // and a reply of 1499.50 is rejected because the amounts differ. Type "1" with an
            // empty explanation is also rejected.
            if (CusARBillEntity.ReplyTypeEnum.本期账款核对正确.ordinal() == Integer.valueOf(type) && totalAmount != replyAmount) {
                buff.setValue("msg", "账款核对正确，回签金额应与合计应收金额需一致！");
                return new RedirectPage(this, "FrmARCashApplyDetail");
            } else if (CusARBillEntity.ReplyTypeEnum.本期账款核对有误.ordinal() == Integer.valueOf(type) && Utils.isEmpty(msg)) {
                buff.setValue("msg", "账款核对有误，对账出入说明不能为空！");
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }

            // All posted fields are forwarded unchanged, the amount still as its original string,
            // together with IsCus so the service knows which side replied.
            DataRow headIn = new DataRow();
            headIn.setValue("ym_", ym);
            headIn.setValue("cus_code_", cusCode);
            headIn.setValue("reply_type_", type);
            headIn.setValue("reply_amount_", amount);
            headIn.setValue("reply_msg_", msg);
            headIn.setValue("Signature_", sign);
            headIn.setValue("Business_sign_", BusinessSign);
            headIn.setValue("Acc_sign_", accSign);
            headIn.setValue("IsCus", IsCus);
            headIn.setValue("remark_", remark);
            headIn.setValue("remark2_", remark2);
            headIn.setValue("remark3_", remark3);
            headIn.setValue("review_user_", review_user_);

            ServiceSign svr;
            // A customer reply goes to the issuing company's service through a RemoteToken built
            // from the buffered corpNo. The issuing side calls its own service locally.
            if (IsCus) {
                // 客户
                svr = FinanceServices.SvrCusARBill.replyMessage.callRemote(new RemoteToken(this, corpNo), headIn);
            } else {
                // 供应商
                svr = FinanceServices.SvrCusARBill.replyMessage.callLocal(this, headIn);
            }
            // On failure the service message is stored for execute and the user returns to the
            // form.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            // An empty business signature and an empty finance signature together mark a plain
            // reply. It gets "回复成功！" here and returns to this page. Any posted business or finance
            // signature stores "保存成功！" for the list page and redirects there instead.
            if (Utils.isEmpty(BusinessSign) && Utils.isEmpty(accSign)) {
                buff.setValue("msg", "回复成功！");
            } else {
                buff1.setValue("msg", "保存成功！");
            }
            if (Utils.isEmpty(BusinessSign) && Utils.isEmpty(accSign)) {
                return new RedirectPage(this, "FrmARCashApplyDetail");
            } else {
                return new RedirectPage(this, "FrmCusARBill");
            }
        }

    }

    // 寄送应收对账单
    public IPage sendBill() {
        // The buffer is closed when the try block ends, before the redirect below is returned. The
        // message stored inside is therefore set before the next page reads it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmARCashApplyDetail")) {

            String ym = buff.getString("ym");
            String cusCode = buff.getString("cusCode");

            // The service is called locally only, so only the issuing side can send. The period is
            // passed under the key "YM_".
            ServiceSign svr = FinanceServices.SvrCusARBill.sendBill.callLocal(this, DataRow.of("YM_", ym, "cus_code_", cusCode));

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format("应收账款对账单已寄送！", ym));
            }
        }
        // The redirect goes back to execute with the extra parameter choose=true.
        return new RedirectPage(this, "FrmARCashApplyDetail").put("choose", "true");
    }

    // 拒绝应收对账单
    public IPage decisive() {
        // Rejection follows the same pattern as sending: a local service call and a message stored
        // in this form's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmARCashApplyDetail")) {

            String ym = buff.getString("ym");
            String cusCode = buff.getString("cusCode");
            ServiceSign svr = FinanceServices.SvrCusARBill.decisive.callLocal(this, DataRow.of("ym_", ym, "cus_code_", cusCode));

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format("应收账款对账单已拒绝！", ym));
            }
        }
        return new RedirectPage(this, "FrmARCashApplyDetail").put("choose", "true");
    }

    /**
     * Opens the shared attachment page with a menu path back to this statement. The form id groups
     * the attachments under this form.
     */
    public IPage uploadFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmARCashApplyDetail", "对账单");
        build.setFormId("FrmARCashApplyDetail");

        return build.execute();
    }

    /**
     * Uses the same form id as uploadFile, so uploaded files land in the same group.
     */
    public IPage upload() throws FileUploadException, IOException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmARCashApplyDetail");
        return build.upload();
    }

    /**
     * Deletion uses the same form id, so it acts on the files uploaded through this form.
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmARCashApplyDetail");
        return build.deleteFile();
    }

    /**
     * Queues an Excel export under this form's id, naming the service function that produces the
     * rows.
     */
    public IPage export() throws WorkingException {
        var excel = new ExportExcelQueue(this);
        return excel.export("FrmARCashApplyDetail", "FrmCusARBill.exportExcel");
    }

    /**
     * Routes a function id such as "replyMessage" or "sendBill" through the base class's default
     * dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
