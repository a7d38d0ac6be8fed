/*
 * Backing bean for an event filter form, holding the chosen role, event type, name and date range.
 * Its role options and event type options are static and shared by every instance. A static
 * initializer fills them once, when the class loads. It replaces the default roles with roles from
 * the database when that query returns any. It builds eventTypes and eventTypeLabels as parallel
 * lists, so index i in one matches index i in the other.
 */
package com.fensalor.enterprise.v10.admin.cluster.OperatorUtils;

import com.fensalor.aas.security.entity.DBRole;
import com.fensalor.aas.security.service.impl.DBRoleServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OperateBean {
    
    /**
     * These defaults stay in place when the role query returns null or an empty list; the leading
     * "" is the no-filter choice.
     */
    private static String[] systemRoles = new String[]{"","sysadmin","security","auditor"};
    private static List<EventType> eventTypes = new ArrayList<EventType>();
    private static List<String> eventTypeLabels = new ArrayList<String>();
    private String selectedRole;
    private EventType selectedEventType;
    private String name;
    private Date startDate;
    private  Date endDate;
    
    static {
        // roles stored in the database replace the built-in defaults
        DBRoleServiceImpl dbRoleService = new DBRoleServiceImpl();
        // This query runs only once, at class load, so roles added later are not seen until the
        // class is loaded again.
        List<DBRole> dbRoleList = dbRoleService.findAllRole();
        if(dbRoleList != null && dbRoleList.size() >0){ 
            List<String> roleList = new ArrayList<String>();
            // A leading empty entry is kept, matching the no-filter choice in the defaults.
            roleList.add("");
            for(DBRole dbRole : dbRoleList){
                roleList.add(dbRole.getRoleName());
            }
            systemRoles = roleList.toArray(new String[0]);
        }
        // Entries follow enum declaration order, and ALL gets an empty label so it acts as "any
        // type".
        for(EventType eventType : EventType.values()){
            eventTypes.add(eventType);
            if(eventType == EventType.ALL){
                eventTypeLabels.add("");
            }else{
                eventTypeLabels.add(Event.i18nEventType(eventType));
            }
        }
    }

    /**
     * Returns the shared static array itself, so a caller that changes it changes the options for
     * every instance.
     */
    public String[] getSystemRoles() {
        return systemRoles;
    }


    public String getSelectedRole() {
        return selectedRole;
    }

    public void setSelectedRole(String selectedRole) {
        this.selectedRole = selectedRole;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public  Date getEndDate() {
        return endDate;
    }

    public  void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Both getters return the shared static lists, which are identical for every bean.
     */
    public  List<EventType> getEventTypes() {
        return eventTypes;
    }

    public  List<String> getEventTypeLabels() {
        return eventTypeLabels;
    }

    public EventType getSelectedEventType() {
        return selectedEventType;
    }

    public void setSelectedEventType(EventType selectedEventType) {
        this.selectedEventType = selectedEventType;
    }
}
