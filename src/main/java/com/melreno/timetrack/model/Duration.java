/*
 * A plain model holding an id, a selection flag and a nested list of further Duration objects. The
 * getter hands out the live list, and the setter stores the caller's list reference as it is.
 */
package com.melreno.timetrack.model;

import java.util.ArrayList;
import java.util.List;

public class Duration {
    private String id;
    private boolean selection;
    /**
     * Starts as an empty list, so a new Duration never returns null here unless null is set.
     */
    private List<Duration> multipleDayDurationList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSelection() {
        return selection;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
    }

    public List<Duration> getMultipleDayDurationList() {
        return multipleDayDurationList;
    }

    public void setMultipleDayDurationList(List<Duration> multipleDayDurationList) {
        this.multipleDayDurationList = multipleDayDurationList;
    }
}
