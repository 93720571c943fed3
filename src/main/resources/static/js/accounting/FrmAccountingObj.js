// Page script of 对象代码维护 (FrmAccountingObj) and 银行基本资料 (TFrmBankInfo). Needs js/page.js.

// Fills {0}, {1}... of the text with the arguments (appendObj's dialog template).
String.prototype.format = function () {
    var args = arguments;
    return this.replace(/\{(\d+)\}/g, function (all, n) {
        return args[n] === undefined ? all : String(args[n]);
    });
};

// 生成对象代码: asks, then posts type=<type> to url (FrmAccountingObj.appendAll makes the object
// codes of that type from its source list).
function appendAll(url, type) {
    if (!confirm('确定要生成对象代码吗？'))
        return;
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    addHidden(form, 'type', type);
    document.body.appendChild(form);
    form.submit();
}

// The 增加银行 dialog's picker: asks the bank code.
function showsaScmbankDialog(ids) {
    pickInto(ids, '请输入银行代码', codeNames.bank);
}
