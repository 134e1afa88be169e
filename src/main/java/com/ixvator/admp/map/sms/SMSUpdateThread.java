/*
 * Background thread that polls for SMS changes of a fixed vehicle set, about every 20 s, and sends
 * queued outgoing messages and read marks. sendSMS and markAsRead are called from other threads;
 * they queue the item, set a flag and wake the loop early. After the queues are drained a poll
 * follows at once, so listeners see the result. Each poll fetches messages newer than the last
 * known maximum update time and notifies every listener on this thread while holding the listener
 * lock. shutdown clears running and wakes the thread, which ends after its current pass.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMSUpdateThread extends Thread {

    private static final Log log = LogFactory.getLog(SMSUpdateThread.class);
    /**
     * Interval between polls in milliseconds (20 s).
     */
    public static final long UPDATE_INTERVAL = 20000l;

    private boolean running = true;
    private long lastUpdateTime = System.currentTimeMillis();
    private boolean hasSMSForProcessing = false;
    private Set<SMSUpdateListener> listeners = new HashSet<>();
    private BlockingQueue<SMS> smsForSend = new LinkedBlockingQueue<SMS>();
    private BlockingQueue<SMS> markAsRead = new LinkedBlockingQueue<SMS>();
    Set<Vehicle> vehs = new HashSet<Vehicle>();

    public SMSUpdateThread(Set<Vehicle> vehicles) {
        super(SMSUpdateThread.class.getSimpleName());
        vehs = vehicles;
    }

    @Override
    public void run() {
        // Vehicles are copied into an ID-keyed map once at start, so later changes to the passed
        // set are not seen.
        Map<Long, Vehicle> vehicles = new TreeMap<Long, Vehicle>();
        for (Vehicle v : vehs) {
            vehicles.put(v.getID(), v);
        }
        long currentTime = System.currentTimeMillis();
        long nextUpdateTime = currentTime;
        Date maxUpdateTime = SMSHelper.getMaxUpdateTime();
        while (running) {
            // The flag is read and cleared before the queues are drained, so a request arriving
            // during the drain sets it again and causes another pass.
            boolean processing = hasSMSForProcessing;
            hasSMSForProcessing = false;
            if (processing) {
                SMS sms = null;
                while ((sms = markAsRead.poll()) != null) {
                    SMSHelper.markAsRead(sms);
                }
                sms = null;
                while ((sms = smsForSend.poll()) != null) {
                    SMSHelper.sendSMS(sms);
                }
            }
            if (processing || currentTime >= nextUpdateTime) {
                Date lastUpdate = new Date(lastUpdateTime);
                // Starts 1 ms after the last maximum update time, so a message stamped exactly at
                // that time is not fetched a second time.
                List<SMS> update = SMSHelper.getSmsUpdate(new Date(maxUpdateTime.getTime() + 1l), vehicles);
                maxUpdateTime = SMSHelper.getMaxUpdateTime();
                lastUpdateTime = System.currentTimeMillis();
                fireSMSUpdate(update);
                currentTime = System.currentTimeMillis();
                nextUpdateTime = currentTime + UPDATE_INTERVAL;
            }
            // Waits in steps until the next poll is due, a request is queued or shutdown is
            // called; any early wake-up only rechecks these conditions.
            while (running && !hasSMSForProcessing && nextUpdateTime > currentTime) {
                synchronized (this) {
                    try {
                        wait(nextUpdateTime - currentTime);
                    } catch (InterruptedException e) {
                    }
                }
                currentTime = System.currentTimeMillis();
            }
        }
    }

    public void shutdown() {
        running = false;
        synchronized (this) {
            notifyAll();
        }
    }

    public void sendSMS(SMS sms) {
        smsForSend.add(sms);
        hasSMSForProcessing = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public void markAsRead(SMS sms) {
        markAsRead.add(sms);
        hasSMSForProcessing = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public void addSMSUpdateListener(SMSUpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeSMSUpdateListener(SMSUpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners run on this thread while it holds the listener lock, so add and remove calls from
     * other threads block until every listener has returned.
     */
    private void fireSMSUpdate(List<SMS> update) {
        synchronized (listeners) {
            for (SMSUpdateListener listener : listeners) {
                listener.smsListUpdated(update);
            }
        }
    }

}
