package com.VelvoRo.DiscoDangdutOffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar is set first so that getSupportActionBar below returns it rather than
            // the theme's own bar.
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            // The up arrow's clicks arrive as android.R.id.home in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv = (TextView) findViewById(R.id.app_version);
        if (tv != null) {
            // Html.fromHtml lets markup in the format string or the version name show as styled
            // text.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        tv = (TextView) findViewById(R.id.app_developer);
        if (tv != null) {
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView) findViewById(R.id.build_version);
        if (tv != null) {
            // This uses plain getString, so unlike the two texts above, the build string is not
            // parsed as HTML.
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        tv = (TextView) findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        View view = findViewById(R.id.analytics_notice);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After finish the call still falls through to super, and super's result is what gets
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

}
