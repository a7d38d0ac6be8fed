/* Stand-in for the load-balancer module: one balancer's settings and its clusters. */
package com.fensalor.lb;

import java.util.ArrayList;
import java.util.List;

public class LoadBalance {
    private String name;
    private String type;
    private String ip;
    private Integer port;
    private String agentIp;
    private Integer agentPort;
    private String node;
    private String algorithm;
    private Integer maxProcesses;
    private Integer maxConnections;
    private Integer socketTimeout;
    private Integer connectTimeout;
    private Integer clientHeaderTimeout;
    private Integer clientBodyTimeout;
    private boolean failover;
    private boolean sessionSticky;
    private boolean staticCache;
    private boolean ssl;
    private String ssl_auth_method;
    private String crtFilePath;
    private String keyFilePath;
    private String chainFilePath;
    private String executeFilePath;
    private String configFilePath;
    private List<Cluster> clusters = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public String getAgentIp() { return agentIp; }
    public void setAgentIp(String agentIp) { this.agentIp = agentIp; }
    public Integer getAgentPort() { return agentPort; }
    public void setAgentPort(Integer agentPort) { this.agentPort = agentPort; }
    public String getNode() { return node; }
    public void setNode(String node) { this.node = node; }
    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
    public Integer getMaxProcesses() { return maxProcesses; }
    public void setMaxProcesses(Integer maxProcesses) { this.maxProcesses = maxProcesses; }
    public Integer getMaxConnections() { return maxConnections; }
    public void setMaxConnections(Integer maxConnections) { this.maxConnections = maxConnections; }
    public Integer getSocketTimeout() { return socketTimeout; }
    public void setSocketTimeout(Integer socketTimeout) { this.socketTimeout = socketTimeout; }
    public Integer getConnectTimeout() { return connectTimeout; }
    public void setConnectTimeout(Integer connectTimeout) { this.connectTimeout = connectTimeout; }
    public Integer getClientHeaderTimeout() { return clientHeaderTimeout; }
    public void setClientHeaderTimeout(Integer clientHeaderTimeout) { this.clientHeaderTimeout = clientHeaderTimeout; }
    public Integer getClientBodyTimeout() { return clientBodyTimeout; }
    public void setClientBodyTimeout(Integer clientBodyTimeout) { this.clientBodyTimeout = clientBodyTimeout; }
    public boolean isFailover() { return failover; }
    public void setFailover(boolean failover) { this.failover = failover; }
    public boolean isSessionSticky() { return sessionSticky; }
    public void setSessionSticky(boolean sessionSticky) { this.sessionSticky = sessionSticky; }
    public boolean isStaticCache() { return staticCache; }
    public void setStaticCache(boolean staticCache) { this.staticCache = staticCache; }
    public boolean isSsl() { return ssl; }
    public void setSsl(boolean ssl) { this.ssl = ssl; }
    public String getSsl_auth_method() { return ssl_auth_method; }
    public void setSsl_auth_method(String ssl_auth_method) { this.ssl_auth_method = ssl_auth_method; }
    public String getCrtFilePath() { return crtFilePath; }
    public void setCrtFilePath(String crtFilePath) { this.crtFilePath = crtFilePath; }
    public String getKeyFilePath() { return keyFilePath; }
    public void setKeyFilePath(String keyFilePath) { this.keyFilePath = keyFilePath; }
    public String getChainFilePath() { return chainFilePath; }
    public void setChainFilePath(String chainFilePath) { this.chainFilePath = chainFilePath; }
    public String getExecuteFilePath() { return executeFilePath; }
    public void setExecuteFilePath(String executeFilePath) { this.executeFilePath = executeFilePath; }
    public String getConfigFilePath() { return configFilePath; }
    public void setConfigFilePath(String configFilePath) { this.configFilePath = configFilePath; }
    public List<Cluster> getClusters() { return clusters; }
    public void setClusters(List<Cluster> clusters) { this.clusters = clusters; }
}
