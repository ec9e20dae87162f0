package com.galnevex.btsfakelovemv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's content and its toolbar (with the Up arrow
 * when the parent screen is reachable); once the screen is created it hands the toolbar colour to
 * onToolbarSwatchReady and then asks for the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /**
     * The toolbar background colour and the colour for the controls, -1 for none (the screen then
     * derives the control colours from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent screens; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if ((actionBar != null) && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, when its music controls are inflated: the controls take
     * the toolbar colour, and the ad load follows on the next pass of the main loop.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady((toolbarColor != 0) ? toolbarColor : -1, -1);
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Subclasses load their ad here; the base loads none. */
    public void onDelayedAdLoad() {
    }

    /** The screens inflate their own items first; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Up goes to the first parent screen, clearing the screens above it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if ((parents != null) && (parents.length > 0)) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen, other than itself, that this app can open. */
    public static class ParentChecker {

        /** The navigation style is named by the caller; Up depends on the parent alone. */
        public boolean check(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if ((parents == null) || (parents.length == 0) || activity.getClass().getName().equals(parents[0])) {
                return false;
            }
            Intent intent = new Intent().setComponent(new ComponentName(activity, parents[0]));
            return intent.resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
