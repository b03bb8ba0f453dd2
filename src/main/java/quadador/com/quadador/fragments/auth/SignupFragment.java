/*
 * Shows the signup form with name, login and password fields and runs the signup through the task
 * returned by User.signUpInBackground. As in the login form, the running task lives in a static
 * field so that a rebuilt instance can reattach to it in onStart. The continuation hands the
 * result to handleTask on the view's thread only while the fragment is visible and has a listener.
 * The signup button or an editor action in the password field starts the request, and the login
 * link asks the listener to switch forms. Success calls onSignupCompleted, and a fault shows the
 * error message in an alert.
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
import android.view.KeyEvent;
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

import quadador.com.quadador.R;
import quadador.com.quadador.dialogs.Alert;
import quadador.com.quadador.dto.User;

/**
 * Signup fragment
 */
public class SignupFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * Cleared in onDetach; each caller checks it for null before use.
     */
    SignupListener listener;

    EditText name, login, passwd;
    Button signup;
    TextView loginLink;
    ProgressBar progress;

    /**
     * Shared by all instances; null when no signup is pending or its result has already been
     * handled.
     */
    static Task<Void> signupTask;

    public static SignupFragment create(SignupListener listener) {

        SignupFragment result = new SignupFragment();
        result.listener = listener;

        return result;
    }

    /**
     * Runs on the view's thread. The listener is checked again here, since onDetach may have
     * cleared it after the post. The task is then done with, so no later instance handles it
     * again.
     */
    protected void handleTask(Task<Void> task) {
        setProgress(false);
        signupTask = null;

        if (task.isFaulted()) {
            Alert.error(getActivity(), task.getError().getMessage()).show();
        } else if (listener != null) {
            listener.onSignupCompleted();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_signup, container, false);

        signup = (Button) result.findViewById(R.id.signup_submit);
        progress = (ProgressBar) result.findViewById(R.id.signup_progress);
        name = (EditText) result.findViewById(R.id.signup_name);
        login = (EditText) result.findViewById(R.id.signup_login);
        passwd = (EditText) result.findViewById(R.id.signup_passwd);
        loginLink = (TextView) result.findViewById(R.id.signup_login_link);

        name.addTextChangedListener(this);
        login.addTextChangedListener(this);
        passwd.addTextChangedListener(this);

        // Any editor action from the password field submits, whatever its actionId, while the
        // signup button could be tapped, and the event is consumed by returning true.
        passwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (signup.isEnabled() && signup.getVisibility() == View.VISIBLE)
                    onSignupClicked();

                return true;
            }
        });

        String question = getActivity().getString(R.string.have_account);
        String signIn = getActivity().getString(R.string.sign_in);

        // The link part starts after the question and one space; with a 16-character question and
        // a 7-character sign-in text, the spans cover offsets 17 to 24.
        SpannableString ss = new SpannableString(question + " " + signIn);
        ss.setSpan(new UnderlineSpan(), question.length() + 1, question.length() + 1 + signIn.length(), 0);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimary)), question.length() + 1, question.length() + 1 + signIn.length(), 0);

        loginLink.setText(ss);
        loginLink.setOnClickListener(this);
        signup.setOnClickListener(this);

        return result;
    }

    protected void onSignupClicked() {
        // Swapping the button for the progress bar keeps a second request from being started while
        // one is pending.
        setProgress(true);

        String login = this.login.getText().toString();
        String name = this.name.getText().toString();
        String passwd = this.passwd.getText().toString();

        // Hides the soft keyboard from the focused view, if there is one.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        signupTask = User.signUpInBackground(login, name, passwd);
        // The handler runs once the task completes, and signupTask stays set until handleTask
        // clears it.
        signupTask.continueWith(signupHandler);
    }

    protected void onLoginClicked() {

        if (listener != null)
            listener.onLoginClicked();
    }

    protected void setProgress(boolean inProgress) {
        // The password editor action also checks the button's visibility, so hiding the button
        // here blocks that path too.
        progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        signup.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Shows progress again and re-attaches the handler when an earlier signup is still
        // running, and handles one that finished while no instance could take its result.
        if (signupTask != null && !signupTask.isCompleted()) {
            setProgress(true);
            signupTask.continueWith(signupHandler);
        } else if (signupTask != null) {
            handleTask(signupTask);
        }

        validate();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the listener gone, the handler ignores results until AuthFragment sets the listener
        // again before it reuses this instance.
        listener = null;
    }

    @Override
    public void onClick(View v) {

        // Identity checks against the clicked view pick the action.
        if (signup == v)
            onSignupClicked();

        if (loginLink == v) {
            onLoginClicked();
        }
    }

    Continuation<Void, Object> signupHandler = new Continuation<Void, Object>() {

        @Override
        public Object then(final Task<Void> task) throws Exception {

            // A hidden form, or one without a listener, leaves the task stored for a later onStart
            // instead of handling it now.
            if (!isVisible() || listener == null)
                return task;

            View v = getView();

            if (v != null) {
                // View.post runs handleTask on the UI thread, where the widgets and the alert can
                // be used.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTask(task);
                    }
                });
            }
            return task;
        }
    };

    protected void validate() {
        boolean inconsistent;

        // A field counts as filled by any character, spaces included, and all three must be
        // non-empty to enable signup.
        inconsistent = name.getText().toString().isEmpty() ||
                login.getText().toString().isEmpty() ||
                passwd.getText().toString().isEmpty();

        signup.setEnabled(!inconsistent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Called for each of the three fields after every edit.
        validate();
    }

    /**
     * Signup form listener
     */
    public interface SignupListener {
        void onSignupCompleted();

        void onLoginClicked();
    }
}
