/*
 * Drives InputMapperPlugin as the VR client does, with each test going through an Sdk that records
 * every table its listener receives. The cases cover the built-in rule when there is no binder, a
 * service binder that supplies the table, a saved mapping chosen by the "enable" preference, hand
 * changes through onDeviceTypeChanged, and keys under a locale with non-ASCII digits.
 */
package com.htc.vr.core.plugin;

import static com.htc.vr.core.plugin.Sdk.LEFT;
import static com.htc.vr.core.plugin.Sdk.RIGHT;
import static com.htc.vr.core.plugin.Sdk.dev;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Bundle;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InputMapperPluginTest {
    /**
     * In Sdk.dev's {id, flags, axis} form, MENU is button input 1 and PAD is input 16 with flags 1
     * | 2 | 4 = 7 and axis type 1. REQ_STICK asks for id 18 with the same flags and axis, so input
     * 16 is expected to feed 18.
     */
    static final int[] MENU = {1, 1}, PAD = {16, 7, 1};
    static final InputAttribute REQ_MENU = new InputAttribute(1, 1, 0), REQ_STICK = new InputAttribute(18, 7, 1);

    @Test
    public void applyLogs() {
        new VRClientPlugin().apply();
        assertEquals("Hello World!", ShadowLog.getLogsForTag("VRCORE").get(0).msg);
    }

    @Test
    public void autoMappingFollowsTheControllerToTheLeftHand() {
        Sdk sdk = new Sdk(null);
        // Neither the null request nor the next one, made before any RIGHT device exists, reaches
        // told; the first table arrives with add.
        assertFalse(sdk.mapper.setInputRequest(RIGHT, null));
        sdk.mapper.setInputRequest(RIGHT, new InputAttribute[]{REQ_MENU, REQ_STICK});
        sdk.mapper.add(dev(RIGHT, 1, MENU, PAD));
        assertEquals(REQ_STICK, sdk.last.get(new InputAttribute(16, 7, 1)));

        // The controller turns LEFT, so RIGHT gets an empty table and LEFT gets the same mapping;
        // the request followed the device. remove then empties LEFT's table.
        sdk.mapper.onDeviceTypeChanged(new DeviceInformation[]{dev(LEFT, 1, MENU, PAD)});
        sdk.mapper.remove(dev(LEFT, 1));
        assertEquals("[2{1=1, 16=18}, 2{}, 3{1=1, 16=18}, 3{}]", sdk.told.toString());
    }

    @Test
    public void serviceBinderChoosesTheMapping() {
        Bundle[] given = new Bundle[1];
        // The service binds device input 1 to whatever came under InputId_18, so 1=18 in place of
        // the rule's 16=18 shows that its table won. The single entry shows that add, coming
        // before any request, sends nothing.
        Sdk sdk = new Sdk(new IVRInputMapping.Stub() {
            @Override
            public Bundle loadInputDeviceTable(Bundle arguments) {
                given[0] = arguments;
                Bundle out = new Bundle();
                out.putBundle("InputId_1", arguments.getBundle("InputId_18"));
                return out;
            }
        });
        sdk.mapper.add(dev(RIGHT, 7, MENU, PAD));
        sdk.mapper.setInputRequest(RIGHT, new InputAttribute[]{REQ_STICK});
        assertEquals("[2{1=18}]", sdk.told.toString());
        assertEquals(RIGHT, given[0].getInt("DeviceType"));
        assertEquals(7, given[0].getBundle("DeviceInformation").getInt("id"));
    }

    @Test
    public void enabledManualMappingLoadsTheSavedMappingAheadOfTheBinder() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle saved = new Bundle();
        saved.putInt("DeviceType", RIGHT);
        saved.putBundle("InputId_16", REQ_STICK.toBundle());
        ManualMapping.save(app, saved);
        app.getSharedPreferences("2_input_request", 0).edit().commit(); // waits for the saved file
        Bundle again = new Bundle(); // a later save keeps the mapping the file already holds
        again.putInt("DeviceType", RIGHT);
        again.putBundle("InputId_1", REQ_MENU.toBundle());
        ManualMapping.save(app, again);
        // The "enable" flag in the InputMapperPlugin preferences selects the saved mapping; commit
        // writes it before the mapper is created.
        app.getSharedPreferences("InputMapperPlugin", 0).edit().putBoolean("enable", true).commit();

        Sdk sdk = new Sdk(new AutoMapping());
        sdk.mapper.add(dev(RIGHT, 1, MENU, PAD));
        sdk.mapper.setInputRequest(RIGHT, new InputAttribute[]{REQ_MENU, REQ_STICK});
        // Only 16=18 arrives, although the AutoMapping binder would also map 1=1. With "enable"
        // set the saved table wins, and the second save's 1=1 is not in it.
        assertEquals("[2{16=18}]", sdk.told.toString());
        assertEquals(REQ_STICK, sdk.last.get(new InputAttribute(16, 7, 1)));
    }

    /** The enable preference still switches the rule after a garbage collection. */
    @Test
    public void enablePreferenceSwitchesTheRuleAfterGarbageCollection() {
        Sdk sdk = new Sdk(null);
        sdk.mapper.add(dev(RIGHT, 1, MENU, PAD));
        // Calls System.gc until a fresh, weakly held object is cleared or 50 tries pass. A
        // collection normally runs between add and the preference change, and the assert still
        // sees the change.
        WeakReference<Object> probe = new WeakReference<>(new Object());
        for (int i = 0; i < 50 && probe.get() != null; i++) System.gc();
        RuntimeEnvironment.getApplication().getSharedPreferences("InputMapperPlugin", 0).edit()
                .putBoolean("enable", true).commit();
        sdk.mapper.setInputRequest(RIGHT, new InputAttribute[]{REQ_MENU, REQ_STICK});
        assertEquals("[2{}]", sdk.told.toString()); // ManualMapping, with nothing saved
    }

    /** Under a locale whose digits are not ASCII, the request and the mapping keep their keys. */
    @Test
    public void mappingUnderALocaleWithNativeDigits() {
        Locale locale = Locale.getDefault();
        // Under fa, locale-aware number formatting such as String.format with %d writes Persian
        // digits. Keys like InputId_16 match only if they are built without it, and the expected
        // table is the same as under other locales.
        Locale.setDefault(Locale.forLanguageTag("fa"));
        try {
            assertEquals("{1=1, 16=18}", Sdk.auto(dev(RIGHT, 1, MENU, PAD), REQ_MENU, REQ_STICK));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void twoHandsExchangeTheirRequests() {
        Sdk sdk = new Sdk(null);
        sdk.mapper.add(dev(RIGHT, 1, MENU));
        sdk.mapper.add(dev(LEFT, 2, PAD));
        sdk.mapper.setInputRequest(RIGHT, new InputAttribute[]{REQ_MENU});
        sdk.mapper.setInputRequest(LEFT, new InputAttribute[]{REQ_STICK});
        // After told is cleared, the swap's tables are the only ones. The pad device, now RIGHT,
        // still feeds 18 from 16, and the menu device, now LEFT, still feeds 1. So each request
        // moved with its device, and neither type got an empty table.
        sdk.told.clear();
        sdk.mapper.onDeviceTypeChanged(new DeviceInformation[]{dev(RIGHT, 2, PAD), dev(LEFT, 1, MENU)});
        assertEquals("[2{16=18}, 3{1=1}]", sdk.told.toString());
    }
}
