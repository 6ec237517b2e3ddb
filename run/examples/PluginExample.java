/*
 * Runs InputMapperPlugin under Robolectric in three modes and prints every table its listener
 * receives. run first applies VRClientPlugin and echoes the "VRCORE" lines it logged. It then
 * calls map with no binder, then with an in-line IVRInputMapping stub, then with no binder again
 * once the "enable" preference is stored. Each map call builds a fresh plug-in and drives it in a
 * fixed order: init with the listener and binder, then add, setInputRequest and
 * onDeviceTypeChanged.
 */
package examples;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;
import com.htc.vr.core.plugin.IVRInputMapping;
import com.htc.vr.core.plugin.InputMapperPlugin;
import com.htc.vr.core.plugin.VRClientPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/**
 * Plays the VR client SDK, which loads the input-mapping plug-in: apply the plug-in, init the input
 * mapper (no service binder, an IVRInputMapping binder, ManualMapping by its "enable" preference),
 * add the right-hand controller, set the app's input request, then the hand moves to the left.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * Device types for the controller bundle's "type"; the listener prints any other type as its
     * number.
     */
    static final int RIGHT = 2, LEFT = 3;

    @Test
    public void run() {
        new VRClientPlugin().apply();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("VRCORE"))
            System.out.println("== VRClientPlugin.apply() logged: " + l.msg);
        Context app = RuntimeEnvironment.getApplication();

        map(app, "no service binder (AutoMapping)", null);
        // The VR server's getPluginModule("InputMapper") gives no binder here, so the server side that
        // serves mappings is played in line: it answers from the table it is given (device input id ->
        // requested input id).
        map(app, "an IVRInputMapping binder", new IVRInputMapping.Stub() {
            // Pairs are {device input id, requested input id}: if the request holds "InputId_9",
            // its bundle comes back under "InputId_2", and requested ids it lacks are skipped.
            final int[][] given = {{1, 1}, {2, 9}, {16, 18}};

            @Override
            public Bundle loadInputDeviceTable(Bundle request) {
                Bundle out = new Bundle();
                for (int[] e : given) {
                    Bundle req = request.getBundle("InputId_" + e[1]);
                    if (req != null) out.putBundle("InputId_" + e[0], req);
                }
                return out;
            }
        });
        // commit writes before returning, so the value is stored before the third map call builds
        // its plug-in.
        app.getSharedPreferences("InputMapperPlugin", 0).edit().putBoolean("enable", true).commit();
        map(app, "ManualMapping (\"enable\" preference set, no saved mapping)", null);
    }

    static void map(Context app, String title, IBinder service) {
        System.out.println("== InputMapperPlugin with " + title);
        InputMapperPlugin mapper = new InputMapperPlugin();
        mapper.init(app, (type, table) -> {
            System.out.println("  listener: " + (type == RIGHT ? "right" : type == LEFT ? "left" : type)
                    + " hand, " + table.size() + " mapped");
            for (Map.Entry<InputAttribute, InputAttribute> e : table.entrySet())
                System.out.println("    device " + str(e.getKey()) + " <- app " + str(e.getValue()));
        }, service);
        mapper.add(controller(RIGHT));
        // Menu (button), digital trigger (button), thumbstick (button|touch|analog, 2D axis)
        mapper.setInputRequest(RIGHT, new InputAttribute[]{
                new InputAttribute(1, 1, 0), new InputAttribute(9, 1, 0), new InputAttribute(18, 7, 1)});
        System.out.println("  onDeviceTypeChanged: the controller is now the left hand");
        // Same id 1 and inputs as the controller added above; only the type changes, from 2 to 3.
        mapper.onDeviceTypeChanged(new DeviceInformation[]{controller(LEFT)});
    }

    /** Controller id 1: system 0, menu 1, grip 2 buttons; touchpad 16 (2D axis); analog trigger 17. */
    static DeviceInformation controller(int type) {
        Bundle b = new Bundle();
        b.putInt("type", type);
        b.putInt("id", 1);
        // Bit n is set for input id n: button = 1 + 2 + 4 + 65536 + 131072 = 196615, touch = 65536
        // (id 16), analog = 196608 (ids 16 and 17).
        b.putInt("button", 1 | 1 << 1 | 1 << 2 | 1 << 16 | 1 << 17);
        b.putInt("touch", 1 << 16);
        b.putInt("analog", 1 << 16 | 1 << 17);
        Bundle axis = new Bundle();
        axis.putInt("InputId_16", 1);
        axis.putInt("InputId_17", 2);
        b.putBundle("axisType", axis);
        return DeviceInformation.Companion.from(b);
    }

    static String str(InputAttribute a) {
        return "(id " + a.getId() + ", cap " + a.getCapability() + ", axis " + a.getAxisType() + ")";
    }
}
