/*
 * Stand-in for the load-balancer module: LBManager. The balancers, their clusters and servers are
 * kept in <instanceRoot>/config/loadbalancers.json (read when first needed for the current
 * instance root, read again when it changes). Lookups hand out copies; the boolean of a save or
 * delete means "write the file". checkFileExists asks the node agent over SSL RMI.
 */
package com.fensalor.lb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fensalor.aas.das.Globals;
import com.fensalor.lb.agent.core.CommandService;
import com.fensalor.lb.config.LBException;
import com.sun.enterprise.config.serverbeans.Domain;

import java.io.File;
import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

import javax.rmi.ssl.SslRMIClientSocketFactory;

public class LBManager {
    private static final LBManager INSTANCE = new LBManager();
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private String root;
    private List<LoadBalance> balancers;

    public static LBManager getInstance() { return INSTANCE; }

    public synchronized LoadBalance findLoadbalanceByName(String name) {
        LoadBalance lb = stored(name);
        return lb == null ? null : copy(lb, LoadBalance.class);
    }

    public synchronized List<LoadBalance> findLoadbalanceByClusterName(String clusterName) {
        List<LoadBalance> found = new ArrayList<>();
        for (LoadBalance lb : store()) {
            if (cluster(lb, clusterName) != null) {
                found.add(copy(lb, LoadBalance.class));
            }
        }
        return found;
    }

    public synchronized List<LoadBalance> getLoadbalanceList() {
        List<LoadBalance> all = new ArrayList<>();
        for (LoadBalance lb : store()) {
            all.add(copy(lb, LoadBalance.class));
        }
        return all;
    }

    public synchronized void saveLoadbalance(LoadBalance lb) throws LBException {
        List<LoadBalance> store = store();
        LoadBalance old = stored(lb.getName());
        if (old == null) {
            store.add(copy(lb, LoadBalance.class));
        } else {
            store.set(store.indexOf(old), copy(lb, LoadBalance.class));
        }
        write(true);
    }

    public synchronized Cluster getClusterByName(String name) {
        for (LoadBalance lb : store()) {
            Cluster cluster = cluster(lb, name);
            if (cluster != null) {
                return copy(cluster, Cluster.class);
            }
        }
        return null;
    }

    /** Puts the cluster under the balancer, replacing the one of the same name there. */
    public synchronized void saveCluster(String balancerName, Cluster cluster, boolean write) throws LBException {
        LoadBalance lb = stored(balancerName);
        if (lb == null) {
            throw new LBException("no load balancer named " + balancerName, null);
        }
        Cluster old = cluster(lb, cluster.getName());
        if (old == null) {
            lb.getClusters().add(copy(cluster, Cluster.class));
        } else {
            lb.getClusters().set(lb.getClusters().indexOf(old), copy(cluster, Cluster.class));
        }
        write(write);
    }

    /** Removes the cluster of that name from every balancer. */
    public synchronized void deleteCluster(String name, boolean write) throws LBException {
        for (LoadBalance lb : store()) {
            lb.getClusters().removeIf(cluster -> cluster.getName().equals(name));
        }
        write(write);
    }

    public synchronized Server getServerByName(String name) {
        for (LoadBalance lb : store()) {
            for (Cluster cluster : lb.getClusters()) {
                Server server = server(cluster, name);
                if (server != null) {
                    return copy(server, Server.class);
                }
            }
        }
        return null;
    }

    /** Puts the server into the clusters of that name, replacing the one of the same name there. */
    public synchronized void saveServer(String clusterName, Server server, boolean write) throws LBException {
        for (LoadBalance lb : store()) {
            Cluster cluster = cluster(lb, clusterName);
            if (cluster != null) {
                cluster.getServers().remove(server(cluster, server.getName()));
                cluster.getServers().add(copy(server, Server.class));
            }
        }
        write(write);
    }

    /** Replaces every stored server of the same name. */
    public synchronized void saveServer(Server server, boolean write) throws LBException {
        for (LoadBalance lb : store()) {
            for (Cluster cluster : lb.getClusters()) {
                List<Server> servers = cluster.getServers();
                for (int i = 0; i < servers.size(); i++) {
                    if (servers.get(i).getName().equals(server.getName())) {
                        servers.set(i, copy(server, Server.class));
                    }
                }
            }
        }
        write(write);
    }

    /** Removes the server of that name from every cluster. */
    public synchronized void deleteServer(String name, boolean write) throws LBException {
        for (LoadBalance lb : store()) {
            for (Cluster cluster : lb.getClusters()) {
                cluster.getServers().removeIf(server -> server.getName().equals(name));
            }
        }
        write(write);
    }

    /** Asks the node agent at ip:port whether path exists there; flag is handed to the agent. */
    public boolean checkFileExists(String ip, Integer port, String path, boolean flag) throws Exception {
        CommandService service = (CommandService) LocateRegistry.getRegistry(ip, port, new SslRMIClientSocketFactory()).lookup("cs");
        return service.checkFileExists(flag, path);
    }

    /** Sets each server weight of the stored balancer to the lb-weight of the domain instance of that name. */
    public synchronized boolean updateClusterFactor(LoadBalance lb) {
        LoadBalance stored = stored(lb.getName());
        if (stored == null) {
            return false;
        }
        Domain domain = Globals.getDefaultHabitat().getService(Domain.class);
        for (Cluster cluster : stored.getClusters()) {
            for (Server server : cluster.getServers()) {
                com.sun.enterprise.config.serverbeans.Server instance = domain.getServerNamed(server.getName());
                if (instance != null) {
                    server.setWeight(Integer.parseInt(instance.getLbWeight()));
                }
            }
        }
        try {
            write(true);
            return true;
        } catch (LBException e) {
            return false;
        }
    }

    private List<LoadBalance> store() {
        String now = System.getProperty("com.fensalor.aas.instanceRoot");
        if (!now.equals(root)) {
            File file = file(now);
            try {
                balancers = file.exists() ? MAPPER.readValue(file, new TypeReference<List<LoadBalance>>() { }) : new ArrayList<>();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
            root = now;
        }
        return balancers;
    }

    private void write(boolean write) throws LBException {
        if (!write) {
            return;
        }
        File file = file(root);
        try {
            MAPPER.writeValue(file, balancers);
        } catch (IOException e) {
            root = null; // what the file holds is read again on the next call
            throw new LBException("cannot write " + file, e);
        }
    }

    private static File file(String root) {
        return new File(root, "config/loadbalancers.json");
    }

    private LoadBalance stored(String name) {
        for (LoadBalance lb : store()) {
            if (lb.getName().equals(name)) {
                return lb;
            }
        }
        return null;
    }

    private static Cluster cluster(LoadBalance lb, String name) {
        for (Cluster cluster : lb.getClusters()) {
            if (cluster.getName().equals(name)) {
                return cluster;
            }
        }
        return null;
    }

    private static Server server(Cluster cluster, String name) {
        for (Server server : cluster.getServers()) {
            if (server.getName().equals(name)) {
                return server;
            }
        }
        return null;
    }

    private static <T> T copy(T value, Class<T> type) {
        return MAPPER.convertValue(value, type);
    }
}
