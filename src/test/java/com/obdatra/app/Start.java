/*
 * Runs the app for a fixed wall-clock time as one polling loop. Each pass calls idle(), prints any
 * new toast, plays the next queued tap when it is due, and clicks the disclaimer's OK once. It
 * then shows every activity the app started, and that activity becomes screen. Taps act on screen,
 * and so does the final picture. tap and find look in the latest showing dialog, or else in the
 * activity window, and collect walks the same view tree to print what a person would read.
 */
package com.obdatra.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host (not a test): with the stand-ins up, it launches the manifest's launcher
 * activity, runs the main looper, follows each activity and service the app starts, presses the
 * first run's disclaimer OK, prints each screen's texts and toasts and saves the last screen as
 * target/screen.png. Run it with: mvn -B test -Dtest=Start
 * A person's taps may be given as -Dstart.taps=A,B,...: each names a view by its text, its
 * description or its id (with #n for the n-th such view) and is tapped a few seconds after the last;
 * "back" presses Back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void run() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        print(screen);
        // start.seconds is in seconds and defaults to 30; the loop ends at the first pass after
        // that time.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
        boolean pressed = false;
        // With no property, split gives one empty entry, which remove drops. remove(Object) drops
        // only the first empty entry, so a second one, as in ",A,,B", stays and is tapped as a
        // name that matches nothing.
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("start.taps", "").split(",")));
        taps.remove("");
        // The first tap waits 5 seconds after start, and each later tap waits 4 seconds after the
        // one before.
        long nextTap = System.currentTimeMillis() + 5000;
        int toasts = 0;
        while (System.currentTimeMillis() < end) {
            idle();
            // Only the latest toast text is printed, so two toasts shown in one pass appear as a
            // single line.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!taps.isEmpty() && System.currentTimeMillis() >= nextTap) {
                // The screen is printed before each tap, so the log shows what the tap acted on.
                print(screen);
                tap(screen, taps.remove(0));
                nextTap = System.currentTimeMillis() + 4000;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Looking for btnDisclaimerOk tells the disclaimer apart from other dialogs, and
            // pressed keeps it to a single click.
            if (!pressed && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnDisclaimerOk) != null) {
                System.out.println("== The first run's disclaimer shows; pressing its OK");
                dialog.findViewById(R.id.btnDisclaimerOk).performClick();
                pressed = true;
            }
            // This drains every queued start. An intent without a component names no activity
            // class, so it is only printed.
            for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) {
                if (intent.getComponent() == null) {
                    System.out.println("== The app sends " + intent);
                    continue;
                }
                // screen always becomes the most recently started activity, and later taps and the
                // saved picture use it.
                screen = show(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                print(screen);
            }
        }
        print(screen);
        View root = screen.getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's laid-out size; if the width or height is 0,
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved the screen as target/screen.png");
    }

    /** Taps the view named by its text, description or id (#n: the n-th), as a person would. */
    private static void tap(Activity screen, String name) {
        if (name.equals("back")) {
            System.out.println("== Back");
            screen.onBackPressed();
            return;
        }
        String[] parts = name.split("#");
        // The index after # counts from 0: "Play#1" taps the second match, and "Play" taps the
        // first. Text after # that is not a number makes parseInt throw.
        int wanted = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        // When a dialog is showing, only its views are searched, so views of the activity behind
        // it cannot be tapped.
        find(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView(), parts[0], found);
        if (found.size() <= wanted) {
            System.out.println("== Tap: nothing called " + name);
            return;
        }
        System.out.println("== Tap: " + name);
        View view = found.get(wanted);
        // Labels inside a row often have no listener, so the tap goes to the nearest ancestor that
        // has one. If none has one, the last ancestor that is a View is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void find(View view, String name, List<View> found) {
        // Only views with a positive id are matched by id. The name is compared with the bare
        // entry name, without package or type.
        boolean named = view.getId() > 0 && view.getResources().getResourceEntryName(view.getId()).equals(name);
        if (named || (view instanceof TextView && name.equals(((TextView) view).getText().toString()))
                || name.equals(String.valueOf(view.getContentDescription()))) {
            // Matches are added parent first, then children in order, and this order sets the #n
            // numbering.
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), name, found);
            }
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, "");
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    /** Texts, book covers (named from the catalogue) and, marked, texts of hidden parts. */
    private static void collect(View view, List<String> texts, String hidden) {
        // A view counts as hidden if it is not VISIBLE, or if it is a drawer of a DrawerLayout
        // (nonzero gravity) that is closed. hidden is passed down, so its whole subtree is marked.
        if (view.getVisibility() != View.VISIBLE || (view.getParent() instanceof DrawerLayout
                && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != 0 && !((DrawerLayout) view.getParent()).isDrawerOpen(view))) {
            hidden = "(hidden) ";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(hidden + ((TextView) view).getText());
        }
        if (view instanceof NetworkImageView && ((NetworkImageView) view).getImageURL() != null) {
            String url = ((NetworkImageView) view).getImageURL();
            // The regex keeps the digits before the trailing .png; for example,
            // ".../images/cover/105.png" gives 105, which bookName turns into a name, or "?" if
            // that id is not in the catalogue.
            texts.add(hidden + "[cover: " + server.bookName(Long.parseLong(url.replaceAll(".*/(\\d+)\\.png$", "$1"))) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, hidden);
            }
        }
    }
}
