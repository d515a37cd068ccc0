/*
 * Completes a Facebook or VK login from an activity result and exchanges the social token for the
 * app's own tokens on a background thread. runTask builds a task; its constructor passes the
 * result first to VKSdk and, if VK does not claim it, to Facebook's callback manager. The matching
 * success callback fills mSocialApiData, sets the mode and calls execute. doInBackground then
 * calls the matching Rest method, and onPostExecute reports tokens or the error through
 * OnTaskFinishedCallback. Cancellations and SDK errors skip the background step and are reported
 * at once.
 */
package ru.gs.geotasks.welcome;

import android.content.Intent;
import android.os.AsyncTask;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.receive.SocialNetsAuthData;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.SocialApiData;

public class SocialNetsAuthTask extends AsyncTask<Void,Void,Exception> implements FacebookCallback<LoginResult>, VKCallback<VKAccessToken> {

    /**
     * Holds the last task created by runTask; isTaskRunning reads it to tell whether a server
     * exchange is in progress.
     */
    private static SocialNetsAuthTask sCurrentTask;
    private SocialApiData mSocialApiData;
    private SocialNetsAuthData mSocialNetsAuthData;
    /**
     * These values pick the server endpoint in doInBackground; mTaskMode is set by onSuccess or
     * onResult just before execute.
     */
    private static final int TASK_VK = 0;
    private static final int TASK_FB = 1;
    private int mTaskMode;
    private CallbackManager mCallbackManager;
    private OnTaskFinishedCallback mOnTaskFinishedCallback;

    public interface OnTaskFinishedCallback {
        void onAuthSuccess(String authToken, String refreshToken, int tokenTtl);
        void onAuthError(Exception exception);
    }

    public static void runTask(OnTaskFinishedCallback onTaskFinishedCallback, int requestCode, int resultCode, Intent data) {
        sCurrentTask = new SocialNetsAuthTask(onTaskFinishedCallback, requestCode, resultCode, data);
    }

    public SocialNetsAuthTask(OnTaskFinishedCallback onTaskFinishedCallback, int requestCode, int resultCode, Intent data) {
        mOnTaskFinishedCallback = onTaskFinishedCallback;
        mCallbackManager = CallbackManager.Factory.create();
        // The callback is registered before the result is dispatched, so Facebook delivers
        // onSuccess, onCancel or onError to this object.
        LoginManager.getInstance().registerCallback(mCallbackManager, this);
        // VKSdk.onActivityResult returns false when the result is not a VK login, and only then
        // does it go to Facebook.
        if(!VKSdk.onActivityResult(requestCode, resultCode, data, this)) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    public static boolean isTaskRunning() {
        return sCurrentTask != null && sCurrentTask.getStatus() == Status.RUNNING;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        mTaskMode = TASK_FB;
        // The expiry date in milliseconds is divided by 1000 to get whole seconds in an int; for
        // example, 5000 ms becomes 5.
        mSocialApiData = new SocialApiData(loginResult.getAccessToken().getToken(),
                null,
                loginResult.getAccessToken().getUserId(),
                (int) (loginResult.getAccessToken().getExpires().getTime() / 1000));
        execute();
    }

    @Override
    public void onCancel() {
        // A null exception marks a user cancel, unlike the errors below, which carry a message.
        mOnTaskFinishedCallback.onAuthError(null);
    }

    @Override
    public void onError(FacebookException e) {
        mOnTaskFinishedCallback.onAuthError(new IllegalStateException(e.getMessage()));
    }


    @Override
    public void onResult(VKAccessToken res) {
        mTaskMode = TASK_VK;
        mSocialApiData = new SocialApiData(res.accessToken,
                res.email,
                res.userId,
                res.expiresIn);
        execute();
    }

    @Override
    public void onError(VKError error) {
        if (error.errorMessage != null) {
            mOnTaskFinishedCallback.onAuthError(new IllegalStateException(error.errorMessage));
        } else {
            mOnTaskFinishedCallback.onAuthError(null);
        }
    }

    @Override
    protected Exception doInBackground(Void ... params) {
        Exception result = null;
        try {
            // The result is reset first so a value left from an earlier run cannot pass the null
            // check below.
            mSocialNetsAuthData = null;
            switch (mTaskMode) {
                case TASK_FB:
                    mSocialNetsAuthData = Rest.issues.authorizeViaFbSync(MyApp.getInstance().getString(R.string.facebook_app_id),
                            mSocialApiData);
                    break;
                case TASK_VK:
                    mSocialNetsAuthData = Rest.issues.authorizeViaVkSync(MyApp.getInstance().getResources().getInteger(R.integer.com_vk_sdk_AppId),
                            mSocialApiData);
                    break;
            }
            // If an endpoint returns null, or the mode matched no case, the failure becomes an
            // exception, so the success path never reads a null result.
            if (mSocialNetsAuthData == null) {
                throw new IllegalStateException("User wasn't authorized");
            }
        } catch (Exception e) {
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        // A null exception means doInBackground finished with mSocialNetsAuthData set, so its
        // token, refresh token and time-to-live can be read.
        if (exception == null) {
            mOnTaskFinishedCallback.onAuthSuccess(mSocialNetsAuthData.getToken(),
                    mSocialNetsAuthData.getRefreshToken(),
                    mSocialNetsAuthData.getTtl());
        } else {
            mOnTaskFinishedCallback.onAuthError(exception);
        }
    }
}
