// Replacement for the outside framework's cn.cerc.mis.security.SecurityPolice: checks the session's permissions.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.AppSession;

public class SecurityPolice {

    /** True when the session holds "*" (every permission) or the given permission code. */
    public static boolean check(IHandle handle, String permission) {
        if (!(handle.getSession() instanceof AppSession session))
            return false;
        var permissions = session.getPermissions();
        return permissions.contains("*") || permissions.contains(permission);
    }
}
