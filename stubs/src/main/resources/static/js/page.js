// Replacement for the outside framework's page script: the functions that the screens name in links and scripts.

// Submits the form with the posted field opera=<opera> (read back by the form's readAll), to action
// when given.
function submitForm(formId, opera, action) {
    var form = document.getElementById(formId);
    if (action)
        form.action = action;
    var input = form.querySelector("input[name='opera']");
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'opera';
        form.appendChild(input);
    }
    input.value = opera === undefined ? 'submit' : opera;
    form.submit();
}

// Shows the hidden dialog #append (its form posts effectDate and rate).
function appendRate() {
    var dialog = document.getElementById('append');
    dialog.style.display = 'block';
    dialog.scrollIntoView();
    var first = dialog.querySelector('input');
    if (first)
        first.focus();
}

// The value of an input or select; a checkbox gives true or false.
function inputValue(input) {
    return input.type === 'checkbox' ? input.checked : input.value;
}

// Posts fields (an object) as a form to url and hands the parsed JSON answer to done.
function postJson(url, fields, done) {
    var body = new URLSearchParams();
    for (var key in fields)
        body.append(key, fields[key]);
    fetch(url, {
        method: 'POST',
        headers: { 'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8' },
        body: body.toString()
    })
        .then(function (response) { return response.json(); })
        .then(done)
        .catch(function (error) { alert(error); });
}

// Reads the page as a DataSet: head = the named inputs of the button's form, body = the rows of the
// grid in form#deleteBody (each [data-field] gives its input's value, or its text).
function readTran(button) {
    var head = {};
    var inputs = button.form ? button.form.querySelectorAll('input[name], select[name], textarea[name]') : [];
    inputs.forEach(function (input) {
        if (!input.disabled && input.type !== 'button' && input.type !== 'submit')
            head[input.name] = inputValue(input);
    });
    var body = [];
    document.querySelectorAll('form#deleteBody [data-row]').forEach(function (row) {
        var record = {};
        row.querySelectorAll('[data-field]').forEach(function (cell) {
            var input = cell.querySelector('input, select, textarea');
            record[cell.dataset.field] = input ? inputValue(input) : cell.textContent.trim();
        });
        body.push(record);
    });
    return { head: head, body: body };
}

// Posts data=<the page as DataSet JSON> to url; shows the answer's message and reloads on success.
// An automatic save (quiet) shows only failures and does not reload.
function saveTran(url, button, quiet) {
    postJson(url, { data: JSON.stringify(readTran(button)) }, function (answer) {
        if (!quiet || !answer.result)
            alert(answer.message);
        if (answer.result && !quiet)
            location.reload();
    });
}

// Saves every <seconds> seconds (when more than 0) as the button whose onclick calls saveTran does.
function initTran(seconds) {
    var n = parseInt(seconds, 10);
    if (!(n > 0))
        return;
    setInterval(function () {
        var button = document.querySelector("[onclick*='saveTran(']");
        if (!button)
            return;
        var match = /saveTran\('([^']*)'/.exec(button.getAttribute('onclick'));
        if (match)
            saveTran(match[1], button, true);
    }, n * 1000);
}

// When disable is true, makes the inputs of the page read-only.
function page_main(disable) {
    if (!disable)
        return;
    document.querySelectorAll('input, select, textarea').forEach(function (input) {
        if (input.type === 'checkbox' || input.type === 'radio' || input.tagName === 'SELECT')
            input.disabled = true;
        else if (input.type !== 'hidden' && input.type !== 'button' && input.type !== 'submit')
            input.readOnly = true;
    });
}

// Asks, then posts it=<it> to url; shows the answer's message and reloads.
function deleteBody(url, it) {
    if (!confirm('确定要删除序号为 ' + it + ' 的记录吗？'))
        return;
    postJson(url, { it: it }, function (answer) {
        alert(answer.message);
        location.reload();
    });
}

// Lets the user pick a date (yyyy-MM-dd) into the input with the browser's date picker.
function selectDate(input) {
    if (input.readOnly || input.disabled)
        return;
    input.type = 'date';
    if (input.showPicker) {
        try {
            input.showPicker();
        } catch (e) {
            // the picker opens on the next click
        }
    }
}

function showDateDialog(id) {
    selectDate(document.getElementById(id));
}

// The dialog button of a field: runs window[name](inputIds, params...) (the pickers below, or a
// function of the page's own script), else asks for the code (see pickInto).
function showDialog(name, inputIds) {
    var params = Array.prototype.slice.call(arguments, 2);
    var fn = window[name];
    if (typeof fn === 'function')
        return fn.apply(window, [inputIds].concat(params));
    pickInto(inputIds, '请输入代码');
}

// Shows or hides the element with that id (a grid's extra row: tr3_1, tr3_e).
function displaySwitchID(id) {
    var element = document.getElementById(id);
    if (element)
        element.style.display = element.style.display === 'none' ? '' : 'none';
}

// Shows or hides the elements whose id starts with tr<prefix>_ (a grid record's extra rows: '3';
// its expended detail: '3_e').
function displaySwitch(prefix) {
    document.querySelectorAll("[id^='tr" + prefix + "_']").forEach(function (row) {
        row.style.display = row.style.display === 'none' ? '' : 'none';
    });
}

// Asks, then posts it=<it> to url (the grid row's delete action); reloads, or calls callback(answer).
function deleteAlter(url, it, message, callback) {
    if (!confirm(message || ('确定要删除序号为 ' + it + ' 的记录吗？')))
        return;
    postJson(url, { it: it }, function (answer) {
        if (typeof callback === 'function')
            return callback(answer);
        if (answer.message)
            alert(answer.message);
        location.reload();
    });
}

// The status buttons (submit buttons posting status=<value>) need nothing more before they post.
function updateStatus() {
}

// The 作废 button (type button): asks, then posts its form with the button's name=value.
function cancelAlter(button) {
    if (!button || !button.form || !confirm('确定要作废吗？'))
        return;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = button.name;
    input.value = button.value;
    button.form.appendChild(input);
    button.form.submit();
}

// An editable grid cell changed: marks the page as changed (saveTran then posts it).
function onGridEdit() {
    document.body.dataset.changed = 'true';
}

// An input of the head changed (such as the tax rate): marks the page as changed.
function onThEdit(input) {
    document.body.dataset.changed = 'true';
}

// Shows the total of the checked rows' amounts (the [role=amount] elements) in #summary.
function showSummary() {
    var total = 0;
    document.querySelectorAll("input[type='checkbox']:checked").forEach(function (box) {
        var row = box.closest('[data-row]');
        var amount = row ? row.querySelector("[role='amount']") : null;
        if (amount)
            total += parseFloat(amount.textContent.replace(/,/g, '')) || 0;
    });
    var summary = document.getElementById('summary');
    if (summary)
        summary.textContent = Math.round(total * 100) / 100;
}

// Posts the page's head inputs and grid rows (see readTran) to url; shows the answer.
function updateData(url) {
    saveTran(url, document.activeElement);
}

// The picker dialogs that DialogConfig names, called with the ids of the inputs to fill (comma
// separated: code first, then name). There is no picker list here: each asks for the code with
// prompt() and writes it into the inputs.
function pickInto(ids, caption) {
    var list = String(ids).split(',');
    var first = document.getElementById(list[0].trim());
    var value = prompt(caption, first ? first.value : '');
    if (value === null)
        return;
    list.forEach(function (id) {
        var input = document.getElementById(id.trim());
        if (input)
            input.value = value;
    });
}

function showYMDialog(ids) { pickInto(ids, '请输入年月（yyyyMM）'); }
function showSupDialog(ids) { pickInto(ids, '请输入供应商代码'); }
function showSupDialog2(ids) { pickInto(ids, '请输入供应商代码'); }
function showstaffSupDialog(ids) { pickInto(ids, '请输入供应商代码'); }
function showCusDialog(ids) { pickInto(ids, '请输入客户代码'); }
function showUserDialog(ids) { pickInto(ids, '请输入用户代码'); }
function showWorker(ids) { pickInto(ids, '请输入人员代码'); }
function showsalesmanDialog(ids) { pickInto(ids, '请输入业务员代码'); }
function showDepartmentDialog(ids) { pickInto(ids, '请输入部门代码'); }
function accountingItemDialog(ids) { pickInto(ids, '请输入会计科目代码'); }
function accountingObjDialog(ids) { pickInto(ids, '请输入核算对象代码'); }
function showAccountWindowDialog(ids) { pickInto(ids, '请输入会计科目代码'); }
function showPartStockDialog(ids) { pickInto(ids, '请输入商品代码'); }
function showProductDialog(ids) { pickInto(ids, '请输入商品代码'); }
function showProductClassDialog(ids) { pickInto(ids, '请输入商品类别'); }
function showBrandDialog(ids) { pickInto(ids, '请输入品牌'); }
function showsaBankNameDialog(ids) { pickInto(ids, '请输入银行名称'); }
function showVipCardDialog(ids) { pickInto(ids, '请输入会员卡号'); }
function showBOMProcessDialogDialog(ids) { pickInto(ids, '请输入制程代码'); }
function showSettleDialog(ids) { pickInto(ids, '请输入结算方式'); }
