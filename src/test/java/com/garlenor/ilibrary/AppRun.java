/*
 * Base for Robolectric tests that drive the app through its real screens. setUpApp signs out
 * before each test, and signIn walks through LoginActivity to a MainActivity built from the intent
 * that LoginActivity started. The other helpers find views in the fragment in the container, tap
 * them, answer result requests and read data back through FirestoreManager. Pending work is
 * flushed with idle, which runs the main looper, or with waitFor when results come from other
 * threads. Most helpers act on main, so signIn must run first.
 */
package com.garlenor.ilibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garlenor.ilibrary.activity.LoginActivity;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.fragments.LibraryFragment;
import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.GFFilter;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.PicassoProvider;

import googlebooks.VolumesServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as Android starts it: the launcher activity, a sign-in, then MainActivity, with the
 * Google Books stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /**
     * Set by signIn; every helper that reads the current screen goes through it.
     */
    protected MainActivity main;

    static {
        // Runs once when the class loads. A value already set, for instance on the command line,
        // is kept; otherwise a VolumesServer reading stubs/googlebooks/volumes.json supplies the
        // URL.
        if (System.getProperty("ilibrary.books.url") == null) {
            try {
                System.setProperty("ilibrary.books.url", new VolumesServer(new File("stubs/googlebooks/volumes.json")).booksUrl());
            } catch (IOException e) {
                // Turns a failed server start into an error at class loading, which fails every
                // test of the subclass.
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUpApp() {
        // Starts each test signed out, so LoginActivity shows its form instead of going straight
        // on to MainActivity.
        FirebaseAuth.getInstance().signOut();
        // Creates Picasso's content provider with this authority before any screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.garlenor.ilibrary.com.squareup.picasso");
    }

    /** Signs a new user in through LoginActivity and opens the MainActivity it starts. */
    protected MainActivity signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A random address on each call, so no two calls sign in as the same user.
        type(login.findViewById(R.id.email), UUID.randomUUID() + "@example.org");
        type(login.findViewById(R.id.password), "secret");
        login.findViewById(R.id.button).performClick();
        idle();
        // The intent LoginActivity recorded is built here into a real MainActivity, as the system
        // would start it.
        Intent next = shadowOf(login).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    protected static void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition about every 20 ms of real time, advances the main looper by 50 ms
        // each round, and gives up after 10 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen() {
        idle();
        // Idles first so pending fragment transactions are committed before the container is read.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends View> T find(int id) {
        return screen().getView().findViewById(id);
    }

    protected void click(int id) {
        find(id).performClick();
        idle();
    }

    protected void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /** The row at the position of the screen's list, laid out. */
    protected View row(int position) {
        RecyclerView list = find(R.id.list);
        // Measuring and laying out the list at 480 x 4000 pixels makes it create view holders for
        // the rows that fit. A position beyond them has none, and findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Answers the activity's last request for a result, as the picked app or the scanner would. */
    protected void answer(int resultCode, Intent data) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // receiveResult hands the request's intent, result code and data to
        // MainActivity.onActivityResult, which routes them to the stored callback.
        shadowOf(main).receiveResult(request, resultCode, data);
        idle();
    }

    /** Picks a solid 20 x 10 image as the user would in the image picker. */
    protected void pickImage() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The PNG is written to the cache folder and passed as a file URI; MainActivity decodes it
        // and stores its own JPEG copy.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Taps an entry of the latest dialog's list, or one of its buttons. */
    protected static void dialogItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a fresh row for the position because performItemClick needs a view; the
        // position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * which is one of the dialog's button constants, such as DialogInterface.BUTTON_POSITIVE.
     */
    protected static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Adds a library as its screen does, from wherever the app is, and returns there. */
    protected void addLibrary(String title) {
        // Pushed on the back stack, so the onBackPressed that follows returns to the screen that
        // was showing.
        main.replaceCurrentFragmentWithRecycle(LibraryFragment.newInstance(null));
        type(find(R.id.title), title);
        click(R.id.button);
        main.onBackPressed();
        idle();
    }

    /** Adds a book straight through FirestoreManager, as another device of the user would. */
    protected static void addBook(String title, String libraryId, long kind, String imagePath) {
        Book book = new Book();
        book.title = title;
        book.libraryRef = libraryId;
        book.kind = kind;
        book.imagePath = imagePath;
        FirestoreManager.getInstance().addBook(book, new FirestoreManager.OnTaskAddItemListener() {
            @Override
            public void onComplete(String idDocument) {
            }

            @Override
            public void onError(Exception e) {
                // Thrown inside the callback while idle runs the looper, so a failed write fails
                // the calling test.
                throw new AssertionError(e);
            }
        });
        idle();
    }

    protected static ArrayList<Library> libraries() {
        final ArrayList<Library> found = new ArrayList<>();
        FirestoreManager.getInstance().getAllLibraries(new FirestoreManager.OnTaskArrayLibraryListener() {
            @Override
            public void onComplete(ArrayList<Library> libraries) {
                found.addAll(libraries);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        // The list is filled only if the query has completed by the time idle returns; otherwise
        // it comes back empty.
        idle();
        return found;
    }

    /** The signed-in user's books, newest first. */
    protected static ArrayList<Book> books() {
        final ArrayList<Book> found = new ArrayList<>();
        // getBooks returns one page, so at most PAGE_SIZE (20) books come back even when the user
        // has more.
        FirestoreManager.getInstance().getBooks(null, new GFFilter(), null, new FirestoreManager.OnTaskArrayBookListener() {
            @Override
            public void onComplete(ArrayList<Book> books) {
                found.addAll(books);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        idle();
        return found;
    }

    /** The picker dialog the screen has open. */
    protected DialogFragment picker() {
        // Takes the first child fragment of the screen, so the picker has to be the only child
        // fragment open.
        return (DialogFragment) screen().getChildFragmentManager().getFragments().get(0);
    }

    /** Taps the picker's row at the position, which moves it to the middle, and confirms. */
    protected static void choose(DialogFragment picker, int position) {
        idle();
        RecyclerView list = picker.getDialog().findViewById(R.id.recyclerView);
        // Scrolling and idling first make the list bind that row, since a position off screen has
        // no view holder to click.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        picker.getDialog().findViewById(R.id.dialogConfirm).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
