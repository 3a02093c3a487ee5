/*
 * Checks the profile screen reached from the settings menu. It shows the user's email, saves a
 * name that is still there when the screen is reopened, and opens its link as a view intent.
 * Logging out clears the user, starts LoginActivity and finishes the main activity.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.garlenor.ilibrary.activity.LoginActivity;
import com.garlenor.ilibrary.fragments.ProfileFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class ProfileTest extends AppRun {
    @Test
    public void profileSavesTheNameOpensTheLinkAndLogsOut() {
        signIn();
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        menu(R.id.action_settings);
        assertTrue(screen() instanceof ProfileFragment);
        assertEquals(email, ((TextView) find(R.id.email)).getText().toString());

        type(find(R.id.name), "Ada Reader");
        click(R.id.button);
        assertEquals(main.getString(R.string.updated), toast());
        main.onBackPressed();
        menu(R.id.action_settings);
        assertEquals("Ada Reader", ((TextView) find(R.id.name)).getText().toString());

        click(R.id.link);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        menu(R.id.action_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyNameIsRefused() {
        signIn();
        menu(R.id.action_settings);
        // Clearing the name must be refused, and the account's display name stays null because
        // this test never set one.
        type(find(R.id.name), "");
        click(R.id.button);

        assertEquals(main.getString(R.string.error_name), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }
}
