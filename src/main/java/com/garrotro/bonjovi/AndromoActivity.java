package com.garrotro.bonjovi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every playlist screen. It lays the screen out through setContentView(), uses the action
 * bar as the screen's toolbar and hands its colours to onToolbarSwatchReady, and goes up to the
 * first parent screen named by getParentClassNamesArray() when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the toolbar is set up, with its background and title colours. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleTextColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null && !isToolbarEnabled())
            toolbar.hide();
        else if (toolbar != null)
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** The screen's views are all there now, so the toolbar's colours can reach them. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null && isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getTextColor(toolbar.getThemedContext()));
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null)
            toolbar.setTitle(titleId);
        setTitle(titleId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have inflated their items: handled tells
     * that the screen wants its menu shown whatever the base adds.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = ParentChecker.parentIntent(this);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can go up to a parent: one of the classes its
     * getParentClassNamesArray() names is a screen of this app.
     */
    public static class ParentChecker {

        /**
         * @param style the navigation style the screen asks for; every screen uses "material",
         *              the up arrow in the toolbar.
         */
        public boolean isReachable(Activity activity, String style) {
            return parentIntent(activity) != null;
        }

        static Intent parentIntent(Activity activity) {
            if (!(activity instanceof AndromoActivity))
                return null;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            for (int i = 0; parents != null && i < parents.length; i++) {
                Intent intent = new Intent().setClassName(activity, parents[i]);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null)
                    return intent;
            }
            return null;
        }
    }
}
