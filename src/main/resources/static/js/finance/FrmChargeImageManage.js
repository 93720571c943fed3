// Page script of 费用图片处理's 图片处理 (FrmChargeImageManage.imageManage and its phone page). The expense
// lines of a photo travel as the hidden input data (a DataSet as JSON) of the form form2, which each button
// posts. Needs js/page.js.

// Writes the lines as they stand on the page (the inputs of each record, data-row n) into form2's data and
// numbers them (_it_ = n, which deleteDetailER names); gives that data.
function init() {
    var form = document.getElementById('form2');
    if (!form)
        return null;
    var data = JSON.parse(form.elements.data.value || '{}');
    data.body = data.body || [];
    document.querySelectorAll('[data-row]').forEach(function (element) {
        var record = data.body[parseInt(element.dataset.row, 10) - 1];
        if (!record)
            return;
        element.querySelectorAll('[data-field]').forEach(function (cell) {
            var input = cell.querySelector('input, textarea');
            if (input && !input.name)
                record[cell.dataset.field] = input.value;
        });
        element.querySelectorAll('input[name], textarea[name]').forEach(function (input) {
            record[input.name] = input.value;
        });
    });
    data.body.forEach(function (record, i) {
        record._it_ = i + 1;
    });
    form.elements.data.value = JSON.stringify(data);
    return data;
}

// 增加: adds a line of the photo's category (that of the first line) and shows the lines again (url).
function appendDetailER(formId, url) {
    var data = init();
    var first = data.body[0] || {};
    data.body.push({ ExpenseCode_: first.ExpenseCode_ || '', ExpenseName_: first.ExpenseName_ || '', _it_: data.body.length + 1 });
    document.getElementById(formId).elements.data.value = JSON.stringify(data);
    submitForm(formId, 'append', url);
}

// 删除 of line it: posts the lines with deleteId = it and opera = delete to url, which drops that line.
function deleteDetailER(formId, it, url) {
    if (!confirm('确定要删除序号为 ' + it + ' 的记录吗？'))
        return;
    init();
    setHidden(document.getElementById(formId), 'deleteId', it);
    submitForm(formId, 'delete', url);
}

// 保存: posts the lines to url (选择报销单), where they are added to an expense claim.
function selectER(formId, url) {
    init();
    submitForm(formId, 'save', url);
}

// The 费用类别 cell of a line: asks for the category code into the line's codeField.
function selectCharge(input, codeField) {
    pickRowCode(input, codeField, '请输入费用类别代码', codeNames.charge);
}

// The 费用类别 of a line on the phone page: asks for the category code into the line's codeField.
function selectCharge_phone(input, codeField, nameField) {
    pickRowCode(input, codeField, '请输入费用类别代码', codeNames.charge);
}
