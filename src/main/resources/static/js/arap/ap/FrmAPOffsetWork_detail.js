// Page script of 付款单冲账作业's detail page (FrmAPOffsetWork.detail). Its functions (showWorkFinish,
// totalCallBack) are page.js's, shared with 收款单冲账作业.
