/* Stand-in for the application server's AdminCommand contract: every command is a named service of it. */
package com.fensalor.aas.api.admin;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface AdminCommand {
    void execute(AdminCommandContext context);
}
