/*
 * Represents one recorded instance operation with a name, groups, IP, type, description and
 * timestamp. The five-argument constructor stamps the current time. getTime formats that time
 * through one static formatter shared by every instance. getEventType turns the type into a
 * display label through i18nEventType, which OperateBean also calls to build its label list.
 */
package com.fensalor.enterprise.v10.admin.cluster.OperatorUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Event {
    
    private String          name;

    private String          groups;

    private String          ip;

    private Date            date;

    private EventType       type;

    private String          desc;

    /**
     * This single formatter is shared by every Event, which is why getTime locks on it.
     */
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Event() {
    }

    /**
     * The date is taken at construction, so events made here always have a time; the no-argument
     * constructor leaves date null, which getTime renders as "".
     */
    public Event(String name, String groups, String ip, EventType type, String desc) {
        this.name = name;
        this.groups = groups;
        this.ip = ip;
        this.type = type;
        this.desc = desc;
        this.date = new Date();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public EventType getType() {
        return type;
    }

    /**
     * type must be non-null, because switching on a null enum throws NullPointerException.
     */
    public String getEventType() {
        return i18nEventType(type);
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getDesc() {
        // A null description is shown as "" without changing the stored field.
        return desc == null ? "" : desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTime() {
        if (date == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe: one call formats at a time.
        synchronized (df) {
            return df.format(date);
        }
    }

    /**
     * Each of the six success and failure operation types maps to a fixed Chinese label; ALL and
     * any other constant fall through to "".
     */
    static String i18nEventType(EventType type) {
        String rt = "";
        switch (type) {
        case SAVE_INSTANCE_SUCCESS:
            rt = "动态伸缩创建实例成功";
            break;
        case SAVE_INSTANCE_FAIL:
            rt = "动态伸缩创建实例失败";
            break;
        case START_INSTANCE_SUCCESS:
            rt = "动态伸缩启动实例成功";
            break;
        case START_INSTANCE_FAIL:
            rt = "动态伸缩启动实例失败";
            break;
        case STOP_INSTANCE_SUCCESS:
            rt = "动态伸缩关闭实例成功";
            break;
        case STOP_INSTANCE_FAIL:
            rt = "动态伸缩关闭实例失败";
            break;
        case ALL:
        default:
            break;
        }
        return rt;
    }

}
