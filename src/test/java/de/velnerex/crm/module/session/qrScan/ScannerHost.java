package de.velnerex.crm.module.session.qrScan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * The device side of a code scan: a back camera for CameraX to bind, and the hand-over of a
 * decoded code to the listener of the analyzer that the app bound (the frames and their decoding
 * by the barcode library are the host's work).
 */
public final class ScannerHost {

    private ScannerHost() {
    }

    /** Gives the device a back camera (YUV frames and still pictures, 640 x 480). */
    public static void installBackCamera(Context context) {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // 0x21 is the internal format of still pictures (BLOB)
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(0x21, new Size(640, 480)).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);
    }

    /** The listener of the code analyzer bound to the camera, or null while none is bound. */
    public static CodeScanFoundListener boundScanner(Context context) {
        try {
            ProcessCameraProvider provider = ProcessCameraProvider.getInstance(context).get();
            Object repository = field(field(provider, "lifecycleCameraProvider"), "lifecycleCameraRepository");
            Method cameras = repository.getClass().getDeclaredMethod("getLifecycleCameras");
            cameras.setAccessible(true);
            for (Object camera : (Collection<?>) cameras.invoke(repository)) {
                for (UseCase useCase : ((LifecycleCamera) camera).getUseCases()) {
                    if (useCase instanceof ImageAnalysis) {
                        Object analyzer = field(field(useCase, "mImageAnalysisAbstractAnalyzer"), "mSubscribedAnalyzer");
                        return analyzer == null ? null : (CodeScanFoundListener) field(analyzer, "mListener");
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
