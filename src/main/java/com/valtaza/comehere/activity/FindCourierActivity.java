/*
 * Shows the find-courier layout and adds no behavior beyond what BaseActivity provides.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;

import com.valtaza.comehere.R;

public class FindCourierActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_courier);
	}

}
