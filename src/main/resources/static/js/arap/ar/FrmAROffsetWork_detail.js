// Page script of 收款单冲账作业's detail page (FrmAROffsetWork.detail). Its functions (showWorkFinish,
// totalCallBack) are page.js's, shared with 付款单冲账作业.
