/*
 * Signs the user in with Google or Facebook, turns the provider token into a Firebase credential,
 * then logs into the app's backend and opens the next screen. A button click launches the provider
 * flow and starts a two-minute timer. The result arrives through onActivityResult or the Facebook
 * callback, goes to signInWithCredential, then to loginToService and onLoginSuccess. When the
 * timer expires it sets timedOut, which makes a late Firebase result be ignored. Every failure
 * goes through showLoginError, which cancels the timer, dismisses the loading dialog and toasts a
 * generic message.
 */
package com.dornezo.familylocator.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.component.GoogleServiceHelper;
import com.dornezo.familylocator.component.report.ReportHelper;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.data.net.DataRequestListener;
import com.dornezo.familylocator.util.DialogUtils;
import com.dornezo.familylocator.util.NetworkUtils;
import com.dornezo.familylocator.util.PrefUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // Google登录请求参数
    private static int RC_SIGN_IN = 1000;

    private FirebaseAuth firebaseAuth;

    // FB登录回调
    private CallbackManager callbackManager;

    private String providerName = "firebase";

    /**
     * Reset to false at each login start and set true only by the timer's onFinish;
     * signInWithCredential checks it before continuing.
     */
    private boolean timedOut = false;

    /**
     * 120000 ms is two minutes for the whole provider-plus-Firebase sign-in.
     */
    private static long TIMEOUT_MS = 120000;

    public SoftReference<LoginActivity> activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Window window = getWindow();

        // 实现全屏效果
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // 设置状态栏颜色为透明
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Combined with the layout-fullscreen flag, the transparent status bar lets the login
        // layout draw behind it.
        window.setStatusBarColor(Color.TRANSPARENT);

        bindViews();

        // 初始化FirebaseAuth
        initFirebaseAuth();

        // report event
        ReportHelper.logEvent("login_activity_in");

        // 检测 Google Service
        GoogleServiceHelper.checkGooglePlayServices(getActivity());

    }

    private void bindViews() {
        // 获得实例
        Button loginGoogle = findViewById(R.id.login_google);
        Button loginFb = findViewById(R.id.login_fb);
        TextView textView = findViewById(R.id.tv_tip);
        // 设置点击监听
        loginGoogle.setOnClickListener(this);
        loginFb.setOnClickListener(this);

        // The tip is built as HTML with two links; LinkMovementMethod below makes those links
        // clickable in the TextView.
        textView.setText(Html.fromHtml("By logging in, you agree to" + " <font color=\"#2B3C55\"> <a href=\""
                + "http://legal.example/terms_of_service.html" + "\">our terms of use</a></font> and " + "<font color=\"#2B3C55\"> <a href=\""
                + "http://legal.example/privacy_policy.html" + "\">privacy policy.</a></font>"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initFirebaseAuth() {
        // 获得 FirebaseAuth 实例
        firebaseAuth = FirebaseAuth.getInstance();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_fb:
                // Without a network the provider flow is not started and only the error path runs;
                // the click events below are still logged.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    DialogUtils.showLoadingDialog(this);
                    startFacebookSignIn();
                    // The timeout flag is cleared before the timer restarts so a flag left from an
                    // earlier attempt does not block this one.
                    timedOut = false;
                    timeoutTimer.start();
                } else {
                    showLoginError(getString(R.string.network_unavailable));
                }

                ReportHelper.logEvent("login_click_fb");

                break;
            case R.id.login_google:
                if (NetworkUtils.isNetworkAvailable(this)) {
                    DialogUtils.showLoadingDialog(this);
                    startGoogleSignIn();
                    //time out start
                    timedOut = false;
                    timeoutTimer.start();
                } else {
                    showLoginError(getString(R.string.network_unavailable));
                }

                // report event
                ReportHelper.logEvent("login_click_google");

                break;
        }

        // report event
        ReportHelper.logEvent("login_click");

        // The preference defaults to true, so the first click ever logs "login_first" and flips
        // it; this counts clicks, not successful logins.
        if (PrefUtils.getBoolean(this, "pref_is_first_login", true)) {
            ReportHelper.logEvent("login_first");
            PrefUtils.putBoolean(this, "pref_is_first_login", false);
        }
    }


    /**
     * Requests an ID token for the configured client id plus email and profile; the chosen account
     * comes back in onActivityResult under RC_SIGN_IN.
     */
    private void startGoogleSignIn() {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_android_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);

        // 获得登录信息Intent
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // 开始登录
        startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    private void startFacebookSignIn() {

        // Initialize Facebook login callback
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        // Fills activityRef so the Facebook callbacks can reach this activity.
        getActivity();
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // 登录成功
                        handleLoginResult(loginResult);
                    }

                    public void handleLoginResult(LoginResult loginResult) {
                        LoginActivity activity = activityRef!=null?activityRef.get():null;
                        if (activity != null) {
                            activity.firebaseAuthWithFacebook(loginResult.getAccessToken());
                        }
                    }

                    @Override
                    public void onCancel() {
                        // 登录取消
                        LoginActivity activity = activityRef!=null?activityRef.get():null;
                        if (activity != null) {
                            showLoginError("Sign in with Facebook canceled.");
                        }
                        // The timer is cancelled here even when the activity reference is gone and
                        // showLoginError was skipped.
                        timeoutTimer.cancel();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // 登录发生错误
                        String errorString = exception.getMessage();
                        // For an authorization error while a token is still cached, the user is
                        // logged out of Facebook and the message is wrapped in the hint string.
                        if (exception instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                errorString = String.format(getString(R.string.error_msg_facebook_facebookauthorizationexception_hint), errorString);
                            }
                        }
                        LoginActivity activity = activityRef!=null?activityRef.get():null;
                        if (activity != null) {
                            activity.showLoginError("Sign in with Facebook failed:" + errorString);
                        }
                    }
                });
        // 请求 email 和 public_profile 权限
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("email");
        permissionNeeds.add("public_profile");
        loginManager.logInWithReadPermissions(this, permissionNeeds);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // getResult throws ApiException when Google sign-in fails or is cancelled, which routes to
        // the error path.
        if (requestCode == RC_SIGN_IN) {
            try {
                // 登录成功
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                showLoginError("Sign in with Google failed:" + e.getMessage());
            }
        }

        // Every activity result is also passed to the Facebook callback manager once a Facebook
        // attempt has created it.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // The Google ID token alone forms the credential; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        signInWithCredential(credential);
    }

    private void firebaseAuthWithFacebook(AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        signInWithCredential(credential);
    }

    private void signInWithCredential(AuthCredential credential) {

        getActivity();
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        LoginActivity activity = activityRef!=null?activityRef.get():null;
                            if (activity != null) {

                                // A result that arrives while finishing, or after the timeout
                                // already reported an error, is dropped so the backend login never
                                // starts late.
                                if (activity.isFinishing()) {
                                   return;
                                }

                                if (activity.timedOut) {
                                    // login has timed out
                                    return;
                                }

                                if (task.isSuccessful()) {
                                    // 成功
                                    timeoutTimer.cancel();
                                    FirebaseUser firebaseUser = task.getResult().getUser();
                                    activity.loginToService(firebaseUser);
                                } else {
                                    // 失败 显示错误信息 结束登录
                                    if (task.getException() != null) {
                                        activity.showLoginError("Sign in with credential failed:" + task.getException().getMessage());
                                    } else {
                                        activity.showLoginError("Sign in with credential failed:");
                                    }
                                }
                            }
                    }
                });

    }

    private void loginToService(FirebaseUser firebaseUser) {
        
        // Backend failure goes to the shared error path; success passes the user's register state
        // on to onLoginSuccess.
        LocatorFacade.getInstance().login(firebaseUser, new DataRequestListener.DataListener<UserEntity>() {
            @Override
            public void start() {

            }

            @Override
            public void success(UserEntity user) {
                onUserLoaded(user);
            }

            @Override
            public void failed(Exception e) {
                showLoginError("Sign in with service failed:" + e.getMessage());
            }

            public void onUserLoaded(UserEntity user) {
                onLoginSuccess(user.getIsRegister());
            }

        });

    }

    /**
     * Ticks are ignored; only onFinish matters, marking the attempt as timed out and reporting the
     * error unless the screen is closing.
     */
    CountDownTimer timeoutTimer = new CountDownTimer(TIMEOUT_MS, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {

            if (!isFinishing()) {
                // login progress has timed out
                timedOut = true;

                // display error message
                showLoginError(getString(R.string.exception_time_out));
            }
        }
    };

    private void showLoginError(String msg) {
        // The timer is cancelled before the finishing check so it stops even when no UI is shown.
        timeoutTimer.cancel();

        if (isFinishing()) {
            return;
        }
        DialogUtils.dismissLoadingDialog();

        // report event
        ReportHelper.logEvent("login_failed", msg);

        // The detailed message goes only to the report event; the user sees the generic
        // login-failed text.
        Toast.makeText(getActivity(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();

    }

    public void onLoginSuccess(int registerState) {
        // 登录成功
        DialogUtils.dismissLoadingDialog();

        // RESULT_OK tells any caller that started this screen for a result that login succeeded;
        // the broadcast tells other listeners.
        setResult(Activity.RESULT_OK);
        sendBroadcast(new Intent("familylocator.maps.friendslocator.login"));
        // report event
        ReportHelper.logEvent("login_success");

        if (LocatorFacade.getInstance().getCurrentUser() != null) {
            // The provider event is chosen by substring match on the current user's provider,
            // checking "google" before "facebook".
            if (LocatorFacade.getInstance().getCurrentUser().getProvider().contains("google")) {
                // report event
                ReportHelper.logEvent("login_success_google");

            } else if (LocatorFacade.getInstance().getCurrentUser().getProvider().contains("facebook")) {
                // report event
                ReportHelper.logEvent("login_success_fb");

            }
        }

        // A register state of 1 opens the profile editor; any other value opens the main screen
        // with a custom exit animation.
        if (registerState == 1) {
            Intent intent = new Intent(this, UserProfileModifyActivity.class);
            startActivity(intent);
        } else {

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

            overridePendingTransition(-1, R.anim.activity_exit_alpha);
        }

        // 关闭登录页面
        finish();

    }

    /**
     * Recreates the soft reference when it is absent or cleared and returns the activity it points
     * to.
     */
    public LoginActivity getActivity(){
        if(activityRef==null||activityRef.get()==null){
            activityRef = new SoftReference<>(this);
        }
        return activityRef.get();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps onFinish from setting timedOut and showing a toast after the
        // activity is destroyed.
        timeoutTimer.cancel();
        super.onDestroy();

    }

}
