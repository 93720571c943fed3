// Page script of 生成会计凭证 (TWebTossAcc) and 待抛转业务凭证 (FrmSourceRecords): the functions their
// footer buttons, dialogs and page code call. Needs js/page.js (loaded before).

// The 单据类别 dialog: lets the user type the document types (comma separated codes, e.g. BC,AG)
// into the input inputId.
function SelectTbTypeDialog(inputId, tableId, mode) {
    this.inputId = inputId;
}

SelectTbTypeDialog.prototype.show = function () {
    var input = document.getElementById(this.inputId);
    var value = prompt('请输入单据类别（多个以逗号分隔）', input.value);
    if (value !== null)
        input.value = value.replace(/\s/g, '');
};

// A status button: posts the form toAcc_form (its ticked tbNos / accNos) with opera=<opera> to
// action, or to the page itself when action is empty.
function updateStatus(action, opera) {
    var form = document.getElementById('toAcc_form');
    if (!action)
        form.removeAttribute('action');
    submitForm('toAcc_form', opera, action);
}

// 批次抛转: asks the voucher date (YearMonth, empty = each document's own date; a summary voucher is
// dated the last day of that month) naming the rule the vouchers are made by, then posts as
// updateStatus does.
function cancelAlter(action, opera, rule) {
    var date = prompt('批次抛转（' + rule + '）\n凭证日期（yyyy-MM-dd，空白则按单据日期'
        + (rule === '按单据类型生成汇总凭证' ? '；汇总凭证记于该月月末' : '') + '）：', '');
    if (date === null)
        return;
    setHidden(document.getElementById('toAcc_form'), 'YearMonth', date.trim());
    updateStatus(action, opera);
}

// The lists of FrmSourceRecords: keeps #total_amount (已选金额) at the sum of the ticked rows' amount_.
function source_page_main() {
    var total = document.getElementById('total_amount');
    if (!total)
        return;
    document.addEventListener('click', function () {
        var sum = 0;
        document.querySelectorAll("input[name='tbNos']:checked, input[name='accNos']:checked").forEach(function (box) {
            var row = box.closest('[data-row]') || box.closest('.chunk') || box.parentElement;
            var cell = row ? row.querySelector("[data-field='amount_']") : null;
            if (cell)
                sum += parseFloat(cell.textContent.replace(/,/g, '')) || 0;
        });
        total.textContent = Math.round(sum * 100) / 100;
    });
}

// The 凭证类型 dialog of the lists: asks the source class code.
function showSourceClassDialog(ids) {
    pickInto(ids, '请输入凭证类型');
}

// 内容 (details): the cells of the grid with class cssClass that open a picker are filled only by
// the picker, so they are made read-only.
function setReadonly(cssClass) {
    document.querySelectorAll('.' + cssClass + ' input[onclick]').forEach(function (input) {
        input.readOnly = true;
    });
}

// 内容 (details): a draft line whose 是否只读 (fixed_detail_) is set cannot be edited.
function frmSourceRecordsDetailsReadonly() {
    document.querySelectorAll('.accid tr[data-row]').forEach(function (row) {
        var fixed = row.querySelector("[data-field='fixed_detail_'] input");
        if (fixed && (fixed.value === 'true' || fixed.value === '1'))
            row.querySelectorAll('input').forEach(function (input) {
                input.readOnly = true;
                input.removeAttribute('onclick');
            });
    });
}

// 内容 (details): the wide grid matched by selector scrolls sideways when dragged with the mouse.
function initDataGridDrag(selector) {
    var grid = document.querySelector(selector);
    if (!grid)
        return;
    var box = grid.parentElement;
    box.style.overflowX = 'auto';
    var startX = null;
    var startScroll = 0;
    box.addEventListener('mousedown', function (event) {
        if (event.target.closest('input, a'))
            return;
        startX = event.pageX;
        startScroll = box.scrollLeft;
    });
    document.addEventListener('mousemove', function (event) {
        if (startX !== null)
            box.scrollLeft = startScroll - (event.pageX - startX);
    });
    document.addEventListener('mouseup', function () {
        startX = null;
    });
}

// 内容 (details): the item name cell picks the item code into the row's codeField input.
function selectItemDialog(input, codeField) {
    pickRowCode(input, codeField, '请输入项目代码', codeNames.item);
}
