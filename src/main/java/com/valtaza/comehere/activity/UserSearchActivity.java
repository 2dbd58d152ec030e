/*
 * Lets the user look up another account by name. Pressing Enter in the search box checks
 * connectivity, and for non-empty text runs a ServiceTask whose background step asks the XMPP
 * layer for that user. A found user opens UserDetailActivity with the user's name and nick. A
 * failure or no match shows a one-button confirm dialog instead. The back button closes the
 * screen, and the add-contact button opens the phone contact list.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

public class UserSearchActivity extends BaseActivity implements ServiceTaskCallback, View.OnKeyListener, View.OnClickListener, BaseDialog.OnDialogItemClick {
    private EditText editText;
    private TextView titleText;
    private Button backBtn;
    private User user;
    private TextView addContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serach_user);
        initViews();
    }


    private void initViews() {
        editText = (EditText) findViewById(R.id.searchContent);
        titleText = (TextView) findViewById(R.id.titleText);
        backBtn = (Button) findViewById(R.id.backBtn);
        addContact = (TextView) findViewById(R.id.btn_add_contact);

        titleText.setText("添加朋友");
        backBtn.setOnClickListener(this);
        addContact.setOnClickListener(this);
        editText.setOnKeyListener(this);
    }

    private void search() {
        // Empty text starts no task and gives no feedback, but whitespace-only text counts as
        // non-empty and is sent.
        if (!"".equals(editText.getText().toString())) {
            new ServiceTask(this, "找朋友...").execute();
        }
    }


    @Override
    public Result doInBackground(Object param, int tag) {
        Result res = new Result();
        try {
            // RESULT marks success and EXCEPTION a failure whose obj holds the exception; a search that
            // finds no one leaves obj null.
            res.what = Result.RESULT;
            // The box is read here on the task's side, so the search uses whatever text it holds
            // when the task runs.
            res.obj = getXmpp().searchUser(editText.getText().toString());
        } catch (Exception e) {
            res.what = Result.EXCEPTION;
            res.obj = e;
        }
        return res;
    }

    @Override
    public void onPostExecute(Result res, int tag) {
        Log.i("search", "search--user:" + res.obj);
        // A thrown error and a search with no match both reach the same dialog; only a non-null
        // User with a non-EXCEPTION code opens the detail screen.
        if (res.what != Result.EXCEPTION && res.obj != null) {
            User user = (User) res.obj;
            Intent intent = new Intent(this, UserDetailActivity.class);
            Bundle bundle = new Bundle();
            // The detail screen receives the user's name under the key uid.
            bundle.putString("uid", user.getUname());
            bundle.putString("nick", user.getNick());
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            ConfirmDialog textDialog = new ConfirmDialog(this).setContentText("搜索失败或用户不存在", "确认");
            textDialog.setOnDialogItemClick(this);
            textDialog.show();
        }
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean res = false;
        // Only the key-down of Enter is handled, so the matching key-up falls through and each
        // press runs one search.
        if (v == editText && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!Utils.isNetOK(this)) {
                UIHelper.toast(this, "没有可用网络");
            } else {
                search();
            }
            // Enter is consumed even when there is no network, so the EditText never handles it
            // itself.
            res = true;
        }
        return res;
    }


    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == addContact) {
            startActivity(new Intent(this, MobileContacterListActivity.class));
        }
    }

    @Override
    public void onDialogItemClick(Dialog dialog, int position) {
        switch (position) {
            // position carries the clicked view id, so only the confirm button dismisses; any
            // other id leaves the dialog open.
            case R.id.btnConfirm:
                dialog.dismiss();
                break;
        }

    }
}
