/*
 * Compound input widget that inflates an edit field and a clear button into itself, makes the
 * button empty the field, and shows the button only while the field holds text. Every constructor
 * ends in initViews, which inflates first, then looks up both children, installs the two
 * listeners, and last applies the optional XML attributes.
 */
package de.velnerex.crm.module.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import de.velnerex.crm.R;

public class CustomTextView extends RelativeLayout{
    LayoutInflater inflater = null;
    EditText edit_text;
    ImageButton btn_clear;

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CustomTextView(Context context) {
        this(context, null);
    }

    protected void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        inflater = LayoutInflater.from(getContext());//获取 ，此处getContext()使用的是viewGroup中的getContext()
        //在inflat加载时第二个参数是加载过来的view所依附的viewgroup，这里就是当前自定义viewgroup
        inflater.inflate(R.layout.clearable_filter_text, this, true);//当前自定义viewgroup则为总的加载。

        edit_text = (EditText)findViewById(R.id.clearable_search);
        btn_clear = (ImageButton)findViewById(R.id.clearable_button_clear);
        // The field starts empty and the text watcher reacts only to later changes, so the button
        // must be hidden by hand here. INVISIBLE keeps its layout space, so the field's width does
        // not jump when it appears.
        btn_clear.setVisibility(View.INVISIBLE);
        // This must follow the findViewById calls, since both listener setups dereference
        // btn_clear and edit_text.
        clearText();
        showHideClearButton();

        if (attrs != null){
            TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.CustomTextView, defStyleAttr,0);
            // Indices into the CustomTextView styleable: hint, IME action label, background color
            String strText = a.getString(1);
            String action = a.getString(2);
            // The default 2 serves as a marker for "no color given"; an attribute that resolves to
            // exactly 2 is treated the same way.
            int backgroundColor = a.getColor(0,2);
            edit_text.setHint(strText);
            // The label appears on the keyboard's action key and is paired with the GO action id.
            edit_text.setImeActionLabel(action, EditorInfo.IME_ACTION_GO); //change to Go
            // When no color is set, setBackgroundColor is skipped, so the inflated layout's own
            // background stays.
            if (backgroundColor != 2){
                edit_text.setBackgroundColor(backgroundColor);
            }
            a.recycle();//一定要这个，否则资源可能无法回收
            }
    }

    void  clearText(){
        btn_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Emptying the text fires onTextChanged with length 0, which hides the button
                // again.
                edit_text.setText("");
            }
        });
    }

    void showHideClearButton(){
        edit_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length()>0) {
                    btn_clear.setVisibility(View.VISIBLE);
                }
                else {
                    btn_clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public Editable getText(){
        return edit_text.getText();
    }

    public EditText getEditText(){
        return edit_text;
    }
}
