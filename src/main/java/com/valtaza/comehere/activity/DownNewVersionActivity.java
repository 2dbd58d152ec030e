/*
 * Checks whether a newer build of the app exists and, on request, hands its download link to
 * another app. onCreate reads the installed package info, sets up the views and, if the network is
 * up, starts a ServiceTask. That task's doInBackground fetches and parses the version info into
 * the shared info field. onPostExecute then compares version codes to reveal either the update
 * view or the no-update text. downloadByOtherApp reads its URL from info, so it relies on a check
 * that has finished.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.VersionInfo;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.rest.RestHelper;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import org.json.JSONException;

public class DownNewVersionActivity extends BaseActivity implements View.OnClickListener, ServiceTaskCallback {

    private Button backBtn;
    private Button updateBtn;
    private TextView titleText;
    private TextView latestVersionText; // 最新版本
    private TextView currentVersionText; // 当前版本
    private TextView versionSize;
    private TextView updateInfo;
    private TextView notUpdateText;
    private View updateView;
    /**
     * Set by the background check and read by onPostExecute and downloadByOtherApp; stays null
     * when the network was down or the fetch failed.
     */
    private VersionInfo info;
    /**
     * Filled in onCreate before initView runs; stays null if the lookup throws.
     */
    private PackageInfo packageInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downnewversion);
        try {
            // Flag 0 asks for no extra package details; only versionName and versionCode are used
            // here.
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // initView must come after the package lookup because it writes packageInfo.versionName
        // into the view.
        initView();
        // Without a network no task starts, so both result views stay hidden.
        if (!Utils.isNetOK(this)) {
            UIHelper.toast(context, "没有可用网络");
        } else {
            new ServiceTask(this, "正在检测...").execute();
        }
    }

    private void initView() {
        versionSize = (TextView) findViewById(R.id.versionsize);
        updateInfo = (TextView) findViewById(R.id.updateinfo);
        updateBtn = (Button) findViewById(R.id.updateButton);
        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("检查新版本");
        backBtn = (Button) findViewById(R.id.backBtn);
        notUpdateText = (TextView) findViewById(R.id.notUpdateText);
        latestVersionText = (TextView) findViewById(R.id.latestVersion);
        currentVersionText = (TextView) findViewById(R.id.currentVersion);
        updateView = findViewById(R.id.updateView);
        // Both result views start hidden; onPostExecute shows one of them only when the check
        // returns version info.
        updateView.setVisibility(View.GONE);
        notUpdateText.setVisibility(View.GONE);
        currentVersionText.setText(packageInfo.versionName);
        backBtn.setOnClickListener(this);
        updateBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == updateBtn) {
            // The network is tested again at click time because it may have dropped since the
            // check.
            if (!Utils.isNetOK(this)) {
                UIHelper.toast(context, "没有可用网络");
            } else {
                showUpdateDialog();
            }
        } else if (v == backBtn) {
            finish();
        }
    }

    private void checkVersion() {
        if (!Utils.isNetOK(this)) {
            UIHelper.toast(context, "没有可用网络");
        } else {
            // Called from doInBackground; the parsed result is left in the field for onPostExecute
            // to read.
            info = getVersionInfo();
        }
    }

    /**
     * Returns null on any parse or network failure, which leaves both the update view and the "no
     * update" text hidden; the failure is shown to the user instead.
     */
    private VersionInfo getVersionInfo() {
        VersionInfo info = null;
        try {
            info = RestHelper.parseJsonData(
                    getRest().getVersionInfo(), VersionInfo.class);
        } catch (JSONException e) {
            handleException(e);
        } catch (Exception e) {
            handleException(e);
        }
        return info;
    }

    private void showUpdateDialog() {
        // Only the confirm button id starts the download; any other id falls to default and does
        // nothing.
        ConfirmDialog dialog = new ConfirmDialog(this).setContentText(
                "开始下载最新安装包？", "是", "否")
                .setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

            @Override
            public void onDialogItemClick(Dialog d, int which) {
                switch (which) {
                    case R.id.btnConfirm:
                        downloadByOtherApp();
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    private void downloadByOtherApp() {
        // An ACTION_VIEW intent hands the URL to whatever app handles the link; no download
        // happens inside this screen.
        String url = info.getUrl();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public Result doInBackground(Object value, int taskId) {
        Result result = new Result();
        // The Result carries no data and is always marked RESULT, even when the fetch failed; the
        // outcome travels through the info field instead.
        result.what = Result.RESULT;
        checkVersion();
        return result;
    }

    @Override
    public void onPostExecute(Result result, int taskId) {
        if (info != null) {
            // The integer versionCode decides, not the name: installed 5 against server 6 shows
            // the update view with the server's version name, while server 5 or lower shows the
            // no-update text.
            if (packageInfo.versionCode < info.getVersionCode()) {
                latestVersionText.setText(info.getVersionName());
                updateView.setVisibility(View.VISIBLE);
            } else {
                notUpdateText.setVisibility(View.VISIBLE);
            }
        }
    }
}
