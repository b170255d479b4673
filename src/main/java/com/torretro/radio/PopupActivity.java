/*
 * Only inflates R.layout.popup when created, so the popup's content and the way its link behaves
 * come from that layout alone.
 */
package com.torretro.radio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Popup that shows the station's web address as a link that opens the browser.
 */
public class PopupActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
	}
}
