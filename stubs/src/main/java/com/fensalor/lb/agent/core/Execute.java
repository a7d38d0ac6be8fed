/* Stand-in for the node agent: a command line for the agent to run. */
package com.fensalor.lb.agent.core;

import java.io.Serializable;

public class Execute implements Serializable {
    private String[] commands;

    public String[] getCommands() { return commands; }
    public void setCommands(String[] commands) { this.commands = commands; }
}
