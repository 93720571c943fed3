// Page script of 资产请购单's document page (FrmWareTranFB.modify). Its functions (submitCheck, showFlowRecord)
// are page.js's, shared with the other documents' pages.
