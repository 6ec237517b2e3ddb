/*
 * Supplies default display settings and measures the device's primary screen. getDisplay() lazily
 * builds one shared DisplayConfigure holding fixed lens, render and distortion defaults.
 * getPrimaryDisplay() builds a new ScreenValue on each call from the real display metrics, in
 * landscape orientation, with physical size in millimetres.
 */
package com.htc.vr.core.server;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.htc.vr.core.nano.DisplayConfigure;
import com.htc.vr.core.nano.DistortionConfigure;
import com.htc.vr.core.nano.PointF;
import com.htc.vr.core.nano.RenderConfigure;
import com.htc.vr.core.nano.ScreenValue;
import com.htc.vr.core.nano.Vector3;

public class DefaultConfig {

    /**
     * Shared by every caller, so changes made to the returned object are seen by later
     * getDisplay() calls.
     */
    private static DisplayConfigure sDisplay;

    public static DisplayConfigure getDisplay() {
        if(sDisplay == null) {
            sDisplay = new DisplayConfigure();
            sDisplay.sensorToHead6Dof = new Vector3();
            sDisplay.sensorToHead6Dof.x = 0;
            sDisplay.sensorToHead6Dof.y = 0;
            sDisplay.sensorToHead6Dof.z = 0;
            sDisplay.sensorToHead3Dof = new Vector3();
            sDisplay.sensorToHead3Dof.x = 0;
            sDisplay.sensorToHead3Dof.y = 0;
            sDisplay.sensorToHead3Dof.z = 0;
            sDisplay.horizontalFovDegrees = 0;
            sDisplay.verticalFovDegrees = 0;
            sDisplay.overlapPercent = 100;
            sDisplay.eyeCenterLeft = new PointF();
            sDisplay.eyeCenterLeft.x = 0;
            sDisplay.eyeCenterLeft.y = 0.5f;
            sDisplay.eyeCenterRight =  new PointF();
            sDisplay.eyeCenterRight.x= 0;
            sDisplay.eyeCenterRight.y = 0.5f;
            sDisplay.vsyncTimeOffset = 0f;
            sDisplay.ipd = 0.063f;
            sDisplay.eyeCount = 2;
            sDisplay.overlapPercent = 100;
            sDisplay.distanceEyeLens = 16;
            sDisplay.distanceLensScreen  = 37;
            sDisplay.lensFocalLength  = 38.526f;
            sDisplay.scanlineType  = 1;
            sDisplay.screenOrientation  = 1;
            sDisplay.gapBetweenPanels = 0f;

            sDisplay.render = new RenderConfigure();
            sDisplay.render.directModeEnable = true;
            sDisplay.render.directDisplayIndex = 0;
            sDisplay.render.directHighPriorityEnable = true;
            sDisplay.render.numBuffers = 2;
            sDisplay.render.verticalSyncEnable = false;
            sDisplay.render.verticalSyncBlockRenderingEnable = true;
            sDisplay.render.renderOversampleFactor = 1f;
            sDisplay.render.renderOverfillFactor = 1f;
            sDisplay.render.displayBitsPerColor = 8;
            sDisplay.render.timewarpEnable = true;
            sDisplay.render.timewarpAsynchronous = true;
            sDisplay.render.timewarpMaxMsBeforeVsync = 0;
            sDisplay.render.posePredictMs = 0;
            sDisplay.render.atwPredictMs = 0;
            sDisplay.render.displaySkewFactor = 0f;
            sDisplay.render.displaySquashFactor = 0f;
            sDisplay.render.boundaryBlurRadius = new PointF();
            sDisplay.render.boundaryBlurRadius.x = 1;
            sDisplay.render.boundaryBlurRadius.y = 1;

            sDisplay.distortion = new DistortionConfigure();
            sDisplay.distortion.distanceScaleX = 1;
            sDisplay.distortion.distanceScaleY = 1;
            sDisplay.distortion.polynomialCoeffsRed = new float[]{0, 1, 0, 0.572f, 0, 2, 0, 2};
            sDisplay.distortion.polynomialCoeffsGreen = new float[]{0, 1, 0, 0.5992f, 0, 2, 0, 2};
            sDisplay.distortion.polynomialCoeffsBlue = new float[]{0, 1, 0, 0.6158f, 0, 2, 0, 2};
            sDisplay.distortion.lensPolynomialCoeffs = new float[]{0, 1, 0, 0, 0, 0, 0, 0};
        }

        return sDisplay;
    }

    /**
     * Millimetres per inch; turns pixel count divided by dpi into a physical size in millimetres.
     */
    private static final float INCH = 25.4f;

    public static ScreenValue getPrimaryDisplay(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics covers the full panel, including areas taken by system decorations.
        wm.getDefaultDisplay().getRealMetrics(dm);

        ScreenValue screen = new ScreenValue();
        screen.width = dm.widthPixels;
        screen.height = dm.heightPixels;

        float xDpi = dm.xdpi;
        float yDpi = dm.ydpi;

        //portrait metrics: swap to landscape
        if (dm.heightPixels > dm.widthPixels) {
            screen.width = dm.heightPixels;
            screen.height = dm.widthPixels;

            xDpi = dm.ydpi;
            yDpi = dm.xdpi;
        } else {
            Logger.Log("display top:" + screen.width + ", bottom:" + screen.height);
        }

        // Continuing the example, 2560 / 512 * 25.4 = 127 mm wide and 1440 / 480 * 25.4 = 76.2 mm
        // high.
        screen.physicalWidth = screen.width / xDpi * INCH;
        screen.physicalHeight = screen.height / yDpi * INCH;
        Logger.Log("Screen inches width: " + screen.physicalWidth + ", height: " + screen.physicalHeight + " dpi (" + xDpi + ", " + yDpi + ")");

        // Frames per second, as reported by the default Display.
        screen.refreshRate = wm.getDefaultDisplay().getRefreshRate();
        screen.vsyncTimeOffset = 0f;
        return screen;
    }
}
