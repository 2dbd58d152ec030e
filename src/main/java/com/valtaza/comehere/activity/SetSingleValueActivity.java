/*
 * Base screen for editing one text value. Subclasses must call super.onCreate before setHintText
 * or setTitleText, because those write to views found there. They must also implement setData,
 * which runs only when the confirm button is tapped with non-empty text; the back button just
 * closes the screen.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.util.UIHelper;

public abstract class SetSingleValueActivity extends BaseActivity implements
		View.OnClickListener{
    private TextView hintView, titleView;
    private EditText valueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_modify_single);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleText);
        hintView = (TextView) findViewById(R.id.hint);
        valueView = (EditText) findViewById(R.id.value);
        findViewById(R.id.sureBtn).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.sureBtn:
                // Concatenating with "" turns the Editable into a String; whitespace is kept, so a
                // value of only spaces passes the empty check.
                String value = valueView.getText() + "";
                if ("".equals(value)) {
                    UIHelper.toast(this, "内容不能为空！");
                    break;
                }
                setData(value);
                break;
        }
    }

    public void setHintText(String text) {
        hintView.setText(text);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public abstract void setData(String value);
}
