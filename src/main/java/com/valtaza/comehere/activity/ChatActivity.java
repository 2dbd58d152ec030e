/*
 * Runs one chat conversation screen, from typing text, picking emoji, recording voice, sending
 * photos and starting location sharing to showing the message list. onResume rebuilds the views,
 * reloads the stored conversation into chatMsgList and marks App's current chat; onPause clears
 * that mark and releases the recorder. Outgoing messages go through sendChatMsg, which sends over
 * XMPP, stores them in the database and appends them to the list the adapter shares. Image
 * compression and sound upload run through ServiceTask, whose doInBackground result is handled by
 * onPostExecute under the same task id. A broadcast receiver registered in onCreate feeds in
 * incoming messages, share invites and interest points.
 */
package com.valtaza.comehere.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.ChatMsgAdapter;
import com.valtaza.comehere.adapter.EmojiViewPagerAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.CoordinateChatMsg;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.fragment.EmojiFragment;
import com.valtaza.comehere.image.ImageUtils;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.services.AudioPlayService;
import com.valtaza.comehere.util.EmojiUtil;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.SecurityUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.widget.CirclePageIndicator;
import com.valtaza.comehere.xmpp.XmppApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatActivity extends BaseActivity implements View.OnClickListener, TextWatcher, ViewPager.OnPageChangeListener, EmojiFragment.OnEmojiClickListener, View.OnTouchListener, ChatMsgAdapter.OnPlayListener, View.OnKeyListener, ServiceTaskCallback {

	/**
	 * Request codes for startActivityForResult. SEND_IMAGE and SEND_SOUND are a separate set of
	 * ServiceTask ids, so their equal values (1 and 2) never meet the request codes in the same
	 * switch.
	 */
	private static final int LOCATION = 0;
	private static final int CAMERA = 1;
	private static final int ALBUM = 2;
	private static final int SEND_IMAGE = 1;
	private static final int SEND_SOUND = 2;

	private Button chatSet;
	private ImageView signView;
	private Button backBtn;
	private Button sendBtn;
	private Button inputBtn;
	private Button speakBtn;
	private Button voiceBtn;
	private TextView titleText;
	private TextView comeText;
	private EditText editText;
	private Button emojiBtn;
	private Button moreBtn;
	/**
	 * Track whether the emoji or "more" panel is open; onKeyDown uses them so Back closes a panel
	 * before leaving the screen.
	 */
	private boolean isEmojiShow = false;
	private boolean isMoreShow = false;
	private ListView chatMsgListView;
	private ChatMsgAdapter chatMsgAdapter;
	private LinearLayout chatSetAct;
	private LinearLayout layoutEmoji;
	private LinearLayout layoutMore;
	private ViewPager mViewPager;
	private TextView popupText;
	private ImageView voiceImg;
	private ImageView volumeImg;
	private View layoutView;
	private PopupWindow popupWindow;
	private XmppApi xmpp;
	private Rest rest;
	private PreferenceUtils pref;
	private DBApi db;
	private BroadcastReceiver receiver;
	/**
	 * The same list instance is handed to ChatMsgAdapter, so every add or clear here must be
	 * followed by notifyDataSetChanged.
	 */
	private List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
	private int chatType;
	private String chattingId;
	private User chattingUser;
	private User self;
	/**
	 * Set by a comehereAction broadcast and cleared by comehereOverAction; while true, tapping the
	 * share label opens the map without sending a new invite.
	 */
	private boolean hasComehereInvite = false;
	private boolean hasLocService = false;
	/**
	 * An empty array means no pending interest point; otherwise it holds latitude then longitude
	 * from the last interestPointAction broadcast.
	 */
	private double[] interestPoint = new double[] {};
	/**
	 * Press time of the speak button in milliseconds; duration is later measured from it.
	 */
	private long startTime = 0;
	private boolean mBound = false;

	private File oriFile;
	private AudioPlayService playService;
	private MediaRecorder recorder;
	private File toSendSound;
	/**
	 * 0 when the finger has moved above the cancel threshold on the speak button, 1 otherwise; the
	 * popup is only redrawn when this changes.
	 */
	private int showType;
	private boolean isSpeaking = false;
	private int emojiPageIndex;
	private long duration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// The receiver lives from onCreate to onDestroy, so broadcasts are handled even while the
		// screen is paused.
		receiver = new ChatBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("comehereAction");
		intentFilter.addAction("comehereOverAction");
		intentFilter.addAction("interestPointAction");
		intentFilter.addAction("unreadChatMsgAction");
		registerReceiver(receiver, intentFilter);
		xmpp = getXmpp();
		rest = getRest();
		pref = getPref();
		db = getDB();
	}

	/**
	 * Reads chatId and chatType from the launch extras; getExtras must not be null, so this screen
	 * always needs both extras.
	 */
	private void initData() {
		Bundle data = getIntent().getExtras();
		chattingId = data.getString("chatId");
		chatType = data.getInt("chatType");
		chattingUser = db.getUser(chattingId);
		self = db.getUser(App.getUid());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, AudioPlayService.class);
		// The binding is undone in onStop; playService stays null until onServiceConnected runs,
		// so onPlay relies on that callback having arrived.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Views, data and the recorder are all rebuilt on every resume, because onPause releases
		// the recorder and other screens may have changed the stored chat.
		initData();
		initViews();
		initMediaRecorder();
		chattingUser = db.getUser(chattingId);
		titleText.setText(chattingUser.getNick());
		// Marks this chat as the one on screen; the unreadChatMsgAction branch of the receiver
		// only appends messages while this id is non-null.
		App.setChattingId(chattingId);
		App.setChatType(chatType);
		// Uses the per-chat background if one is saved, falling back to the global background,
		// whose own fallback is the default chat colour.
		int imageId = pref.getCurrentChatBg(chattingId, pref.getChatBackground(R.color.bg_chat_default));
		chatSetAct.setBackgroundResource(imageId);
		chatMsgList.clear();
		chatMsgList.addAll(db.getChatMsgListAndSetRead(chattingId));
		chatMsgAdapter.notifyDataSetChanged();
		// Selecting the item at getCount scrolls the list to its newest message.
		chatMsgListView.setSelection(chatMsgListView.getCount());
		clearNotification();
		// Location sharing counts as active when App's map of chat ids contains this chat; a null
		// map means no sharing.
		hasLocService = App.getChatIdsMap() != null ? App.getChatIdsMap().containsKey(chattingId) : false;
		if (!hasLocService) {
			comeText.setText("嘿");
		} else {
			comeText.setText("正在共享");
		}
		hideBottomLayout();
		hideSoftInput();
		// Restores the voice-input layout if the user last chose it for this chat.
		if (pref.isSpeakInput(chattingId)) {
			setSpeakState();
		}
	}


	private void initViews() {
		sendBtn = (Button) findViewById(R.id.sendButton);
		inputBtn = (Button) findViewById(R.id.inputButton);
		speakBtn = (Button) findViewById(R.id.speakButton);
		voiceBtn = (Button) findViewById(R.id.voiceButton);
		emojiBtn = (Button) findViewById(R.id.emojiButton);
		moreBtn = (Button) findViewById(R.id.moreButton);
		comeText = (TextView) findViewById(R.id.comeTxt);
		editText = (EditText) findViewById(R.id.sendEditText);
		chatMsgListView = (ListView) findViewById(R.id.chatMsgListView);
		layoutEmoji = (LinearLayout) findViewById(R.id.layout_emoji);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		layoutMore = (LinearLayout) findViewById(R.id.layout_more);
		chatSetAct = (LinearLayout) findViewById(R.id.chatsetact);
		backBtn = (Button) findViewById(R.id.backBtn);
		titleText = (TextView) findViewById(R.id.titleText);
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		// The speak popup layout is inflated here but shown only by showPopup, which wraps it in a
		// PopupWindow.
		layoutView = mLayoutInflater.inflate(R.layout.dialog_speak_layout, null);
		popupText = (TextView) layoutView.findViewById(R.id.content);
		voiceImg = (ImageView) layoutView.findViewById(R.id.voiceView);
		volumeImg = (ImageView) layoutView.findViewById(R.id.volumeView);
		signView = (ImageView) findViewById(R.id.sign);
		if (chattingUser.isCourier()) {
			signView.setVisibility(View.VISIBLE);
		} else {
			signView.setVisibility(View.INVISIBLE);
		}
		int[] addBtns = new int[] { R.id.chatmorephoto, R.id.chatmorecamera };
		for (int id : addBtns) {
			findViewById(id).setOnClickListener(this);
		}
		chatSet = (Button) findViewById(R.id.chatset);
		chatSet.setOnClickListener(this);
		setInputState();
		sendBtn.setVisibility(View.INVISIBLE);
		sendBtn.setOnClickListener(this);
		inputBtn.setOnClickListener(this);
		voiceBtn.setOnClickListener(this);
		emojiBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		comeText.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		speakBtn.setOnTouchListener(this);
		editText.addTextChangedListener(this);
		editText.setOnTouchListener(this);
		editText.setOnKeyListener(this);
		// The adapter is created once and kept across resumes, so it keeps pointing at chatMsgList
		// even though initViews runs again.
		if (chatMsgAdapter == null) {
			chatMsgAdapter = new ChatMsgAdapter(this, chatMsgList, chattingId, chatType);
		}
		chatMsgAdapter.setOnPlayListener(this);
		chatMsgListView.setAdapter(chatMsgAdapter);
		chatMsgListView.setOnTouchListener(this);
		// Both the pager and its indicator report page changes to this activity, which keeps
		// emojiPageIndex in step with the visible emoji page.
		mViewPager.setAdapter(new EmojiViewPagerAdapter(getSupportFragmentManager(), EmojiUtil.emojis));
		mViewPager.setOnPageChangeListener(this);
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		circlePageIndicator.setViewPager(mViewPager);
		circlePageIndicator.setSnap(true);
		circlePageIndicator.setOnPageChangeListener(this);
	}
	
	/**
	 * A fresh recorder is configured for microphone input with default format and encoder; the
	 * output file is set later in startSpeak, just before prepare.
	 */
	private void initMediaRecorder() {
		recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);    //设置麦克风
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
	}

	@Override
	public void onClick(View v) {
		if (v == sendBtn) {
			if (!Utils.isNetOK(this)) {
				UIHelper.toast(this, "没有可用网络");
			} else {
				String content = editText.getText().toString();
				// Empty text is ignored, so the send button does nothing when the field is blank.
				if(editText.length() > 0) {
				    TextChatMsg textChatMsg = (TextChatMsg) createChatMsg(ChatMsg.BodyType.TEXT);
				    textChatMsg.setChatType(chatType);
				    textChatMsg.setContent(content);
					sendChatMsg(textChatMsg);
					editText.setText("");
				}
			}
		} else if (v == inputBtn) {
		    setInputState();
            pref.setIfSpeakInput(chattingId, false);
		} else if (v == voiceBtn) {
		    setSpeakState();
            pref.setIfSpeakInput(chattingId, true);
		} else if (v == emojiBtn) {
			hideSoftInput();
			if (isEmojiShow) {
				layoutEmoji.setVisibility(View.GONE);
			} else {
				// The panel is shown 50 ms after asking the keyboard to hide, and opening it
				// closes the other panel and clears its flag.
				layoutEmoji.postDelayed(new Runnable() {

					@Override
					public void run() {
						layoutEmoji.setVisibility(View.VISIBLE);
						layoutMore.setVisibility(View.GONE);
						isMoreShow = false;
					}
				}, 50);
			}
			// The flag flips at once, before the delayed runnable shows the panel.
			isEmojiShow = !isEmojiShow ? true : false;
		} else if (v == moreBtn) {
			hideSoftInput();
			if (isMoreShow) {
				layoutMore.setVisibility(View.GONE);
			} else {
				layoutMore.postDelayed(new Runnable() {

					@Override
					public void run() {
						layoutMore.setVisibility(View.VISIBLE);
						layoutEmoji.setVisibility(View.GONE);
						isEmojiShow = false;
					}
				}, 50);
			}
			isMoreShow = !isMoreShow ? true : false;
		} else if (v == comeText) {
			if (!Utils.isNetOK(this)) {
				UIHelper.toast(this, "没有可用网络");
			} else {
				hideBottomLayout();
				hideSoftInput();
				// An invite is sent only when no incoming invite is pending and this chat is not
				// already sharing; otherwise the map opens directly.
				if (!hasComehereInvite && !hasLocService) {
					try {
						String who = null;
						if (chatType == ChatMsg.ChatType.GROUPCHAT) {
							// In a group chat the sender name comes from the room member record,
							// in a one-to-one chat from the user's own profile.
							who = db.getRoomMember(chattingId, App.getUid()).getNick();
						} else if (chatType == ChatMsg.ChatType.CHAT) {
							who = self.getNick();
						}
						String content = who + " 开始了位置共享";
						NotificationChatMsg notificationChatMsg = (NotificationChatMsg) createChatMsg(ChatMsg.BodyType.NOTIFICATION);
						notificationChatMsg.setContent(content);
						notificationChatMsg.setChatType(chatType);
						sendChatMsg(notificationChatMsg);
						// The COMEHERE message goes only to XMPP and is not stored or added to the
						// list, unlike the notification sent just before it.
						ChatMsg chatMsg = createChatMsg();
						chatMsg.setBodyType(ChatMsg.BodyType.COMEHERE);
						chatMsg.setChatType(chatType);
						xmpp.sendChatMsg(chatMsg);
					} catch (Exception e) {
						handleException(e);
					}
				}
				comeText.setText("正在共享");
				comeText.clearAnimation();
				Intent intent = new Intent(ChatActivity.this, ChatMapActivity.class);
				Bundle data = new Bundle();
				data.putInt("chatType", chatType);
				data.putString("chatId", chattingId);
				// A pending interest point is passed to the map with pointType 0 and then cleared,
				// so each point is offered to the map once.
				if (interestPoint.length > 0) {
					data.putDoubleArray("point", interestPoint);
					data.putInt("pointType", 0);
				}
				intent.putExtras(data);
				startActivityForResult(intent, LOCATION);
				overridePendingTransition(R.anim.common_bottom_in, R.anim.common_alpha_dark);
				interestPoint = new double[] {};
			}
		} else if (v.getId() == R.id.chatmorephoto) {
			if (!Utils.isNetOK(ChatActivity.this)) {
				UIHelper.toast(ChatActivity.this, "没有可用网络");
			} else {
				sendPic(ALBUM);
			}
		} else if (v.getId() == R.id.chatmorecamera) {
			if (!Utils.isNetOK(ChatActivity.this)) {
				UIHelper.toast(ChatActivity.this, "没有可用网络");
			} else {
				sendPic(CAMERA);
			}
		} else if (v == backBtn) {
			finish();
		} else if (v == chatSet) {
			Intent intent = new Intent(this, ChatSettingActivity.class);
			intent.putExtra("chatId", chattingId);
			intent.putExtra("chatType", chatType);
			startActivity(intent);
		}
	}

    /**
     * Text-input layout: edit field, emoji and voice buttons visible, keyboard-toggle and speak
     * buttons hidden; setSpeakState is its mirror.
     */
    private void setInputState() {
        voiceBtn.setVisibility(View.VISIBLE);
        emojiBtn.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
        inputBtn.setVisibility(View.INVISIBLE);
        speakBtn.setVisibility(View.INVISIBLE);
    }

	private void setSpeakState() {
	    voiceBtn.setVisibility(View.INVISIBLE);
        emojiBtn.setVisibility(View.INVISIBLE);
        editText.setVisibility(View.INVISIBLE);
        inputBtn.setVisibility(View.VISIBLE);
        speakBtn.setVisibility(View.VISIBLE);
	    layoutEmoji.setVisibility(View.GONE);
        layoutMore.setVisibility(View.GONE);
        hideSoftInput();
        isEmojiShow = false;
	}
	
	/**
	 * The message is stored in the database even when XMPP throws; in that case it is saved and
	 * shown with FAIL status instead of being dropped.
	 */
	private void sendChatMsg(ChatMsg chatMsg) {
		Log.d(TAG, "消息来源类型："+chatMsg.getChatType());
		try {
			xmpp.sendChatMsg(chatMsg);
		} catch (Exception e) {
			chatMsg.setStatus(ChatMsg.Status.FAIL);
		} finally {
			db.addChatMsg(chatMsg);
		}
		chatMsgList.add(chatMsg);
		chatMsgAdapter.notifyDataSetChanged();
		chatMsgListView.setSelection(chatMsgListView.getCount());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any text shows the send button in place of the "more" button; clearing the field swaps
		// them back.
		if (s != null && !"".equals(s.toString())) {
			moreBtn.setVisibility(View.INVISIBLE);
			sendBtn.setVisibility(View.VISIBLE);
		} else {
			moreBtn.setVisibility(View.VISIBLE);
			sendBtn.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onEmojiClick(int index) {
		// index 20 is the delete key of an emoji page
		if (index != 20) {
			// Emoji codes run on across pages of 20; for example page 2, index 3 gives pos 43 and
			// the token "[face43]" inserted at the cursor.
			int pos = emojiPageIndex * 20 + index;
			String currcell = "[face" + pos + "]";
			int cursor = editText.getSelectionStart();
			CharSequence pre = editText.getText().toString().substring(0, cursor);
			CharSequence suff = editText.getText().toString().substring(cursor);
			String text = pre + currcell + suff;
			// The whole text is re-rendered through EmojiUtil.replace, and the cursor is placed
			// just after the inserted token.
			editText.setText(EmojiUtil.replace(this, text));
			editText.setSelection(cursor + currcell.length());
		} else {
			int cursor = editText.getSelectionStart();
			if (cursor > 0) {
				StringBuffer content = new StringBuffer(editText.getText().toString());
				StringBuffer pre = new StringBuffer(content.subSequence(0, cursor));
				StringBuffer suff = new StringBuffer(content.substring(cursor));
				String regex = "\\[face(\\d+)\\]";
				Pattern p = Pattern.compile(regex);
				// Deletion looks for a [faceN] token ending exactly at the cursor and removes it
				// whole; with "hi[face5]" and the cursor at 9, the match spans 2 to 9, leaving
				// "hi" and a cursor of 2.
				Matcher m = p.matcher(pre);
				boolean flag = false;
				while (m.find()) {
					if (pre.length() == m.end()) {
						pre.delete(m.start(), m.end());
						// The +1 offsets the -1 in setSelection below, so after removing a token
						// the cursor lands on the token's start.
						cursor = m.start() + 1;
						flag = true;
					}
				}
				if (!flag) {
					// With no token at the cursor, one character is removed; "abc" with the cursor
					// at 3 becomes "ab" with the cursor at 2.
					pre.delete(pre.length() - 1, pre.length());
				}
				pre.append(suff);
				editText.setText(EmojiUtil.replace(this, pre));
				editText.setSelection(cursor - 1);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Pages are counted from 0, matching the page multiplier in onEmojiClick.
	 */
	@Override
	public void onPageSelected(int position) {
		emojiPageIndex = position;
	}
	

	class ChatBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("comehereAction")) { // comehere广播
				comeText.setText("嘿");
				hasComehereInvite = true;
				// The label fades between full and 0.4 alpha without end until the share label is
				// tapped.
				startFlick(comeText);
			} else if (action.equals("comehereOverAction")) {
				hasComehereInvite = false;
				if (hasLocService) {
					comeText.setText("正在共享");
				} else {
					comeText.setText("嘿");
				}
			} else if (action.equals("interestPointAction")) { // 添加兴趣点广播
				CoordinateChatMsg coordinateChatMsg = (CoordinateChatMsg) intent.getSerializableExtra("chatMsg");
				// The point is only stored here; it is handed to the map the next time the share
				// label is tapped.
				interestPoint = new double[] { coordinateChatMsg.getLat(), coordinateChatMsg.getLng() };
			} else if (action.equals("unreadChatMsgAction")) {
				String currChatId = App.getChattingId();
				// A null current chat id means this screen is paused, so the message is not
				// appended then; onResume reloads from the database instead.
				if (currChatId != null) {
					ChatMsg chatMsg = (ChatMsg) intent.getSerializableExtra("chatMsg");
					if (chatMsg != null) {
						Log.d(TAG, "消息来源："+chatType+"   收到广播："+ chatMsg.toString());
						chatMsgList.add(chatMsg);
						chatMsgAdapter.notifyDataSetChanged();
						chatMsgListView.setSelection(chatMsgListView.getCount());
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.setChattingId(null);
		App.setChatType(-1);
		// onResume makes a new recorder
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// mBound is only true after onServiceConnected, so unbind is not called for a binding that
		// never connected.
		if (mBound) {
			unbindService(connection);
			mBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// The adapter has its own broadcast receivers, which are released together with the
		// activity's.
		chatMsgAdapter.unregisterBR();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && (isEmojiShow || isMoreShow)) {
			hideBottomLayout();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the message list closes the panels and the keyboard; returning false below lets
		// the list still scroll.
		if (v == chatMsgListView) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				hideBottomLayout();
				hideSoftInput();
				break;
			}
		} else if (v == editText) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				hideBottomLayout();
				break;
			}
		} else if (v == speakBtn) {
			float y = event.getY();
			int type = -1;
			// getY is relative to the button, so a value below -160 means the finger has been
			// dragged more than 160 pixels above it, which selects the cancel state (type 0).
			if(y < -160) {
				type = 0;
			}else{
				type = 1;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				speakBtn.setText("松开 结束");
				startTime = System.currentTimeMillis();
				showType = type;
				showPopup(showType);
				isSpeaking = true;
				startSpeak();
				break;
			case MotionEvent.ACTION_MOVE:
				if (showType != type) {
					showType = type;
					showPopup(showType);
					speakBtn.setText(type == 0 ? "松开手指，取消发送" : "松开 结束");
				}
				break;
			case MotionEvent.ACTION_UP:
				isSpeaking = false;
				speakBtn.setClickable(false);
				final float height = y;
				// The decision is made 500 ms after release and the button is unclickable
				// meanwhile, so a new press cannot start while the last clip is still being
				// handled.
				speakBtn.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        popupWindow = null;
                        // Duration is taken when the runnable runs, so it includes the 500 ms
                        // delay; a press of 600 ms gives about 1100 ms and is kept.
                        duration = System.currentTimeMillis() - startTime;
                        // Integer division means anything under 1000 ms gives 0 and is discarded;
                        // for example 800 / 1000 is 0.
                        if ((duration / 1000) < 1) {
                            cancelSpeak();
                            UIHelper.toast(ChatActivity.this, "录音时间过短！");
                        } else {
                            // Uses the release position, so a finger released above the threshold
                            // cancels even if it had been dragged back in between.
                            if (height < -160.0f) {
                                cancelSpeak();
                            }else{
                                endSpeak();
                            }
                        }
                        speakBtn.setText("按住 说话");
                        speakBtn.setClickable(true);
                    }
                }, 500);
				break;
			}
		}
		return false;
	}

	private void showPopup(int type) {
		// The popup is created once per recording, as a square half the width given by
		// getDisplayMetrics, centred on the window; later calls only swap its text and icons.
		if (popupWindow == null) {
			int[] screen = getDisplayMetrics();
			popupWindow = new PopupWindow(layoutView, screen[0] / 2, screen[0] / 2, false);
			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
		popupText.setText(type == 0 ? "松开手指，取消发送" : "手指上滑，取消发送");
		voiceImg.setImageResource(type == 0 ? R.drawable.rcd_cancel_icon : R.drawable.voice_rcd_hint);
		volumeImg.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
	}
	
	
	private void startSpeak() {
		try {
            // Each clip gets a new file name under the sound directory; toSendSound is then used
            // by cancelSpeak to delete it or by the SEND_SOUND task to upload it.
            String fileName = Utils.getUniqueRandomeCode();
            toSendSound = FileUtils.getFile(Constant.SOUND_DIR, fileName);
            recorder.setOutputFile(toSendSound.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Starts the volume meter loop, which repeats for as long as both the recorder and the
            // popup exist.
            updateMicStatus();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // not started: released here so that endSpeak and cancelSpeak do not stop it
            recorder.release();
            recorder = null;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
	}
	
	private void endSpeak() {
		if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        // A new recorder is prepared at once so the next press can record without waiting for
        // onResume.
        initMediaRecorder();
		// Starts the SEND_SOUND task, which uploads toSendSound in doInBackground; the message
		// itself is only sent in onPostExecute.
		new ServiceTask(this).execute(SEND_SOUND);
	}

	private void cancelSpeak() {
		if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
		// The recorded file is removed, so a cancelled or too-short clip leaves nothing behind.
		toSendSound.delete();
		initMediaRecorder();
	}
	
	private final Handler mHandler = new Handler();
	private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };
	/**
	 * BASE scales raw amplitude before the decibel step; SPACE is the meter refresh period in
	 * milliseconds.
	 */
	private int BASE = 600;
	private int SPACE = 200;// 间隔取样时间
	
	/**
	 * Maps the loudest amplitude since the last sample to one of seven level images; for example
	 * an amplitude of 6000 gives ratio 10, 20 dB and bucket 20 / 4 = 5, so amp6 is shown.
	 */
	private void updateMicStatus() {
        if (recorder != null && popupWindow != null) {
            int ratio = recorder.getMaxAmplitude() / BASE;
            int db = 0;// 分贝
            // Ratios of 0 or 1 stay at 0 dB, avoiding log10 of zero and keeping quiet input on the
            // lowest image.
            if (ratio > 1)
                db = (int) (20 * Math.log10(ratio));
            switch (db / 4) {
            case 0:
                volumeImg.setImageResource(R.drawable.amp1);
                break;
            case 1:
                volumeImg.setImageResource(R.drawable.amp2);
                break;
            case 2:
                volumeImg.setImageResource(R.drawable.amp3);
                break;
            case 3:
                volumeImg.setImageResource(R.drawable.amp4);
                break;
            case 4:
                volumeImg.setImageResource(R.drawable.amp5);
                break;
            case 5:
                volumeImg.setImageResource(R.drawable.amp6);
                break;
            default:
                volumeImg.setImageResource(R.drawable.amp7);
                break;
            }
            // Schedules the next sample; the loop ends by itself once the popup is set to null or
            // the recorder is released.
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }
	

	/**
	 * Returns whether the keyboard was actually hidden.
	 */
	private boolean hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean flag = imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		synchronized (imm) {
		}
		return flag;
	}

	private void hideBottomLayout() {
		layoutEmoji.setVisibility(View.GONE);
		layoutMore.setVisibility(View.GONE);
		isEmojiShow = false;
		isMoreShow = false;
	}

	private void sendPic(int which) {
		switch (which) {
		case CAMERA:
			// The camera writes into a new temp file named by the current time; oriFile keeps that
			// path until onActivityResult reads it in processImageChaMsg.
			oriFile = FileUtils.getFile(Constant.TMP_DIR, String.valueOf(System.currentTimeMillis()));
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(oriFile));
			startActivityForResult(intent, CAMERA);
			break;
		case ALBUM:
			Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT, null);
			getAlbum.setType("image/*");
			startActivityForResult(getAlbum, ALBUM);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled or failed result is ignored, which leaves oriFile and interestPoint as
		// they were.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case LOCATION:
			// Returning from the map clears any interest point that arrived while it was open.
			interestPoint = new double[] {};
			break;
		case CAMERA:
			processImageChaMsg();
			break;
		case ALBUM:
			try {
			    Uri uri = data.getData();
		        // The album result is a content Uri, turned into a file path so both image sources
		        // lead to oriFile before processing.
		        String imagePath = Utils.getImagePathFromAlbum(this, uri);
		        oriFile = new File(imagePath);
		        processImageChaMsg();
			} catch (Exception e) {
				e.printStackTrace();
				UIHelper.toast(ChatActivity.this, "图处理异常");
			}
			break;
		}
	}

	private void processImageChaMsg() {
		// The recipient id is read again from the launch extras rather than from chattingId.
		String to = getIntent().getExtras().getString("chatId");
		ImageChatMsg imageChatMsg = (ImageChatMsg) createChatMsg(ChatMsg.BodyType.IMAGE);
		imageChatMsg.setCid(to);
		// The message is passed along with its task id; the compression itself happens in
		// doInBackground.
		new ServiceTask(this).execute(imageChatMsg, SEND_IMAGE);
	}

	@Override
	public void onPlay(String audioUrl, boolean flag) {
		if (flag) {
			playService.play(audioUrl);
		} else {
			playService.stop();
		}
	}
	
	@Override
	public Result doInBackground(Object task, int taskId) {
		Result result = new Result();
		try {
			switch (taskId) {
			case SEND_IMAGE:
				ImageChatMsg imageChatMsg = (ImageChatMsg) task;
				// Two files come from the same source image: a chat-sized thumbnail and a
				// compressed full image, both stored on the message.
				String thumbPath = ImageUtils.compressChatImg(oriFile);
				String path = ImageUtils.compressOriImg(oriFile);
				imageChatMsg.setThumbPath(thumbPath);
				imageChatMsg.setPath(path);
				imageChatMsg.setChatType(chatType);
				// The image message is marked TOPROCESS here and not sent over XMPP in this
				// method.
				imageChatMsg.setStatus(ChatMsg.Status.TOPROCESS);
				result.obj = imageChatMsg;
				result.what = Result.RESULT;
				break;
			case SEND_SOUND:
				String bytes = Utils.fileToBase64(toSendSound);
				result.what = Result.RESULT;
				// The clip is base64-encoded and uploaded; the returned object becomes the sound
				// URL in onPostExecute.
				result.obj = rest.upSoundFile(bytes, toSendSound.getName());
				break;
			}
		} catch (Exception e) {
			result.what = Result.EXCEPTION;
			result.obj = e;
		}
		return result;
	}
	
	@Override
	public void onPostExecute(Result result, int taskId) {
		switch (taskId) {
		case SEND_IMAGE:
			if (result.what == Result.EXCEPTION) {
				UIHelper.toast(ChatActivity.this, "图片处理异常！");
			} else {
				ImageChatMsg imageChatMsg = (ImageChatMsg) result.obj;
				// The image message gets the id returned by the database insert before it is added
				// to the list.
				int id = db.addChatMsg(imageChatMsg);
				imageChatMsg.setId(id);
				chatMsgList.add(imageChatMsg);
				chatMsgAdapter.notifyDataSetChanged();
			}
			break;
		case SEND_SOUND:
		    if (result.what == Result.EXCEPTION) {
                UIHelper.toast(ChatActivity.this, "文件上传失败！");
            } else {
                String soundUrl = result.obj.toString();
                String soundName = SecurityUtils.getHashKey(soundUrl);
                // The local clip is renamed to the hash key of its uploaded URL before the message
                // is sent.
                FileUtils.rename(toSendSound, soundName);
                SoundChatMsg soundChatMsg = (SoundChatMsg) createChatMsg(ChatMsg.BodyType.SOUND);
                soundChatMsg.setUrl(soundUrl);
                // Length is the press duration in milliseconds measured in the speak button's
                // release handler.
                soundChatMsg.setLength(duration);
                soundChatMsg.setChatType(chatType);
                sendChatMsg(soundChatMsg);
            }
			break;
		}
	}
	
	/**
	 * Keeps playService and mBound in step with the audio service binding started in onStart.
	 */
	private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.AudioPlayBinder binder = (AudioPlayService.AudioPlayBinder) service;
            playService = binder.getService();
            mBound = true;
        }
    };
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean send = pref.getEnterSendEnable();
        boolean flag = false;
        // With Enter-to-send on, a key-down Enter goes through the send button's path, and
        // returning true consumes it so no newline is inserted.
        if(v == editText && send && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            onClick(sendBtn);
            flag = true;
        }
        return flag;
    }
    
    private void shakeUp() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);  
        animation.setInterpolator(new CycleInterpolator(2));  
        animation.setDuration(100);
        comeText.startAnimation(animation); 
    }
    
    /**
     * Fades the view from full to 0.4 alpha over 300 ms and back again, repeating without end
     * until the view's animation is cleared.
     */
    private void startFlick(View view) {
        if (null == view) {  
            return;  
        }  
        Animation alphaAnimation = new AlphaAnimation(1, 0.4f);  
        alphaAnimation.setDuration(300);  
        alphaAnimation.setInterpolator(new LinearInterpolator());  
        alphaAnimation.setRepeatCount(Animation.INFINITE);  
        alphaAnimation.setRepeatMode(Animation.REVERSE);  
        view.startAnimation(alphaAnimation);  
    }
}
