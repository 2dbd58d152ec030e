package com.valtaza.comehere.activity;

import android.os.Bundle;

/**
 * Calls only the base onCreate and sets no layout of its own.
 */
public class MultiUserChatActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
