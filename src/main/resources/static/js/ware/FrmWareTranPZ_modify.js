// Page script of 资产变动单's document page (FrmWareTranPZ.modify). Needs js/page.js (which also holds its
// onGridEdit_phone).

// The 变动后部门 cell of a line (部门调整): asks for the department code into the line's codeField.
function selectDept(input, codeField, nameField) {
    pickRowCode(input, codeField, '请输入部门代码', codeNames.dept);
}
