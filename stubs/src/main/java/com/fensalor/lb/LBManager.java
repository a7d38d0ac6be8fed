/* Stand-in for the load-balancer module: LBManager (skeleton, filled by the load-balancer work). */
package com.fensalor.lb;

import com.fensalor.lb.config.LBException;

import java.util.List;

public class LBManager {
    private static final LBManager INSTANCE = new LBManager();

    public static LBManager getInstance() { return INSTANCE; }

    public LoadBalance findLoadbalanceByName(String name) { throw new UnsupportedOperationException(); }
    public List<LoadBalance> findLoadbalanceByClusterName(String clusterName) { throw new UnsupportedOperationException(); }
    public List<LoadBalance> getLoadbalanceList() { throw new UnsupportedOperationException(); }
    public void saveLoadbalance(LoadBalance lb) throws LBException { throw new UnsupportedOperationException(); }
    public Cluster getClusterByName(String name) { throw new UnsupportedOperationException(); }
    public void saveCluster(String balancerName, Cluster cluster, boolean write) throws LBException { throw new UnsupportedOperationException(); }
    public void deleteCluster(String name, boolean write) throws LBException { throw new UnsupportedOperationException(); }
    public Server getServerByName(String name) { throw new UnsupportedOperationException(); }
    public void saveServer(String clusterName, Server server, boolean write) throws LBException { throw new UnsupportedOperationException(); }
    public void saveServer(Server server, boolean write) throws LBException { throw new UnsupportedOperationException(); }
    public void deleteServer(String name, boolean write) throws LBException { throw new UnsupportedOperationException(); }
    public boolean checkFileExists(String ip, Integer port, String path, boolean flag) throws Exception { throw new UnsupportedOperationException(); }
    public boolean updateClusterFactor(LoadBalance lb) { throw new UnsupportedOperationException(); }
}
