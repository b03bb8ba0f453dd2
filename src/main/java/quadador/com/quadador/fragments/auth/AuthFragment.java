/*
 * Hosts the authorization flow by keeping one login form and one signup form and showing one of
 * them at a time in its container. Each form reports back through its listener interface. Link
 * taps swap the forms with a replace transaction, and a finished signup or login is passed on to
 * the host's AuthFragmentListener with a flag telling which one it was. The form on screen is
 * saved under the key "active" so that a rebuilt instance can add the same one again.
 */
package quadador.com.quadador.fragments.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import quadador.com.quadador.R;

public class AuthFragment extends Fragment implements
        SignupFragment.SignupListener,
        LoginFragment.LoginListener {

    /**
     * Created fresh in each onCreate, and replaced by the restored instance when the container
     * already holds that form.
     */
    private LoginFragment loginFragment;
    private SignupFragment signupFragment;

    @Nullable
    public AuthFragmentListener listener;


    /**
     * The listener is kept only in a field, so an instance rebuilt through the empty constructor
     * has none until its host sets it again, and the callbacks check for null.
     */
    public static AuthFragment create(AuthFragmentListener listener){

        AuthFragment result = new AuthFragment();
        result.listener=listener;

        return result;
    }

    public AuthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        signupFragment = SignupFragment.create(this);
        loginFragment = LoginFragment.create(this);

        // A form that the fragment manager restored stays, with this listener, and none is added.
        Fragment restored = getFragmentManager().findFragmentById(R.id.auth_fragment_container);
        if (restored instanceof LoginFragment) {
            loginFragment = (LoginFragment) restored;
            loginFragment.listener = this;
            return;
        }
        if (restored instanceof SignupFragment) {
            signupFragment = (SignupFragment) restored;
            signupFragment.listener = this;
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Signup is the default: with no saved state, or no "active" key, the getString default
        // "signup" picks it, while a saved "login" adds the login form.
        if(savedInstanceState!=null && !"signup".equals(savedInstanceState.getString("active","signup"))){
            ft.add(R.id.auth_fragment_container,loginFragment);
        }else{
            ft.add(R.id.auth_fragment_container,signupFragment);
        }

        ft.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Fragment active = getFragmentManager().findFragmentById(R.id.auth_fragment_container);

        // An empty container also saves "login".
        if (active instanceof SignupFragment)
            outState.putString("active", "signup");
        else
            outState.putString("active","login");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_auth, container, false);
    }

    @Override
    public void onSignupCompleted() {

        if(listener!=null)
            listener.onAuthorizationComplete(false);
    }

    @Override
    public void onLoginClicked() {
        // Set again before each swap because the forms clear their listener when destroyed or
        // detached, and the same instance is reused here.
        loginFragment.listener=this;
        getFragmentManager().beginTransaction()
                .replace(R.id.auth_fragment_container, loginFragment)
                .commit();
    }

    @Override
    public void onLoginCompleted() {

        if(listener!=null)
            listener.onAuthorizationComplete(true);
    }

    @Override
    public void onSignupClicked() {
        signupFragment.listener=this;

        getFragmentManager().beginTransaction()
                .replace(R.id.auth_fragment_container, signupFragment)
                .commit();
    }

    /**
     * Interface for this fragment listener
     */
    public interface AuthFragmentListener {

        /**
         * isLogin is true when the login form finished and false after a signup.
         */
        void onAuthorizationComplete(boolean isLogin);
    }
}
