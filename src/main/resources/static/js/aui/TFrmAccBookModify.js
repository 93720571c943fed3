// Page script of 录入会计凭证's desktop page (TFrmAccBook.modify, AuiConfig.TFrmAccBookModify): builds the
// voucher into its UIVersionReact element from data-props: tbNo (an existing voucher, "TBNo-It", read
// through TAppAccBook.download) or data (a new voucher, also a 红字冲销 with its reversed lines). The head
// (date, type, 附件数, 摘要) and the lines are edited here and saved at once through TAppAccBook.modify; a saved
// voucher opens as PDF through TFrmAccBook.exportPdf.
// Needs js/page.js.
(function () {
    var place = document.querySelector("[data-react='TFrmAccBookModify']");
    var props = JSON.parse(place.dataset.props || '{}');
    var types = ['收款凭证', '付款凭证', '记账凭证', '损益结转凭证'];
    var statuses = ['未生效', '已生效', '已作废', '已送签'];
    var columns = [['AccCode_', '科目代码', 8], ['Desc_', '摘要', 14], ['DrAmount_', '借方', 8], ['CrAmount_', '贷方', 8],
        ['ItemCode_', '项目代码', 6, 'ItemName_', 'item'], ['ObjCode_', '对象代码', 6, 'ObjName_', 'obj'],
        ['CashCode_', '现金流量代码', 6, 'CashName_', 'cashFlow']];
    var head = {};

    function text(value) {
        return value === undefined || value === null ? '' : String(value);
    }

    function showMessage(message) {
        document.getElementById('message').textContent = message;
        alert(message);
    }

    // the voucher key that TFrmAccBook.updatStatus and the voucher page take: TBNo-It
    function voucherKey() {
        return head.TBNo_ + '-' + (head.It_ || 1);
    }

    function build(dataSet) {
        head = dataSet.head || {};
        // Status_: the TBStatusEnum ordinal, or its name in a new voucher's data
        var status = statuses.indexOf(text(head.Status_)) >= 0 ? statuses.indexOf(head.Status_) : parseInt(head.Status_ || 0, 10);
        head.Status_ = status;
        var draft = status === 0;
        var saved = !head.isAppend;
        place.innerHTML = '<p><strong>凭证单号：</strong><span class="tbNo"></span> <strong>状态：</strong>'
            + statuses[status] + (head.LeftTBNo_ ? ' <strong>红字冲销：</strong>' + head.LeftTBNo_ : '') + '</p>'
            + '<div class="field"><label>凭证日期</label><input type="date" name="TBDate_"></div>'
            + '<div class="field"><label>凭证类别</label><select name="AccType_"></select></div>'
            + '<div class="field"><label>附件数</label><input type="number" name="AnnexNum_" min="0" style="width: 5em"></div>'
            + '<div class="field"><label>摘要</label><input type="text" name="Desc_" size="40"></div>'
            + '<table class="dataGrid voucherLines"><tr><th>序</th>'
            + columns.map(function (c) { return '<th>' + c[1] + '</th>'; }).join('') + '<th>科目名称</th><th>操作</th></tr></table>'
            + '<div class="buttons"></div>';
        place.querySelector('.tbNo').textContent = saved ? voucherKey() : '（新凭证，保存后编号）';
        var select = place.querySelector("[name='AccType_']");
        types.forEach(function (name, i) { select.add(new Option(name, i)); });
        select.value = text(head.AccType_ === undefined ? 2 : head.AccType_);
        place.querySelector("[name='TBDate_']").value = text(head.TBDate_).substring(0, 10);
        place.querySelector("[name='AnnexNum_']").value = text(head.AnnexNum_ || 0);
        place.querySelector("[name='Desc_']").value = text(head.Desc_);
        (dataSet.body || []).forEach(addLine);
        var buttons = place.querySelector('.buttons');
        if (draft) {
            addButton(buttons, '增加分录', function () { addLine({}).querySelector('input').focus(); });
            addButton(buttons, '保存', save);
            if (saved) {
                addButton(buttons, '生效', function () { updateStatus(1); });
                addButton(buttons, '作废', function () { updateStatus(2); });
            }
        } else {
            place.querySelectorAll('input, select').forEach(function (input) { input.disabled = true; });
            if (status === 1)
                addButton(buttons, '撤销', function () { updateStatus(0); });
        }
        // the voucher as PDF (TFrmAccBook.exportPdf, TranACReport) in a window of its own
        if (saved)
            addButton(buttons, '导出PDF', function () {
                window.open('TFrmAccBook.exportPdf?tbNo=' + encodeURIComponent(head.TBNo_) + '&it=' + (head.It_ || 1));
            });
        sum();
    }

    function addButton(parent, caption, action) {
        var button = document.createElement('button');
        button.type = 'button';
        button.textContent = caption;
        button.onclick = action;
        parent.appendChild(button);
    }

    // one line of the table: its inputs carry the field names; Name_ (the account name) is shown beside
    function addLine(line) {
        var table = place.querySelector('.voucherLines');
        var row = table.insertRow();
        row.dataset.row = '';
        row.insertCell().className = 'it';
        columns.forEach(function (c) {
            var input = document.createElement('input');
            input.name = c[0];
            input.size = c[2];
            var value = line[c[0]];
            input.value = c[0].indexOf('Amount_') > 0 && parseFloat(value) === 0 ? '' : text(value);
            input.oninput = sum;
            var cell = row.insertCell();
            cell.appendChild(input);
            // a code's name (page.js codeNames) is shown beside it and saved with the line
            if (c[3]) {
                var shown = cell.appendChild(document.createElement('span'));
                shown.className = c[3];
                shown.textContent = text(line[c[3]]);
                input.onchange = function () {
                    shown.textContent = '';
                    findName(this.value.trim(), codeNames[c[4]], function (found) { shown.textContent = found; });
                };
            }
        });
        var name = row.insertCell();
        name.className = 'accName';
        name.textContent = text(line.Name_);
        row.querySelector("[name='AccCode_']").onchange = function () { findAccount(this.value.trim(), name); };
        var remove = document.createElement('a');
        remove.href = 'javascript:void(0)';
        remove.textContent = '删除';
        remove.onclick = function () {
            row.remove();
            sum();
        };
        row.insertCell().appendChild(remove);
        sum();
        return row;
    }

    // the account's name (TAppAccType2.Download), or the service's message
    function findAccount(code, cell) {
        cell.textContent = '';
        if (code !== '')
            callService('TAppAccType2.Download', { head: { Code_: code } }, function (answer) {
                cell.textContent = answer.state === 1 && answer.body.length > 0 ? answer.body[0].Name_ : answer.message;
            });
    }

    function amount(input) {
        return parseFloat(input.value) || 0;
    }

    // numbers the lines and shows the debit and credit totals in the toolbar
    function sum() {
        var dr = 0, cr = 0;
        place.querySelectorAll('.voucherLines tr[data-row]').forEach(function (row, i) {
            row.querySelector('.it').textContent = i + 1;
            dr += amount(row.querySelector("[name='DrAmount_']"));
            cr += amount(row.querySelector("[name='CrAmount_']"));
        });
        document.getElementById('totalDR').textContent = Math.round(dr * 100) / 100;
        document.getElementById('totalCR').textContent = Math.round(cr * 100) / 100;
        return [dr, cr];
    }

    // the voucher as TAppAccBook.modify reads it: the head with the edited fields, the lines numbered in
    // their order (Pit_ = the head's It_), a credit line (DrCr_ true) carrying its amount as Amount_
    function readVoucher() {
        var totals = sum();
        var data = { head: Object.assign({}, head), body: [] };
        ['TBDate_', 'AccType_', 'AnnexNum_', 'Desc_'].forEach(function (field) {
            data.head[field] = place.querySelector("[name='" + field + "']").value.trim();
        });
        data.head.DrAmount_ = totals[0];
        data.head.CrAmount_ = totals[1];
        place.querySelectorAll('.voucherLines tr[data-row]').forEach(function (row, i) {
            var line = { Pit_: head.It_ || 1, It_: i + 1, Final_: false, Name_: row.querySelector('.accName').textContent };
            columns.forEach(function (c) {
                line[c[0]] = row.querySelector("[name='" + c[0] + "']").value.trim();
                if (c[3])
                    line[c[3]] = row.querySelector('.' + c[3]).textContent;
            });
            var dr = parseFloat(line.DrAmount_) || 0, cr = parseFloat(line.CrAmount_) || 0;
            line.DrCr_ = dr === 0 && cr !== 0;
            line.Amount_ = line.DrCr_ ? cr : dr;
            data.body.push(line);
        });
        return data;
    }

    // 保存: a code typed just before it is still being named (its onchange), so the codes that show no name
    // are named first by the service of page.js codeNames (a code it does not know stays unnamed, as its
    // onchange told), then the voucher is posted
    function save() {
        var waiting = 1, done = function () { if (--waiting === 0) post(); };
        place.querySelectorAll('.voucherLines tr[data-row]').forEach(function (row) {
            columns.forEach(function (c) {
                var shown = c[3] && row.querySelector('.' + c[3]), code = shown && row.querySelector("[name='" + c[0] + "']").value.trim();
                if (code && shown.textContent === '') {
                    waiting++;
                    findName(code, codeNames[c[4]], function (found) {
                        shown.textContent = found;
                        done();
                    }, done);
                }
            });
        });
        done();
    }

    function post() {
        callService('TAppAccBook.modify', readVoucher(), function (answer) {
            if (answer.state !== 1)
                return showMessage(answer.message);
            var out = answer.head || {};
            if (out.flag) {
                // TAppAccBook.modify saves no lines while debit and credit differ; a new voucher has been
                // numbered already (its append), so the next save changes that one
                if (head.isAppend) {
                    head.TBNo_ = out.TBNo_;
                    head.It_ = out.It_;
                    delete head.isAppend;
                    place.querySelector('.tbNo').textContent = voucherKey();
                }
                return showMessage('借贷金额不相等，不能保存！');
            }
            head.TBNo_ = out.TBNo_ || head.TBNo_;
            head.It_ = out.It_ || head.It_;
            alert('保存成功！');
            location.href = 'TFrmAccBook.modify?tbNo=' + encodeURIComponent(voucherKey());
        });
    }

    // 生效 / 作废 / 撤销 through TFrmAccBook.updatStatus, which answers {status, <TBNo>: message}
    function updateStatus(status) {
        postJson('TFrmAccBook.updatStatus', { tbNo: voucherKey(), status: status }, function (answer) {
            alert(answer[head.TBNo_]);
            if (answer.status)
                location.reload();
        });
    }

    if (props.data)
        build(JSON.parse(props.data));
    else
        callService('TAppAccBook.download', { head: { TBNo_: props.tbNo || '' } }, function (answer) {
            if (answer.state !== 1)
                return showMessage(answer.message);
            build(answer);
        });
})();
