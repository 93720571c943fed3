// Page script of the pages that turn applications into payments and receipts: 付款申请单
// (FrmAPCashApply), 请款单 (FrmARCashApply.modify) and 申请单付款作业 (FrmPFSourceToAP). Needs
// js/page.js. The page sets html to the bank box (账户名称 and its 确认, which calls submitFinish).

// 生成付款单 / 生成收款单 / 完成: shows the bank box. With message (申请单付款作业), the ticked
// lines must first be of one payee (the third part of their value).
function selectBank(message) {
    if (message) {
        var payees = {};
        document.querySelectorAll("input[name='checkBoxName']:checked").forEach(function (box) {
            payees[box.value.split('`')[2]] = true;
        });
        if (Object.keys(payees).length !== 1)
            return alert(message);
    }
    var box = new MessageDialog('选择银行');
    box.content = html;
    box.show();
}

// The bank box's 确认: posts bankName (with the ticked lines of form formId, when given) to url.
function submitFinish(url, formId) {
    var bankName = document.getElementById('bankName').value;
    if (bankName === '') {
        document.getElementById('checkMsg').textContent = '请选择银行！';
        return;
    }
    var form = formId ? document.getElementById(formId) : document.body.appendChild(document.createElement('form'));
    form.method = 'post';
    form.action = url;
    setHidden(form, 'bankName', bankName);
    form.submit();
}

// A line of an application is paid with the whole application: ticking one ticks its other lines.
function PFtrChange(box) {
    var tbNo = box.value.split('`')[0];
    document.querySelectorAll("input[name='checkBoxName']").forEach(function (other) {
        if (other.value.split('`')[0] === tbNo)
            other.checked = box.checked;
    });
}

// 增加 of 请款单: shows the box (#append) that posts a line's summary and amount.
function appendRF() {
    document.getElementById('append').style.display = 'block';
    document.getElementById('subject').focus();
}

// 请款单 is editable only while 未生效 (status 0).
function page_main_RF(status) {
    page_main(String(status) !== '0');
}
