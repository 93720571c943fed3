// Replacement for the outside framework's page script: the functions that the screens name in links and scripts.

// Submits the form with the posted field opera=<opera> (read back by UIForm.readAll()).
function submitForm(formId, opera) {
    var form = document.getElementById(formId);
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
