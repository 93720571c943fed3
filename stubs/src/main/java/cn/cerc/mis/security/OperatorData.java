// Replacement for the outside framework's cn.cerc.mis.security.OperatorData: a permission code with the operators
// asked for, to be checked by SecurityPolice.
package cn.cerc.mis.security;

import java.util.ArrayList;
import java.util.List;

public class OperatorData {
    private final String permission;
    private final boolean admin;
    private final List<String> operators = new ArrayList<>();
    private String version;

    /** With admin the code is one that only the corporation's administrators hold. */
    public OperatorData(String permission, boolean admin) {
        this.permission = permission;
        this.admin = admin;
    }

    public OperatorData add(String operator) {
        operators.add(operator);
        return this;
    }

    /** The version of the session's client, kept with the check. */
    public OperatorData setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isAdmin() {
        return admin;
    }

    public List<String> getOperators() {
        return operators;
    }
}
