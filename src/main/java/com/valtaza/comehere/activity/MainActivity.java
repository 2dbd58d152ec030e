package com.valtaza.comehere.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.fragment.ComehereFragment;
import com.valtaza.comehere.fragment.ContactsFragment;
import com.valtaza.comehere.fragment.FindFragment;
import com.valtaza.comehere.fragment.MyselfFragment;
import com.valtaza.comehere.test.Test;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

/**
 * Hosts four fixed tabs; the tab id of each is its label in mTextviewArray, so that array,
 * fragmentArray and mImageViewArray must keep the same length and order.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,TabHost.OnTabChangeListener{
	/**目前页面**/
	private  String currentPage;
	/**数据库访问对象**/
	private DBApi db;
	/**显示Tab标签内容*/
	private FragmentTabHost mTabHost;
	private LayoutInflater inflater; 
	/**Tab文字*/
	private TextView tabText1,tabText2,tabText3,tabText4;
	private ImageView unreadChatMsgTip,unreadContactTip; //新消息提示,订阅回应
	/**
	 * These labels double as tab ids; onTabChanged compares against them, so renaming one changes
	 * which branch runs.
	 */
	private String[] mTextviewArray = { "嘿儿", "通讯录", "发现", "我" };
	private Class<?> fragmentArray[] = { ComehereFragment.class,
			ContactsFragment.class, FindFragment.class, MyselfFragment.class }; 
	private int mImageViewArray[] = { R.drawable.tab_comehere_btn,
			R.drawable.tab_contacts_btn, R.drawable.tab_find_btn,
			R.drawable.tab_myself_btn };
	
	private Button titleBtn,addBtn;
	private Animation addBtnStartAnim,addBtnEndAnim,showAnim,hideAnim;
	private View popupMenuLayout;
	private boolean isMenuShow=false;
	private int newMsgCount;
	private PreferenceUtils pref;
	//test
	private TextView test;
	
	private BroadcastReceiver unreadChatMsgReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setUnableGesture();
		inflater = this.getLayoutInflater();
		unreadChatMsgReceiver=new UnreadChatMsgBroadcastReceiver();
		// Both actions feed one receiver, which just re-reads the unread counts for the first two
		// tabs.
		IntentFilter intentFilterChat=new IntentFilter("unreadChatMsgAction");
		intentFilterChat.addAction("unreadContactMsgAction");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity, not just while it is visible.
		this.registerReceiver(unreadChatMsgReceiver, intentFilterChat);
		pref=getPref();
		initViews();
	}
	
	private void initViews(){
		test=(TextView)findViewById(R.id.test);
		test.setVisibility(View.GONE);
		
		titleBtn=(Button)findViewById(R.id.titleBtn);
		addBtn=(Button)findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);
		// The second call repeats the first and adds nothing.
		addBtn.setOnClickListener(this);
		// The menu items get this activity as listener; the gap view outside the items closes the
		// menu when tapped.
		if(popupMenuLayout==null){
			int[] popups={R.id.menuNavigation,R.id.menuScan,R.id.menuCard,R.id.menuSearch,
					R.id.menuNearTask,R.id.menuGame,R.id.menuIntercom,R.id.menuVideoChat,R.id.gap};
			for(int p:popups){
				findViewById(p).setOnClickListener(this);
			}
			popupMenuLayout=findViewById(R.id.popup_main_menu);
			// INVISIBLE rather than GONE keeps the menu's space in the layout while hidden.
			popupMenuLayout.setVisibility(View.INVISIBLE);	
		}
		
		addBtnStartAnim=AnimationUtils.loadAnimation(this, R.anim.main_add_btn_rotate_start);
		addBtnEndAnim=AnimationUtils.loadAnimation(this, R.anim.main_add_btn_rotate_end);
		showAnim=AnimationUtils.loadAnimation(this, R.anim.topbar_anim_popup_show);
		hideAnim=AnimationUtils.loadAnimation(this, R.anim.topbar_anim_popup_hide);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost); 
		// setup must run before any addTab; R.id.realtabcontent is where the fragments are placed.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.setOnTabChangedListener(this);
		int count = fragmentArray.length;		
		for (int i = 0; i < count; i++) {	
			// The label is both the tab id and the key later matched in onTabChanged.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
		}
		// Selects the first tab, which also styles the title bar for it.
		mTabHost.setCurrentTab(0);
	}

	/**
	 * Builds the indicator for one tab and stores its text view in a field; onTabChanged relies on
	 * these being set, so an index outside 0..3 returns null.
	 */
	private View getTabItemView(int index) {
		View view = null;
		switch(index){
			case 0: {
				// Only tabs 0 and 1 use the layout with an unread marker; setupTips needs both
				// markers, so it must not run before initViews.
				view = inflater.inflate(R.layout.tab_item_tip_view, null);
				ImageView imageView=(ImageView)view.findViewById(R.id.imageview); 		
				tabText1=(TextView)view.findViewById(R.id.tabText);
				unreadChatMsgTip=(ImageView)view.findViewById(R.id.unread_tip);
				imageView.setImageResource(mImageViewArray[index]);
				tabText1.setText(mTextviewArray[index]);
				unreadChatMsgTip.setVisibility(View.INVISIBLE);
				view.setClickable(false);
				break;
			}
			case 1: {
				view = inflater.inflate(R.layout.tab_item_tip_view, null);
				ImageView imageView=(ImageView)view.findViewById(R.id.imageview); 			
				tabText2=(TextView)view.findViewById(R.id.tabText);
				unreadContactTip=(ImageView)view.findViewById(R.id.unread_tip);
				imageView.setImageResource(mImageViewArray[index]);
				tabText2.setText(mTextviewArray[index]);
				unreadContactTip.setVisibility(View.INVISIBLE);
				break;
			}
			case 2:{
				view = inflater.inflate(R.layout.tab_item_view, null);
				ImageView imageView=(ImageView)view.findViewById(R.id.imageview); 
				tabText3=(TextView)view.findViewById(R.id.tabText);
				imageView.setImageResource(mImageViewArray[index]);
				tabText3.setText(mTextviewArray[index]);
				view.setClickable(false);
				break;
			}
			case 3:{
				view = inflater.inflate(R.layout.tab_item_view, null);
				ImageView imageView=(ImageView)view.findViewById(R.id.imageview); 
				tabText4=(TextView)view.findViewById(R.id.tabText);
				imageView.setImageResource(mImageViewArray[index]);
				tabText4.setText(mTextviewArray[index]);
				break;
			}
		}
		
		return view;
	}
	@Override
	public void onTabChanged(String tabId) {
		currentPage=tabId;		
		// Highlights the chosen tab and greys the others. The null checks matter because
		// setCurrentTab can fire this while tabs are still being added and later text views are
		// not yet set.
		if(currentPage.equals(mTextviewArray[0])){
			tabText1.setTextColor(getResources().getColor(R.color.Typeface_green));
			if(tabText2!=null)
				tabText2.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText3!=null)
			tabText3.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText4!=null)
			tabText4.setTextColor(getResources().getColor(R.color.text_dark_gray));
			// The first tab shows a logo and no title text; the others show their label on a green
			// bar.
			titleBtn.setBackgroundResource(R.drawable.btn_logo_icon);
			titleBtn.setText(null);	
		}else if(currentPage.equals(mTextviewArray[1])){
			tabText2.setTextColor(getResources().getColor(R.color.Typeface_green));
			if(tabText1!=null)
			tabText1.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText3!=null)
			tabText3.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText4!=null)
			tabText4.setTextColor(getResources().getColor(R.color.text_dark_gray));
			titleBtn.setBackgroundResource(R.color.theme_green);
			titleBtn.setText(currentPage);
		}else if(currentPage.equals(mTextviewArray[2])){
			tabText3.setTextColor(getResources().getColor(R.color.Typeface_green));
			if(tabText1!=null)
			tabText1.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText2!=null)
			tabText2.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText4!=null)
			tabText4.setTextColor(getResources().getColor(R.color.text_dark_gray));
			titleBtn.setBackgroundResource(R.color.theme_green);
			titleBtn.setText(currentPage);
		}else if(currentPage.equals(mTextviewArray[3])){
			tabText4.setTextColor(getResources().getColor(R.color.Typeface_green));
			if(tabText1!=null)
			tabText1.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText2!=null)
			tabText2.setTextColor(getResources().getColor(R.color.text_dark_gray));
			if(tabText3!=null)
			tabText3.setTextColor(getResources().getColor(R.color.text_dark_gray));
			titleBtn.setBackgroundResource(R.color.theme_green);
			titleBtn.setText(currentPage);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the newest intent so onResume reads its "action" extra.
		setIntent(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fetched here rather than in onCreate; setupTips uses db, so this must come first.
		db=getDB();
		if(!Utils.isNetOK(this))
			UIHelper.toast(context, "没有可用网络");
		setupTips();
		// "chat_over" means the user has just left a chat, so the first tab is shown again.
		String action = getIntent().getStringExtra("action");
		if(null != action){
			if(action.equals("chat_over")){//离开聊天页
				mTabHost.setCurrentTab(0);
			}
		}
		
		// Clears the intent so the same action is not handled again on the next resume.
		setIntent(new Intent());
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		// Each menu entry opens its screen and then hides the menu straight away, without the hide
		// animation.
		case R.id.menuNavigation:
			intent=new Intent(this,AddMCFriendActivity.class);
			intent.putExtra("action", "createAction");
			startActivity(intent);
			popupMenuLayout.setVisibility(View.INVISIBLE);
			addBtn.startAnimation(addBtnEndAnim);
			isMenuShow=false;
			break;
		case R.id.menuScan:
			intent=new Intent(this,ScanActivity.class);
			startActivity(intent);
			popupMenuLayout.setVisibility(View.INVISIBLE);
			addBtn.startAnimation(addBtnEndAnim);
			isMenuShow=false;
			break;
		case R.id.menuCard:
			intent=new Intent(this,MyCardActivity.class);
			startActivity(intent);
			popupMenuLayout.setVisibility(View.INVISIBLE);
			addBtn.startAnimation(addBtnEndAnim);
			isMenuShow=false;
			break;
		case R.id.gap:
			// Tapping outside the items closes the menu with the two-step animated hide.
			new Thread(new MyThread()).start();
			break;
		case R.id.addBtn:
			if(!isMenuShow){
				addBtn.startAnimation(addBtnStartAnim);
				popupMenuLayout.setVisibility(View.VISIBLE);
				popupMenuLayout.setFocusable(true);
				findViewById(R.id.layout_menu).startAnimation(showAnim);
				isMenuShow=true;
			}else{
				// A second tap on the add button closes the menu in the same way.
				new Thread(new MyThread()).start();
			}
			break;
		//test
		case R.id.test:
			startActivity(new Intent(this, Test.class));
			break;
		default:
			break;
		}
	}
	
	//有新的聊天信息或订阅回应时,会发送广播到这里
	class UnreadChatMsgBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// getAction may be null for an explicit intent, and this line would then throw.
			if(action.equals("unreadChatMsgAction") || action.equals("unreadContactMsgAction")){
				setupTips();
			}
		}
		
	}
	
	/**
	 * 未读提示
	 */
	private void setupTips(){
		// Reads the unread count from the database. The contacts marker follows a preference flag
		// instead, so the two markers update from different sources.
		newMsgCount=db.getUnreadChatMsgCount();
		if(newMsgCount>0){
			unreadChatMsgTip.setVisibility(View.VISIBLE);
		}else{
			unreadChatMsgTip.setVisibility(View.INVISIBLE);
		}
		boolean unreadSubscribe=pref.hasNewSubscribe();
		unreadContactTip.setVisibility((unreadSubscribe)?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Runs on the main thread so the background MyThread can change views. 0x101 starts the hide
	 * animations, and 0x102 later hides the layout and clears isMenuShow.
	 */
	private Handler hideHandler=new Handler(){
		 @Override  
		    public void handleMessage(Message msg){  
		        switch(msg.what){  
		        case 0x101:  
		        	findViewById(R.id.layout_menu).startAnimation(hideAnim);
		        	addBtn.startAnimation(addBtnEndAnim);
		            break;  
		        case 0x102:  
		        	popupMenuLayout.setVisibility(View.INVISIBLE);
		        	isMenuShow=false;
		            break;  
		        }  
		        super.handleMessage(msg);  
		    }  
	};
	/**
	 * 如果拉起menu,然后点击menu中的选项,实现由menu按钮变成+按钮效果
	 */
	 private class MyThread implements Runnable  
	 {  
	    @Override  
	    public void run()  
	    {  
	        // A fresh Message is used for each send, since a sent Message belongs to the queue.
	        Message msg = new Message();  
	        //让menu消失(消息0x101)
	        msg.what = 0x101;  
	        hideHandler.sendMessage(msg);
	    	try   {   
	            // Gives the hide animation 200 ms to play before the layout is made invisible.
	            Thread.sleep(200);//200毫秒后隐藏
	        }   
	        catch (InterruptedException e)   {   
	            // Restores the interrupt flag; 0x102 is still sent, so the menu always ends up
	            // hidden.
	            Thread.currentThread().interrupt();   
	        }  
	        msg = new Message();
	        //隐藏menu(消息0x102)
	        msg.what = 0x102;
	        hideHandler.sendMessage(msg);
	    }  
	 }  
	 /**
	  * 点击返回键退出程度(退回桌面,不是直接杀掉)
	  */
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu; otherwise it sends the app to the home screen instead of
		// finishing this activity.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(isMenuShow){//如果已拉起现实menu窗口,把窗口隐藏
				new Thread(new MyThread()).start();
			}else{
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
		}
		// Returning false for every key, Back included, reports the key as not consumed.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(unreadChatMsgReceiver!=null)
			unregisterReceiver(unreadChatMsgReceiver);
	}
}
