/* Stand-in for the application server's DBRole: one role of the admin console. */
package com.fensalor.aas.security.entity;

public class DBRole {

    private final String roleName;

    public DBRole(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }
}
