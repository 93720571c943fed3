// Replacement for the outside framework's page script: the functions that the screens name in links and scripts.

// Submits the form with the posted field opera=<opera> (read back by the form's readAll), to action
// when given.
function submitForm(formId, opera, action) {
    var form = document.getElementById(formId);
    if (action)
        form.action = action;
    setHidden(form, 'opera', opera === undefined ? 'submit' : opera);
    form.submit();
}

// Sets the form's hidden input name (added when the form has none) to value.
function setHidden(form, name, value) {
    var input = form.querySelector("input[name='" + name + "']");
    if (!input)
        addHidden(form, name, value);
    else
        input.value = value;
}

// Shows the hidden dialog #append and puts the cursor into its first input (增加 of 汇率: effectDate and
// rate; appendFY, 增加 of 费用单 and 转帐单: a line's amount).
function appendRate() {
    var dialog = document.getElementById('append');
    dialog.style.display = 'block';
    dialog.scrollIntoView();
    var first = dialog.querySelector('input');
    if (first)
        first.focus();
}

function appendFY() {
    appendRate();
}

// The value of an input or select; a checkbox gives true or false.
function inputValue(input) {
    return input.type === 'checkbox' ? input.checked : input.value;
}

// Posts fields (an object; a list is posted once for each item) as a form to url and hands the parsed JSON
// answer to done.
function postJson(url, fields, done) {
    var body = new URLSearchParams();
    for (var key in fields)
        [].concat(fields[key]).forEach(function (value) { body.append(key, value); });
    fetch(url, {
        method: 'POST',
        headers: { 'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8' },
        body: body.toString()
    })
        .then(function (response) { return response.json(); })
        .then(done)
        .catch(function (error) { alert(error); });
}

// Reads the page as a DataSet: head = the named inputs of the button's form, body = the grid rows
// (see gridRows).
function readTran(button) {
    var head = {};
    var inputs = button.form ? button.form.querySelectorAll('input[name], select[name], textarea[name]') : [];
    inputs.forEach(function (input) {
        if (!input.disabled && input.type !== 'button' && input.type !== 'submit')
            head[input.name] = inputValue(input);
    });
    return { head: head, body: gridRows() };
}

// The rows of the grid in form#deleteBody, else of the grids that have inputs: one record per
// line (its further rows, such as the 备注 row tr3_1, carry the same data-row), each [data-field]
// giving its input's value, or its text (see cellText).
function gridRows() {
    var rows = document.querySelectorAll('form#deleteBody [data-row]');
    if (rows.length === 0)
        rows = document.querySelectorAll('table:has(td[data-field] input) tr[data-row]');
    var body = [], lines = {};
    rows.forEach(function (row) {
        var record = lines[row.dataset.row];
        if (!record)
            body.push(record = lines[row.dataset.row] = {});
        row.querySelectorAll('[data-field]').forEach(function (cell) {
            var input = cell.querySelector('input, select, textarea');
            record[cell.dataset.field] = input ? inputValue(input) : cellText(cell);
        });
    });
    return body;
}

// The text of a grid cell; a document number whose link names its line (?tbNo=<the number>&it=..)
// gives "number-line", as the save actions read it (对账单号 of 付款申请单 and 请款单).
function cellText(cell) {
    var text = cell.textContent.trim(), link = cell.querySelector('a[href]');
    var query = link ? new URL(link.href).searchParams : null;
    return query && text && query.get('tbNo') === text && query.get('it') ? text + '-' + query.get('it') : text;
}

// Posts data=<the page as DataSet JSON> to url; shows the answer's message and shows the page
// again on success. An automatic save (quiet) shows only failures and does not show it again.
function saveTran(url, button, quiet) {
    postJson(url, { data: JSON.stringify(readTran(button)) }, function (answer) {
        if (!quiet || !answer.result)
            alert(answer.message);
        if (answer.result && !quiet)
            showAgain();
    });
}

// Shows the page again with a GET of its address: the page on screen may answer a posted button
// (生效), which a reload would post again.
function showAgain() {
    location.replace(location.href.replace(/#.*/, ''));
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

// The ticked boxes named name of a page that takes lines of documents of type src into the open document
// of type tar: { src, tar, products: their values }; a caller may add chargeUrl (the document's page).
function getParams(src, tar, name) {
    var products = [];
    document.querySelectorAll("input[name='" + name + "']:checked").forEach(function (box) { products.push(box.value); });
    return { src: src, tar: tar, products: products };
}

// Posts the products of getParams to the copy action of the document's form: copy<src>To<tar> of the form of
// chargeUrl, else appendFrom<src> of this page's form; then opens the document (chargeUrl, else <form>.modify).
function shop_addTBNo(params) {
    if (params.products.length === 0)
        return alert('请先勾选要加入的明细！');
    var form = (params.chargeUrl || location.pathname.split('/').pop()).split('.')[0];
    var action = params.chargeUrl ? 'copy' + params.src + 'To' + params.tar : 'appendFrom' + params.src;
    postJson(form + '.' + action, { products: params.products }, function (answer) {
        if (answer.msg)
            alert(answer.msg);
        if (answer.num !== undefined)
            location.href = params.chargeUrl || form + '.modify';
    });
}

// The page's status as its callers give it (a document's Status_: 1 已生效, 3 已送签; true for a disabled record):
// then makes the inputs of the page read-only, but the boxes that tick grid lines (变更客户 of a confirmed 应收对账单) and
// the inputs of the boxes it opens later (the hidden div#payAP of 付款, the sign-off remark). 0 (未生效), 2 (对账明细 of
// the books other than 224023) and -1 leave it as it is.
function page_main(status) {
    if (status != 1 && status != 3)
        return;
    document.body.dataset.locked = 'true';
    document.querySelectorAll('input, select, textarea').forEach(function (input) {
        if ((input.type === 'checkbox' && input.closest('td')) || input.closest("div[id][style*='display: none']"))
            return;
        if (input.type === 'checkbox' || input.type === 'radio' || input.tagName === 'SELECT')
            input.disabled = true;
        else if (input.type !== 'hidden' && input.type !== 'button' && input.type !== 'submit')
            input.readOnly = true;
    });
}

// Asks, then posts it=<it> to url; shows the answer's message and shows the page again.
function deleteBody(url, it) {
    if (!confirm('确定要删除序号为 ' + it + ' 的记录吗？'))
        return;
    postJson(url, { it: it }, function (answer) {
        alert(answer.message);
        showAgain();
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

// The date dialog of a field: fills it also when it is read-only (a field that only its dialog fills), unless
// page_main locked the page.
function showDateDialog(id) {
    var input = document.getElementById(id);
    if (input && !document.body.dataset.locked)
        input.readOnly = false;
    selectDate(input);
}

// The dialog button of a field: runs window[name](inputIds, params...) (the pickers below, or a
// function of the page's own script; 'object.method' runs that object's method), else asks for
// the code (see pickInto).
function showDialog(name, inputIds) {
    var params = Array.prototype.slice.call(arguments, 2);
    var owner = window;
    var path = String(name).split('.');
    for (var i = 0; i < path.length - 1 && owner; i++)
        owner = owner[path[i]];
    var fn = owner ? owner[path[path.length - 1]] : undefined;
    if (typeof fn === 'function')
        return fn.apply(owner, [inputIds].concat(params));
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

// The groups of the head (基本信息, 其他信息) of the form set to tab mode (setOpenTabModel) as tabs: the first is shown, a click on a group's
// title shows that group instead.
function initTabModel() {
    var titles = document.querySelectorAll('form[data-tab-model] h3.group');
    function show(title) {
        titles.forEach(function (other) {
            other.style.textDecoration = other === title ? 'underline' : 'none';
            for (var e = other.nextElementSibling; e && !e.matches('h3.group, .buttons'); e = e.nextElementSibling)
                e.style.display = other === title ? '' : 'none';
        });
    }
    titles.forEach(function (title) {
        title.style.cursor = 'pointer';
        title.onclick = function () { show(title); };
    });
    if (titles.length > 0)
        show(titles[0]);
}

// The number pad that phones show for the amount input with that id; a browser's own keys type into it.
function KeyBoard(id) {
    this.input = document.getElementById(id);
}

// Asks, then posts it=<it> to url (the grid row's delete action); shows the page again (deleteCall),
// or calls callback(answer).
function deleteAlter(url, it, message, callback) {
    if (!confirm(message || ('确定要删除序号为 ' + it + ' 的记录吗？')))
        return;
    postJson(url, { it: it }, typeof callback === 'function' ? callback : deleteCall);
}

// After a line is deleted (deleteAlter; deleteCall, totalCallBack and delCallback are the callbacks
// that pages name): shows the answer's message and shows the page again with its new totals.
function deleteCall(answer) {
    if (answer.message)
        alert(answer.message);
    showAgain();
}

function totalCallBack(answer) {
    deleteCall(answer);
}

function delCallback(answer) {
    deleteCall(answer);
}

// The status buttons (submit buttons posting status=<value>) need nothing more before they post.
function updateStatus() {
}

// The 作废 button (type button): asks, then posts its form with the button's name=value.
function cancelAlter(button) {
    if (!button || !button.form || !confirm('确定要作废吗？'))
        return;
    addHidden(button.form, button.name, button.value);
    button.form.submit();
}

// An editable grid cell changed: marks the page as changed (saveTran then posts it).
function onGridEdit() {
    document.body.dataset.changed = 'true';
}

// A grid input of the phone layout changed: the same.
function onGridEdit_phone(input) {
    onGridEdit();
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

// Posts data=<the page as DataSet JSON> (see readTran; its body is the grid rows) to url; shows the
// answer and shows the page again on success.
function updateData(url) {
    saveTran(url, document.activeElement);
}

// Posts form2 with each line (its box named item) ticked when its input named field holds an amount, the box's
// value being its first keep parts (split by `) with that amount added.
function submitLineAmounts(field, keep) {
    var form = document.getElementById('form2');
    form.querySelectorAll("input[name='" + field + "']").forEach(function (input) {
        var box = input.closest('tr').querySelector("input[name='item']");
        var amount = parseFloat(input.value) || 0;
        box.checked = amount !== 0;
        box.value = box.value.split('`').slice(0, keep).concat(amount !== 0 ? [amount] : []).join('`');
    });
    form.submit();
}

// 变更 of a document's head: posts form formId with opera = the reason (#Reason) to url.
function changeHead(formId, url) {
    submitForm(formId, document.getElementById('Reason').value, url);
}

// Empties the grid cells that show a zero amount (应付/应收账款汇总表月明细), so the months'
// movements stand out.
function cleanZero() {
    document.querySelectorAll('table.dataGrid td').forEach(function (cell) {
        if (cell.children.length === 0 && /^0(\.0+)?$/.test(cell.textContent.trim()))
            cell.textContent = '';
    });
}

// The picker dialogs that DialogConfig names, called with the ids of the inputs to fill (comma
// separated: code first, then name). There is no picker list here: each asks for the code with
// prompt() and writes it into the code input, and into the others its name when the picker has a
// codeNames entry (else the code).
function pickInto(ids, caption, names) {
    var list = String(ids).split(',');
    var first = document.getElementById(list[0].trim());
    var value = prompt(caption, first ? first.value : '');
    if (value === null)
        return;
    value = value.trim();
    findName(value, names, function (name) {
        list.forEach(function (id, i) {
            var input = document.getElementById(id.trim());
            if (input)
                input.value = i > 0 && names ? name : value;
        });
    });
}

// The services that give a picked code's name: [service, the code field that it is asked by and
// answers with, the name field].
var codeNames = {
    account: ['TAppAccType2.Download', 'Code_', 'Name_'],
    cashFlow: ['SvrCashFlow.search', 'Code_', 'Name_'],
    item: ['SvrAccountingItem.search', 'code_', 'name_'],
    obj: ['SvrAccountingObj.search', 'code_', 'name_'],
    sup: ['TAppSupInfo.Download', 'Code_', 'ShortName_'],
    cus: ['TAppCusInfo.Download', 'Code_', 'ShortName_'],
    dept: ['TAppDept.Download', 'Code_', 'Name_'],
    user: ['TAppUserInfo.userList', 'Code_', 'Name_'],
    staff: ['SvrStaffMan.download', 'Code_', 'Name_'],
    charge: ['SvrChargeType.download', 'Code_', 'Name_'],
    bank: ['TAppBankInfo.Download', 'Code_', 'Name_'],
    tb: ['SvrPresetFactor.searchTB', 'TB_', 'TBName_'],
    payee: ['SvrPresetFactor.searchPayee', 'payee_no_', 'payee_name_']
};

// Calls done(name) with the name of code that names (a codeNames entry, or a function giving the
// entry of a code) gives, with '' for no code or no names; a code that the service does not know
// is told instead, or calls missing() when given.
function findName(code, names, done, missing) {
    if (typeof names === 'function')
        names = names(code);
    if (!names || code === '')
        return done('');
    var head = {};
    head[names[1]] = code;
    callService(names[0], { head: head }, function (answer) {
        var found = [answer.head || {}].concat(answer.body || []).filter(function (line) {
            return line[names[1]] === code;
        });
        if (found.length > 0)
            done(found[0][names[2]]);
        else if (missing)
            missing();
        else
            alert(answer.message || ('找不到代码 ' + code));
    });
}

function showYMDialog(ids) { pickInto(ids, '请输入年月（yyyyMM）'); }
function showSupDialog(ids) { pickInto(ids, '请输入供应商代码', codeNames.sup); }
function showSupDialog2(ids) { pickInto(ids, '请输入供应商代码', codeNames.sup); }
function showstaffSupDialog(ids) { pickInto(ids, '请输入供应商代码'); }
// 付款对象 of the 付款申请单 searches: a supplier, or a person when the form's 付款类型 (PayType_) is 个人 (1).
function showAPObjDialog(ids) {
    var type = document.querySelector("select[name='PayType_']");
    var person = type !== null && type.value === '1';
    pickInto(ids, person ? '请输入人员代码' : '请输入供应商代码', person ? codeNames.staff : codeNames.sup);
}
function showCusDialog(ids) { pickInto(ids, '请输入客户代码', codeNames.cus); }
function showCusDialog2(ids) { pickInto(ids, '请输入客户代码', codeNames.cus); }
function showUserDialog(ids) { pickInto(ids, '请输入用户代码', codeNames.user); }
function showWorker(ids) { pickInto(ids, '请输入人员代码', codeNames.staff); }
function showsalesmanDialog(ids) { pickInto(ids, '请输入业务员代码', codeNames.user); }
function showDepartmentDialog(ids) { pickInto(ids, '请输入部门代码', codeNames.dept); }
function accountingItemDialog(ids) { pickInto(ids, '请输入项目代码', codeNames.item); }
function accountingObjDialog(ids) { pickInto(ids, '请输入核算对象代码', codeNames.obj); }
function showAccountWindowDialog(ids) { pickInto(ids, '请输入会计科目代码', codeNames.account); }
function showAccountEditDialog(ids) { pickInto(ids, '请输入会计科目代码', codeNames.account); }
function showPartStockDialog(ids) { pickInto(ids, '请输入商品代码'); }
function showProductDialog(ids) { pickInto(ids, '请输入商品代码'); }
function showProductClassDialog(ids) { pickInto(ids, '请输入商品类别'); }
function showBrandDialog(ids) { pickInto(ids, '请输入品牌'); }
function showsaBankNameDialog(ids) { pickInto(ids, '请输入银行名称'); }
function showVipCardDialog(ids) { pickInto(ids, '请输入会员卡号'); }
function showBOMProcessDialogDialog(ids) { pickInto(ids, '请输入制程代码'); }
function showSettleDialog(ids) { pickInto(ids, '请输入结算方式'); }
function showCashFlowDialog(ids) { pickInto(ids, '请输入现金流量代码', codeNames.cashFlow); }
function showChargeDialog(ids) { pickInto(ids, '请输入费用类别代码', codeNames.charge); }
// 个人应付期初's 个人: a person's code is a supplier's (SvrAcCpPerInit names it from supinfo).
function showPerSupDialog(ids) { pickInto(ids, '请输入个人代码', codeNames.sup); }
function showTBDialog(ids) { pickInto(ids, '请输入单别', codeNames.tb); }
function showPayeeDialog(ids) { pickInto(ids, '请输入收款人代码', codeNames.payee); }

// The 供应商 / 客户 picker of a document's 建立 page (付款单, 付款申请单, 收款单, 请款单): asks the code; the
// page (<form>.append) is built again for it (its name, currency and balance).
function clickShowSupDialog(ids) { appendForCode(ids, '请输入供应商代码'); }
function clickShowCusDialog(ids) { appendForCode(ids, '请输入客户代码'); }

function appendForCode(ids, caption) {
    var code = prompt(caption, document.getElementById(ids.split(',')[0]).value);
    if (code)
        location.href = pageForm() + '.append?code=' + encodeURIComponent(code.trim());
}

// A grid cell's picker: asks for the code and writes it into the input named codeField of the
// same row, and into the clicked input (the name shown) its name when names (a codeNames entry) is
// given, else the code; then calls then().
function pickRowCode(input, codeField, caption, names, then) {
    var row = input.closest('[data-row]') || input.form || document;
    var code = row.querySelector("input[name='" + codeField + "']");
    var value = prompt(caption, code ? code.value : '');
    if (value === null)
        return;
    value = value.trim();
    findName(value, names, function (name) {
        if (code)
            code.value = value;
        input.value = names ? name : value;
        onGridEdit();
        if (then)
            then();
    });
}

// The object name cell of a grid row: picks the object code into the row's codeField input. On a page
// with no item column of its own (付款单, 收款单, 应付调整单 ...) a "P" code is an item, as their lines name it.
function selectObjDialog(input, codeField) {
    pickRowCode(input, codeField, '请输入核算对象代码', function (code) {
        return code.charAt(0) === 'P' && !document.querySelector("[data-field='item_code_']") ? codeNames.item : codeNames.obj;
    });
}

// The account name cell of a grid row: picks the account code into the row's codeField input and
// empties the row's inputs named in clearFields (comma separated), which belong to the old account.
function selectAccDialog(input, codeField, clearFields) {
    pickRowCode(input, codeField, '请输入会计科目代码', codeNames.account, function () {
        var row = input.closest('[data-row]') || document;
        String(clearFields || '').split(',').forEach(function (name) {
            var other = row.querySelector("input[name='" + name.trim() + "']");
            if (other)
                other.value = '';
        });
    });
}

// A dialog box over the page: set content (HTML), width and height, then show(); showButton adds
// a close button; focus(id) puts the cursor into that input of the box.
function MessageDialog(title) {
    this.title = title;
    this.content = '';
    this.showButton = true;
    this.width = 400;
    this.height = 200;
}

MessageDialog.prototype.show = function () {
    var box = document.createElement('div');
    box.className = 'messageDialog';
    box.style.cssText = 'position: fixed; left: 50%; top: 30%; transform: translate(-50%, -30%); background: #fff;'
        + ' border: 1px solid #999; padding: 0.5em; z-index: 100; min-width: ' + this.width + 'px; min-height: '
        + this.height + 'px';
    var head = document.createElement('div');
    head.innerHTML = '<strong></strong> <a href="javascript:void(0)" style="float: right">✕</a>';
    head.querySelector('strong').textContent = this.title;
    head.querySelector('a').onclick = function () { box.remove(); };
    box.appendChild(head);
    var body = document.createElement('div');
    body.innerHTML = this.content;
    box.appendChild(body);
    if (this.showButton) {
        var close = document.createElement('button');
        close.type = 'button';
        close.textContent = '关闭';
        close.onclick = function () { box.remove(); };
        box.appendChild(close);
    }
    document.body.appendChild(box);
    this.box = box;
};

MessageDialog.prototype.focus = function (id) {
    var input = this.box && (this.box.querySelector('#' + id) || this.box.querySelector("input[type='text']"));
    if (input)
        input.focus();
};

// A code field shows its name in a text input beside the hidden input that posts the code: when
// the user empties the name, the code is emptied too.
function clearNearHidden() {
    document.querySelectorAll("input[type='hidden'] + input[type='text']").forEach(function (input) {
        input.addEventListener('input', function () {
            if (input.value === '')
                input.previousElementSibling.value = '';
        });
    });
}

// A click on a grid row (not on an input or link) ticks or unticks the row's checkbox.
function trCheck() {
    document.addEventListener('click', function (event) {
        var row = event.target.closest('tr[data-row]');
        if (!row || event.target.closest('input, a, button, select, textarea, label'))
            return;
        var box = row.querySelector("input[type='checkbox']");
        if (box) {
            box.checked = !box.checked;
            box.dispatchEvent(new Event('change', { bubbles: true }));
        }
    });
}

// Keeps the page's scroll position when it is posted and shown again (same address).
function trPosition() {
    var key = 'scroll:' + location.pathname;
    var y = sessionStorage.getItem(key);
    if (y !== null)
        window.scrollTo(0, parseInt(y, 10));
    window.addEventListener('beforeunload', function () {
        sessionStorage.setItem(key, String(window.scrollY));
    });
}

// A batch status button: posts the form formId (its ticked rows) with opera=<status> to url.
function batchUpdateStatusAll(formId, status, url) {
    submitForm(formId, status, url);
}

// Prints the ticked rows: posts the checkboxes named items and url=<this page's form> to action.
function batchPrint(action) {
    var form = document.createElement('form');
    form.method = 'post';
    form.action = action;
    document.querySelectorAll("input[name='items']:checked").forEach(function (box) {
        addHidden(form, 'items', box.value);
    });
    addHidden(form, 'url', location.pathname.substring(location.pathname.lastIndexOf('/') + 1));
    document.body.appendChild(form);
    form.submit();
}

// Adds a hidden input name=value to the form.
function addHidden(form, name, value) {
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = name;
    input.value = value;
    form.appendChild(input);
}

// The formula inputs of the report screens (1 资产负债表, 2 现金流量表, 3 利润表): the textarea
// CashFormula_ (2) or Formula_ (1, 3).
function formulaInput(kind) {
    return document.querySelector(String(kind) === '2' ? "textarea[name='CashFormula_']" : "textarea[name='Formula_']");
}

// math函数生成器: asks an expression of row()/ac() terms and writes it as =<expression> into the
// formula (a formula starting with = is worked out as math(...)).
function showMathDialog(kind) {
    var input = formulaInput(kind);
    var value = input ? input.value.replace(/^=/, '') : '';
    value = prompt('请输入计算式，例：row(#100)+row(#101)', value);
    if (value !== null && input)
        input.value = '=' + value.trim();
}

// row函数生成器: asks a row number of the report and adds row(#<number>) to the formula.
function showRowDialog(kind) {
    var input = formulaInput(kind);
    var row = prompt('请输入报表行号', '');
    if (row !== null && row.trim() !== '' && input)
        input.value += 'row(#' + row.trim().replace(/^#/, '') + ')';
}

// ac函数生成器: asks an account code and adds ac(<code>) to the formula.
function showAcDialog() {
    var input = document.querySelector("textarea[name='CashFormula_'], textarea[name='Formula_']");
    var code = prompt('请输入会计科目代码', '');
    if (code !== null && code.trim() !== '' && input)
        input.value += 'ac(' + code.trim() + ')';
}

// A message box: title and msg; with onOk, asks (确定 / 取消) and runs onOk, or onCancel when given.
function Alert(title, msg, onCancel, onOk) {
    if (typeof onOk !== 'function')
        return alert(title + '：' + msg);
    if (confirm(title + '：' + msg))
        onOk();
    else if (typeof onCancel === 'function')
        onCancel();
}

// The form of this page: FrmX of /forms/FrmX.method.
function pageForm() {
    return location.pathname.replace(/.*\//, '').replace(/\..*/, '');
}

// 下一步 of a document's 建立 page: each field marked * must be filled (but 会员简称 #cardName, which only a
// retail customer has); then the form is posted to its action.
function verifyFiled(formId, opera) {
    var fields = document.getElementById(formId).querySelectorAll('.field');
    for (var i = 0; i < fields.length; i++) {
        var input = fields[i].querySelector("input:not([type='hidden']), select, textarea");
        if (fields[i].querySelector('.star') && input && input.id !== 'cardName' && input.value.trim() === '') {
            alert(fields[i].querySelector('label').textContent.replace('*', '').trim() + '不允许为空！');
            return input.focus();
        }
    }
    submitForm(formId, opera);
}

// An amount input (付款, 收款, 请款金额) keeps only what makes a number.
function payAmountModify(input) {
    input.value = input.value.replace(/[^\d.-]/g, '');
}

// 增加 (a line of 付款单, 付款申请单, 收款单): asks the amount and posts it with the summary of the head's
// field subjectId to url (<form>.appendBody).
function appendLine(url, subjectId) {
    var amount = prompt('请输入金额', '');
    if (amount === null)
        return;
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    addHidden(form, 'subject', document.getElementById(subjectId).value);
    addHidden(form, 'amount', amount.trim());
    document.body.appendChild(form);
    form.submit();
}

// 变更 of a line (付款单, 收款单): posts its new summary and amount (newSubject, newAmount) with opera = the
// reason (#Reason) to url.
function changeLine(url, formId) {
    var form = document.getElementById(formId);
    setHidden(form, 'newSubject', form.querySelector("input[name='Subject_']").value);
    setHidden(form, 'newAmount', form.querySelector("input[name='Amount_']").value);
    submitForm(formId, document.getElementById('Reason').value, url);
}

// The sign-off remark box's 确认: posts the sign-off with flowRemark = the remark to url, in the lines' form
// (#deleteBody, with the isAgree, flowIt and flowTBNo that 核准 / 拒签 put there), else in a form of its own.
function submitCheck(url) {
    var form = document.getElementById('deleteBody') || document.body.appendChild(document.createElement('form'));
    setHidden(form, 'flowRemark', document.getElementById('checkRemark').value);
    form.method = 'post';
    form.action = url;
    form.submit();
}

// 查看签核记录: the sign-off records of the page's document (<form>.showFlowRecord) in a window of their own.
function showFlowRecord(tbNo) {
    window.open(pageForm() + '.showFlowRecord?TBNo=' + encodeURIComponent(tbNo), 'showFlowRecord');
}

// 冲账完成 (付款单 / 收款单冲账作业): asks, then opens url (the action that marks the offset finished).
function showWorkFinish(url) {
    if (confirm('确定冲账完成吗？'))
        location.href = url;
}

// 已结案 (2) / 反结案 (0) of 采购 / 请购进度查询: puts the ticked lines (checkboxName, "TBNo`It") and the new status
// into the hidden form of the dialog #finishRemark, which asks for the remark and posts to <form>.update_finish.
function updateFinish(status) {
    var dialog = document.querySelector('div#finishRemark');
    var form = dialog.querySelector('form');
    var items = [];
    document.querySelectorAll("input[type='checkbox'][name='checkboxName']:checked").forEach(function (box) {
        items.push(box.value);
    });
    form.elements.tbNo.value = items.join(',');
    form.elements.checkboxName.value = items.join(',');
    form.elements.newStatus.value = status;
    dialog.style.display = 'block';
    dialog.scrollIntoView();
    dialog.querySelector('#cancel').onclick = function () {
        dialog.style.display = 'none';
    };
    form.elements.finishRemark.focus();
}

// Calls the service id ('SvrName.method') with dataSet ({head: {...}, body: [{...}]}) and hands its answer,
// the service's output (state 1 when it succeeded, message, head, body; exportKey when asked), to done.
function callService(id, dataSet, done, withExportKey) {
    var fields = { dataIn: JSON.stringify(dataSet) };
    if (withExportKey)
        fields.export = 'true';
    postJson('services/' + id, fields, done);
}

// A page that scripts build (the UIVersionReact element, data-react = its AuiConfig name): loads its script
// js/aui/<name>.js, which builds into the element from its data-props.
document.addEventListener('DOMContentLoaded', function () {
    document.querySelectorAll('[data-react]').forEach(function (place) {
        var script = document.createElement('script');
        script.src = 'js/aui/' + place.dataset.react + '.js';
        document.body.appendChild(script);
    });
});
