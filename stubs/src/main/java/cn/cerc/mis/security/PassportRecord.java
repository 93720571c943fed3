// Replacement for the outside framework's cn.cerc.mis.security.PassportRecord: what the session may do with the
// records that a permission code guards.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

/**
 * Each action is the permission code with the action as operator (e.g. "acc.ap.manage" + "finish");
 * the user's permissions are checked by SecurityPolice.
 */
public class PassportRecord {
    private final transient IHandle handle;
    private final String permission;

    public PassportRecord(IHandle handle, String permission) {
        this.handle = handle;
        this.permission = permission;
    }

    private boolean allow(String operator) {
        return SecurityPolice.check(handle, permission, operator);
    }

    public boolean isAppend() {
        return allow("append");
    }

    public boolean isDelete() {
        return allow("delete");
    }

    public boolean isPrint() {
        return allow("print");
    }

    public boolean isExecute() {
        return allow("execute");
    }

    /** May make a record take effect (approve it). */
    public boolean isFinish() {
        return allow("finish");
    }

    /** May take an effective record back to draft. */
    public boolean isCancel() {
        return allow("cancel");
    }

    /** May void a record. */
    public boolean isRecycle() {
        return allow("recycle");
    }
}
