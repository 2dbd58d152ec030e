/*
 * Last guide page: it inflates its layout, makes the host window full screen, and wires a single
 * button that leaves the guide for WelcomeActivity.
 */
package com.valtaza.comehere.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.WelcomeActivity;

public class GuidePageFragment5 extends Fragment implements OnClickListener{
	
	private Button comeinBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		View contentView = inflater.inflate(R.layout.fragment_guidpage5, container, false);
		
		comeinBtn = (Button) contentView.findViewById(R.id.comeinBtn);
		// Only this button is wired, so taps elsewhere on the page do nothing.
		comeinBtn.setOnClickListener(this);
		
		return contentView;
	}

	@Override
	public void onClick(View v) {
		if(v == comeinBtn){
			Intent intent = new Intent(getActivity(), WelcomeActivity.class);
			startActivity(intent);
			
			// Finishing the host after starting WelcomeActivity removes the guide from the back
			// stack, so pressing Back from the welcome screen does not return here.
			getActivity().finish();
		}
		
	}
}
