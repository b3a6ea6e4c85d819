package com.melretec.ligaindonesia;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		// The toolbar is optional, and it becomes the support action bar only when the layout has
		// one.
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		// This can be null when there is no toolbar and the theme provides no action bar, so the
		// setup is skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.removeAllTabs();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView textView = findViewById(R.id.app_version);
		if (textView != null)
		{
			String version = AppUtils.getVersionName(this);
			// Html.fromHtml lets markup in the string resource render in the view.
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
		}
		textView = findViewById(R.id.app_developer);
		if (textView != null)
		{
			// The name is wrapped in bold tags, which fromHtml renders, and the view is then made
			// visible.
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
			textView.setVisibility(View.VISIBLE);
		}
		textView = findViewById(R.id.build_version);
		if (textView != null)
		{
			textView.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
		}
		textView = findViewById(R.id.copyright);
		if (textView != null)
		{
			textView.setText(getString(R.string.about_dialog_copyright, "2017"));
		}
		View view = findViewById(R.id.analytics_notice);
		if (view != null)
		{
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.about_separator);
		if (view != null)
			{
				view.setVisibility(View.VISIBLE);
			}

		view = findViewById(R.id.about_andromo);
		if (view != null)
		{
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_logo);
		if (view != null)
		{
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_banner);
		if (view != null)
		{
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.custom_text);
		if (view != null)
		{
				view.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish ();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
