/*
 * Scans a QR code, barcode or data-matrix code with the back camera and sends the result to the
 * field that opened the scan. onViewCreated checks the camera permission with request code 10.
 * When it is granted the camera starts at once; otherwise onRequestPermissionsResult starts it
 * after the grant. startCamera waits for the camera provider, then binds the preview and the image
 * analysis to this fragment's lifecycle, using options chosen from the codeScanType argument. The
 * first detected code unbinds the camera, selects the target tab and publishes a ValueChangeEvent.
 * mIsApplied keeps later detections from applying again.
 */
package de.velnerex.crm.module.entity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.command.LevelContainerTabSelectionCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.FieldScanView;
import de.velnerex.crm.module.entity.field.ValueChangeEvent;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.module.session.parcelable.metadata.CodeScanType;
import de.velnerex.crm.module.session.qrScan.CodeScanController;
import de.velnerex.crm.module.session.qrScan.CodeScanFoundListener;
import de.velnerex.crm.module.session.qrScan.CodeScanImageAnalyzer;

/**
 * Fragment that scans a code with the camera and emits the scanned value
 * as {@link ValueChangeEvent} for the source field.
 */
public class CodeScanViewLevelFragment extends AbstractLevelFragment {

    /**
     * Reset each time the preview is bound, and set by the first applied code.
     */
    private boolean mIsApplied;
    private CodeScanController mScanController;

    /**
     * fragmentTag is stored as a string. The scan type is stored by enum name and parsed back with
     * valueOf in bindCameraPreview.
     */
    public static CodeScanViewLevelFragment newInstance(AttributeMetaDataParcelable pAttributeMetaData, String pSourceTag, int pFragmentTag, boolean pIsTextField, CodeScanType pType) {
        CodeScanViewLevelFragment fragment = new CodeScanViewLevelFragment();
        Bundle args = new Bundle();
        args.putString("sourceTag", pSourceTag);
        args.putString("fragmentTag", String.valueOf(pFragmentTag));
        args.putParcelable("attributeMetadata", pAttributeMetaData);
        args.putBoolean("isTextField", pIsTextField);
        args.putString("codeScanType", pType.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_scan_qr_code, pContainer, false);
    }

    @Override
    public void onViewCreated(@NonNull View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);
        mScanController = new CodeScanController(requireContext());


        // The same request code 10 is matched in onRequestPermissionsResult to start the camera
        // once permission is granted.
        boolean hasCameraPermission = mScanController.checkCameraPermission(requireActivity(), 10);

        if (hasCameraPermission)
        {
            startCamera(mScanController);
        }

    }

    void startCamera(@NonNull CodeScanController pController)
    {
        // The listener runs on the main thread once the provider is ready. If initialisation
        // returns null, nothing is bound and no scan happens.
        pController.getCameraProvider().addListener(
                () -> {
                    ProcessCameraProvider cameraProvider = pController.initializeProcessCameraProvider(getContext());
                    if(cameraProvider != null)
                    {
                        bindCameraPreview(cameraProvider, pController);
                    }
                },
                ContextCompat.getMainExecutor(requireContext())
        );
    }

    /**
     * Initializes the camera preview and associates it with the provided
     * {@link ProcessCameraProvider} and provider controller.
     *
     *
     * @param pCameraProvider The provider used for camera lifecycle management.
     * @param pProviderController  The custom controller that manages camera-related operations
     *                            and handles camera permissions.
     */
    private void bindCameraPreview(
            @NonNull ProcessCameraProvider pCameraProvider,
            @NonNull CodeScanController pProviderController)
    {
        Preview cameraPreview = pProviderController.initializeCameraPreview(getView().findViewById(R.id.qr_code_scan_preview));
        CameraSelector backCamera = pProviderController.initializeCameraSelector();
        ImageAnalysis imageAnalyzer = pProviderController.initializeImageAnalysis();

        BarcodeScannerOptions allFormatOptions = CodeScanController.getAllFormatOptions();

        // Arguments are always set by newInstance; the all-formats fallback applies only when they
        // are absent.
        BarcodeScannerOptions options = getArguments() != null
                                        ? resolveCodeScanOptions(CodeScanType.valueOf(getArguments().getString("codeScanType")))
                                        : allFormatOptions;
        mIsApplied = false;

        imageAnalyzer.setAnalyzer(ContextCompat.getMainExecutor(requireContext()), new CodeScanImageAnalyzer(new CodeScanFoundListener()
        {
            @Override
            public void onCodeFound(String code)
            {
                // Unbinding happens on every callback, but the code is applied only on the first
                // one.
                pCameraProvider.unbindAll();
                if(!mIsApplied)
                {
                    mIsApplied = true; // ensure not to execute actions several times
                    applyScannedCode(code);
                }
            }
            @Override
            public void codeNotFound()
            {
                Log.d(FieldScanView.class.getName(), "Code not fund, keep trying....");
            }
        }, options));

        // Using this fragment as the lifecycle owner ties the camera use cases to the fragment's
        // lifecycle.
        pCameraProvider.bindToLifecycle(this, backCamera, imageAnalyzer, cameraPreview);
    }

    /**
     * Resolves the appropriate {@link BarcodeScannerOptions} based on the provided
     * {@link CodeScanType}.
     *
     * @param pScanType The type of scan (QR, BARCODE, or DATA_MATRIX)
     *                  for which the barcode scanning options are needed.
     * @return Corresponding {@link BarcodeScannerOptions} based on the input {@code pScanType}.
     *         Defaults to {@link CodeScanController#getAllFormatOptions()} if the scan type is not recognized.
     */
    @NonNull
    private BarcodeScannerOptions resolveCodeScanOptions(@NonNull CodeScanType pScanType)
    {
        // Any scan type other than the three listed falls back to all formats.
        switch (pScanType)
        {
            case QR:
                return CodeScanController.getQRCodeFormatOptions();
            case BARCODE:
                return CodeScanController.getBarCodeFormatOptions();
            case DATA_MATRIX:
                return CodeScanController.getDataMatrixCodeFormatOptions();
            default:
                return CodeScanController.getAllFormatOptions();
        }
    }

    @Override
    public Drawable getLevelIcon(@NonNull Context pContext) {
        // Resolves the drawable by name, "ic_" plus "code_field". getIdentifier returns 0 when no
        // such drawable exists.
        return ContextCompat.getDrawable(pContext, getResources().getIdentifier("ic_" + AttributeType.CODE_FIELD.name().toLowerCase(), "drawable", getContext().getPackageName()));
    }

    @Override
    public String getDisplayName(@NonNull Context pContext) {
        return pContext.getString(R.string.scanCodeView_title);
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY;
    }

    /**
     * Processes the scanned code by applying relevant value changes and executing necessary commands.
     *
     * @param pCode The scanned code that is applied to the
     *              associated field or entity.
     */
    private void applyScannedCode(@NonNull String pCode)
    {
        Bundle args = getArguments();
        AttributeMetaDataParcelable attributeMetaData = args.getParcelable("attributeMetadata");
        boolean isTextField = args.getBoolean("isTextField");

        String codeValue = pCode;
        if(isTextField)
        {
            // For text fields, line breaks are dropped, so "AB\n12" becomes "AB12".
            codeValue = codeValue.replace("\n", "");
        }

        // execute command initiated with setting the tab position of the targeted entry level container
        executeCommand(new LevelContainerTabSelectionCommand(this, getRetainedVO().mLevelContainerFragment));

        // set the ValueChangeEvent
        AttributeValueStringParcelable value = new AttributeValueStringParcelable();
        value.value = codeValue;
        // The sourceTag from newInstance identifies the field that receives the value.
        final ValueChangeEvent event = new ValueChangeEvent(args.getString("sourceTag"), attributeMetaData, value, isTextField);
        DefaultObservable.getInstance().handleValueChange(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10)
        {
            // Only the first grant result is checked. The controller is created again if it was
            // never built, for example when the view was recreated.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if(mScanController == null)
                {
                    mScanController = new CodeScanController(requireContext());
                }
                startCamera(mScanController);
            }
        }
    }
}
