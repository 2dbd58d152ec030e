/*
 * Shows the Me tab: the current user's avatar and nickname, plus six rows. Three rows open the
 * personal info, settings and card screens; the photo, collection and emoji rows only show a
 * PleaseLookDialog. A DBApiImpl scoped to App.getUid() is created in onCreate and the views are
 * bound in onCreateView. onResume then rereads the user and repaints, which relies on that
 * lifecycle order.
 */
package com.valtaza.comehere.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.MyCardActivity;
import com.valtaza.comehere.activity.PersonalInfoActivity;
import com.valtaza.comehere.activity.SettingActivity;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.dialog.PleaseLookDialog;
import com.valtaza.comehere.image.ImageManager;

public class MyselfFragment extends BaseFragment implements OnClickListener {

	private RelativeLayout myselfInfo, myselfPhoto, myselfCollection, myselfEmoji, myselfSetting, myselfQRCode;
	private ImageView myselfAvatar;
	private TextView myselfNick;
	
	/**
	 * Created once in onCreate for the uid current at that time; every later lookup in onResume
	 * reuses it.
	 */
	private DBApi db;
	
	/**
	 * Replaced on every resume, and setupDatas reads only this copy.
	 */
	private User user;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = new DBApiImpl(getActivity(), App.getUid());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.fragment_myself, null);
		initView(contentView);
		
		return contentView;
	}

	private void initView(View contentView){
		myselfInfo = (RelativeLayout) contentView.findViewById(R.id.myselfInfo);
		myselfPhoto = (RelativeLayout) contentView.findViewById(R.id.myselfPhoto);
		myselfCollection = (RelativeLayout) contentView.findViewById(R.id.myselfCollection);
		myselfEmoji = (RelativeLayout) contentView.findViewById(R.id.myselfEmoji);
		myselfSetting = (RelativeLayout) contentView.findViewById(R.id.myselfSetting);
		
		myselfAvatar = (ImageView) contentView.findViewById(R.id.myselfAvatar);
		myselfNick = (TextView) contentView.findViewById(R.id.myselfNick);
		myselfQRCode = (RelativeLayout) contentView.findViewById(R.id.myselfQRCode);
		
		myselfInfo.setOnClickListener(this);
		myselfPhoto.setOnClickListener(this);
		myselfCollection.setOnClickListener(this);
		myselfEmoji.setOnClickListener(this);
		myselfSetting.setOnClickListener(this);
		myselfQRCode.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading here rather than once at creation means changes saved to the database while
		// another screen was on top appear when this tab returns.
		user = db.getUser(App.getUid());
		
		setupDatas();
	}
	
	/**
	 * Needs both the views from initView and the loaded user; onResume provides both, because it
	 * runs after onCreateView and after the lookup.
	 */
	private void setupDatas(){
		// Avatar loading is handed to the shared ImageManager instance together with the target
		// view.
		ImageManager.getInstance().loadUserAvatar(user.getAvatar(), myselfAvatar);
		
		myselfNick.setText(user.getNick());
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == myselfInfo){
			Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
			startActivity(intent);
		}else if(v == myselfSetting){
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
		}else if(v == myselfPhoto){
			// These three rows have no screen of their own and all respond with the same dialog.
			PleaseLookDialog pleaselookDialog = new PleaseLookDialog(getActivity());
			pleaselookDialog.show();
		}else if(v == myselfCollection){
			PleaseLookDialog pleaselookDialog = new PleaseLookDialog(getActivity());
			pleaselookDialog.show();
		}else if(v == myselfEmoji){
			PleaseLookDialog pleaselookDialog = new PleaseLookDialog(getActivity());
			pleaselookDialog.show();
		}else if(v == myselfQRCode){
			Intent intent = new Intent(getActivity(), MyCardActivity.class);
			startActivity(intent);
		}
		
	}
	
}
