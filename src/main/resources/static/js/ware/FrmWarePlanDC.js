// Page script of 采购进度查询 (FrmWarePlanDC). Its function updateFinish (已结案 / 反结案) is page.js's, shared
// with 请购进度查询.
