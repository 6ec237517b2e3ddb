/*
 * Schedules one delayed recenter per device id. Each id gets an EventTimer created on first use.
 * Triggering the same id again cancels the pending countdown and starts a new one, and CancelTimer
 * stops it. When the delay expires the job recenters with RecenterType_All and the Timer shuts its
 * own thread down.
 */
package com.htc.vr.core.server;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import vive.wave.vr.oem.lib.RecenterType;

public class VREventTimerManager {
    private HashMap<Integer ,EventTimer> mTimerMap = new HashMap<Integer,EventTimer>();
    private EventTimer mCtrlrTimer;

    private class EventTimer{
        private Timer timer;
        private TimerTask timerTask;
        /**
         * interval is in seconds and converted to milliseconds, so 3 schedules the task after 3000
         * ms.
         */
        private void TimerTask(final int devId, int interval, final ITimerJob timerJob)
        {
            Cancel();
            timer = new Timer();
            // Captured so the task cancels the Timer that scheduled it, not a later replacement
            // stored in the field.
            final Timer oneShot = timer;
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.Log("Time is up, try to trigger recenter.");
                    timerJob.TriggerRecenter(RecenterType.RecenterType_All);
                    oneShot.cancel();
                }
            };
            timer.schedule(timerTask, interval*1000);
        }

        private void Cancel(){
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public void TriggerTimer(int devId, int interval, ITimerJob timerJob){
        Logger.Log("TriggerTimer, devId = " + devId + ", interval(sec) = " + interval);
        if(!mTimerMap.containsKey(devId))
        {
            mTimerMap.put(devId, new EventTimer());
        }
        // Holds whichever EventTimer was touched last and is overwritten on every call.
        mCtrlrTimer = mTimerMap.get(devId);
        mCtrlrTimer.TimerTask(devId, interval, timerJob);
    }

    public void CancelTimer(int devId){
        Logger.Log("CancelTimer, devId = " + devId);
        // Cancelling an unknown id creates an empty EventTimer whose Cancel has nothing to stop.
        if(!mTimerMap.containsKey(devId))
        {
            mTimerMap.put(devId, new EventTimer());
        }

        mCtrlrTimer = mTimerMap.get(devId);
        mCtrlrTimer.Cancel();
    }
}
