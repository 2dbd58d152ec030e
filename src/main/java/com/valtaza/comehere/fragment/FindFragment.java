/*
 * Builds the Find tab: five rows in the inflated layout share this fragment as their click
 * listener, and onClick picks the target by comparing view references, then starts the matching
 * activity. The express row instead opens a ListMenuDialog with two string-resource entries. The
 * dialog callback starts either the recipient screen or the courier-verification screen. Before
 * opening the recipient screen, it checks the current user's courier flag, read through getDB().
 */
package com.valtaza.comehere.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.AddMCFriendActivity;
import com.valtaza.comehere.activity.FindCourierActivity;
import com.valtaza.comehere.activity.FindRecipientActivity;
import com.valtaza.comehere.activity.NearFriendActivity;
import com.valtaza.comehere.activity.PoiSearchActivity;
import com.valtaza.comehere.activity.ScanActivity;
import com.valtaza.comehere.activity.VerifyCourierActivity;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.dialog.ListMenuDialog;
import com.valtaza.comehere.dialog.ListMenuDialog.OnMenuItemClick;
import com.valtaza.comehere.util.UIHelper;

public class FindFragment extends BaseFragment implements OnClickListener {

	private View nearFriendView, sweepView, navigationView, searchView, expressageView;
	/**
	 * Each branch and the dialog callback overwrite this field before using it, so no value
	 * carries over between clicks.
	 */
	private Intent intent;

	private static final int SCAN_REQUEST_CODE = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		View contentView = inflater.inflate(R.layout.fragment_find, container, false);
		
		nearFriendView = contentView.findViewById(R.id.layout_nearFriend);
		sweepView = contentView.findViewById(R.id.layout_sweep);
		navigationView = contentView.findViewById(R.id.layout_navigation);
		searchView = contentView.findViewById(R.id.layout_search);
		expressageView = contentView.findViewById(R.id.layout_expressage);
		
		nearFriendView.setOnClickListener(this);
		sweepView.setOnClickListener(this);
		navigationView.setOnClickListener(this);
		searchView.setOnClickListener(this);
		expressageView.setOnClickListener(this);
		
		return contentView;
	}
	
	@Override
	public void onClick(View v) {
		
		// Reference comparison works because each field holds the exact view instance that was
		// registered in onCreateView.
		if(v == nearFriendView){
			intent = new Intent(getActivity(), NearFriendActivity.class);
			startActivity(intent);
		}else if(v == sweepView){
			intent = new Intent(getActivity(), ScanActivity.class);
			startActivity(intent);
		}else if(v == navigationView){
			intent = new Intent(getActivity(), AddMCFriendActivity.class);
			
			// Only the navigation row adds an extra: the string "createAction" under the key
			// "action".
			intent.putExtra("action", "createAction");
			startActivity(intent);
		}else if(v == searchView){
			intent = new Intent(getActivity(), PoiSearchActivity.class);
			startActivity(intent);
		}else if(v == expressageView){
			ListMenuDialog dialog = new ListMenuDialog(getActivity());
			dialog.addMenuContent(R.string.find_recipient);
			dialog.addMenuContent(R.string.verify_courier);
			
			dialog.setOnMenuItemClick(new OnMenuItemClick() {
				@Override
				public void onMenuItemClick(int which) {
					
					// The cases compare which against R.string ids, the same ids passed to
					// addMenuContent, so a menu entry acts only if its id has a case here.
					switch(which){
						// find_courier is not added to the menu above
						case R.string.find_courier:
							intent = new Intent(getActivity(), FindCourierActivity.class);
							startActivity(intent);
							break;
						case R.string.find_recipient:
							// The user is looked up at click time, so the courier flag stored at
							// that moment decides whether the screen opens or only a toast
							// appears.
							User user = getDB().getUser(App.getUid());
							if(user.isCourier()){
								intent = new Intent(getActivity(), FindRecipientActivity.class);
								startActivity(intent);
							}else {
								UIHelper.toast(getActivity(), "使用该功能需通过快递员资质验证");
							}
							break;
						case R.string.verify_courier:
							intent = new Intent(getActivity(), VerifyCourierActivity.class);
							startActivity(intent);
							break;
					}
				}
			});
			
			dialog.show();
		}
		
	}
	
}
