// Page script of 期初数据录入 (FrmAcGeneralInit.append). Needs js/page.js.

// The object pickers of the form ask the code when clicked (showItemObjDialog): nothing to set up.
function initObjDailog() {
}

// The picker of an object field (客户核算, 供应商核算 ...): asks the object code of that kind
// (0 customer, 1 bank, 2 supplier, 3 employee, 4 department, -2 project, none: any) into ids, and
// its name: a project's, or with no kind a "P" code's, is the item's (as SvrAcGeneralInit names
// them), else the object's.
function showItemObjDialog(ids, accCodeId, kind) {
    var names = { '0': '客户', '1': '银行', '2': '供应商', '3': '员工', '4': '部门', '-2': '项目' };
    pickInto(ids, '请输入' + (names[kind] || '辅助核算') + '代码', function (code) {
        return kind === '-2' || (kind === undefined && code.charAt(0) === 'P') ? codeNames.item : codeNames.obj;
    });
}
