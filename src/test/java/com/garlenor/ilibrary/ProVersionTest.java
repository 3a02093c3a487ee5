/*
 * Checks the free limit on books. fillFreeLimit adds four books, confirms the plus menu still
 * opens the book screen, then adds a fifth. After that, the plus menu shows an offer dialog
 * instead: its negative button dismisses it and keeps the list, its positive one opens the credits
 * screen. Setting proVersion on the user document lifts the limit.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.garlenor.ilibrary.fragments.BookFragment;
import com.garlenor.ilibrary.fragments.BookListFragment;
import com.garlenor.ilibrary.fragments.CreditsFragment;
import com.garlenor.ilibrary.model.User;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProVersionTest extends AppRun {
    private void fillFreeLimit() {
        signIn();
        addLibrary("Hall");
        for (int i = 0; i < 4; i++)
            addBook("Book " + i, libraries().get(0).id, 0, null);
        menu(R.id.action_plus);
        assertTrue(screen() instanceof BookFragment);
        main.onBackPressed();
        // The fifth book is added through the helper, after the screen check, since the plus menu
        // was shown to still open the book screen at four.
        addBook("Book 4", libraries().get(0).id, 0, null);
    }

    @Test
    public void fifthBookOffersTheProVersionWhoseCreditsScreenShowsTheBillingAnswer() {
        fillFreeLimit();
        menu(R.id.action_plus);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(offer.isShowing());
        assertTrue(screen() instanceof BookListFragment);

        menu(R.id.action_plus);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screen() instanceof CreditsFragment);
        // Either billing error toast is accepted, and the credits list then holds no rows.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.general_error))
                || ShadowToast.showedToast(main.getString(R.string.service_not_available)));
        assertEquals(0, ((RecyclerView) find(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void proVersionOnTheUserDocumentLiftsTheLimit() {
        fillFreeLimit();
        User user = new User();
        user.id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user.proVersion = true;
        FirestoreManager.getInstance().updateUser(user, new FirestoreManager.OnUpdateItemListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        // Clicking the books button and idling after the update is what lets the next plus click
        // open the book screen.
        main.findViewById(R.id.buttonBooks).performClick();
        idle();

        menu(R.id.action_plus);
        assertTrue(screen() instanceof BookFragment);
    }
}
