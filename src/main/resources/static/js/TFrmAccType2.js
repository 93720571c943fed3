// Page script of 会计科目维护 (TFrmAccType2). Needs js/page.js.

// The option lists of the append and modify forms are set by the page itself: nothing to set up.
function initSelect() {
}

// 辅助核算管控: the check boxes of the accounting kinds (the fields given) show only while the box
// AssistControl_ is ticked.
function initAssistControl(fields) {
    var control = document.getElementById('AssistControl_');
    if (!control)
        return;
    var show = function () {
        fields.forEach(function (field) {
            var box = field && (field.closest('.field') || field.parentElement);
            if (box)
                box.style.display = control.checked ? '' : 'none';
        });
    };
    control.addEventListener('change', show);
    show();
}
