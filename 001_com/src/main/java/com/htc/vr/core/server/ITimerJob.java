/*
 * Single-method callback taking a RecenterType; implementations define what TriggerRecenter does.
 */
package com.htc.vr.core.server;

import vive.wave.vr.oem.lib.RecenterType;

public interface ITimerJob {

     void TriggerRecenter(RecenterType type);
}
