/*
 * Shows the signed-in Firebase user's email, display name and photo, and lets the user change the
 * display name, open a fixed web address or log out. onCreateView binds the views and wires the
 * click handlers. onStart fills the views through loadData and setData. The button runs update(),
 * which sends a profile change request to Firebase Auth and uses the swipe layout's spinner as a
 * busy flag until the request completes. Messages are shown through the host activity, which the
 * casts require to be a MainActivity.
 */
package com.garlenor.ilibrary.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.LoginActivity;
import com.garlenor.ilibrary.activity.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.squareup.picasso.Picasso;

/**
 * Display profile user
 */
public class ProfileFragment extends Fragment {

    /**
     * Log tag used when a profile update succeeds.
     */
    private static final String TAG = "ProfileFragment";

    /**
     * Its pull gesture is turned off in onCreateView, so the spinner only shows while update()
     * waits for Firebase, and update() also reads it to refuse a second request.
     */
    @BindView(R.id.swipe_layout) SwipeRefreshLayout m_swipeLayout;

    @BindView(R.id.email) TextView email;
    @BindView(R.id.name) TextView name;
    @BindView(R.id.pokeUser_image) ImageView image;

    @BindView(R.id.button) Button button;

    @BindView(R.id.mainContainer) View mainContainer;
    @BindView(R.id.link) View link;

    private boolean update;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.profile_user_container, container, false);

        // Fills every @BindView field through ProfileFragment_ViewBinding; no field may be used
        // before this call.
        ButterKnife.bind(this, view);

        // Stops the user from starting a refresh by pulling; only update() turns the spinner on.
        m_swipeLayout.setEnabled(false);

        // Tapping the background dismisses the soft keyboard left open by the name field.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects an empty name before calling update(), which checks the same rule again.
                if (name.getText().length() == 0) {
                    // getActivity() is null once the fragment is detached, so the message is
                    // skipped rather than dereferencing null.
                    if (ProfileFragment.this.getActivity() != null) {
                        ((MainActivity) ProfileFragment.this.getActivity()).showMessage(getString(R.string.error_name));
                    }
                }
                else {
                    update();
                }
            }
        });

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed address is opened in whatever app handles ACTION_VIEW for it, usually a
                // browser.
                String link = "https://booklibrary.example";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(browserIntent);
            }
        });

        return view;
    }

    private void hideKeyboard() {
        // The service is taken from the host activity, so this must run while the fragment is
        // attached.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        // When no view has focus, a new View is created so that a window token can still be read
        // and passed to the input method manager.
        if (view == null) {
            view = new View(getActivity());
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Set data on UI
     */
    private void setData(FirebaseUser user) {
        // Reads the current user and dereferences it without a check, so this needs a signed-in
        // user; onStart ensures that before calling loadData.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Set from the current user first; the non-null branch below overwrites it with the passed
        // user's email.
        email.setText(firebaseUser.getEmail());

        // Name, email address, and profile photo Url
        String photoUrl = null;

        // With no user passed, the name and photo come from the current Firebase user.
        if (user == null) {
            name.setText(firebaseUser.getDisplayName());

            if (firebaseUser.getPhotoUrl() != null) {
                photoUrl = firebaseUser.getPhotoUrl().toString();
            }
        }
        else {
            // A passed user switches the button label to the update string and marks the screen as
            // being in update mode.
            update = true;

            button.setText(R.string.update);

            email.setText(user.getEmail());
            name.setText(user.getDisplayName());

            if (user.getPhotoUrl() != null) {
                photoUrl = user.getPhotoUrl().toString();
            }
        }

        // Picasso shows the default user drawable while loading; with no photo URL the same
        // drawable is set directly.
        if (photoUrl != null) {
            Picasso.get().load(photoUrl).placeholder(R.drawable.user).into(image);
        }
        else {
            image.setImageResource(R.drawable.user);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called on every start so the fragment's menu items are merged into the activity's
        // toolbar.
        setHasOptionsMenu(true);

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Data is loaded only when someone is signed in; otherwise the views keep their layout
        // defaults.
        if (firebaseUser != null) {
            loadData();
        }
    }

    /* Database */

    /**
     * Load data from Auth Firebase
     */
    private void loadData() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        setData(firebaseUser);
    }

    private void update() {
        // A spinning layout means a request is already pending, so a second tap is ignored.
        if (m_swipeLayout.isRefreshing()) {
            return;
        }

        hideKeyboard();

        // Repeats the empty-name rule because update() can be reached without the button's own
        // check.
        if (name.getText().toString() == null || name.getText().toString().length() == 0) {
            if (this.getActivity() != null) {
                ((MainActivity) ProfileFragment.this.getActivity()).showMessage(getContext().getString(R.string.error_name));
            }
            return;
        }

        // Turned on before the async call and off in both completion branches, keeping the guard
        // above accurate.
        m_swipeLayout.setRefreshing(true);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();

        UserProfileChangeRequest profileUpdates;

        // Only the display name is changed; the photo URL is left as it is.
        profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(name.getText().toString())
                .build();

        // Completes asynchronously; the listener clears the spinner whether the task succeeded or
        // failed.
        user.updateProfile(profileUpdates)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            m_swipeLayout.setRefreshing(false);

                            Log.d(TAG, "User profile updated.");
                            if (getActivity() != null) {
                                ((MainActivity) ProfileFragment.this.getActivity()).showMessage(getString(R.string.updated));
                            }
                        }
                        else {
                            // On failure, the exception's localized message is shown as is.
                            m_swipeLayout.setRefreshing(false);

                            if (getActivity() != null) {
                                ((MainActivity) ProfileFragment.this.getActivity()).showMessage(task.getException().getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates this fragment's menu, then hides items the activity may also have added, when
        // they are present.
        inflater.inflate(R.menu.profile, menu);

        // Hides the settings, add and filter items
        if (menu != null && menu.findItem(R.id.action_settings) != null) menu.findItem(R.id.action_settings).setVisible(false);
        if (menu != null && menu.findItem(R.id.action_plus) != null) menu.findItem(R.id.action_plus).setVisible(false);
        if (menu != null && menu.findItem(R.id.action_filter) != null) menu.findItem(R.id.action_filter).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item is handled here; any other item goes to the superclass.
        int id = item.getItemId(); //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        // Signs out before leaving, so LoginActivity starts with no current user.
        FirebaseAuth.getInstance().signOut();

        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing the host removes it from the back stack, so Back cannot return to the profile
        // after logout.
        getActivity().finish();
    }

}
