/*
 * Shows the login form, enables submit only when both fields hold text, and runs the login through
 * the task returned by User.loginInBackground. The running task is kept in a static field shared
 * by all instances, so a form rebuilt while the request is in flight picks it up in onStart. The
 * continuation handler posts the result to the view's thread only while this fragment is visible
 * and has a listener. Otherwise the task stays stored and the next onStart handles it. Success
 * calls the LoginListener's onLoginCompleted, and the signup link calls its onSignupClicked.
 */
package quadador.com.quadador.fragments.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseUser;

import quadador.com.quadador.R;
import quadador.com.quadador.dialogs.Alert;
import quadador.com.quadador.dto.User;

/**
 * Fragment with Login form
 */
public class LoginFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * Set by create or by AuthFragment, and cleared in onDestroy; every use checks it for null.
     */
    @Nullable
    LoginListener listener;

    private EditText login, passwd;
    private Button submit;
    private TextView signupLink;
    private ProgressBar progress;

    /**
     * Static so it outlives the fragment instance; null when no login is pending or its result has
     * been handled.
     */
    private static Task<ParseUser> loginTask;


    /**
     * Factory method for this fragment
     */
    public static LoginFragment create(LoginListener listener) {

        LoginFragment result = new LoginFragment();
        result.listener = listener;

        return result;
    }

    protected void onSubmitClicked() {
        setInProgress(true);

        String login = this.login.getText().toString();
        String passwd = this.passwd.getText().toString();

        // Hides the soft keyboard from whichever view has focus; skipped when nothing is focused.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        loginTask = User.loginInBackground(login, passwd);
        // The handler is called when the task completes, and loginTask is kept so that onStart can
        // find it later.
        loginTask.continueWith(loginTaskHandler);
    }

    protected void onSignupLinkClicked() {

        if (listener != null)
            listener.onSignupClicked();
    }

    /**
     * Runs on the view's thread. A faulted task shows its error message; otherwise the listener,
     * if any, is told. The task is then done with, so no later instance handles it again.
     */
    protected void onLoginFinished(Task<ParseUser> task) {
        setInProgress(false);
        loginTask = null;

        if (task.isFaulted()) {
            Alert.error(getActivity(), task.getError().getMessage()).show();
        } else {
            if (listener != null)
                listener.onLoginCompleted();
        }
    }

    /**
     * The progress bar takes the submit button's place, so submit can't be tapped again while a
     * request runs.
     */
    protected void setInProgress(boolean inProgress) {
        progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        submit.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    private Continuation<ParseUser, Task<ParseUser>> loginTaskHandler = new Continuation<ParseUser, Task<ParseUser>>() {

        @Override
        public Task<ParseUser> then(final Task<ParseUser> task) throws Exception {
            // Leaves the task stored when the form is hidden or has no listener, so a later
            // onStart handles the result.
            if (!isVisible() || listener == null)
                return task;

            View v = getView();
            if (v != null) {
                // Posting moves the result handling onto the view's thread, where the widgets may
                // be touched.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoginFinished(task);
                    }
                });
            }
            return task;
        }
    };

    protected void validate() {
        // Only emptiness is checked, so text made only of spaces counts as filled.
        boolean inconsistent = login.getText().toString().isEmpty() ||
                passwd.getText().toString().isEmpty();

        submit.setEnabled(!inconsistent);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_login, container, false);

        login = (EditText) v.findViewById(R.id.login_login);
        passwd = (EditText) v.findViewById(R.id.login_passwd);
        submit = (Button) v.findViewById(R.id.login_submit);
        signupLink = (TextView) v.findViewById(R.id.login_signup_link);
        progress = (ProgressBar) v.findViewById(R.id.login_progress);

        login.addTextChangedListener(this);
        passwd.addTextChangedListener(this);

        String question = getActivity().getString(R.string.sign_up_question);
        String signup = getActivity().getString(R.string.sign_up_pls);

        // The link text follows the question after one space, so the spans start at
        // question.length() + 1; a 9-character question and a 7-character link text give spans
        // over offsets 10 to 17.
        SpannableString ss = new SpannableString(question + " " + signup);
        ss.setSpan(new UnderlineSpan(), question.length() + 1, question.length() + 1 + signup.length(), 0);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimary)), question.length() + 1, question.length() + 1 + signup.length(), 0);

        signupLink.setText(ss);

        submit.setOnClickListener(this);
        signupLink.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {

        // Compared by identity with the clicked view.
        if (signupLink == v)
            onSignupLinkClicked();

        if (submit == v)
            onSubmitClicked();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Shows progress again and re-attaches the handler when an earlier request is still
        // running, and handles one that finished while no instance could take its result.
        if (loginTask != null && !loginTask.isCompleted()) {
            setInProgress(true);
            loginTask.continueWith(loginTaskHandler);
        } else if (loginTask != null) {
            onLoginFinished(loginTask);
        }

        // Sets the submit button's enabled state from the current field contents, since no text
        // change may have fired yet.
        validate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        listener = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    interface LoginListener {

        void onLoginCompleted();

        void onSignupClicked();
    }
}
