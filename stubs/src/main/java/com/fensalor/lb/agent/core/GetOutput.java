/* Stand-in for the node agent: asks the agent for the output of a command it ran, keyed by the joined command text. */
package com.fensalor.lb.agent.core;

import java.io.Serializable;

public class GetOutput implements Serializable {
    private String cmd;

    public String getCmd() { return cmd; }
    public void setCmd(String cmd) { this.cmd = cmd; }
}
