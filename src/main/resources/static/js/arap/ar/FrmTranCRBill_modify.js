// Page script of 应收对账单 (FrmTranCRBill.modify and its 变更 pages), 进项/销项发票管理
// (FrmTranCPInvoice, FrmTranCRInvoice) and 发票资料维护 (FrmInvoiceInfo). Needs js/page.js (which also holds
// submitCheck).

// 增加: shows the box (#append) that posts a line to <form>.appendBody.
function appendCR() {
    appendRate();
}

function appendIV() {
    appendCR();
}

// Unbinds the change handlers of the lines' checkboxes (they only mark the lines that 变更客户
// moves).
function offCheckboxChange() {
    $("input[name='checkBoxName']").off('change');
}

// 变更客户: asks the new customer and the reason; posts them (changeCus, changeReason) with the
// ticked lines of form formId to FrmTranCRBill.changeCusCode.
function showCus(icon, formId) {
    var box = new MessageDialog('变更客户');
    box.content = "<div>客户代码：<input id='changeCusCode'> <a href=\"javascript:showCusDialog('changeCusCode')\">"
        + "<img src='" + icon + "' alt='选择' style='height: 1em'></a></div>"
        + "<div>变更原因：<input id='changeCusReason'></div>"
        + "<div style='margin: 0.5em'><button type='button' id='changeCusSubmit'>确认</button></div>";
    box.show();
    document.getElementById('changeCusSubmit').onclick = function () {
        var form = document.getElementById(formId);
        setHidden(form, 'changeCus', document.getElementById('changeCusCode').value);
        setHidden(form, 'changeReason', document.getElementById('changeCusReason').value);
        form.action = 'FrmTranCRBill.changeCusCode';
        form.submit();
    };
}

// 查看签核记录 of the 应收对账单.
function showFlowRecordCR(tbNo) {
    window.open('FrmTranCRBill.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
}

// 查看签核记录 of the invoices: their sign-off records are 发票资料维护's (FrmInvoiceInfo.showFlowRecord).
function showFlowRecord(tbNo) {
    window.open('FrmInvoiceInfo.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
}

// 应收类型: asks the type's code and writes its name (from the types of 应收类型维护) into the name box.
function showCrbillTypeDialog(ids) {
    pickInto(ids, '请输入应收类型代码', ['SvrCrBillType.search', 'type_code_', 'type_name_']);
}
