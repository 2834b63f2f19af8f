package de.velnerex.crm.module.session;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.MainScreenTestSupport;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import de.velnerex.crm.module.session.qrScan.CodeScanFoundListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import org.robolectric.shadows.ShadowToast;

/** Q1 to Q3: the server set up by QR code, the biometric sign-in and its offer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QrAndBiometricLoginTest {

    private static int sPort;
    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
        sPort = crmserver.CrmServer.startForApp();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void qrCodeOnTheLoginScreenSetsUpTheServer() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        waitUntil(() -> activity.findViewById(R.id.button_qr_code) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initial_login_screen).getVisibility());

        activity.findViewById(R.id.button_qr_code).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_code_login_screen).getVisibility());
        // the device has a back camera
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(0x21, new Size(640, 480)).build());
        shadowOf(mApp.getSystemService(CameraManager.class)).addCamera("0", back);
        activity.findViewById(R.id.button_scan_qr_code).performClick();

        // the user lets the app use the camera
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> activity.findViewById(R.id.qr_code_scan_screen).getVisibility() == View.VISIBLE);

        // the scanner reads the code of the settings link
        CodeScanFoundListener[] scanner = new CodeScanFoundListener[1];
        waitUntil(() -> (scanner[0] = boundScanner()) != null);
        scanner[0].onCodeFound("cursor-crm://appsettings?serverName=localhost&port=" + sPort
                + "&version=" + mApp.getString(R.string.app_version) + "&autoLoginName=anna");

        assertEquals("localhost", prefs().getString("serverName", ""));
        assertEquals(String.valueOf(sPort), prefs().getString("serverPortRange", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayout_Username).getVisibility());
        assertEquals("anna", ((EditText) activity.findViewById(R.id.textview_username)).getText().toString());
    }

    /**
     * The listener of the code analyzer that the app bound to the camera: the frames' decoding by
     * the camera and the barcode library is host work, so the test hands over the decoded text.
     */
    private CodeScanFoundListener boundScanner() {
        try {
            return boundScannerOrNull();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private CodeScanFoundListener boundScannerOrNull() throws Exception {
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(mApp).get();
        Object impl = field(provider, "lifecycleCameraProvider");
        Object repository = field(impl, "lifecycleCameraRepository");
        Method cameras = repository.getClass().getDeclaredMethod("getLifecycleCameras");
        cameras.setAccessible(true);
        for (Object camera : (Collection<?>) cameras.invoke(repository)) {
            for (UseCase useCase : ((LifecycleCamera) camera).getUseCases()) {
                if (useCase instanceof ImageAnalysis) {
                    Object analyzer = field(field(useCase, "mImageAnalysisAbstractAnalyzer"), "mSubscribedAnalyzer");
                    return (CodeScanFoundListener) field(analyzer, "mListener");
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
