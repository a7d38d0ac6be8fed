/*
 * Runs a periodic elastic-scaling check for each cluster on the domain administration server. One
 * scheduled task per cluster reads a load figure from each node's first running instance, then
 * starts or creates an instance, stops one, or reweights instances, and writes the outcome into
 * the cluster's ES-loadStatus and ES-adjustMessage properties. Tasks start at boot through
 * postConstruct for clusters whose ES-switch is ON, or through the command's add method; delete
 * cancels a task and get reports whether one is active. All tasks share one static scheduler and
 * the static clusterTasks map keyed by cluster name, and each works from the cluster's ES-*
 * properties as copied when add ran, plus the bounds setBorder derives from them.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.I18n;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.CommandRunner;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.ParameterMap;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.api.admin.ServerEnvironment;
import com.fensalor.aas.internal.api.EmbeddedSystemAdministrator;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.Event;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.EventType;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.Operator;
import com.fensalor.lb.LBManager;
import com.fensalor.lb.LoadBalance;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.enterprise.config.serverbeans.Cluster;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.serverbeans.Server;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.security.auth.Subject;

import org.glassfish.hk2.api.PostConstruct;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.runlevel.RunLevel;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.SingleConfigCode;
import org.jvnet.hk2.config.TransactionFailure;
import org.jvnet.hk2.config.types.Property;

/**
 * The command is restricted to the DAS. As a run level 1 service it is created while the server
 * starts up, which is when postConstruct gets to start the tasks of switched-on clusters.
 */
@ExecuteOn(value = { RuntimeType.DAS })
@Service(name = "control-elasticScaling")
@I18n("control.elasticScaling.command")
@RestEndpoints({
        @RestEndpoint(configBean = Domain.class,
                opType = RestEndpoint.OpType.POST,
                path="control-elasticScaling",
                description="control the elasticScaling"  )
})
@RunLevel(1)
public class ControlElasticScalingCommand implements AdminCommand, PostConstruct {
    // A JSON object carrying a method of add, delete or get and a clusterName, for example
    // {"method":"add","clusterName":"c1"}; execute reads only those two keys.
    @Param(name = "jsonParam")
    private String jsonParam = "";

    @Inject
    private ServerEnvironment env;

    @Inject
    CommandRunner commandRunner;

    @Inject
    private ServiceLocator habitat;

    @Inject
    private Domain domain;

    @Inject
    private EmbeddedSystemAdministrator embeddedSystemAdministrator;

    // Receives the success and failure events a task raises when it creates, starts or stops an
    // instance or updates a load balancer.
    @Inject
    private Operator operator;

    private AdminCommandContext ctx;
    // Replaced by the command context's logger on each execute, while each task keeps logging
    // through the logger that was handed to add when it was scheduled.
    private Logger logger = Logger.getLogger(ControlElasticScalingCommand.class.getName());
    // Shared Jackson mapper that execute uses to parse jsonParam into a HashMap.
    private static final ObjectMapper objectMapper = new ObjectMapper();
    // Names scheduler threads ControlElasticScaling1, ControlElasticScaling2 and so on, with one
    // counter shared by every thread the scheduler creates.
    private static ThreadFactory threadFactory = new ThreadFactory() {
        AtomicInteger num = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ControlElasticScaling" + num.getAndIncrement());
        }
    };
    // A static pool of ten core threads serves every cluster's task, so checks for more than ten
    // clusters, or runs slowed by remote commands, can delay one another.
    private static ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);
    // Maps a cluster name to that cluster's scheduled task. add replaces an entry, delete and the
    // task itself remove it, and get reads it; a cancelled task may still be finishing its current
    // run after its entry is gone.
    private static ConcurrentHashMap<String,ScheduledFuture<?>> clusterTasks = new ConcurrentHashMap<>();

    // On the DAS only, starts a task for every cluster whose ES-switch property is exactly ON,
    // handing it that cluster's ES-* properties.
    public void postConstruct() {
        if (env.isDas()) {
            logger.info("cluster starts ElasticScaling automatically ");
            for (Cluster cluster : domain.getClusters().getCluster()) {
                Property esSwitch = cluster.getProperty("ES-switch");
                // The null check treats a cluster without an ES-switch property as switched off.
                if (null != esSwitch && "ON".equals(esSwitch.getValue())) {
                    HashMap<String, String> esMap = new HashMap<>();
                    List<Property> properties = cluster.getProperty();

                    // Only names beginning with ES- are copied, kept whole, so the task sees keys
                    // such as ES-type and ES-maxIns exactly as stored on the cluster.
                    for (Property property : properties) {
                        if (property.getName().startsWith("ES-")) {
                            esMap.put(property.getName(), property.getValue());
                        }
                    }
                    // A cluster whose ES-* values add cannot take is skipped; the others still get their tasks.
                    try{
                        // Tasks started at boot run all their admin commands with the embedded
                        // system administrator's subject.
                        add(logger, cluster.getName(), esMap, embeddedSystemAdministrator.getSubject());
                    }catch(Exception e){
                        logger.warning("cluster:"+cluster.getName()+" starts ElasticScaling error. "+e.getMessage());
                    }
                }
            }
        }
    }

    // Reads method and clusterName from jsonParam, copies the named cluster's ES-* properties and
    // dispatches. Any exception, such as malformed JSON, a missing method, or a cluster lookup
    // that yields null, ends with FAILURE.
    @Override
    public void execute(AdminCommandContext context) {
        final ActionReport report = context.getActionReport();
        logger = context.getLogger();
        ctx = context;

        // Off the DAS the command only logs a warning and returns, leaving the report's exit code
        // untouched.
        if (!env.isDas()) {
            String msg = Strings.get("list.instances.onlyRunsOnDas");
            logger.warning(msg);
            return;
        }

        try{
            // The map is raw, so method and clusterName are cast to String; a non-string JSON
            // value there throws ClassCastException, which the catch below turns into FAILURE.
            HashMap map = objectMapper.readValue(jsonParam, HashMap.class);
            String method = (String) map.get("method");
            String clusterName = (String) map.get("clusterName");
            // The current ES-* properties are read for every method, though only add uses them.
            List<Property> properties = domain.getClusterNamed(clusterName).getProperty();
            HashMap<String, String> esMap = new HashMap<>();
            for (Property property : properties) {
                if (property.getName().startsWith("ES-")) {
                    esMap.put(property.getName(), property.getValue());
                }
            }

            // add replaces any existing task with one built from the current properties, so
            // calling it again is also how changed ES-* settings reach a running cluster; tasks
            // started here run their commands with the caller's subject.
            switch (method){
                case("add"):
                    add(logger, clusterName, esMap, context.getSubject());
                    break;
                case("delete"):
                    delete(logger,clusterName);
                    break;
                case("get"):
                    Properties extraProps = new Properties();
                    // The flag is true both for a cancelled task and for a cluster with no
                    // registered task, so callers can read it as not running.
                    extraProps.put("isCancelled",get(logger,clusterName));
                    report.setExtraProperties(extraProps);
                    break;
                // An unknown method is only logged, and the command still reports SUCCESS.
                default:
                    logger.warning("can not find method "+method);
            }
        } catch (Exception e) {
            logger.warning("add instance error");
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            return;
        }
        // Reached for add, delete, get and unknown methods alike, so delete on a cluster without a
        // task also reports SUCCESS.
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }

    // Cancels the cluster's task with an interrupt, drops its entry and writes the same unknown
    // status that a failed run writes; a cluster with no registered task is left as it is and
    // nothing is logged.
    private void delete(Logger logger,String cluster){
        ScheduledFuture<?> future;
        if(null != (future = clusterTasks.get(cluster))){
            future.cancel(true);
            clusterTasks.remove(cluster);
            try{
                // A failed status write is only logged, so the task stays stopped either way.
                updateClusterProperties(domain.getClusterNamed(cluster),"未知","请启动实例开启弹性伸缩获取集群状态信息");
            }catch(TransactionFailure e){
                logger.warning("set the LBweight of "+cluster+" error. "+e.getMessage());
            }
            logger.info("cluster: " + cluster+" stops ElasticScaling successfully. ");
        }
    }

    // Returns the registered future's cancelled flag, or true when none is registered, which is
    // also what callers see after a task has removed itself because its cluster was deleted or its
    // ES-frozenTime could not be parsed.
    private boolean get(Logger logger,String cluster){
        ScheduledFuture<?> future;
        if(null != (future = clusterTasks.get(cluster))){
            return future.isCancelled();
        }
        return true;
    }

    // Adds ES-maxThreshold and ES-minThreshold, the bounds each run compares readings against. For
    // CPU the percentage settings become fractions, so ES-maxCpu 80 and ES-minCpu 20 give 0.8 and
    // 0.2; for Memory the ES-maxMemory and ES-minMemory strings are copied unchanged.
    private void setBorder(HashMap<String,String> esMap){
        // A missing ES-type makes this switch throw NullPointerException, so add fails before it
        // cancels or schedules anything.
        switch(esMap.get("ES-type")){
            case("CPU"):
                esMap.put("ES-maxThreshold", ""+Double.parseDouble(esMap.get("ES-maxCpu"))/100);
                esMap.put("ES-minThreshold", ""+Double.parseDouble(esMap.get("ES-minCpu"))/100);
                break;
            case("Memory"):
                esMap.put("ES-maxThreshold", esMap.get("ES-maxMemory"));
                esMap.put("ES-minThreshold", esMap.get("ES-minMemory"));
                break;
            // An unrecognised type leaves both bounds unset, so every later run that gets past the
            // frozen-time check fails on parsing them and records the error status.
            default:
                logger.warning("Can not find ES-type!");
        }
    }

    // Replaces the cluster's task: it derives the bounds, cancels any registered task, picks the
    // delay and schedules a new task whose first run starts at once. The task keeps a reference to
    // esMap, so it works from these values until add is called again.
    private void add(Logger logger,final String cluster,final HashMap<String,String> esMap,Subject subject){
        setBorder(esMap);
        logger.info(" 集群 : " + cluster+" 添加弹性伸缩定时任务 ");
        ScheduledFuture<?> future;
        // Cancelling first keeps only one task registered per cluster; a run already in progress
        // is sent an interrupt but may still complete.
        if(null != (future = clusterTasks.get(cluster))){
            future.cancel(true);
            clusterTasks.remove(cluster);
        }
        Long interval;
        // The delay between runs is in seconds: a missing value or one below 1 falls back to 60,
        // so 0 or -5 give 60 and 30 gives 30. A non-numeric value throws NumberFormatException out
        // of add after the previous task was already cancelled, leaving the cluster without a
        // task.
        if(null == esMap.get("ES-checkInterval") || (interval = Long.parseLong(esMap.get("ES-checkInterval"))) <1){
            interval = 60L;
        }
        // The task's own future, known once it is registered below.
        final CompletableFuture<ScheduledFuture<?>> self = new CompletableFuture<>();
        // Each delay is counted from the end of the previous run, so a slow run pushes the next
        // one back instead of overlapping it, and a run that throws stops all later runs of this
        // task.
        future = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            // Time of this task's last scaling or reweighting action, starting at scheduling time,
            // so in automatic mode nothing is changed until ES-frozenTime seconds have passed even
            // right after add.
            private long lastChange = System.currentTimeMillis();

            @Override
            public void run() {
                // Any value other than Automatic or Manual, a missing one included, is only warned
                // about and handled as automatic, because isAuto starts true.
                String adjustMethod = esMap.get("ES-adjustMethod");
                Boolean isAuto = true;
                if(null != adjustMethod && adjustMethod.equals("Automatic")){
                    isAuto = true;
                    logger.info(" 集群 : " + cluster+"弹性伸缩调整方式为自动调整，将对集群进行自动调整");
                } else if (null != adjustMethod && adjustMethod.equals("Manual")){
                    isAuto = false;
                    logger.info(" 集群 : " + cluster+"弹性伸缩调整方式为手动调整，请根据调整建议信息进行手动调整");
                } else {
                    logger.warning(" 集群 : " + cluster+"弹性伸缩调整方式有误，请检查弹性伸缩调整方式！");
                }

                Boolean isNotFrozen = true;
                if(isAuto){
                    long frozenTime;
                    try{
                        // Parsed on every automatic run, so a bad or missing value ends the task
                        // at its first automatic run.
                        frozenTime = Long.parseLong(esMap.get("ES-frozenTime"));
                    }catch(NumberFormatException e){
                        // The exception ends the task, so its entry goes too.
                        clusterTasks.remove(cluster, self.join());
                        throw e;
                    }
                    // Example: with ES-frozenTime 300 and the last change 200 seconds ago, 200000
                    // > 300000 is false, so this run does nothing at all, not even a status
                    // update.
                    isNotFrozen = System.currentTimeMillis() - lastChange > frozenTime * 1000;
                }else{
                    isNotFrozen = true;
                }
                if(isNotFrozen){
                    try{
                        // Manual mode ignores ES-maxIns and ES-minIns: with limits of
                        // Integer.MAX_VALUE and 1, its suggestions depend only on load and, for
                        // scaling down, on more than one instance running.
                        int maxIns = 0;
                        int minIns = 0;
                        if(isAuto){
                            maxIns = Integer.parseInt(esMap.get("ES-maxIns"));
                            minIns = Integer.parseInt(esMap.get("ES-minIns"));
                        }else{
                            maxIns = Integer.MAX_VALUE;
                            minIns = 1;
                        }

                        // A deleted cluster ends the task: it cancels its registered future and
                        // removes the entry only while it still maps to this task.
                        if(null == domain.getClusterNamed(cluster)){
                            logger.info("cluster:"+cluster+"had been deleted. Stop ElasticScaling.");
                            clusterTasks.get(cluster).cancel(true);
                            clusterTasks.remove(cluster, self.join());
                            return;
                        }
                        List<Server> instances = domain.getClusterNamed(cluster).getInstances();
                        // nodeFactor sums the LB weights of running instances per node, nodeToIns
                        // lists those instances, and monitorIns holds one reading per node.
                        HashMap<String,Double> monitorIns = new HashMap<>();//一个节点只对应一个实例
                        HashMap<String, Integer> nodeFactor = new HashMap<>();
                        HashMap<String, List<Server>> nodeToIns = new HashMap<>();
                        // These come from setBorder; when they are absent, parsing throws into the
                        // catch at the end of the run.
                        double maxThreshold = Double.parseDouble(esMap.get("ES-maxThreshold"));
                        double minThreshold = Double.parseDouble(esMap.get("ES-minThreshold"));
                        double thresholdTotal = 0.0;
                        String minThresholdNodeWithIns = null;
                        String maxThresholdNodeWithIns = null;
                        int alivedIns = 0;
                        int gtMaxNode = 0;
                        int ltMinNode = 0;
                        int clusterFactor = 0;
                        double clusterThreshold = 0;
                        // Only running instances count toward alivedIns, the weights and the
                        // readings; stopped ones are considered later as candidates to restart.
                        for(Server instance: instances){
                            if(instance.isRunning()){
                                alivedIns++;

                                if(null == nodeFactor.get(instance.getNodeRef())){
                                    // Weights are parsed as integers, so an instance with a
                                    // missing or non-numeric LB weight aborts the whole run
                                    // through the outer catch.
                                    nodeFactor.put(instance.getNodeRef(),Integer.parseInt(instance.getLbWeight()));
                                    List<Server> nodeToInsList = new ArrayList<>();
                                    nodeToInsList.add(instance);
                                    nodeToIns.put(instance.getNodeRef(),nodeToInsList);
                                }else{
                                    // The contains check keeps an instance that appears twice in
                                    // the list from being counted twice toward its node's weight.
                                    if(!nodeToIns.get(instance.getNodeRef()).contains(instance)){
                                        int factor = nodeFactor.get(instance.getNodeRef());
                                        nodeFactor.put(instance.getNodeRef(),factor+Integer.parseInt(instance.getLbWeight()));
                                        nodeToIns.get(instance.getNodeRef()).add(instance);
                                    }
                                }

                                // clusterFactor totals the weights of every running instance,
                                // including those on nodes whose reading fails, and serves as the
                                // weight total in the rebalancing branch.
                                clusterFactor +=Integer.parseInt(instance.getLbWeight());
                                // Only the first running instance met on each node is measured,
                                // and its reading stands for the whole node.
                                if(null == monitorIns.get(instance.getNodeRef())){
                                    try {
                                        ActionReport cpuReport = habitat.getService(ActionReport.class);
                                        ParameterMap params = new ParameterMap();
                                        params.set("target", instance.getName());
                                        params.set("ESType",esMap.get("ES-type"));

                                        // get-threshold runs against the instance with the
                                        // configured ES type; the reading is taken from the first
                                        // sub-report's threshold extra property and must be a
                                        // Double for the cast to succeed.
                                        commandRunner.getCommandInvocation("get-threshold", cpuReport, subject).parameters(params).execute();

                                        logger.info("the threshold of " + instance.getName() + " is " + cpuReport.getSubActionsReport().get(0).getExtraProperties().get("threshold"));

                                        double nodeThreshold = (double)cpuReport.getSubActionsReport().get(0).getExtraProperties().get("threshold");
                                        thresholdTotal += nodeThreshold;
                                        // clusterThreshold becomes a running product of the
                                        // readings; it cancels out of newThreshold below, so only
                                        // its being non-zero matters.
                                        if(clusterThreshold == 0){
                                            clusterThreshold = nodeThreshold;
                                        }
                                        clusterThreshold *= nodeThreshold;

                                        monitorIns.put(instance.getNodeRef(),nodeThreshold);
                                        // Tracks the nodes with the lowest and highest readings;
                                        // the comparisons are strict, so on a tie the node met
                                        // first is kept.
                                        if(null == minThresholdNodeWithIns || nodeThreshold < monitorIns.get(minThresholdNodeWithIns)){
                                            minThresholdNodeWithIns = instance.getNodeRef();
                                        }
                                        if(null == maxThresholdNodeWithIns || nodeThreshold > monitorIns.get(maxThresholdNodeWithIns)){
                                            maxThresholdNodeWithIns = instance.getNodeRef();
                                        }
                                        // Counts of nodes strictly above the upper bound and
                                        // strictly below the lower one; the rebalancing branch
                                        // needs at least one of each.
                                        if(nodeThreshold > maxThreshold){
                                            gtMaxNode++;
                                        }
                                        if(nodeThreshold < minThreshold){
                                            ltMinNode++;
                                        }
                                    } catch (Exception e) {
                                        // A failed reading only skips this node: it stays out of
                                        // monitorIns, the average and the counts, but its
                                        // instances still count as alive and their weights stay in
                                        // the totals.
                                        logger.warning("get the threshold of " + instance.getName() + " error. " + e.getMessage());
                                    }
                                }
                            }
                        }
                        // The average is taken over nodes, not instances. Example: readings of 0.9
                        // and 0.5 give 0.7; with no readings it is 0, which can only meet the
                        // scale-down test.
                        double averageThreshold = 0 == monitorIns.size()?0:thresholdTotal/monitorIns.size();
                        logger.info("the average threshold is " + averageThreshold);
                        ParameterMap params;
                        ActionReport report;
                        // Scale up when the average is above the upper bound and fewer than
                        // ES-maxIns instances run. Example: bounds 0.8 and 0.2, an average of
                        // 0.85, 2 running instances and ES-maxIns 4 take this branch.
                        if(averageThreshold > maxThreshold && alivedIns < maxIns){
                            logger.info("the average threshold is higher than " + maxThreshold);
                            // Manual mode only writes the suggestion to the cluster's status
                            // properties and leaves lastChange as it was.
                            if(!isAuto) {//手动调整，仅给出扩容建议
                                try {
                                    updateClusterProperties(domain.getClusterNamed(cluster), "负载过高", "手动调整-集群负载过高需要扩容，建议在集群中新增实例");
                                } catch (TransactionFailure e) {
                                    logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                }
                                logger.info(" 手动调整-集群 : " + cluster + "负载过高需要扩容，建议在集群中创建新实例并启动");
                            } else {//选负载最小的节点创建
                                // Candidates are the domain nodes with no reading for this
                                // cluster. Each is ranked by the reading of its first running
                                // instance of any cluster and dropped if that is not below the
                                // upper bound; a node with no running instance is ranked 0.0 and
                                // so comes first.
                                List<Node> nodes = domain.getNodes().getNode();
                                HashMap<String, Double> nodeThresholdMap = new HashMap<>();
                                for (Node node : nodes) {
                                    if(null == monitorIns.get(node.getName())){
                                        List<Server> nodeIns = domain.getInstancesOnNode(node.getName());
                                        boolean hasAliveIns = false;
                                        if (nodeIns.size() > 0) {
                                            for (Server ins : nodeIns) {
                                                if (ins.isRunning()) {
                                                    ActionReport cpuReport = habitat.getService(ActionReport.class);
                                                    params = new ParameterMap();
                                                    params.set("target", ins.getName());
                                                    params.set("ESType",esMap.get("ES-type"));

                                                    // This reading has no local catch, so a failure here
                                                    // ends the whole run with the error status.
                                                    commandRunner.getCommandInvocation("get-threshold", cpuReport, subject).parameters(params).execute();

                                                    logger.info("the threshold of " + ins.getName() + " is " + cpuReport.getSubActionsReport().get(0).getExtraProperties().get("threshold"));

                                                    double nodeThreshold = (double)cpuReport.getSubActionsReport().get(0).getExtraProperties().get("threshold");
                                                    if(nodeThreshold < maxThreshold){
                                                        nodeThresholdMap.put(node.getName(),nodeThreshold);
                                                    }
                                                    hasAliveIns = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if(!hasAliveIns){
                                            nodeThresholdMap.put(node.getName(),0.0);
                                        }
                                    }
                                }

                                // The cluster's own least-loaded node is also a candidate when its
                                // reading is below the upper bound, but it is entered as 1.0
                                // instead of its reading, so it sorts after every candidate ranked
                                // below 1.0.
                                if(null != monitorIns.get(minThresholdNodeWithIns) && monitorIns.get(minThresholdNodeWithIns) < maxThreshold){
                                    nodeThresholdMap.put(minThresholdNodeWithIns,1.0);
                                }
                                if(nodeThresholdMap.size() > 0){
                                    int i = 0;
                                    // Sorted ascending, so idle nodes are tried first. Each failed
                                    // attempt moves i on to the next node, and the first
                                    // successful start ends the run, so at most one instance is
                                    // added per run.
                                    ArrayList<Map.Entry<String, Double>>   nodeThresholdList = nodeThresholdMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toCollection(ArrayList::new));
                                    while(i < nodeThresholdMap.size()){
                                        String newInstance = null;
                                        String minThresholdNode = nodeThresholdList.get(i).getKey();
                                        for(Server ins:instances){
                                            // Restarting a stopped instance of this cluster on the
                                            // chosen node is preferred to creating one; instances
                                            // holds only this cluster's servers, so other
                                            // clusters' stopped instances are never reused.
                                            if(minThresholdNode.equals(ins.getNodeRef()) && !ins.isRunning()) {//优先使用该节点上已停止的实例
                                                newInstance = ins.getName();
                                                break;
                                            }
                                        }
                                        report = habitat.getService(ActionReport.class);
                                        if(null == newInstance){
                                            params = new ParameterMap();
                                            params.set("node", minThresholdNode);
                                            params.set("cluster", cluster);
                                            int time = 0;
                                            do{
                                                // The name is instance plus the second group of a
                                                // random UUID, four hex digits. Up to four names are
                                                // drawn while the drawn name is already taken, and
                                                // the last one drawn is used regardless.
                                                newInstance = "instance" + UUID.randomUUID().toString().split("-")[1];
                                            }while(++time < 4 && null != domain.getServerNamed(newInstance));
                                            params.set("instance_name", newInstance);
                                            commandRunner.getCommandInvocation("create-instance", report, subject).parameters(params).execute();
                                            // A failed create moves on to the next candidate node.
                                            if (report.getActionExitCode().equals(ActionReport.ExitCode.FAILURE)) {
                                                logger.warning("自动调整-节点： " + minThresholdNode + " 弹性伸缩创建实例失败.选取另外节点." + report.getMessage());
                                                operator.operate(new Event("system", "","127.0.0.1", EventType.SAVE_INSTANCE_FAIL,"自动调整-节点： " + minThresholdNode + " 弹性伸缩创建实例失败.选取另外节点."));
                                                i++;
                                                continue;
                                            } else {
                                                logger.info("自动调整-节点： " + minThresholdNode + " 弹性伸缩创建实例成功.");
                                                operator.operate(new Event("system","", "127.0.0.1", EventType.SAVE_INSTANCE_SUCCESS,"自动调整-节点： " + minThresholdNode + " 弹性伸缩创建实例成功."));
                                            }
                                        }
                                        params = new ParameterMap();
                                        params.set("instance_name", newInstance);
                                        // start-instance runs for a reused stopped instance and
                                        // for a newly created one alike.
                                        commandRunner.getCommandInvocation("start-instance", report, subject).parameters(params).execute();
                                        if (report.getActionExitCode().equals(ActionReport.ExitCode.SUCCESS)) {
                                            logger.info(" 自动调整-节点: " + minThresholdNode + " 集群 : " + cluster + " 启动实例: " + newInstance + " 成功.");
                                            operator.operate(new Event("system", "","127.0.0.1", EventType.START_INSTANCE_SUCCESS," 自动调整-节点: " + minThresholdNode + " 集群 : " + cluster + " 启动实例: " + newInstance + " 成功."));
                                            LBManager  lbManager = LBManager.getInstance();
                                            List<LoadBalance> list = lbManager.findLoadbalanceByClusterName(cluster);
                                            // Only when the cluster's first load balancer is of
                                            // type apache does the instance get the
                                            // AJP_INSTANCE_NAME and JK_LB_PORT system properties,
                                            // each added only if absent; the port comes from
                                            // get-threshold in Port mode and must arrive as an
                                            // Integer.
                                            if(list.size()>0 && "apache".equalsIgnoreCase(list.get(0).getType())){
                                                boolean change = false;
                                                if(null == domain.getServerNamed(newInstance).getSystemProperty("AJP_INSTANCE_NAME")){
                                                    params = new ParameterMap();
                                                    params.add("DEFAULT", "AJP_INSTANCE_NAME=" + newInstance);
                                                    params.add("target", newInstance);
                                                    commandRunner.getCommandInvocation("create-system-properties", report, subject).parameters(params).execute();
                                                    change = true;
                                                }
                                                if(null == domain.getServerNamed(newInstance).getSystemProperty("JK_LB_PORT")){
                                                    ActionReport portReport = habitat.getService(ActionReport.class);
                                                    params = new ParameterMap();
                                                    params.set("target", newInstance);
                                                    params.set("ESType","Port");

                                                    commandRunner.getCommandInvocation("get-threshold", portReport, subject).parameters(params).execute();

                                                    int port = (int)portReport.getSubActionsReport().get(0).getExtraProperties().get("threshold");

                                                    params = new ParameterMap();
                                                    params.add("DEFAULT", "JK_LB_PORT=" + port);
                                                    params.add("target", newInstance);
                                                    commandRunner.getCommandInvocation("create-system-properties", report, subject).parameters(params).execute();
                                                    change = true;
                                                }
                                                // The instance is restarted only if a system
                                                // property was added, and the restart's result is
                                                // only logged.
                                                if(change){
                                                    params = new ParameterMap();
                                                    params.set("instanceName",newInstance);
                                                    commandRunner.getCommandInvocation("restart-instance", report, subject).parameters(params).execute();
                                                    if (report.getActionExitCode().equals(ActionReport.ExitCode.SUCCESS)) {
                                                        logger.info(" 自动调整-节点: " + minThresholdNode + " 集群 : " + cluster + " 重新启动实例: " + newInstance + " 成功.");
                                                    } else {
                                                        logger.warning(" 自动调整-节点: " + minThresholdNode + " 集群 : " + cluster + " 重新启动实例: " + newInstance + " 失败.");
                                                    }
                                                }
                                                // change-balancer is told about the new instance
                                                // with method newClusterInstances, for apache
                                                // balancers only, and its result is not checked.
                                                params = new ParameterMap();
                                                params.set("instanceName",newInstance);
                                                params.set("clusterName",cluster);
                                                params.set("method","newClusterInstances");
                                                commandRunner.getCommandInvocation("change-balancer", report, subject).parameters(params).execute();
                                            }
                                            try {
                                                updateClusterProperties(domain.getClusterNamed(cluster), "负载过高", "自动动调整-集群负载过高，在节点"+minThresholdNode+ " 新建并启动实例: " + newInstance + " 成功，扩容成功");
                                            } catch (TransactionFailure e) {
                                                logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                            }
                                            // Recording the change starts the freeze period, and
                                            // the return stops the search for further nodes.
                                            lastChange = System.currentTimeMillis();
                                            return;
                                        } else {
                                            // A failed start moves on to the next node; if every
                                            // candidate fails, the loop ends with no status update
                                            // and lastChange left as it was.
                                            logger.warning("自动调整-集群:" + cluster + " 启动实例:" + newInstance + " 失败. 节点:"+ minThresholdNode  + " .选取另外节点.");
                                            operator.operate(new Event("system","", "127.0.0.1", EventType.START_INSTANCE_FAIL,"自动调整-集群:" + cluster + " 启动实例:"  + newInstance + " 失败. 节点:"+ minThresholdNode  + " .选取另外节点."));
                                            i++;
                                        }
                                    }
                                }else{
                                    try {
                                        updateClusterProperties(domain.getClusterNamed(cluster), "负载过高", "自动调整-集群负载过高，没有找到合适的节点添加实例，扩容失败");
                                    } catch (TransactionFailure e) {
                                        logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                    }
                                    logger.info("cluster:" + cluster + " 没有找到合适的节点添加实例");
                                }
                            }
                        }else if(averageThreshold < minThreshold && alivedIns > minIns){//判断是否需要缩容
                            // Scale down when the average is below the lower bound and more
                            // instances run than ES-minIns allows. Example: bounds 0.8 and 0.2, an
                            // average of 0.1, 3 running instances and ES-minIns 2.
                            logger.info("the average Threshold is lower than " + minThreshold);

                            // Instances on the node with the highest reading are scanned, and only
                            // the first running one of this cluster is acted on before the return,
                            // so at most one is stopped per run; if that node has none, nothing is
                            // done and no status is written.
                            List<Server> targetIns = domain.getInstancesOnNode(maxThresholdNodeWithIns);//获取负载最高节点中的实例进行停止操作
                            params = new ParameterMap();
                            for(Server ins: targetIns) {
                                Cluster insCluster = ins.getCluster();
                                if(null != insCluster && insCluster.getName().equals(cluster) && ins.isRunning()) {
                                    if(isAuto){
                                        params.set("instanceName", ins.getName());
                                        report = habitat.getService(ActionReport.class);
                                        commandRunner.getCommandInvocation("stop-instance", report, subject).parameters(params).execute();
                                        String adjustMessage = "";
                                        if (report.getActionExitCode().equals(ActionReport.ExitCode.SUCCESS)) {
                                            adjustMessage = "自动调整-集群负载过低，集群 : " + cluster + " 停止节点"+maxThresholdNodeWithIns + "下的实例: " + ins.getName() + " 成功，缩容成功";
                                            logger.info(" 自动调整-节点: " + maxThresholdNodeWithIns + " 自动调整-集群 : " + cluster + " 停止实例: " + ins.getName() + " 成功.");
                                            operator.operate(new Event("system", "", "127.0.0.1",EventType.STOP_INSTANCE_SUCCESS," 节点: " + maxThresholdNodeWithIns  + " 集群 : " + cluster + " 停止实例: " + ins.getName() + " 成功."));
                                        } else {
                                            adjustMessage = "自动调整-集群负载过低，集群 : " + cluster + " 停止节点"+maxThresholdNodeWithIns + "下的实例: " + ins.getName() + " 失败，缩容失败";
                                            logger.warning("自动调整-集群:" + cluster + " 停止实例:" + ins.getName() + " 失败. 节点:"+ maxThresholdNodeWithIns);
                                            operator.operate(new Event("system", "", "127.0.0.1",EventType.STOP_INSTANCE_FAIL,"自动调整-集群:" + cluster + " 停止实例:" + ins.getName() + " 失败. 节点:"+ maxThresholdNodeWithIns));
                                        }
                                        try {
                                            updateClusterProperties(domain.getClusterNamed(cluster), "负载过低", adjustMessage);
                                        } catch (TransactionFailure e) {
                                            logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                        }
                                        // lastChange is set whether or not the stop succeeded, so
                                        // a failed stop is also followed by the freeze period.
                                        lastChange = System.currentTimeMillis();
                                    }else{
                                        try {
                                            updateClusterProperties(domain.getClusterNamed(cluster), "负载过低", "手动调整-集群负载过低，cluster："+cluster+
                                                    "需要缩容，建议停止节点："+maxThresholdNodeWithIns+
                                                    "下的实例："+ins.getName());
                                        } catch (TransactionFailure e) {
                                            logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                        }
                                        logger.info("手动调整-集群负载过低，cluster："+cluster+"需要缩容，建议停止节点："+maxThresholdNodeWithIns+"下的实例："+ins.getName());
                                    }
                                    return;
                                }
                            }
                        }else if(averageThreshold > minThreshold && averageThreshold < maxThreshold && alivedIns >= minIns && alivedIns <= maxIns && gtMaxNode > 0 && ltMinNode > 0){
                            // Rebalancing needs an average strictly between the bounds, the
                            // instance count within ES-minIns and ES-maxIns, and nodes on both
                            // sides of the bounds; an average exactly equal to a bound falls
                            // through to the normal branch.
                            logger.info("the average Threshold is between " + maxThreshold + " and " + minThreshold + ", but exist node's Threshold higer than " + maxThreshold + " and exist node's Threshold lower than " + minThreshold);
                            double temp = 0;
                            for(String nodeName: monitorIns.keySet()){
                                temp += nodeFactor.get(nodeName)*clusterThreshold/monitorIns.get(nodeName);
                            }
                            // Since clusterThreshold appears in both the numerator and temp,
                            // newThreshold comes to clusterFactor divided by the sum of node
                            // weight over node reading.
                            double newThreshold = clusterThreshold*clusterFactor/temp;
                            StringBuilder strings = new StringBuilder();
                            if(!isAuto){
                                strings.append("手动调整-集群 : " + cluster+"负载不均，建议对实例权重进行如下调整：<br>");
                                logger.info("手动调整-集群 : " + cluster+"负载不均，建议对实例权重进行如下调整：");
                            }else{
                                strings.append("自动调整-集群 : " + cluster+"负载不均，对实例权重进行如下调整：<br>");
                                logger.info("自动调整-集群 : " + cluster+"负载不均，对实例权重进行如下调整：");
                            }
                            for(String nodeName: monitorIns.keySet()){
                                // This gives each node a weight inversely proportional to its
                                // reading, with the same total as before when every node has one
                                // (a node whose reading failed keeps its weight). Example: two nodes of
                                // weight 100 with readings 0.9 and 0.3, and F = 200. Σ(factor/t) =
                                // 111.1 + 333.3 = 444.4 and newThreshold = 0.45. The busy node
                                // gets round(0.45·100/0.9) = 50 and the idle one gets
                                // round(0.45·100/0.3) = 150.
                                long newTotalFactor = Math.round(newThreshold*nodeFactor.get(nodeName)/monitorIns.get(nodeName));
                                // Each node's new total is split evenly across its running
                                // instances by integer division, with a floor of 1. Example: 150
                                // over two instances gives 75 each, 151 also gives 75 each, and 1
                                // over two gives 0, raised to 1.
                                for(Server ins:nodeToIns.get(nodeName)){
                                    int insFactor = 0;
                                    if((insFactor=Math.round(newTotalFactor/nodeToIns.get(nodeName).size())) < 1){
                                        insFactor = 1;
                                    }
                                    strings.append("节点：" + nodeName + "中实例：" + ins.getName() + "的权重设置为"+insFactor+"\n");
                                    // In automatic mode each weight is written to the instance's
                                    // configuration at once; a failed write records a failure
                                    // status, but later instances are still updated and that
                                    // status is overwritten below.
                                    if(isAuto){
                                        try{
                                            updateLBWeight(ins, String.valueOf(insFactor));
                                            logger.info("自动调整-节点：" + nodeName+"中实例：" + ins.getName() + "的权重设置为"+insFactor);
                                        }catch(Exception e){
                                            try{
                                                updateClusterProperties(domain.getClusterNamed(cluster), "负载不均", "集群负载不均，无法设置节点权重，调整失败");
                                            }catch(TransactionFailure tranE){
                                                logger.warning("set the LBweight of " + cluster + " error. " + tranE.getMessage());
                                            }
                                            logger.warning("set the LBweight of " + ins.getName() + " error. " + e.getMessage());
                                        }
                                    }else if(!isAuto){
                                        logger.info("手动调整-建议调整节点："+ nodeName +"中实例："+ins.getName()+"的权重为"+insFactor);
                                    }
                                }
                            }
                            // Only apache or nginx balancers get the new weights, pushed by
                            // update-cluster-factor with the balancer's name; lastChange is set in
                            // automatic mode even when no such balancer is found.
                            if(isAuto){
                                LBManager  lbManager = LBManager.getInstance();
                                List<LoadBalance> list = lbManager.findLoadbalanceByClusterName(cluster);
                                if(list.size()>0 && ("apache".equalsIgnoreCase(list.get(0).getType()) || "nginx".equalsIgnoreCase(list.get(0).getType()))){
                                    LoadBalance loadBalance = list.get(0);
                                    params = new ParameterMap();
                                    params.add("lbName", loadBalance.getName());
                                    report = habitat.getService(ActionReport.class);
                                    commandRunner.getCommandInvocation("update-cluster-factor", report, subject).parameters(params).execute();
                                    if (report.getActionExitCode().equals(ActionReport.ExitCode.SUCCESS)) {
                                        // The result is appended to the weight list, so the adjust
                                        // message shows every new weight followed by the outcome.
                                        strings.append("调整实例权重成功");
                                        try {
                                            updateClusterProperties(domain.getClusterNamed(cluster), "负载不均", strings.toString());
                                        } catch (TransactionFailure e) {
                                            logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                        }
                                        logger.info(" 自动调整-对集群 : " + cluster + "的负载均衡器：" + loadBalance.getName() + " 调整实例权重成功");
                                        operator.operate(new Event("system","", "127.0.0.1", EventType.UPDATE_BALANCER_SUCCESS," 自动调整-对集群 : " + cluster + "的负载均衡器：" + loadBalance.getName() + " 调整实例权重成功"));
                                    } else {
                                        try {
                                            updateClusterProperties(domain.getClusterNamed(cluster), "负载不均", "对集群 : " + cluster + "的负载均衡器：" + loadBalance.getName() + " 调整实例权重失败");
                                        } catch (TransactionFailure e) {
                                            logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                        }
                                        logger.warning(" 自动调整-对集群 : " + cluster + "的负载均衡器：" + loadBalance.getName() + " 调整实例权重失败");
                                        operator.operate(new Event("system", "","127.0.0.1", EventType.UPDATE_BALANCER_FAIL," 自动调整-对集群 : " + cluster + "的负载均衡器：" + loadBalance.getName() + " 调整实例权重失败"));
                                    }
                                }else{
                                    try {
                                        updateClusterProperties(domain.getClusterNamed(cluster), "负载不均", strings+"没有找到合适的负载均衡器调整权重，调整失败");
                                    } catch (TransactionFailure e) {
                                        logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                    }
                                    logger.info("自动调整-集群:"+cluster+" 没有找到合适的负载均衡器调整权重");
                                }
                                lastChange = System.currentTimeMillis();
                            }else if(!isAuto){
                                // Manual mode stores the suggested weights, one line per instance,
                                // as the adjust message and changes nothing else.
                                try {
                                    updateClusterProperties(domain.getClusterNamed(cluster), "负载不均", strings.toString());
                                } catch (TransactionFailure e) {
                                    logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                                }
                                logger.info("手动调整-集群:"+cluster+"建议进行如上调整");
                            }
                        }else{
                            // Every remaining case records the normal status, including a load
                            // outside the bounds when the instance limit is already reached.
                            try {
                                updateClusterProperties(domain.getClusterNamed(cluster), "负载正常", "集群负载状态正常，无需进行任何调整");
                            } catch (TransactionFailure e) {
                                logger.warning("set the LBweight of " + cluster + " error. " + e.getMessage());
                            }
                            logger.info("cluster: " + cluster+" 负载状态正常，无需进行任何调整 ");
                        }
                    } catch (Exception e){
                        // Any other exception is logged and recorded as the unknown status without
                        // being rethrown, so the task keeps running on schedule, unlike after a
                        // frozen-time parse failure.
                        try{
                            updateClusterProperties(domain.getClusterNamed(cluster),"未知","弹性伸缩调整过程出错");
                        }catch(TransactionFailure tranE){
                            logger.warning("set the LBweight of "+cluster+" error. "+tranE.getMessage());
                        }
                        logger.warning("The ElasticScaling Future of cluster:" + cluster + " is error. " + e.getMessage());
                    }
                }
            }
        }, 0L, interval, TimeUnit.SECONDS);
        // Registration follows scheduling, so the first run may already be under way; completing
        // self next is what lets that run's join return before it removes its own entry.
        clusterTasks.put(cluster,future);
        self.complete(future);
        logger.info("cluster:"+cluster+" starts ElasticScaling");
    }

    // Sets the instance's LB weight inside a configuration transaction through
    // ConfigSupport.apply; a failure reaches the caller as TransactionFailure.
    private void updateLBWeight(Server s, final String w) throws TransactionFailure{
        ConfigSupport.apply(new SingleConfigCode<Server>() {
            @Override
            public Object run(Server param) throws PropertyVetoException, TransactionFailure {
                param.setLbWeight(w);
                return Boolean.TRUE;
            }

        }, s);
    }

    // Writes the status to ES-loadStatus and the message to ES-adjustMessage in two separate
    // transactions, status first, so a failure in the second leaves the new status beside the old
    // message. Both properties are only looked up on the cluster, never created here.
    private void updateClusterProperties(Cluster cluster, final String status, final String adjustMessage) throws TransactionFailure{
        final Property loadStatusProp = cluster.getProperty("ES-loadStatus");
        final Property adjustMessageProp = cluster.getProperty("ES-adjustMessage");

        ConfigSupport.apply(new SingleConfigCode<Property>() {
            @Override
            public Object run(Property param) throws PropertyVetoException, TransactionFailure {
                param.setValue(status);
                return null;
            }

        }, loadStatusProp);

        ConfigSupport.apply(new SingleConfigCode<Property>() {
            @Override
            public Object run(Property param) throws PropertyVetoException, TransactionFailure {
                param.setValue(adjustMessage);
                return null;
            }

        }, adjustMessageProp);
    }
}
