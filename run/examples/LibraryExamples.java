/*
 * Three Robolectric test methods that exercise small libraries and print what they return, without
 * assertions. tools reads and writes VRData settings through the content resolver, calls the tools
 * Utils helpers, and draws DividerItemDecoration on a laid-out RecyclerView. sdk converts
 * VRInputId and VRTypes values, passes one through a Parcel, and calls an AIDL interface through a
 * proxy. oemData puts rows through StandIns and reads and writes them with an OEMData subclass.
 */
package examples;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayCameraApi;
import com.htc.vr.sdk.overlay.VRTypes;
import com.htc.vr.tools.R;
import com.htc.vr.tools.Utils;
import com.htc.vr.tools.VRData;
import com.htc.vr.tools.view.DividerItemDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import standin.StandIns;
import vive.wave.vr.oem.lib.OEMData;

/** One short use of each small library the app carries; each prints what it got. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExamples {

    @Test
    public void tools() {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        System.out.println("== com.htc.vr.tools");
        // developer_mode is read, set with putBoolean (whose return is printed as the updated row
        // count), then read again, so the output shows the change.
        System.out.println("  VRData developer_mode = " + VRData.getBoolean(cr, VRData.System.URI, "developer_mode"));
        System.out.println("  VRData.putBoolean(developer_mode, true) updated "
                + VRData.putBoolean(cr, VRData.System.URI, "developer_mode", true) + " row(s); now "
                + VRData.getBoolean(cr, VRData.System.URI, "developer_mode"));
        System.out.println("  VRData system_overlay_duration = " + VRData.getInt(cr, VRData.System.URI, "system_overlay_duration"));
        System.out.println("  Utils.getArrayString = " + Utils.getArrayString(new float[]{1.5f, 2f})
                + "; getBitValue(5, 2) = " + Utils.getBitValue(5, 2) + "; setMaskFromId(3) = " + Utils.setMaskFromId(3));
        // Hands getIntFields every public field of R.styleable, obtained by reflection, together
        // with the prefix "RecyclerView_".
        System.out.println("  Utils.getIntFields(R.styleable, \"RecyclerView_\") = "
                + Utils.getIntFields(R.styleable.class.getFields(), "RecyclerView_"));

        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The adapter makes three TextViews of MATCH_PARENT width and a fixed 40 px height, and on
        // bind labels each with its position.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView v = new TextView(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // view.
                return new RecyclerView.ViewHolder(v) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.addItemDecoration(new DividerItemDecoration(app));
        // Measuring with EXACTLY specs fixes the list at 200 by 300 px. layout then runs the
        // LinearLayoutManager, which creates and binds the visible children. Before these calls
        // the list has no children, so getChildCount and the drawing below depend on them.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 300);
        System.out.println("  DividerItemDecoration (theme's listDivider) on a RecyclerView of "
                + list.getChildCount() + " items 40 px high, drawn:");
        // Only drawRect(RectF, Paint) is overridden, so each rectangle drawn through that overload
        // is printed, and drawing through any other call, such as the items' text, is not.
        list.draw(new Canvas() {
            @Override
            public void drawRect(RectF r, Paint paint) {
                System.out.println("    divider rect " + r.toShortString());
            }
        });
    }

    @Test
    public void sdk() throws Exception {
        System.out.println("== com.htc.vr.sdk");
        System.out.println("  VRInputId.getInputIdsFromFlags(0x31) = " + VRInputId.getInputIdsFromFlags(0x31)
                + "; intToEnum(16) = " + VRInputId.intToEnum(16) + "; contains(3) = " + VRInputId.contains(3));
        // After writing, the data position is reset to 0 so that CREATOR reads from the start
        // instead of from past the written data; recycle returns the parcel to the pool.
        Parcel p = Parcel.obtain();
        VRInputId.Trigger.writeToParcel(p, 0);
        p.setDataPosition(0);
        System.out.println("  VRInputId.Trigger through a parcel = " + VRInputId.CREATOR.createFromParcel(p));
        p.recycle();
        System.out.println("  VRTypes.getInputIdsFromFlags(DefaultFlag) = " + VRTypes.getInputIdsFromFlags(VRTypes.DefaultFlag)
                + "; getNewEventType(200) = " + VRTypes.getNewEventType(200)
                + "; getNewEventType(30014) = " + VRTypes.getNewEventType(30014));

        // A camera overlay serves IVROverlayCameraApi; the caller in another process reaches it through
        // a binder that answers no local interface, so its calls go through the proxy and onTransact.
        IVROverlayCameraApi.Stub camera = new IVROverlayCameraApi.Stub() {
            @Override
            public void setParameter(Bundle param) {
                System.out.println("  camera overlay: setParameter " + (param == null ? null : "alpha=" + param.getFloat("alpha")));
            }

            @Override
            public void show() {
                System.out.println("  camera overlay: show");
            }

            @Override
            public void hide() {
                System.out.println("  camera overlay: hide");
            }
        };
        // Forwarding to camera.transact, rather than handing back camera itself, makes every call
        // write its arguments into a Parcel and read them back, as happens between processes.
        IVROverlayCameraApi remote = IVROverlayCameraApi.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                // The Stub's transact calls its onTransact, which reads the call code and the
                // arguments and invokes the matching override above.
                return camera.transact(code, data, reply, flags);
            }
        });
        Bundle param = new Bundle();
        param.putFloat("alpha", 0.5f);
        // The proxy writes a marker for null in place of a Bundle, so the second call reaches
        // setParameter with null and prints "null". The first call's bundle is rebuilt from the
        // parcel with alpha 0.5.
        remote.setParameter(param);
        remote.setParameter(null);
        remote.show();
        remote.hide();
    }

    @Test
    public void oemData() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The rows below are put through standIns.oem, so StandIns is installed first.
        StandIns standIns = StandIns.install(RuntimeEnvironment.getApplication());
        // The OEM service's config rows (type 1 string, 2 int, 3 boolean) in its oem_data provider.
        standIns.oem.put("system", OEMData.System.PROJECT_NAME, "demo", 1);
        standIns.oem.put("system", OEMData.System.PSENSOR_DURATION, "3000", 2);
        standIns.oem.put("system", OEMData.System.KIOSK_MODE, "false", 3);
        standIns.oem.put("notification", OEMData.Notification.PACKAGE_NAME_LIST, "", 1);
        // A user of the library names the table each key lives in.
        OEMData data = new OEMData() {
            {
                URIResolvingMap = new HashMap<>();
                // Inside the subclass, System and Notification name OEMData's nested types, which
                // the subclass inherits, not java.lang.System.
                for (String key : new String[]{System.PROJECT_NAME, System.PSENSOR_DURATION, System.KIOSK_MODE})
                    URIResolvingMap.put(key, Uri.parse("content://oem_data/system"));
                URIResolvingMap.put(Notification.PACKAGE_NAME_LIST, Uri.parse("content://oem_data/notification"));
                URIResolvingMap.put("all", Uri.parse("content://oem_data/all"));
            }
        };
        java.lang.System.out.println("== vive.wave.vr.oem.lib.OEMData through content://oem_data");
        // Each getter matches the type its row was put with above: string for the project name,
        // int for the duration, boolean for kiosk mode.
        java.lang.System.out.println("  getString(projectName) = " + data.getString(cr, OEMData.System.PROJECT_NAME)
                + "; getInt(psensor_duration) = " + data.getInt(cr, OEMData.System.PSENSOR_DURATION)
                + "; getBoolean(kiosk_mode) = " + data.getBoolean(cr, OEMData.System.KIOSK_MODE));
        java.lang.System.out.println("  putInt(psensor_duration, 5000) updated " + data.putInt(cr, OEMData.System.PSENSOR_DURATION, 5000)
                + " row(s); putBoolean(kiosk_mode, true) updated " + data.putBoolean(cr, OEMData.System.KIOSK_MODE, true));
        // The array is written and read back in one statement, so the output shows the round trip;
        // Arrays.toString prints it element by element.
        java.lang.System.out.println("  putStringArray(package_name_list, [a.b, c.d]) updated "
                + data.putStringArray(cr, OEMData.Notification.PACKAGE_NAME_LIST, new String[]{"a.b", "c.d"})
                + " row(s); getStringArray = " + Arrays.toString(data.getStringArray(cr, OEMData.Notification.PACKAGE_NAME_LIST)));
        // deepToString also prints any arrays nested inside the returned Object array.
        java.lang.System.out.println("  getAllKeys = " + Arrays.deepToString(data.getAllKeys(cr)));
        java.lang.System.out.println("  getAllData = " + data.getAllData(cr));
        // no_such_key has no entry in URIResolvingMap, so these two calls show what the library
        // returns when a key has no table.
        java.lang.System.out.println("  unmapped key: getInt = " + data.getInt(cr, "no_such_key")
                + ", putString = " + data.putString(cr, "no_such_key", "x"));
    }
}
