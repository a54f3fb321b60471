/*
 * Wraps one GoogleApiClient carrying the Plus and Games APIs for a single activity, covering
 * sign-in, profile lookup, leaderboard scores, achievements and sign-out. The constructor builds
 * the client and starts connecting at once. When the connection succeeds, the profile is read and
 * passed to the listener as a map string. When it fails with a resolution, the resolution UI is
 * launched with request code 9001, and the host activity must forward its onActivityResult here so
 * the client reconnects. Most actions that find the client disconnected call InitGame, which
 * reuses the existing client and connects again.
 */
package com.obbenix.neverfindme;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.HashMap;
import java.util.Map;

public class GoogleLogin {
    /**
     * Shared by every method and the callbacks; it stays null only until InitGame first runs,
     * which isSignedIn guards against.
     */
    public GoogleApiClient mGoogleApiClient;
    /**
     * The callbacks and signOut call this without a null check, so it must be set before a
     * connection or sign-out completes.
     */
    private GoogleSignListener googleSignListener;
    private FragmentActivity activity;

    public GoogleLogin(FragmentActivity activity) {
        this.activity = activity;
        // Connecting starts here, so callers should set the listener right after construction,
        // before onConnected is delivered.
        InitGame();
    }

    GoogleApiClient.ConnectionCallbacks GamesConnCallback = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.v("hc", "onConnected()-game: connected to Google APIs");
            //获取用户信息
            GoogleLogin.this.getProfileInformation();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Attempt to reconnect
            Log.v("hc", "onConnectionSuspended(): attempting to connect");
            // A suspended connection is reconnected immediately, and the profile is fetched again
            // when onConnected fires.
            mGoogleApiClient.connect();
        }
    };
    GoogleApiClient.OnConnectionFailedListener GamesOnConnFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        //    in onConnectionFailed we attempt to resolve the error by launching its resolution UI
        public void onConnectionFailed(ConnectionResult result) {
            // A failure without a resolution is only logged, with no retry, and the listener is
            // not notified.
            if (result.hasResolution()) {
                try {
                    // The resolution UI reports back to the activity with request code 9001;
                    // onActivityResult reconnects when the player accepts it.
                    result.startResolutionForResult(activity, 9001);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    // If the resolution intent cannot be sent, a plain reconnect is tried, which
                    // may bring the failure back to this same listener.
                    mGoogleApiClient.connect();
                }
            }
            Log.e("hc", "GoogleApiClient connection failed: " + result.toString());
        }
    };

    public void InitGame() {
        // The client is built once; later calls only call connect on the same instance.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(GamesConnCallback)
                    .addOnConnectionFailedListener(GamesOnConnFailedListener)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }
        mGoogleApiClient.connect();
    }

    //登录
    public void signIn() {
        //判断是否已登录，未登录的话，发起登录请求
        PubUtils.closeProgressDialog();
        // An already connected client is left alone, so the profile is not fetched again.
        if (isSignedIn()) {
            Log.v("hc", "已登录");
        } else {
            mGoogleApiClient.connect();
        }
    }

    //获取用户信息
    private void getProfileInformation() {
        try {
            // Returns null when the person is unavailable, which leads to the failure branch
            // below.
            if (Plus.PeopleApi
                    .getCurrentPerson(mGoogleApiClient) != null) {
                // Get user's information
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                String personName = currentPerson.getDisplayName(); //姓名
                // getImage may return null, and the resulting exception is handled by the catch
                // block below as a failed login.
                String personPhotoUrl = currentPerson.getImage().getUrl(); //头像
                String personGooglePlusProfile = currentPerson.getUrl(); //G+个人页
                String id = currentPerson.getId(); //用户id
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient); //e_mail

                Log.e("hc", "Name: " + personName + ", plusProfile: "
                        + personGooglePlusProfile + ", email: " + email
                        + ", Image: " + personPhotoUrl + ",id:" + id);
                // The listener receives HashMap.toString output, for example "{Name=..., id=...}",
                // with keys in no guaranteed order.
                Map<String, String> userInfo = new HashMap<String, String>();
                userInfo.put("Name", personName);
                userInfo.put("plusProfile", personGooglePlusProfile);
                userInfo.put("email", email);
                userInfo.put("Image", personPhotoUrl);
                userInfo.put("id", id);
                googleSignListener.googleLoginSuccess(userInfo.toString());


            } else {
                googleSignListener.googleLoginFail();
                Log.v("hc", "Person information is null==");
                Toast.makeText(activity,
                        "Person information is null", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception during the lookup counts as a failed login.
            googleSignListener.googleLoginFail();
            Toast.makeText(activity,
                    "获取用户失败，请开启相应的权限", Toast.LENGTH_SHORT)
                    .show();
            // Clearing the default account before reconnecting makes the next connection ask which
            // account to use, rather than silently repeating the failing one.
            if (mGoogleApiClient.isConnected()) { //断线重连
                //清空本地数据
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                mGoogleApiClient.connect();
            }
            e.printStackTrace();
        }
    }

    //登出
    public void signOut() {
        // Only a connected client can sign out of Games; otherwise the listener gets a logout
        // failure and nothing changes.
        if (mGoogleApiClient.isConnected()) {
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            googleSignListener.googleLogoutSuccess();
        } else {
            googleSignListener.googleLogoutFail();
        }
    }


    //提交积分
    public void subScore(final long score, final String Leaderboards_id) {
        Log.v("hc", "提交积分Leaderboards_id=" + Leaderboards_id);
        // The client calls are run on the UI thread, so this method can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("hc", "subScore - " + score + "--" + mGoogleApiClient);
                if (isSignedIn()) {
                    Games.Leaderboards.submitScore(mGoogleApiClient, Leaderboards_id, score);
                } else {
                    Log.v("hc", "subScore - no login");
                    // When signed out, the score is not queued; the caller has to submit it again
                    // after the connection succeeds.
                    InitGame();
                }
            }
        });
    }

    //显示积分
    public void DisplayingScore(final FragmentActivity activity, final String Leaderboards_id) {
        Log.v("hc", "显示积分Leaderboards_id=" + Leaderboards_id);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When signed in, the leaderboard UI is opened with request code 2 and the
                // player's own score is then loaded and logged.
                if (isSignedIn()) {
                    //显示排行榜
                    activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, Leaderboards_id), 2);
                    //自己的最好排名
                    getRanking(Leaderboards_id);
                } else {
                    Log.v("hc", "DisplayingScore - no login");
                    InitGame();
                }
            }
        });
    }

    //获取玩家最佳排名
    public void getRanking(String Leaderboards_id) {
        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
        Log.i("hc", "onConnected " + accountName);
        // The result arrives asynchronously through the callback below, so this method returns
        // before any score is known.
        PendingResult<Leaderboards.LoadPlayerScoreResult> pendingResult = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, Leaderboards_id, 2, 0);
        pendingResult.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
                // The score is null when the player has no entry on this leaderboard, so only the
                // status line is logged in that case.
                LeaderboardScore score = scoreResult.getScore();
                if (score != null)
                    Log.i("hc", "onResult " + score.getDisplayScore() + " rawScore:" + score.getRawScore());
                Log.v("hc", "ss=" + scoreResult.getStatus() + "sss==" + score);
            }
        });
    }

    //解锁成就
    public void setAchievement(String achievementID) {
        if (isSignedIn()) {
            // When signed out, the unlock is dropped and, unlike the other actions, no reconnect
            // is started.
            Games.Achievements.unlock(mGoogleApiClient, achievementID);
        } else {
            Log.v("hc", "setAchievement - no login");
        }
    }

    //显示成就
    public void showAchievement(final FragmentActivity activity) {
        if (isSignedIn()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Request code 5001 has no case in onActivityResult, so closing the
                    // achievements screen triggers no action.
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 5001);
                }
            });
        } else {
            Log.v("hc", "showAchievement - no login");
            InitGame();
        }
    }

    //login检测登录状态
    public boolean isSignedIn() {
        // The client counts as signed in only when it is fully connected; a connection still in
        // progress returns false.
        return (mGoogleApiClient != null) && mGoogleApiClient.isConnected();
    }

    //设置回调接口
    public void setGoogleSignListener(GoogleSignListener googleSignListener) {
        this.googleSignListener = googleSignListener;
    }

    /**
     * This is not an override and must be called by the hosting activity. Code 2 is only logged,
     * and code 9001 reconnects only on RESULT_OK, so a cancelled resolution leaves the client
     * disconnected.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 2) {
            Log.v("hc", "data=" + data);
        }
        if (requestCode == 9001 && resultCode == FragmentActivity.RESULT_OK) {
            retryConnecting();
        }

    }

    private void retryConnecting() {
        // Skipping connect while a connection is already in progress avoids starting a duplicate
        // attempt.
        if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    //回调函数
    public interface GoogleSignListener {
        /**
         * Called when the connected profile is missing or reading it throws.
         */
        public void googleLoginFail();

        /**
         * userInfo holds the HashMap string built in getProfileInformation.
         */
        public void googleLoginSuccess(String userInfo);

        /**
         * Called after Games sign-out and disconnect.
         */
        public void googleLogoutSuccess();

        /**
         * Called when signOut finds the client not connected.
         */
        public void googleLogoutFail();
    }
}
