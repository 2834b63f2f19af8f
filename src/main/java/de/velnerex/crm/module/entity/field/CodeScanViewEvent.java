/*
 * Holds one code-scan request as fixed values set at construction: the scan type, the attribute
 * metadata, the source fragment tag and whether it came from a button field.
 */
package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.CodeScanType;

public class CodeScanViewEvent {

    private final AttributeMetaDataParcelable mAmd;
    private final String mSourceFragmentTag;
    private final boolean mIsButtonField;
    private final CodeScanType mCodeType;

    /**
     * The scan type comes first here, although it is the last field stored.
     */
    public CodeScanViewEvent(CodeScanType codeType, AttributeMetaDataParcelable amd, String fragmenttag, boolean buttonField){
        mAmd = amd;
        mSourceFragmentTag = fragmenttag;
        mIsButtonField = buttonField;
        mCodeType = codeType;
    }

    public AttributeMetaDataParcelable getAmd(){ return mAmd; }
    public String getFragmentTag(){ return mSourceFragmentTag; }
    public boolean isButtonField() { return mIsButtonField; }
    public CodeScanType getCodeScanType(){ return mCodeType; }
}
