/*
 * Asks the package manager for the app's launch intent, starts that activity through Robolectric
 * and prints its visible views. When an email property is given and the screen shows its button,
 * it fills in email and password and clicks. It then either starts and prints the activity that
 * click started or, when none was started, prints the toast text.
 */
package com.garlenor.ilibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the launcher activity its manifest names, and prints what
 * the screen shows; with -Demail=... -Dpassword=... it signs in and prints the next screen too.
 * Not one of the tests: run it with mvn -B -q test -Dtest=Start (see the README).
 */
public class Start extends AppRun {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garlenor.ilibrary");
        Activity activity = start(launch);
        String email = System.getProperty("email");
        // Nothing more runs without an email property or when the screen's button is not shown.
        if (email == null || !activity.findViewById(R.id.button).isShown())
            return;

        type(activity.findViewById(R.id.email), email);
        // A missing password property is sent as the empty string.
        type(activity.findViewById(R.id.password), System.getProperty("password", ""));
        activity.findViewById(R.id.button).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            start(next);
        else
            System.out.println("message: " + toast());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded from the intent's component name, so any activity an intent
        // names can be started; setup moves it through creation to resumed.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 480 by 800 pixels gives the views sizes before they
        // are printed.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // A finished activity is still printed, marked " (finished)".
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(screen, "");
        return activity;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in brackets instead; for example, an empty field with
            // hint Email prints its class name and ": [Email]".
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        } else if (view instanceof ImageView) {
            System.out.println(indent + "image");
        }
        // Children print two spaces further in, so the indent shows how deep each view is nested.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
