/*
 * Exercises UnityAdaptActivity and HomeKeyService, with the native CallbackAdapt calls recorded by
 * ShadowCallbackAdapt. It covers lifecycle forwarding to listeners, USB device detection by id,
 * the permission flow, the no-device and unknown-error dialogs, UVC camera preview frames, key
 * state, home-key broadcasts, token broadcasts to Unity, and the crash handler's toast. setUp
 * clears the recorded calls, the checkError answer, killed-process records and
 * HomeKeyService.instance, and declares USB host support. Devices are added to the shadow
 * UsbManager and permission answers are sent as broadcasts, each followed by idling the main
 * looper so receivers run before the assertions.
 */
package com.selvalix.unityadapt;

import static com.selvalix.TestSupport.unityMessages;
import static com.selvalix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.selvalix.accounts.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The game's C# part and the system's part (devices, broadcasts, surfaces, keys) are played by the test. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdaptActivityTest {
    /**
     * Vendor id given to every plugged-in device; the activity is expected to report it back as
     * VendorId.
     */
    private static final int VID = 0x2BC5;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowCallbackAdapt.calls.clear();
        ShadowCallbackAdapt.checkError = 0;
        // Cleared so that exited() reports only process kills from this test.
        ShadowProcess.clearKilledProcesses();
        // A test below relies on HomeKeyService.instance being null once the activity is gone, so
        // this static is reset before each test.
        HomeKeyService.instance = null;
        // Declares USB host support on the shadow package manager before any activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    /**
     * Builds a UsbDevice with the fixed vendor id and the given product id. address picks the
     * device path and serial (address 1 gives sn1), and the device is registered without
     * permission already granted.
     */
    private UsbDevice plugIn(int productId, int address) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + address, VID, productId, 0, 0, 0,
                "Selvalix", "sensor", "1.0", new UsbConfiguration[0], "sn" + address,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "sn" + address;
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The system's answer to a USB permission request. */
    private void answerPermission(UsbDevice device, boolean granted) {
        // The action is the package name plus .USB_PERMISSION. Idling the main looper delivers the
        // broadcast before the caller asserts.
        app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean exited() {
        // The activity exits by killing its own process, which Robolectric records rather than
        // performs.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void startPassesLifecycleToListenersStartsHomeKeyServiceAndShowsNoDevice() {
        List<String> events = new ArrayList<>();
        ActivityController<UnityAdaptActivity> controller = Robolectric.buildActivity(UnityAdaptActivity.class);
        // Listeners are registered before setup so they also see create and postCreate; each
        // callback logs its name to events.
        controller.get().RegMainActivityListeners(new MainActivityListener() {
            public void onPostCreate(Bundle savedInstanceState) { events.add("postCreate"); }
            public void onCreate(Bundle savedInstanceState) { events.add("create"); }
            public void onResume() { events.add("resume"); }
            public void onPause() { events.add("pause"); }
            public void onDestroy() { events.add("destroy"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
        });
        UnityAdaptActivity activity = controller.setup().get();
        // Called directly, as the system would call it when a started activity returns.
        activity.onActivityResult(0, 0, null);
        controller.pause().stop().destroy();
        // The expected order is create, postCreate, resume, the result, pause, destroy; stop has
        // no listener callback.
        assertEquals(Arrays.asList("create", "postCreate", "resume", "result 0", "pause", "destroy"), events);

        // Starting the activity also starts HomeKeyService, and with no device present it shows
        // the no-device dialog.
        assertEquals(HomeKeyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("检测不到Acme3D体感摄像头，请插入!", shadowOf(dialog).getMessage());
    }

    @Test
    public void devicesAreFoundByTheirIds() {
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        // With nothing plugged in, all three lookups give false or 0.
        assertFalse(activity.HasSelvalixDevice());
        assertEquals(0, activity.GetCurSensorType());
        assertEquals(0, activity.GetCurUVCType());

        // The devices are plugged in after start, so the lookups read the current device list on
        // each call: product 0x0402 gives sensor type 2, and 0x0501 gives UVC type 1.
        plugIn(0x0402, 1);
        plugIn(0x0501, 2);
        assertTrue(activity.HasSelvalixDevice());
        assertEquals(2, activity.GetCurSensorType());
        assertEquals(1, activity.GetCurUVCType());
    }

    @Test
    public void aGrantedDeviceIsRecordedAndStartsTheNativeSide() {
        // A sensor present at start makes the activity request the camera runtime permission and
        // skip the no-device dialog.
        UsbDevice sensor = plugIn(0x0402, 1);
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A granted answer records the device's vendor and product ids and calls the native init
        // once. A later refusal for the same device kills the process.
        answerPermission(sensor, true);
        assertEquals(VID, activity.VendorId);
        assertEquals(0x0402, activity.ProductId);
        assertEquals(Arrays.asList("init"), ShadowCallbackAdapt.calls);
        assertFalse(exited());

        answerPermission(sensor, false);
        assertTrue(exited());
    }

    @Test
    public void noDeviceDialogOkRequestsOnceADeviceIsThere() {
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With still no device, OK leaves the dialog showing. Once a device is plugged in, OK
        // dismisses the dialog and requests permission, and the grant records product 0x0401.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        UsbDevice sensor = plugIn(0x0401, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        answerPermission(sensor, true);
        assertEquals(0x0401, activity.ProductId);
    }

    @Test
    public void anUnknownLibraryErrorShowsADialogWhoseOkExits() {
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        // -1 is the unknown-error answer defined in ShadowCallbackAdapt; requestGrant then shows
        // the error dialog, and its OK kills the process.
        ShadowCallbackAdapt.checkError = -1;
        activity.requestGrant();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SDK 出现未知错误！！！", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exited());
    }

    @Test
    public void uvcCameraPreviewHandsFramesToTheNativeSide() {
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        // CreateUVCCameraByString takes a width and height separated by a comma: 640x480 is
        // rejected with 0, while 640,480 is accepted with 1 and stored in the static UVCWidth and
        // UVCHeight.
        assertEquals(0, activity.CreateUVCCameraByString("640x480"));
        assertEquals(1, activity.CreateUVCCameraByString("640,480"));
        assertEquals(640, UnityAdaptActivity.UVCWidth);
        assertEquals(480, UnityAdaptActivity.UVCHeight);

        // Starting the preview posts work to the main looper, hence the idle. The camera then gets
        // four callback buffers of one NV21 frame each, width times height times 3/2 bytes, which
        // is 460800 for 640x480.
        activity.StartPreview();
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = activity.m_NV21CameraHelper.mCamera.camera;
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        assertEquals(4, buffers.size());
        assertEquals(640 * 480 * 3 / 2, buffers.get(0).length);

        // the system's part: the preview surface comes up, then a frame arrives
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The preview's SurfaceView is the last child added to the content view.
        SurfaceView surface = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
        // Robolectric never creates the surface by itself, so each registered callback is told
        // that it was created, and that starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(shadowOf(camera).isPreviewing());
        byte[] frame = buffers.get(0);
        // Delivering one buffer hands its 460800 bytes to the native side, and the buffer is added
        // back, so five have now been added.
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Arrays.asList("UpdateJAVANV21Buffer 460800"), ShadowCallbackAdapt.calls);
        assertEquals(5, shadowOf(camera).getAddedCallbackBuffers().size());

        // a second start before a stop: the first camera and its view go
        activity.StartPreview();
        // A second StartPreview without a StopPreview releases the first camera and replaces its
        // SurfaceView, leaving one in the content view. The new camera is read for the stop that
        // follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, surfaceViews(content));
        camera = activity.m_NV21CameraHelper.mCamera.camera;

        // StopPreview releases the current camera and sets the helper to null.
        activity.StopPreview();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.m_NV21CameraHelper);
    }

    /**
     * Counts the direct children of group that are SurfaceViews; nested ones are not counted.
     */
    private static int surfaceViews(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            count += group.getChildAt(i) instanceof SurfaceView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void keyStatesFollowDispatchedKeys() {
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        // GetIsKeyCodeDown is static and follows the last dispatched action for that key code:
        // down after ACTION_DOWN, up after ACTION_UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(UnityAdaptActivity.GetIsKeyCodeDown(KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(UnityAdaptActivity.GetIsKeyCodeDown(KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void homeKeyReachesTheNativeSideAndTheServiceStopsWithoutTheActivity() {
        Robolectric.setupActivity(UnityAdaptActivity.class);
        // The service is created explicitly while the activity is alive.
        ServiceController<HomeKeyService> service = Robolectric.buildService(HomeKeyService.class).create();
        // A close-system-dialogs broadcast with reason homekey and a SendHotKey with specialKey 3
        // each reach the native homeKeyDown, while specialKey 1 does not, giving two calls.
        app.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey"));
        app.sendBroadcast(new Intent("com.android.sky.SendHotKey").putExtra("specialKey", 3));
        app.sendBroadcast(new Intent("com.android.sky.SendHotKey").putExtra("specialKey", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("homeKeyDown", "homeKeyDown"), ShadowCallbackAdapt.calls);
        service.destroy();
        // A service created while the activity exists keeps running.
        assertFalse(shadowOf(Robolectric.buildService(HomeKeyService.class).create().get()).isStoppedBySelf());

        // With both statics cleared, as when no activity exists, a newly created service stops
        // itself.
        UnityAdaptActivity.m_Instance = null;
        HomeKeyService.instance = null;
        HomeKeyService orphan = Robolectric.buildService(HomeKeyService.class).create().get();
        assertTrue(shadowOf(orphan).isStoppedBySelf());
    }

    @Test
    public void tokenRequestIsBroadcastAndTheReplyReachesUnity() throws Exception {
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        // GetToken sends a selvalix_account_request broadcast. The reply comes back as a
        // selvalix_account_receiver broadcast with token and username extras, and it becomes
        // LoginResult JSON for Unity.
        activity.GetToken();
        assertEquals("selvalix_account_request", shadowOf(app).getBroadcastIntents().get(0).getAction());

        app.sendBroadcast(new Intent("selvalix_account_receiver").putExtra("token", "t1").putExtra("username", "yuri"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = unityMessages();
        String last = messages.get(messages.size() - 1);
        assertTrue(last.startsWith("SelvalixPayRoot.LoginResult: "));
        JSONObject reply = new JSONObject(last.substring("SelvalixPayRoot.LoginResult: ".length()));
        assertEquals("t1", reply.getString("token"));
        assertEquals("yuri", reply.getString("username"));
    }

    @Test
    public void macAndSdkVersionComeFromTheDevice() {
        UnityAdaptActivity activity = Robolectric.setupActivity(UnityAdaptActivity.class);
        // The MAC comes from Util.getMac, and the SDK version is the API level Robolectric runs
        // at, 35 here.
        assertEquals(Util.getMac(), activity.GetMacAddress());
        assertEquals(35, activity.GetSDKVersion());
    }

    @Test
    public void anUncaughtExceptionIsShownAsAToast() throws Exception {
        Robolectric.setupActivity(UnityAdaptActivity.class);
        // An exception on another thread goes to CrashHandler, which stores the exception's string
        // and later toasts it with a prefix. join ensures the handler has run before exceptionInfo
        // is read, and the toast is awaited.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertEquals("java.lang.IllegalStateException: boom", CrashHandler.exceptionInfo);
        waitFor(() -> ("UnityAdapt handleException Ex:" + CrashHandler.exceptionInfo).equals(ShadowToast.getTextOfLatestToast()));
    }
}
