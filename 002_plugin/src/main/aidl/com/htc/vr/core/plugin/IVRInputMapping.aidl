package com.htc.vr.core.plugin;

import android.os.Bundle;

/**
 * A mapping rule: takes the app's request (InputId_n bundles), the device's "DeviceInformation"
 * and "DeviceType", and answers the chosen table as InputId_n bundles keyed by device input id.
 */
interface IVRInputMapping {
    Bundle loadInputDeviceTable(in Bundle arguments);
}
