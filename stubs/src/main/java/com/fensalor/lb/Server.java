/* Stand-in for the load-balancer module: one server (instance) behind a balancer cluster. */
package com.fensalor.lb;

public class Server {
    private String name;
    private String ip;
    private int port;
    private int weight;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
}
