/*
 * A plain model for one leave entry: a name, three boolean flags and a list of Duration objects.
 * The getter returns the live list, so adding to it changes this Leave, and the setter keeps the
 * given reference.
 */
package com.melreno.timetrack.model;

import java.util.ArrayList;
import java.util.List;

public class Leave {
    private String name;
    private boolean encashMentAllowed;
    private boolean lta_Allowed;
    private boolean applyLeave;
    /**
     * Starts empty, so a freshly built Leave has a usable list before any setter runs.
     */
    private List<Duration> durationList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEncashMentAllowed() {
        return encashMentAllowed;
    }

    public void setEncashMentAllowed(boolean encashMentAllowed) {
        this.encashMentAllowed = encashMentAllowed;
    }

    public boolean isLta_Allowed() {
        return lta_Allowed;
    }

    public void setLta_Allowed(boolean lta_Allowed) {
        this.lta_Allowed = lta_Allowed;
    }

    public boolean isApplyLeave() {
        return applyLeave;
    }

    public void setApplyLeave(boolean applyLeave) {
        this.applyLeave = applyLeave;
    }

    public List<Duration> getDurationList() {
        return durationList;
    }

    public void setDurationList(List<Duration> durationList) {
        this.durationList = durationList;
    }
}
