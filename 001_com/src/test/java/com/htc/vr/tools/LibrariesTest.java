/*
 * Checks the small client libraries against live providers and views: VRData typed reads and
 * writes and the divider drawn by DividerItemDecoration, OEMData typed values over the OEM
 * provider, and the SDK's input flag lists, event type mapping and overlay camera binder. Each
 * test works from the Robolectric application directly. Drawing is captured with a Canvas subclass
 * that records rectangles, and the camera binder is driven through a forwarding Binder so the AIDL
 * proxy and stub both run.
 */
package com.htc.vr.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayCameraApi;
import com.htc.vr.sdk.overlay.VRTypes;
import com.htc.vr.tools.view.DividerItemDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;
import vive.wave.vr.oem.lib.OEMData;

/** The small libraries: com.htc.vr.tools (I1), vive.wave.vr.oem.lib.OEMData (I2), com.htc.vr.sdk (I3). */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Test
    public void toolsReadWriteVrDataAndDrawDividers() {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        // putInt returns 1 row changed, and getInt returns -1 for a name with no row.
        assertEquals(1, VRData.putInt(cr, VRData.System.URI, "system_overlay_duration", 1500));
        assertEquals(1500, VRData.getInt(cr, VRData.System.URI, "system_overlay_duration"));
        assertEquals(-1, VRData.getInt(cr, VRData.System.URI, "no_such_name"));

        RecyclerView list = new RecyclerView(app);
        // Left padding of 10, which is where each divider is expected to start.
        list.setPadding(10, 0, 0, 0);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                // Each of the two items is 40 high with a 4-pixel bottom margin.
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40);
                lp.bottomMargin = 4;
                v.setLayoutParams(lp);
                return new RecyclerView.ViewHolder(v) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        list.addItemDecoration(new DividerItemDecoration(app));
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 300);
        List<String> drawn = new ArrayList<>();
        // Records each rectangle instead of drawing it; only the RectF overload of drawRect is
        // captured.
        list.draw(new Canvas() {
            @Override
            public void drawRect(RectF r, Paint paint) {
                drawn.add(r.toShortString());
            }
        });
        // Item 0 spans 0 to 40 and its margin ends at 44, so its divider runs from y 44 to 45;
        // item 1 starts at 44, ends at 84 and its margin at 88, giving 88 to 89; both span x from
        // the padding 10 to the width 200.
        assertEquals("[[10.0,44.0][200.0,45.0], [10.0,88.0][200.0,89.0]]", drawn.toString());
    }

    @Test
    public void oemDataTypedValuesThroughTheOemServiceProvider() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        StandIns standIns = StandIns.install(RuntimeEnvironment.getApplication());
        // Seeds three keys in two groups, each with a type number.
        standIns.oem.put("system", OEMData.System.PSENSOR_DURATION, "3000", 2);
        standIns.oem.put("system", OEMData.System.KIOSK_MODE, "false", 3);
        standIns.oem.put("notification", OEMData.Notification.PACKAGE_NAME_LIST, "", 1);
        OEMData data = new OEMData() {
            {
                // Only keys in this map resolve to a provider URI; "all" maps to the URI that
                // lists every key.
                URIResolvingMap = new java.util.HashMap<>();
                URIResolvingMap.put(System.PSENSOR_DURATION, Uri.parse("content://oem_data/system"));
                URIResolvingMap.put(System.KIOSK_MODE, Uri.parse("content://oem_data/system"));
                URIResolvingMap.put(Notification.PACKAGE_NAME_LIST, Uri.parse("content://oem_data/notification"));
                URIResolvingMap.put("all", Uri.parse("content://oem_data/all"));
            }
        };
        assertEquals(3000, data.getInt(cr, OEMData.System.PSENSOR_DURATION));
        assertEquals(1, data.putBoolean(cr, OEMData.System.KIOSK_MODE, true));
        assertEquals(true, data.getBoolean(cr, OEMData.System.KIOSK_MODE));
        // A string array is stored and read back in the same order.
        assertEquals(1, data.putStringArray(cr, OEMData.Notification.PACKAGE_NAME_LIST, new String[]{"a.b", "c.d"}));
        assertArrayEquals(new String[]{"a.b", "c.d"}, data.getStringArray(cr, OEMData.Notification.PACKAGE_NAME_LIST));
        // Each key comes back as a one-element array, in the order the provider lists them.
        assertArrayEquals(new String[][]{{"package_name_list"}, {"psensor_duration"}, {"kiosk_mode"}}, data.getAllKeys(cr));
        // A key missing from the map gives -1 from every getter and setter tried.
        assertEquals(-1, data.getInt(cr, "no_such_key"));
        assertEquals(-1, data.putString(cr, "no_such_key", "x"));
        assertEquals(List.of(-1, -1, -1, -1, -1), List.of(data.putBoolean(cr, "no_such_key", true),
                data.putInt(cr, "no_such_key", 1), data.putFloat(cr, "no_such_key", 1f),
                data.putDouble(cr, "no_such_key", 1d), data.putStringArray(cr, "no_such_key", new String[]{"a"})));
        // An empty array is accepted and reads back as an empty array.
        assertEquals(1, data.putStringArray(cr, OEMData.Notification.PACKAGE_NAME_LIST, new String[0]));
        assertArrayEquals(new String[0], data.getStringArray(cr, OEMData.Notification.PACKAGE_NAME_LIST));
    }

    @Test
    public void sdkFlagsEventTypesAndCameraBinder() throws RemoteException {
        // Per the assertion, flags 0x31 give Menu, Touchpad and Trigger, in that order.
        assertEquals(Arrays.asList(VRInputId.Menu, VRInputId.Touchpad, VRInputId.Trigger), VRInputId.getInputIdsFromFlags(0x31));
        assertEquals(VRInputId.DefaultFlag, VRInputId.getInputIdFlag(VRInputId.System));
        // Both the ids and their order are fixed by the assertions, for the default flag set and
        // for a combined set.
        assertEquals(Arrays.asList(16, 17, 9, 15), VRTypes.getInputIdsFromFlags(VRTypes.DefaultFlag));
        assertEquals(Arrays.asList(1, 18, 14), VRTypes.getInputIdsFromFlags(VRTypes.MenuFlag | VRTypes.ThumbstickFlag | VRTypes.BackFlag));
        // Per the assertions, 30014 maps to 3004, while 3000 comes back unchanged.
        assertEquals(3004, VRTypes.getNewEventType(30014));
        assertEquals(3000, VRTypes.getNewEventType(3000));

        List<String> calls = new ArrayList<>();
        IVROverlayCameraApi.Stub camera = new IVROverlayCameraApi.Stub() {
            @Override
            public void setParameter(Bundle param) {
                // Records the alpha value, or null when the bundle arrives as null.
                calls.add("setParameter " + (param == null ? null : param.getFloat("alpha")));
            }

            @Override
            public void show() {
                calls.add("show");
            }

            @Override
            public void hide() {
                calls.add("hide");
            }
        };
        // A caller in another process: its binder knows no local interface, so calls take the proxy.
        IVROverlayCameraApi remote = IVROverlayCameraApi.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards each parcel to the stub's transact, so the call is marshalled by the
                // proxy and unmarshalled by the stub.
                return camera.transact(code, data, reply, flags);
            }
        });
        Bundle param = new Bundle();
        param.putFloat("alpha", 0.5f);
        remote.setParameter(param);
        // A null bundle crosses the binder and arrives as null.
        remote.setParameter(null);
        remote.show();
        remote.hide();
        assertEquals("[setParameter 0.5, setParameter null, show, hide]", calls.toString());
    }
}
