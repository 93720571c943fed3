// Page script of 科目明细账's desktop page (FrmSubsidiaryLedger, AuiConfig.FrmSubsidiaryLedger): builds the
// search (起始/结束年月, 起始/结束科目, 包含未过账凭证, 辅助核算) into its UIVersionReact element from
// data-props, shows the rows that SvrSubsidiaryLedger.search gives for it, and points the toolbar's
// 导出到XLS link (#download) at FrmSubsidiaryLedger.export of that search. Needs js/page.js.
(function () {
    var place = document.querySelector("[data-react='FrmSubsidiaryLedger']");
    var props = JSON.parse(place.dataset.props || '{}');
    var columns = [['TBDate_', '日期'], ['Code_', '科目代码'], ['CodeName_', '科目名称'], ['TBNo_', '凭证单号'],
        ['Desc_', '摘要'], ['DrAmount_', '借方'], ['CrAmount_', '贷方'], ['DrCr_', '方向'], ['Amount_', '余额']];

    place.innerHTML = '<form class="ledgerSearch">'
        + '<div class="field"><label>起始年月</label><input name="StartYM_" placeholder="yyyyMM" required></div>'
        + '<div class="field"><label>结束年月</label><input name="EndYM_" placeholder="yyyyMM" required></div>'
        + '<div class="field"><label>起始科目</label><input name="StartCode_"></div>'
        + '<div class="field"><label>结束科目</label><input name="EndCode_"></div>'
        + '<div class="field"><label><input type="checkbox" name="IsPosting"> 包含未过账凭证</label> '
        + '<label><input type="checkbox" name="IsObj"> 辅助核算</label></div>'
        + '<button type="submit">查询</button></form>'
        + '<table class="dataGrid ledgerRows"></table>';
    var form = place.querySelector('form');
    Object.keys(props).forEach(function (field) {
        var input = form.elements[field];
        if (input && input.type === 'checkbox')
            input.checked = String(props[field]) === 'true';
        else if (input)
            input.value = props[field];
    });
    form.onsubmit = function (event) {
        event.preventDefault();
        search();
    };

    function search() {
        var head = {};
        Array.prototype.forEach.call(form.elements, function (input) {
            if (input.name && (input.type !== 'checkbox' || input.checked))
                head[input.name] = input.type === 'checkbox' ? input.checked : input.value.trim();
        });
        callService('SvrSubsidiaryLedger.search', { head: head }, function (answer) {
            document.getElementById('message').textContent = answer.state === 1 ? '' : answer.message;
            if (answer.state !== 1)
                return;
            show(answer.body || []);
            var download = document.getElementById('download');
            if (download)
                download.href = 'FrmSubsidiaryLedger.export?service=SvrSubsidiaryLedger.search&exportKey='
                    + encodeURIComponent(answer.exportKey);
        }, true);
    }

    function show(rows) {
        var table = place.querySelector('.ledgerRows');
        table.innerHTML = '<tr><th>序</th>' + columns.map(function (c) { return '<th>' + c[1] + '</th>'; }).join('') + '</tr>';
        rows.forEach(function (record, i) {
            var row = table.insertRow();
            row.dataset.row = i + 1;
            row.insertCell().textContent = i + 1;
            columns.forEach(function (c) {
                var cell = row.insertCell();
                var value = record[c[0]] === undefined || record[c[0]] === null ? '' : String(record[c[0]]);
                if (c[0] === 'TBNo_' && value !== '') {
                    // the voucher opens in its own window, as the phone page's link does
                    var link = document.createElement('a');
                    link.href = 'TFrmAccBook.modify?tbNo=' + encodeURIComponent(value + '-1');
                    link.target = 'TFrmAccBook.modify';
                    link.textContent = value;
                    cell.appendChild(link);
                } else
                    cell.textContent = value;
                if (c[0].indexOf('Amount_') > 0)
                    cell.align = 'right';
            });
        });
    }

    search();
})();
