// Replacement for the outside framework's cn.cerc.mis.security.SecurityPolice: checks the session's permissions.
package cn.cerc.mis.security;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.AppSession;

/**
 * The user's permissions (AppSession.getPermissions) hold codes such as "acc.ap.manage" (every
 * operator of it), "acc.ap.manage.finish" (one operator), or "*" (everything).
 */
public class SecurityPolice {
    private static final String USERS = "users";

    /** True when the session holds "*" or the given permission code; "users" is held by every signed-in user. */
    public static boolean check(IHandle handle, String permission) {
        if (USERS.equals(permission))
            return handle.getSession() instanceof AppSession;
        List<String> permissions = permissions(handle);
        return permissions.contains("*") || permissions.contains(permission);
    }

    /** True when the session holds the code itself, or the code with this operator. */
    public static boolean check(IHandle handle, String permission, String operator) {
        return check(handle, permission) || check(handle, permission + "." + operator);
    }

    /** Every operator asked for must be allowed; an administrators' code needs the code itself (or "*"). */
    public static boolean check(IHandle handle, OperatorData data) {
        if (data.isAdmin() || data.getOperators().isEmpty())
            return check(handle, data.getPermission());
        return data.getOperators().stream().allMatch(op -> check(handle, data.getPermission(), op));
    }

    private static List<String> permissions(IHandle handle) {
        return handle.getSession() instanceof AppSession session ? session.getPermissions() : List.of();
    }
}
