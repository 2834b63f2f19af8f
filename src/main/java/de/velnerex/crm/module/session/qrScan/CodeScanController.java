/*
 * Gathers the CameraX and ML Kit setup a scanning screen needs. The constructor requests the
 * process camera provider future at once, and initializeProcessCameraProvider later waits on it.
 * Separate factory methods build the preview tied to a PreviewView, a back-lens camera selector
 * and an image analysis use case. Static methods return scanner options limited to QR, Data
 * Matrix, common linear barcodes or all formats.
 */
package de.velnerex.crm.module.session.qrScan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;

import java.util.concurrent.ExecutionException;

public class CodeScanController {
    /**
     * Future started in the constructor and shared by initializeProcessCameraProvider and
     * getCameraProvider, so both hand out the same provider.
     */
    private final ListenableFuture<ProcessCameraProvider> mCameraProvider;

    public CodeScanController(Context context) {
        mCameraProvider = ProcessCameraProvider.getInstance(context);
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it starts the
     * system request and returns false, and the outcome arrives in the activity's permission
     * result callback under the given request code.
     */
    public boolean checkCameraPermission(Activity activity, int REQUEST_CAMERA_PERMISSION) {

        if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return false;
        }
        return true;
    }

    public ProcessCameraProvider initializeProcessCameraProvider(Context context) {

        ProcessCameraProvider cameraProvider = null;

        try {
            // get() blocks the calling thread until the provider is ready. On failure a toast is
            // shown and null is returned, so callers must check for null.
            cameraProvider = mCameraProvider.get();
        } catch (ExecutionException | InterruptedException e) {
            Toast.makeText(context, "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return cameraProvider;
    }

    public Preview initializeCameraPreview(PreviewView previewView) {

        // COMPATIBLE mode makes the view render through a TextureView instead of a SurfaceView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        Preview preview = new Preview.Builder().build();
        // Connects the preview stream to the view's surface, so frames appear once the use case is
        // bound.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        return preview;
    }

    public CameraSelector initializeCameraSelector() {
        return new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
    }

    public ImageAnalysis initializeImageAnalysis() {
        // Keeping only the latest frame drops frames that arrive while the analyzer still holds
        // one, so a slow scan does not build a backlog.
        return new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
    }

    public ListenableFuture<ProcessCameraProvider> getCameraProvider() {
        return mCameraProvider;
    }

    /**
     * Accepts QR codes only.
     *
     * @return BarcodeScannerOptions
     */
    public static BarcodeScannerOptions getQRCodeFormatOptions() {
        return new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
    }

    public static BarcodeScannerOptions getDataMatrixCodeFormatOptions() {
        return new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX)
                .build();
    }

    /**
     * Nine linear formats: Code 128, Code 39, Code 93, Codabar, EAN-13, EAN-8, ITF, UPC-A and
     * UPC-E; QR and Data Matrix are excluded.
     */
    public static BarcodeScannerOptions getBarCodeFormatOptions() {
        return new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_CODE_93,
                        Barcode.FORMAT_CODABAR,
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_ITF,
                        Barcode.FORMAT_UPC_A,
                        Barcode.FORMAT_UPC_E)
                .build();
    }

    /**
     * The same format set that CodeScanImageAnalyzer falls back to when it is given null options.
     */
    public static BarcodeScannerOptions getAllFormatOptions() {
        return new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build();
    }

}
