/*
 * Shows the Near tab, with three rows bound in initView to this fragment as their click listener.
 * onClick opens NearFriendActivity for the friend row; the group and task rows start nothing.
 */
package com.valtaza.comehere.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.NearFriendActivity;

public class NearFragment extends BaseFragment implements OnClickListener {

	private RelativeLayout nearFriendRl, nearGroupRl, nearTaskRl;
	private Intent intent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.fragment_near, null);
		initView(contentView);
		
		return contentView;
	}
	
	private void initView(View contentView){
		nearFriendRl = (RelativeLayout) contentView.findViewById(R.id.nearFriendRl);
		nearGroupRl = (RelativeLayout) contentView.findViewById(R.id.nearGroupRl);
		nearTaskRl = (RelativeLayout) contentView.findViewById(R.id.nearTaskRl);
		
		nearFriendRl.setOnClickListener(this);
		nearGroupRl.setOnClickListener(this);
		nearTaskRl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matches by reference against the views found in initView, so those fields must be set
		// before any click arrives, which onCreateView guarantees.
		if(v == nearFriendRl){
			Intent intent = new Intent(getActivity(), NearFriendActivity.class);
			startActivity(intent);
		}else if(v == nearGroupRl){
			
		}	
	}

}
