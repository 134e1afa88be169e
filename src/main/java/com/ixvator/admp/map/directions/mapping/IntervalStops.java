/*
 * Wraps a Date used as an interval and reports it in whole seconds.
 */
package com.ixvator.admp.map.directions.mapping;

import java.util.Date;

/**
 * Класс, который содержит данные об интервале
 */
public class IntervalStops {

    private Date interval;

    public IntervalStops(Date in) {
        this.interval = in;
    }

    public void setInterval(Date interval) {
        this.interval = interval;
    }

    public Date getInterval() {
        return this.interval;
    }

    /**
     * Divides the Date's milliseconds by 1000 with truncation, e.g. 90500 ms gives 90. A null Date
     * gives -1. Since Java division rounds toward zero, -500 ms gives 0, while -1500 ms gives -1.
     */
    public long getIntervalInSec() {
        if(this.interval == null) {
            return -1;
        }
        if(this.interval.getTime()/1000 < 0) {
            return -1;
        }
        return this.interval.getTime()/1000;
    }

    
}
