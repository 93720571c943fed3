// Page script of 请购进度查询 (FrmWarePlanFB). Its function updateFinish (已结案 / 反结案) is page.js's, shared
// with 采购进度查询.
