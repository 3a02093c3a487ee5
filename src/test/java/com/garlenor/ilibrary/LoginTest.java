/*
 * Checks the sign-in screen: signing in lands on the book list whose buttons switch between books
 * and libraries, an empty password is refused with no user and no next activity, and a user
 * already signed in is sent straight to MainActivity.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.garlenor.ilibrary.activity.LoginActivity;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.fragments.BookListFragment;
import com.garlenor.ilibrary.fragments.LibraryListFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppRun {
    @Test
    public void signInOpensTheBookListAndTheButtonsSwitchLists() {
        signIn();
        assertTrue(screen() instanceof BookListFragment);

        main.findViewById(R.id.buttonLibraries).performClick();
        assertTrue(screen() instanceof LibraryListFragment);
        main.findViewById(R.id.buttonBooks).performClick();
        assertTrue(screen() instanceof BookListFragment);
    }

    @Test
    public void emptyPasswordIsRefused() {
        // Only the email is typed, so the password stays empty.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.findViewById(R.id.email), "someone@example.org");
        login.findViewById(R.id.button).performClick();
        idle();

        assertEquals(login.getString(R.string.error_login), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signedInUserSkipsSignIn() {
        // Signing in before LoginActivity starts makes it finish at once and start MainActivity.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("back@example.org", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
