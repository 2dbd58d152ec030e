/*
 * Collects a six-digit SMS verification code for the phone number passed as "mobileNum", with a
 * 60-second resend countdown. Digits come only from the on-screen keypad into the code buffer,
 * which is copied into codeEdt; the text watcher then styles the next button and shows the delete
 * key. A background thread lowers remainingTime once a second and posts to mHandler, which updates
 * the label and at the end shows the resend button. Both network calls run through ServiceTask
 * with a task id, and the last send time is kept in preferences, so reopening within a minute
 * resumes the countdown. A verified code opens AddUserInfoActivity.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.AppException;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.json.JsonHead;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.util.PatternUtils;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

/**
 * 短信验证码界面
 *
 */
public class CheckVerifCodeActivity extends BaseActivity implements View.OnClickListener, TextWatcher,ServiceTaskCallback {
    /**
     * Task ids passed to ServiceTask and handed back to doInBackground and onPostExecute to tell
     * the two requests apart.
     */
    private static final int TASK_CHECK_SMS = 0;
    private static final int TASK_SEND_SMS = 1;
    private TextView remainingTimeTv;    //接收信息的剩余时间
    private Button nextStepBtn;            //下一步按钮

    private EditText codeEdt;            //验证码输入框
    private Button cancelBtn;            //验证码“X”(，点击可以删除一位数字)
    private Button backBtn;                //返回按钮
    private Button sendAgainBtn;        //发送短信验证码

    private TextView titleText;            //标题（显示手机号码）
    //0-9及*、#键的id数组
    private int[] keyboardIds = {R.id.number0, R.id.number1, R.id.number2, R.id.number3,
            R.id.number4, R.id.number5, R.id.number6, R.id.number7,
            R.id.number8, R.id.number9, R.id.number_star, R.id.number_well};
    /**
     * The typed code and the source of codeEdt's text; the keypad listener caps it at six
     * characters and cancelBtn shortens it.
     */
    private StringBuffer code = new StringBuffer();
    /**
     * Shared with the countdown thread, hence volatile; setting it to 0 makes the loop stop.
     */
    private volatile int remainingTime = 60;    //倒计时剩余秒数

    /**
     * Stays null when the activity starts without extras; it is shown in the title and sent with
     * both requests.
     */
    private String mobileNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_code);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mobileNo = bundle.getString("mobileNum");
        }
        initView();
        //如果一分钟内已发送过验证码，再次进入该界面时继续倒计时
        PreferenceUtils pref = new PreferenceUtils(this, null);
        // The stored time is written only after a successful send. For example, a send 25 s ago
        // gives duringTime 25 and a 35 s countdown, while 60 s or more leaves the countdown off.
        long sendTime = pref.getSendCodeTime();
        // Integer division drops the fraction, so 59.9 s counts as 59 and the countdown restarts
        // at 1.
        int duringTime = (int) ((System.currentTimeMillis() - sendTime) / 1000);
        if (duringTime < 60) {
            remainingTime = 60 - duringTime;
            threadStart();
        }
    }

    private void initView() {
        //获取对象
        remainingTimeTv = (TextView) findViewById(R.id.tv_msg_time);
        nextStepBtn = (Button) findViewById(R.id.btn_next_step);
        codeEdt = (EditText) findViewById(R.id.edt_verif_code);
        sendAgainBtn = (Button) findViewById(R.id.btn_send_code_again);
        titleText = (TextView) findViewById(R.id.titleText);
        cancelBtn = (Button) findViewById(R.id.btn_cancel);
        //响应编辑框文字改变
        codeEdt.addTextChangedListener(this);
        //设置标题
        titleText.setText("+86 " + mobileNo);
        //返回
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        //删除
        cancelBtn.setOnClickListener(this);
        cancelBtn.setVisibility(View.INVISIBLE);
        //发送验证码
        sendAgainBtn.setOnClickListener(this);
        //下一步
        nextStepBtn.setOnClickListener(this);
        //设置字体
        Typeface helFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTPro-Th.otf");
        titleText.setTypeface(helFont);

        //为键盘按钮设置点击事件并设置字体
        for (int id : keyboardIds) {
            findViewById(id).setOnClickListener(keyboardClickListener);
            ((Button) findViewById(id)).setTypeface(helFont);
        }
    }

    //子线程倒计时
    private void threadStart() {
        //启动一个新的线程，每秒递减剩余时间
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass lowers the counter before posting it, so a start at 60 posts 59 down
                // to 0, one per second; a 0 written from another thread ends the loop after the
                // current sleep.
                while (remainingTime > 0) {
                    remainingTime--;
                    //发送1标记的消息
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = remainingTime;
                    mHandler.sendMessage(msg);
                    try {
                        //等待1s
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //发送2标记的消息
                Message msg = new Message();
                // Posted once the loop ends, including when onDestroy has set the counter to 0.
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    //主线程更新UI
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 carries the seconds left in arg1; what 2 ends the countdown.
            if (msg.what == 1) {
                //没过60s，让计时器跳动
                remainingTimeTv.setText("接收短信大约需要" + msg.arg1 + "秒钟");
            } else if (msg.what == 2) {
                //过了60s，让“重新发送”按钮出现
                remainingTimeTv.setVisibility(View.INVISIBLE);
                sendAgainBtn.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Confirming finishes the activity; the other button only closes the dialog.
     */
    private void showDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setContentText("验证码信息有可能有延迟，确定取消并重新开始？", "重新开始", "等待");
        dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

            @Override
            public void onDialogItemClick(Dialog dialog, int which) {
                switch (which) {
                    case R.id.btnConfirm:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first back event opens the dialog, so holding the key does not stack
            // dialogs. The event is consumed here; the dialog's choice decides whether to finish.
            if (event.getRepeatCount() == 0) {
                showDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 当前页面的点击事件
     */
    @Override
    public void onClick(View v) {
        //返回按钮点击
        if (v == backBtn) {
            showDialog();
        }
        //重新发送短信验证码点击
        else if (v == sendAgainBtn) {
            // Resend restarts the countdown at 60 before the request; the stored send time changes
            // only when the response status is true.
            remainingTimeTv.setVisibility(View.VISIBLE);
            sendAgainBtn.setVisibility(View.INVISIBLE);
            remainingTime = 60;
            threadStart();
            new ServiceTask(this, "正在连接...").execute(TASK_SEND_SMS);
        }
        //下一步按钮点击
        else if (v == nextStepBtn) {
            // Checks run in order (network, non-empty, then the six-digit pattern), and each
            // failure stops with a toast.
            if(!Utils.isNetOK(this)){
                UIHelper.toast(context,"没有可用网络");
                return;
            }
            if(code==null||code.length() == 0){
                UIHelper.toast(this, "内容不能为空");
                return;
            }
            boolean isCode = PatternUtils.isVerifyCode(code.toString());
            if(!isCode){
                UIHelper.toast(this, "验证码为6位数字");
                return;
            }
            // 验证短信验证码
            new ServiceTask(this, "正在连接...").execute(code,TASK_CHECK_SMS);
        }
        //删除验证码点击
        else if (v == cancelBtn) {
            // Removes the last digit and sets the field again, which makes the text watcher
            // restyle both buttons.
            if (code.length() > 0) {
                code.deleteCharAt(code.length() - 1);
                codeEdt.setText(code);
                codeEdt.setSelection(code.length());
            }
        }
    }

    //单Key0-9及*、#点击监听器
    private View.OnClickListener keyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Input stops at six characters; the star and hash keys fall to default and add
            // nothing, but they still set the field again.
            if (code.length() != 6) {
                //0-9
                switch (v.getId()) {
                    case R.id.number1:
                        code.append("1");
                        break;
                    case R.id.number2:
                        code.append("2");
                        break;
                    case R.id.number3:
                        code.append("3");
                        break;
                    case R.id.number4:
                        code.append("4");
                        break;
                    case R.id.number5:
                        code.append("5");
                        break;
                    case R.id.number6:
                        code.append("6");
                        break;
                    case R.id.number7:
                        code.append("7");
                        break;
                    case R.id.number8:
                        code.append("8");
                        break;
                    case R.id.number9:
                        code.append("9");
                        break;
                    case R.id.number0:
                        code.append("0");
                        break;
                    default:
                        break;
                }
                //将输入的验证码放入到编辑框中
                codeEdt.setText(code);
                //光标移到末尾
                codeEdt.setSelection(code.length());
            }
        }
    };

    @Override
    public Result doInBackground(Object value, int taskId) {
        // For TASK_SEND_SMS any failure is wrapped in an AppException with code 1 and a fixed
        // message, while TASK_CHECK_SMS passes the original exception on.
        Result result = new Result();
        switch (taskId){
            case TASK_CHECK_SMS:
                try {
                    result.what = Result.RESULT;
                    // what is set to RESULT before the call; if the call throws, the catch overwrites
                    // both fields.
                    result.obj = getRest().smsVerify(mobileNo, value.toString());
                } catch (Exception e) {
                    result.what = Result.EXCEPTION;
                    result.obj = e;
                }
                break;
            case TASK_SEND_SMS:
                try{
                    result.obj = getRest().getSms(mobileNo);
                    result.what = Result.RESULT;
                }catch(Exception e){
                    AppException ae = new AppException(e);
                    ae.setErrorCode(1);
                    ae.setErrorMsg("请求失败！");
                    result.what = Result.EXCEPTION;
                    result.obj = ae;
                }
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public void onPostExecute(Result result, int taskId) {
        if(result.what == Result.EXCEPTION){
            handleException((Exception)result.obj);
        }else{
            JsonHead head = (JsonHead)result.obj;
            if(!head.getStatus()){
                UIHelper.toast(this, head.getMsg());
            }else{
                switch (taskId) {
                    case TASK_CHECK_SMS:
                        Intent intent = new Intent(this, AddUserInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("mobileNum", mobileNo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case TASK_SEND_SMS:
                        // Stored only on a successful send, so the resume check in onCreate counts
                        // from the last send the server accepted.
                        PreferenceUtils pref = new PreferenceUtils(this, null);
                        pref.setSendCodeTime(System.currentTimeMillis());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 关闭页面停止线程
    @Override
    protected void onDestroy() {
        // Setting the counter to 0 ends the countdown loop after its current sleep; the thread
        // then still posts what 2 to mHandler.
        remainingTime = 0;
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Length is read from the field: six characters give the next button its ready style, and
        // any other length gives the idle style.
        if (s.length() == 6) {
            nextStepBtn.setBackgroundResource(R.drawable.btn_next_ok_bg);
            nextStepBtn.setTextColor(Color.WHITE);
        } else {
            nextStepBtn.setBackgroundResource(R.drawable.btn_next_unok_bg);
            nextStepBtn.setTextColor(getResources().getColor(R.color.Typeface_green));
        }
        if (s.length() == 0) {
            cancelBtn.setVisibility(View.INVISIBLE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
