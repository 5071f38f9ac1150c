package com.garrotro.bonjovi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * The start command (see README): starts the app from its MAIN/LAUNCHER activity under
 * Robolectric, with the Device playing the device's part, then works the steps given in the
 * "steps" property, separated by commas: open:ROW (a home row), track:ROW (a track row),
 * click:ID (a view), menu:ID (an options menu item), context:ROW:TITLE (a track's context menu
 * item), wait:MILLIS (time passes). After the start and each step it prints the texts on screen
 * and writes a screenshot to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private Activity activity;

    @Test
    public void start() throws Exception {
        StandIn.base();
        registerPlaylistSources();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first activity that answers the MAIN/LAUNCHER intent for this package.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, info.activityInfo.name);
        activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        device.settle();
        show("start");
        // Without the property the steps string is empty and split gives one empty step, which the
        // loop skips, so only the start is shown.
        String steps = System.getProperty("steps", "");
        int number = 0;
        for (String step : steps.split(",")) {
            if (step.trim().isEmpty())
                continue;
            work(step.trim().split(":"));
            device.settle();
            // Numbers the shots in step order and turns runs of other characters into underscores:
            // the first step, open:2, is saved as step-01-open_2.
            show(String.format("step-%02d-%s", ++number, step.trim().replaceAll("[^A-Za-z0-9]+", "_")));
        }
    }

    /** The remote files and streams the playlists name, and the feed's episodes, so the device knows what they hold. */
    private void registerPlaylistSources() throws Exception {
        // Reads every R.array field by reflection, so each screen's track_files array is covered
        // without being listed.
        for (Field field : R.array.class.getFields())
            if (field.getName().endsWith("_track_files"))
                for (String file : app.getResources().getStringArray(field.getInt(null)))
                    if (file.startsWith("http"))
                        device.registerSource(file);
        for (String name : StandIn.media("").list())
            device.registerSource(StandIn.BASE + "/audio/" + name);
    }

    /**
     * The step's parts are split on colons; part 0 names the kind, the rest are its arguments. A
     * kind not in the switch fails with IllegalArgumentException.
     */
    private void work(String[] step) throws Exception {
        switch (step[0]) {
            case "open": {
                ListView list = (ListView) activity.findViewById(R.id.home_list);
                int row = Integer.parseInt(step[1]);
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                // The opened screen becomes the current activity, so later steps act on it rather
                // than on the home screen.
                Intent started = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                break;
            }
            case "track":
                row(Integer.parseInt(step[1])).performClick();
                break;
            case "click":
                activity.findViewById(id(step[1])).performClick();
                break;
            case "menu":
                activity.onOptionsItemSelected(new RoboMenuItem(id(step[1])));
                break;
            case "context": {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(Integer.parseInt(step[1])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    // The title is compared in full with the text given in the step, so it must
                    // match the menu's wording exactly.
                    if (item.getTitle().toString().equals(step[2]))
                        activity.onContextItemSelected(item);
                }
                break;
            }
            case "wait":
                // Passes the given milliseconds to the device, so time passes for playback.
                device.play(Long.parseLong(step[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    /**
     * Only the rows on screen are laid out, so the row is scrolled to and settled before its
     * holder is read.
     */
    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the rows on screen are laid out.
        recycler.scrollToPosition(position);
        device.settle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private int id(String name) {
        // Looks up an id by its resource name, such as play; getIdentifier gives 0 for an unknown
        // name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private void show(String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        screenshot(root, name);
        // A dialog is shown too only if the latest one is still on screen, with its own texts and
        // a -dialog screenshot.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
            screenshot(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void screenshot(View root, String name) throws Exception {
        // Each side is at least 1 pixel, since Bitmap.createBitmap rejects a zero size, which a
        // view not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots/ when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all its children, so only texts a user could
        // see are printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
