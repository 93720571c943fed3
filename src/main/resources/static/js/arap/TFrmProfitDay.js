// Page script of 营业统计分析 (TFrmProfitDay). Needs js/page.js.

// 执行统计: posts the date range of the search form (TBDate_From, TBDate_To) to TFrmProfitDay.reset, which
// queues the statistics of that range and returns to the report with its message.
function reset() {
    var form = document.createElement('form');
    form.method = 'post';
    form.action = 'TFrmProfitDay.reset';
    ['TBDate_From', 'TBDate_To'].forEach(function (name) {
        var input = document.querySelector("form.vuiForm [name='" + name + "']");
        if (input)
            addHidden(form, name, input.value);
    });
    document.body.appendChild(form);
    form.submit();
}
