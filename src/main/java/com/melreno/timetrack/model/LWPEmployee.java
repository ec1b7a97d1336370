/*
 * Holds an employee's list of duration options and turns it into string lists for display.
 * getDurationNames keeps only the ids of selected durations, and the two position-based methods
 * look up one duration and read its nested multi-day list.
 */
package com.melreno.timetrack.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LWPEmployee {
    private List<Duration> durationArrayList = new ArrayList<>();

    public List<Duration> getDurationArrayList() {
        return durationArrayList;
    }

    public void setDurationArrayList(List<Duration> durationArrayList) {
        this.durationArrayList = durationArrayList;
    }

    /**
     * Example: durations A (selected), B (not selected) and C (selected) give [A, C], and an empty
     * list gives an empty result.
     */
    public List<String> getDurationNames(){
        List<String> durationNameArrayList=new ArrayList<>();
        for(int i=0;i<durationArrayList.size();i++){
            if(durationArrayList.get(i).isSelection()){
                durationNameArrayList.add(durationArrayList.get(i).getId());
            }
        }
        return durationNameArrayList;
    }

    public boolean hasMultiday(int pPosition){
        // An out-of-range position throws here, while getMultiday catches the same failure.
        return !durationArrayList.get(pPosition).getMultipleDayDurationList().isEmpty();
    }
    public List<String> getMultiday(int position){
        List<String> multiDayNameArrayList=new ArrayList<>();
        try {
            // Any exception, such as an out-of-range position, is logged and the ids added before
            // it are returned, so the caller gets an empty or partial list instead of an
            // exception.
            List<Duration> multipleDayDurationList = this.durationArrayList.get(position).getMultipleDayDurationList();
            for(int i=0;i<multipleDayDurationList.size();i++){
                multiDayNameArrayList.add(multipleDayDurationList.get(i).getId());
            }
        }catch (Exception e){
            Log.e("error",e.toString());
        }
        return multiDayNameArrayList;
    }
    }
