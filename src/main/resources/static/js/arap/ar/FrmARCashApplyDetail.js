// Page script of 对账单 (FrmARCashApplyDetail): the reply to a monthly receivable statement, with
// the customer's, the salesman's and the accountant's signatures. Needs js/page.js and
// js/jSignature/jSignature.min.js.

// The signature pads of the page (#signature of the customer, #businesssign, #accsign) with their
// 重签 buttons (#clear, #clear2, #clear3).
function page_main1(isCus) {
    [['signature', 'clear'], ['businesssign', 'clear2'], ['accsign', 'clear3']].forEach(function (pad) {
        var box = $('#' + pad[0]);
        if (box.length === 0)
            return;
        box.jSignature();
        $('#' + pad[1]).attr('type', 'button').on('click', function () { box.jSignature('reset'); });
    });
}

// Posts form formId with the signature drawn on pad (a PNG data URL) in its hidden field.
function submitSigned(formId, pad, field) {
    var form = document.getElementById(formId);
    if ($('#' + pad).jSignature('getData', 'native').length > 0)
        setHidden(form, field, $('#' + pad).jSignature('getData'));
    form.submit();
}

// 回复 of the customer.
function submitCustomer(formId) {
    submitSigned(formId, 'signature', 'Signature_');
}

// 保存 of the salesman's countersignature.
function submitBusines(formId) {
    submitSigned(formId, 'businesssign', 'Business_sign_');
}

// 保存 of the accountant's review.
function submitAcc(formId) {
    submitSigned(formId, 'accsign', 'Acc_sign_');
}
