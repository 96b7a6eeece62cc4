/*
 * Connects the ATE game SDK (AccountManager, AteGameSDK) to TianxiSDK's third-party proxy for
 * login, the signed game entry link, payments and event tracking. Login is asynchronous:
 * preSDKLogin installs ATE auth callbacks, then either accepts a valid stored token or opens ATE's
 * login. It then polls loginState once a second until the callbacks set it to 1 or -1, or the
 * countdown runs out, and only then passes the cached loginUser bundle to
 * controller.thirdSDKLoginResult. Payments run as a chain of ATE callbacks installed by
 * initSDKPayment during initSDK. startPay requests an IAP check, whose result chooses store
 * billing or ATE's own payment, and an unsuccessful ATE payment falls back to store billing.
 */
package com.game.sqdl.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.pritelio.ate.AccountManager;
import com.pritelio.ate.AteGameSDK;
import com.pritelio.ate.ParamsPaymentATE;
import com.pritelio.ate.models.IAPCheckResult;
import com.pritelio.ate.models.IAPChecksResult;
import com.pritelio.ate.models.IAPGameResult;
import com.pritelio.ate.models.LoginResult;
import com.pritelio.ate.models.PaymentATEGameResult;
import com.pritelio.ate.models.User;
import com.pritelio.ate.utils.Utilities;
import com.facebook.CallbackManager;
import com.tianxi.txsdk.InitConfig;
import com.tianxi.txsdk.TianxiConfig;
import com.tianxi.txsdk.TianxiSDK;
import com.tianxi.txsdk.controller.IThirdProxy;
import com.tianxi.txsdk.controller.ThirdSDKController;
import com.tianxi.txsdk.frags.FragmentManager;
import com.tianxi.txsdk.utils.MyLogger;
import com.tianxi.txsdk.utils.MyMD5Util;
import com.tianxi.txsdk.utils.TianXiCallBackListener;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import vn.aet.chienbinh.thanvuc.mu.R;

/**
 * 第三方SDK代理实现类
 */

public class VietnamProxy implements IThirdProxy {

    // 登陆超时
    private int loginTimeout = 1200;

    // 登陆的用户信息
    private Bundle loginUser;
    /**
     * Captured in the constructor, so TianxiSDK.ins().third must exist before the proxy is built;
     * the login outcome is reported through it.
     */
    private ThirdSDKController controller;
    private CallbackManager shareCallBack;
    /**
     * Guards only the lifecycle-callback registration; the payment callbacks are installed again
     * on every initSDK call.
     */
    public Boolean isInit = false;
    /**
     * 0 while waiting, 1 once a login or a direct token check succeeds, and -1 after ATE reports a
     * login failure; checkLoginState reads it on each poll.
     */
    public int loginState = 0;

    public VietnamProxy() {
        controller = TianxiSDK.ins().third;
    }

    // 初始化SDK
    @Override
    public void initSDK(TianXiCallBackListener<Void> action) {
        // Registration happens once per proxy, so calling initSDK again does not add a second
        // lifecycle listener.
        if (!isInit) {
            MyLogger.i("初始化第三方SDK...");
            Activity main = TianxiSDK.ins().getActivity();
            registerActivityCallBack(main);
        }
        // 支付初始化
        initSDKPayment();
        isInit = true;
        // The callback fires synchronously, because nothing here waits on an asynchronous step.
        action.onCallback(null);
    }

    @Override
    public void onMainActivityCreate(Bundle savedInstanceState) {
        Activity main = TianxiSDK.ins().getActivity();
        // Runs from MainActivity.onCreate, so ATE is initialized with credentials from string
        // resources before the login button or initSDK can reach AccountManager.
        AteGameSDK.sdkInitialize(
                main,
                main.getString(R.string.app_key),
                main.getString(R.string.app_secret_key),
                main.getString(R.string.server_client_id),
                main.getString(R.string.appsfly_dev_key),
                null);
        AteGameSDK.setOrientationSDKPortrait();

    }

    private void registerActivityCallBack(Activity m) {
        final Activity main = m;
        m.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The check compares instances, so only the exact activity passed in is logged; a
                // recreated MainActivity would not match.
                if (activity == main) {
                    MyLogger.i("MainActivity started ------");
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == main) {
                    MyLogger.i("main activity resumed");
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == main) {
                    MyLogger.i("MainActivity Paused ------");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == main) {
                    MyLogger.i("MainActivity Stopped XXXXX");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                if (activity == main) {
                    MyLogger.i("MainActivity onActivitySaveInstanceState -------");
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void preSDKLogin() {
        MyLogger.i("loginUser----" + (loginUser != null));
        MyLogger.i("loginState----" + loginState);

        // A cached login skips ATE entirely: the stored bundle is reported at once and no polling
        // starts.
        if (loginUser != null) {
            MyLogger.i("游戏已经登录帐号...");
            controller.thirdSDKLoginResult(loginUser);
        } else {
            // 每次登录重新等待：清除上次失败的状态和已用掉的超时
            loginState = 0;
            // loginTimeout counts one-second polls, so 1200 gives roughly a 20-minute wait before
            // giving up.
            loginTimeout = 1200;
            String serverId = "";
            callSDKLogin(serverId);
            // The first check runs one second after this call. The login callbacks only set
            // loginState and loginUser, and it is this poll that reports them to the controller.
            checkLoginState();
        }
    }

    /**
     * Installs a new auth listener on every call, then starts token verification; an interactive
     * ATE login reaches loginState only through this listener.
     */
    public void callSDKLogin(String serverId) {
        AccountManager.AuthCallback authCallback = new AccountManager.AuthCallback() {
            @Override
            public void onSyncSuccess(LoginResult syncResult) {
                MyLogger.i("-------------SDK 同步？成功 ----------------------");
            }

            @Override
            public void onSyncCancel(LoginResult syncResult) {
                MyLogger.i("-------------SDK 同步？失败 ----------------------");
            }

            @Override
            public void onLoginSuccess(LoginResult loginResult) {
                MyLogger.i("-------------SDK 登录成功 ----------------------");
                User user = loginResult.getUser();
                // Uses the same four keys as the direct token path in verifyUserAccount (token,
                // source, platUserId, platUserName); this is the bundle thirdSDKLoginResult
                // receives.
                loginUser = new Bundle();
                loginUser.putString("token", user.getAccessToken());
                loginUser.putString("source", user.getAccountType());
                loginUser.putString("platUserId", user.getUserId());
                loginUser.putString("platUserName", user.getUserName());
                // The bundle is filled before loginState becomes 1, which is the value the poll
                // acts on.
                loginState = 1;
            }

            @Override
            public void onLoginFail(String s) {
                MyLogger.i("-------------SDK 登录失败 ----------------------");
                TianxiSDK.ins().showTipsLong("login failed");
                // A failure shows this tip now, and checkLoginState shows a second, localized tip
                // on its next poll.
                loginState = -1;
            }

            @Override
            public void onLogoutSuccess() {
                // The logout callbacks only show tips; loginState and loginUser are reset earlier,
                // in clearLoginState.
                MyLogger.i("-------------SDK 退出账目号成功 ----------------------");
                TianxiSDK.ins().showTipsLong("logout sucess");
            }

            @Override
            public void onLogoutFail(String s) {
                MyLogger.i("-------------SDK 退出帐号失败 ----------------------");
                TianxiSDK.ins().showTipsLong("logout fail");
            }

            @Override
            public void onCancel() {
                // Cancelling leaves loginState at 0, so the poll keeps waiting until the countdown
                // reaches zero.
                MyLogger.i("-------------SDK 取消登录 ----------------------");
            }
        };
        AccountManager.getInstance().setAuthenListener(authCallback);

        MyLogger.i("-------------loginuser ----------------------" + (loginUser != null));
        MyLogger.i("-------------loginState ----------------------" + loginState);

        verifyUserAccount();

    }

    /**
     * Chooses between reusing a stored session and opening ATE's login. A valid token whose user
     * has getSyncQP() == 1 goes to the sync login, a valid token with any other user is accepted
     * directly, and an invalid token or a null user opens the normal login. Only the direct case
     * sets loginUser and loginState here; the other cases finish through the auth listener
     * installed in callSDKLogin.
     */
    private void verifyUserAccount() {
        final Activity main = TianxiSDK.ins().getActivity();
        AccountManager.getInstance().verifyAccessToken(main, null, new AccountManager.VerifyAccessTokenCallback() {
            @Override
            public void onResult(boolean isValid, User user, String errorMessage) {
                if (isValid){
                    if(user!= null){
                        if (user.getSyncAccount().getSyncQP() == 1){
                            AccountManager.getInstance().logInAte(main, "sdk-sync-account", false);
                        }else{
                            MyLogger.e("onVerifySuccess", "onVerifySuccess : " + user.getUserId());
                            loginUser = new Bundle();
                            loginUser.putString("token", user.getAccessToken());
                            loginUser.putString("source", user.getAccountType());
                            loginUser.putString("platUserId", user.getUserId());
                            loginUser.putString("platUserName", user.getUserName());
                            loginState = 1;
                        }
                    }else{
                        AccountManager.getInstance().logInAte(main, "sdk-login", true);
                    }
                }else{
                    AccountManager.getInstance().logInAte(main, "sdk-login", true);
                }
            }
        });
    }


    /**
     * 检查登陆状态
     */
    private void checkLoginState() {
        // Each call schedules one check a second later; while loginState stays 0, the check calls
        // this method again, which forms a chain of one-second polls.
        TianxiSDK.ins().delayCall(new TianXiCallBackListener() {
            @Override
            public void onCallback(Object result) {
                MyLogger.i("等待登录结果......" + loginTimeout);
                switch (loginState) {
                    case 1:
                        // 登陆成功
                        MyLogger.i("登录成功......");
                        // 登录界面，强制关闭
                        FragmentManager.getIns().clearFragment();
                        controller.thirdSDKLoginResult(loginUser);
                        // 隐藏服务器等待框
                        TianxiSDK.ins().base.hideWaitDialog();
                        // The Login tracking event is sent only on this polled success path, not
                        // when preSDKLogin reuses a cached login.
                        methodInvoke("Login", "");
                        break;
                    case -1:
                        // 登陆失败
                        MyLogger.i("登录失败......");
                        int msgId = com.tianxi.txsdk.R.string.apk_login_failed;
                        String tips = TianxiSDK.ins().getActivity().getString(msgId);
                        TianxiSDK.ins().showTipsLong(tips);
                        // A null bundle tells the controller that the login did not succeed.
                        controller.thirdSDKLoginResult(null);
                        TianxiSDK.ins().base.hideWaitDialog();
                        break;
                    default:
                        // 登陆中，继续等待
                        -- loginTimeout;
                        // For example, starting at 1200 with no result, the 1200th decrement
                        // reaches 0 and reports null; a cancelled login that leaves loginState at
                        // 0 also ends this way.
                        if (loginTimeout <= 0) {
                            // 登陆超时
                            MyLogger.i("登录超时......");
                            controller.thirdSDKLoginResult(null);
                            TianxiSDK.ins().base.hideWaitDialog();
                            return;
                        }
                        checkLoginState();
                        break;
                }
            }
        }, 1000);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareCallBack != null) {
            shareCallBack.onActivityResult(requestCode, resultCode, data);
        }
        return;
    }

    @Override
    public String getEnterLink() {
        // Until a login has succeeded there is no token to sign, so callers receive an empty
        // string instead of a URL.
        if (loginUser == null) {
            MyLogger.e("还没有登录成功,不能生成链接 ........");
            return "";
        }
        String token = loginUser.getString("token");
        MyLogger.i("txSDKSignedIn" + (token != null));
        long nowTime = System.currentTimeMillis();
        String signKey = AppSecurity.getSignKey();
        // Whole seconds, truncated: for example, 12345678 ms gives "12345".
        String time = (nowTime / 1000) + "";
        // TianxiConfig.isDebugSvrLink chooses between the test and live entry URL settings.
        String sufUrl = TianxiConfig.isDebugSvrLink ? InitConfig.getSetting("GAME_DOOR_URL_TEST")
                : InitConfig.getSetting("GAME_DOOR_URL");
        MyLogger.i(TianxiConfig.isDebugSvrLink ? "连测试服" : "连正式服");
        String source = FlavorUtils.isGoogle() ? "google" : "";
        String extendstr = "psource="+source;
        // NO_WRAP keeps newline characters out of the encoded value, which would otherwise break
        // the query string.
        String extend = Base64.encodeToString(extendstr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        MyLogger.i("extendstr:"+ extend+1);
        // The signed string has a fixed parameter order (extend, fcm, time, token), and the MD5
        // covers that string with the sign key appended directly. Any change to order, separators
        // or values changes the signature. source is appended after sign, so it is not signed.
        String s = String.format("extend=%s&fcm=0&time=%s&token=%s", extend, time, token);
        String sign = MyMD5Util.getStrMD5(s + signKey);
        MyLogger.i("sign:"+ sign);
        s += "&sign=" + sign + "&source=" + source;
        // The result has the shape entryUrl?extend=…&fcm=0&time=…&token=…&sign=…&source=google.
        return sufUrl + "?" + s;
    }

    // 获取Google支付标记
    @Override
    public String getPayFlag() {
        if (FlavorUtils.isGoogle())
            return "google";
        else
            return "";
    }

    // SDK支付
    @Override
    public void startPay(String payInfo) {
        MyLogger.i("param" + payInfo);
        String packageId = "";
        String orderId = "";
        String serverId = "";
        String serverName = "";
        String packageStoreID = "";
        String productId = "";
        String amount= "";
        String roleId = "";
        String roleName = "";
        Activity mainActivity = TianxiSDK.ins().getActivity();

        // Missing keys leave their fields empty, and any JSON error ends the payment with no tip
        // or callback.
        try {

            JSONObject obj = new JSONObject(payInfo);
            if (obj.has("order")) {
                orderId = obj.getString("order");
            }
            if (obj.has("serverId")) {
                serverId = obj.getString("serverId");
            }
            // Derived from the server id: "12" gives "s12", and a missing id gives just "s".
            serverName = "s" + serverId;

            if (obj.has("productId")){
                packageStoreID = obj.getString("productId");
            }
            // productId fills both packageStoreID and productId, so the two values passed to
            // getIAPCheck are always equal.
            if (obj.has("productId")) {
                productId = obj.getString("productId");
            }

            if (obj.has("amount")){
                amount = obj.getString("amount");
            }

            if(obj.has("roleId")){
                roleId = obj.getString("roleId");
            }

            if(obj.has("roleName")){
                roleName = obj.getString("roleName");
            }
        } catch (Exception ex) {
            return;
        }
        packageId = TianxiSDK.ins().getPackageName();
        MyLogger.i("packageName : " + packageId);
        MyLogger.i("orderId : " + orderId);
        MyLogger.i("serverId : " + serverId);
        MyLogger.i("serverName : " + serverName);
        MyLogger.i("packageStoreID : " + packageStoreID);
        MyLogger.i("productId : " + productId);
        MyLogger.i("price_gem : " + amount);
        MyLogger.i("roleId : " + roleId);
        MyLogger.i("roleName : " + roleName);
        // The outcome arrives in the IAP check callback set by initSDKPayment, so initSDK must
        // have run before any payment.
        AccountManager.getInstance().getIAPCheck(mainActivity, packageId, orderId, serverId, serverName,  packageStoreID, productId,amount, roleId, roleName);
    }

    /**
     * A linear search that returns the first entry with the given game id, or null; a null list
     * throws when iterated.
     */
    private IAPCheckResult findIAPCheckResult(int gameId, List<IAPCheckResult> listCheck) {
        for (IAPCheckResult item : listCheck)
            if (item.getGameId() == gameId)
                return item;
        return null;
    }

    /**
     * Installs the three ATE callbacks that route a payment. The IAP check result chooses store
     * billing or ATE payment, an unsuccessful ATE payment falls back to store billing, and the
     * final purchase result is only printed.
     */
    private void initSDKPayment(){
        Activity activity = TianxiSDK.ins().getActivity();

        AccountManager.IAPCheckCallback iapCheckCallback = new AccountManager.IAPCheckCallback() {
            @Override
            public void onIAPCheckFail(String msg) { MyLogger.i("onIAPCheckFail : " + msg);
            }

            @Override
            public void onIAPCheckSuccess(IAPChecksResult iAPChecksResult, ParamsPaymentATE params) {
                MyLogger.i("iAPChecksResult : " + iAPChecksResult);
                MyLogger.i("params : " + params);
                Activity activity = TianxiSDK.ins().getActivity();
                if (iAPChecksResult != null) {
                    IAPCheckResult resultIAPCheck;
                    List<IAPCheckResult> listIAPCheckResult = iAPChecksResult.getListIAPCheckResult();

                    // Only the entry with game id 22 decides the route; if no entry matches,
                    // neither payment path starts.
                    resultIAPCheck = findIAPCheckResult(22, listIAPCheckResult);
                    MyLogger.i("resultIAPCheck : " + resultIAPCheck);
                    if (resultIAPCheck != null) {
                        // true selects store billing through paymentIAPAte; false selects ATE's
                        // own payment, whose outcome comes back through the PaymentATECallback
                        // below.
                        if (resultIAPCheck.getIAP_IsIAPCheck()) {
                            AccountManager.getInstance().paymentIAPAte(activity, params.getPackageStoreID(), params.getOrderId(), params.getServerId(), params.getRoleID(), params.getRoleName(), "", true);
                        }
                        else {
                            MyLogger.i("paymentAte : " + resultIAPCheck);
                            AccountManager.getInstance().paymentAte(activity, params.getPackageId(), params.getOrderId(), params.getServerId(), params.getPackageStoreID(), params.getAmount(), params.getProductId(), params.getRoleID(), params.getRoleName());
                        }
                    }

                } else {
                    // A null check result goes straight to store billing.
                    AccountManager.getInstance().paymentIAPAte(activity, params.getPackageStoreID(), params.getOrderId(), params.getServerId(), params.getRoleID(), params.getRoleName(), "", true);
                }
            }
        };
        AccountManager.getInstance().setIAPCheckCallback(iapCheckCallback);

        AccountManager.PaymentATECallback paymentATECallback = new AccountManager.PaymentATECallback() {
            @Override
            public void onPaymentATEFail(String msg) {
                MyLogger.i("onPaymentATEFail : " + msg);
                TianxiSDK.ins().showTipsLong("#P2 Server Error");
            }

            @Override
            public void onPaymentATESuccess(PaymentATEGameResult paymentATEGameResult, ParamsPaymentATE params) {
                if (paymentATEGameResult != null) {
                    // An ATE payment that returns a result marked unsuccessful is retried as store
                    // billing; a null result does nothing.
                    if (!paymentATEGameResult.isSuccess()) {
                        // activity here is the one captured when initSDKPayment ran, not the
                        // current activity at payment time.
                        AccountManager.getInstance().paymentIAPAte(activity, params.getPackageStoreID(), params.getOrderId(), params.getServerId(), params.getRoleID(), params.getRoleName(), "", true);
                    }
                }
            }
        };
        AccountManager.getInstance().setPaymentATECallback(paymentATECallback);

        AccountManager.PaymentCallback paymentCallback = new AccountManager.PaymentCallback() {
            @Override
            public void onPaymentSuccess(IAPGameResult payResult) {
                // Success is only printed to standard output, and cancel and failure do nothing,
                // so no result reaches TianxiSDK from here.
                System.out.println("AteGame Charge success");
                System.out.println(payResult.getOrderID());
                System.out.println(payResult.getAmount());
                System.out.println(payResult.getRoleID());
                System.out.println(payResult.getRoleName());
                System.out.println(payResult.getOther());
                System.out.println(payResult.getDisplayAmount());
                System.out.println(payResult.getPackageID());
                System.out.println(payResult.getProductID());
                System.out.println(payResult.getTimeSDKServer());
                System.out.println(payResult.getTime());
            }
            @Override
            public void onCancel() {
            }

            @Override
            public void onPaymentFail(String msg) {
            }
        };
        AccountManager.getInstance().setPaymentCallback(paymentCallback);
    }

    @Override
    public void methodInvoke(String actionName, String extra) {
        // Every action name is reported as a tracking event with the same name, and extra plays no
        // part.
        reportEvent(actionName);
    }

    @Override
    public void loginOut(String params) {
       clearLoginState();
    }

    public void reportEvent(String eventName) {
        Activity main = TianxiSDK.ins().getActivity();
        MyLogger.i( "yuenan : " + eventName);
        try {
            // A JSONException from tracking is caught and dropped, so reporting an event never
            // throws to the caller.
            Utilities.trackEventCount(main, eventName, null);
        } catch (JSONException e) {}
    }

    public int getResourceId(String name, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(name);
            // Works only for static int fields: the Field object is passed as the instance, which
            // static reads ignore. A missing field or wrong type returns -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            MyLogger.d( "undefined string :" + name);
            return -1;
        }
    }

    @Override
    public void clearLoginState() {
        // State is reset before ATE is asked to log out, so the next preSDKLogin starts a fresh
        // login instead of reusing the cached bundle.
        loginState = 0;
        loginUser = null;
        Activity main = TianxiSDK.ins().getActivity();
        AccountManager.getInstance().logoutAte(main, true);
    }

    @Override
    public void onActivityNewIntent(Intent intent) {

    }

    @Override
    public void onActivityBackPress() {

    }

    @Override
    public void onActivityRestart() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void reportData(String param) {

    }

    public void consumeItemAndReport(String itemID) {

    }
}
