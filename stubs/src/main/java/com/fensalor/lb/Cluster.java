/* Stand-in for the load-balancer module: a domain cluster as a balancer sees it, with its servers. */
package com.fensalor.lb;

import java.util.ArrayList;
import java.util.List;

public class Cluster {
    private String name;
    private List<Server> servers = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Server> getServers() { return servers; }
    public void setServers(List<Server> servers) { this.servers = servers; }
}
