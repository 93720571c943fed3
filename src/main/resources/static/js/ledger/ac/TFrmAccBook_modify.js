// Page script of 会计凭证录入 (TFrmAccBook and its voucher page). Needs js/page.js.

// 新增凭证: posts YearMonth=<the 凭证日期 box #YearMonth> to url (appendHead dates the new voucher
// by it; empty = today).
function appendAC(url) {
    var date = document.getElementById('YearMonth');
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    addHidden(form, 'YearMonth', date ? date.value.trim() : '');
    document.body.appendChild(form);
    form.submit();
}

// 新增凭证 with monthly voucher numbers: the voucher date must be a date (yyyy-MM-dd), as its month
// gives the number; then as appendAC.
function validateAcDate(url) {
    var date = document.getElementById('YearMonth');
    var value = date ? date.value.trim() : '';
    if (!/^\d{4}-\d{2}-\d{2}$/.test(value) || isNaN(new Date(value).getTime())) {
        alert('请输入正确的凭证日期（yyyy-MM-dd）！');
        if (date)
            date.focus();
        return;
    }
    appendAC(url);
}

// 复制: puts the voucher tb/tbNo on the user's clipboard (FrmCredentialTicket), which returns to this
// page; 粘贴 on a draft voucher then copies its lines.
function saveTicket(tb, tbNo) {
    var form = document.createElement('form');
    form.method = 'post';
    form.action = 'FrmCredentialTicket';
    addHidden(form, 'tb', tb);
    addHidden(form, 'tbNo', tbNo);
    // the page's own address, decoded: the redirect encodes it again
    addHidden(form, 'url', decodeURIComponent(location.pathname.substring(location.pathname.lastIndexOf('/') + 1)
        + location.search));
    document.body.appendChild(form);
    form.submit();
}
