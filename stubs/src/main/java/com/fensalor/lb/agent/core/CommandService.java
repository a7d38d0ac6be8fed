/* Stand-in for the node agent: the RMI interface that the agent binds as "cs". */
package com.fensalor.lb.agent.core;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CommandService extends Remote {

    boolean checkFileExists(boolean flag, String path) throws RemoteException;

    void execute(Execute execute) throws RemoteException;

    byte[] getOutput(GetOutput getOutput) throws RemoteException;
}
