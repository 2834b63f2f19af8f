/*
 * Feeds CameraX frames to an ML Kit barcode scanner and reports each decoded raw value to a
 * listener. analyze wraps the frame with its rotation and starts an asynchronous scan. The frame
 * is kept in a field so the completion callback can close it, and closing it lets CameraX deliver
 * the next frame.
 */
package de.velnerex.crm.module.session.qrScan;

import android.annotation.SuppressLint;
import android.media.Image;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

public class CodeScanImageAnalyzer implements ImageAnalysis.Analyzer {

    /**
     * Frame currently being scanned; it is set in analyze and closed and cleared when the scan
     * completes.
     */
    private ImageProxy mImageProxy;
    private final CodeScanFoundListener mListener;
    private final BarcodeScannerOptions mBarcodeScannerOptions;

    public CodeScanImageAnalyzer(CodeScanFoundListener listener, BarcodeScannerOptions optionsConfiguration) {
        mListener = listener;
        mBarcodeScannerOptions = optionsConfiguration;
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        mImageProxy = imageProxy;
        // getImage can return null, and in that case no scan is started.
        @SuppressLint("UnsafeOptInUsageError") Image image = imageProxy.getImage();
        if (image != null) {
            // Passing the rotation lets ML Kit decode codes from a sensor frame that is not
            // upright.
            InputImage inputImage = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());

            evaluateScannedQrCode(inputImage);
        }
    }

    private void evaluateScannedQrCode(InputImage inputImage) {

        if (mBarcodeScannerOptions == null) {
            Log.e(CodeScanImageAnalyzer.class.getName(), "BarcodeScannerOptions are null, fallback to default Barcode.FORMAT_ALL_FORMATS");
        }
        // A new scanner client is created for each frame and closed on completion. Null options
        // fall back to all formats.
        BarcodeScanner scanner = BarcodeScanning.getClient(mBarcodeScannerOptions != null ? mBarcodeScannerOptions : new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build());

        scanner.process(inputImage)
                .addOnSuccessListener(barcodes -> {
                    // One frame can hold several codes, so the listener may be called more than
                    // once per frame, and not at all when none are found.
                    for (Barcode barcode : barcodes) {
                        mListener.onCodeFound(barcode.getRawValue());
                    }
                })
                .addOnFailureListener(e -> Log.e(CodeScanImageAnalyzer.class.getName(), "Failed to get image " + e.getLocalizedMessage()))
                .addOnCompleteListener(listener -> {
                    // release the frame so the camera can deliver the next one
                    scanner.close();
                    // Clearing the field after closing marks the frame as released.
                    if (mImageProxy != null) {
                        mImageProxy.close();
                        mImageProxy = null;
                    }
                });
    }
}
