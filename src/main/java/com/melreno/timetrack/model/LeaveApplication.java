/*
 * Models a leave application as recommender and sanctioner names plus a list of leave types, with
 * helpers that turn those leaves into string lists for pickers. Each position-based helper indexes
 * leaveList directly, so the position must refer to the same list, for example an index chosen
 * from the names returned by getLeaveTypeList.
 */
package com.melreno.timetrack.model;

import java.util.ArrayList;
import java.util.List;

public class LeaveApplication {
    private String recommender;
    private String sanctioner;
    private List<Leave> leaveList = new ArrayList<>();

    public String getRecommender() {
        return recommender;
    }

    public void setRecommender(String recommender) {
        this.recommender = recommender;
    }

    public String getSanctioner() {
        return sanctioner;
    }

    public void setSanctioner(String sanctioner) {
        this.sanctioner = sanctioner;
    }

    public List<Leave> getLeaveList() {
        return leaveList;
    }

    public void setLeaveList(List<Leave> leaveList) {
        this.leaveList = leaveList;
    }

    public List<String> getLeaveTypeList() {
        List<String> data = new ArrayList<>();
        for(int i=0;i<this.leaveList.size();i++)
         data.add(this.leaveList.get(i).getName());
        return data;
    }

    /**
     * Options are added in a fixed order (Apply Leave, Encash Leaves, LTA) and only for flags that
     * are set, so a leave with none set yields an empty list.
     */
    public List<String> getTaskList(int pPosition) {
        List<String> data = new ArrayList<>();
        Leave pLeave = this.leaveList.get(pPosition);
        if(pLeave.isApplyLeave())
         data.add("Apply Leave");
        if(pLeave.isEncashMentAllowed())
         data.add("Encash Leaves");
        if(pLeave.isLta_Allowed())
         data.add("LTA");
        return data;
    }
    public List<String> getDurationDataList(int pPosition){
        List<String> durationList=new ArrayList<>();
        List<Duration> duration=getLeaveList().get(pPosition).getDurationList();
        for(int i=0;i<duration.size();i++){
            Duration durationData=duration.get(i);
            // The "Select" placeholder is added once, before the first duration, so it leads the
            // list only when the leave has at least one duration. Example: A selected, B not, C
            // selected gives [Select, A, C], and no durations give an empty list.
            if(i==0){
                durationList.add("Select");
            }
            if(durationData.isSelection()){
                durationList.add(durationData.getId());
            }
        }
        return durationList;
    }
    public List<String> getMultipleDayData(int pPosition){
        List<String> durationList=new ArrayList<>();
        List<Duration> duration=getLeaveList().get(pPosition).getDurationList();
        // Collects the multi-day ids of every duration into one flat list, in order, whether or
        // not that duration is selected.
        for(int i=0;i<duration.size();i++){
            Duration durationData=duration.get(i);
            if(durationData.getMultipleDayDurationList().size()!=0) {
                List<Duration> duration2 = durationData.getMultipleDayDurationList();
                for (int j = 0; j < duration2.size(); j++) {
                    durationList.add(duration2.get(j).getId());
                }
            }
        }
        return durationList;
    }

}
