/*
 * Hosts the main screen. It keeps the screen on, hides the system bars and loads the layout, then
 * gives its views and fragment container to TianxiSDK and installs a VietnamProxy as the
 * third-party login and payment proxy. The SDK's startup steps run through step.doStep() on every
 * start and after every activity result. Permission results go to the SDK, and activity results go
 * to the proxy only once the third-party controller is ready. Back asks the SDK to exit when no
 * game page is loaded, and otherwise lets the game controller handle it.
 */
package com.game.sqdl.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tianxi.txsdk.TianxiSDK;
import com.tianxi.txsdk.controller.ThirdSDKController;
import com.tianxi.txsdk.controller.WebGameController;
import com.tianxi.txsdk.utils.MyLogger;

import vn.aet.chienbinh.thanvuc.mu.R;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and requestWindowFeature come before setContentView, because Android
        // refuses to add window features once content has been set.
        super.onCreate(savedInstanceState);
        //设置唤醒屏幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 虚拟按键上移，隐藏虚拟按键
        hideBottomUIMenu();

        //载入布局
        setContentView(R.layout.activity_main);

        // 初始化
        TianxiSDK.ins().preInitActivity(this);

        //更新信息控件
        TextView txUpdate = findViewById(R.id.txUpdate);
        //更新背景控件
        ImageView imageView = findViewById(R.id.imageView);
        //进度条
        ProgressBar updateProgress = findViewById(R.id.updateProgress);
        updateProgress.setVisibility(View.INVISIBLE);
        //登陆游戏按钮
        Button loginBtn = findViewById(R.id.loginBtn);
        //视频控件
        VideoView videoView = findViewById(R.id.videoView);
        //Layout
        RelativeLayout mylayout = findViewById(R.id.mylayout);

        ImageView ageImage = findViewById(R.id.img_main_age);

        // The SDK gets these views without names, so their position in this array is what tells it
        // which is which; reordering or inserting entries changes what each view is used for.
        View[] list = new View[]{txUpdate, imageView, updateProgress, loginBtn, videoView, mylayout, ageImage};

        ageImage.setVisibility(View.INVISIBLE);
        //Fragment 容器
        FrameLayout frag_container = findViewById(R.id.frag_container);
        //初始化界面构件
        TianxiSDK.ins().initActivity(this, list, frag_container);
        // The proxy is set before onMainActivityCreate, which reads it back through third.proxy.
        // VietnamProxy's constructor also captures TianxiSDK.ins().third, so the SDK must already
        // exist here.
        TianxiSDK.ins().third.setProxy(new VietnamProxy());
        TianxiSDK.ins().third.proxy.onMainActivityCreate(savedInstanceState);
        //登录游戏按钮
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.i("点击登陆游戏，重新登录SDK");
                // preSDKLogin reports a cached login at once when the proxy holds one; otherwise
                // it starts a new ATE login and polls for its result.
                TianxiSDK.ins().third.proxy.preSDKLogin();
            }
        });
    }

    @Override
    protected void onStart() {
        // doStep runs on every start, not only after creation, and runs again after each activity
        // result below.
        super.onStart();
        // 处理启动步骤
        TianxiSDK.ins().step.doStep();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //申请权限回调
        TianxiSDK.ins().permission.onRequestPermissionsResult3(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Startup steps are re-run before the readiness check, so they advance even when the
        // result itself is not forwarded.
        TianxiSDK.ins().step.doStep();
        ThirdSDKController c = TianxiSDK.ins().third;
        // A controller state of 0 or below means the third-party SDK is not ready, so the result
        // is dropped here; it reaches the proxy only at state 1 or higher.
        if(c.getState() < 1) return;

        c.proxy.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        WebGameController c = TianxiSDK.ins().gameController;
        // An empty URL means no game page is loaded, so Back asks the SDK to exit; the check
        // expects getWebUrl() to return a non-null string.
        String url =  c.getWebUrl();
        if(url.isEmpty()) {
            TianxiSDK.ins().reqExit();
        }else {
            c.onBackPressed();
        }
    }
    /**
     * Hides the bars now, and hides them again one second after the system reports them visible,
     * for example after a swipe from the screen edge.
     */
    protected void hideBottomUIMenu() {
        //隱藏虛擬按鍵

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MyLogger.i("docor view show : " + visibility);
                // SYSTEM_UI_FLAG_VISIBLE is the value with no hiding flags set, so this matches
                // only when the bars have come back.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    // The visibility listener runs on the UI thread, so this Handler binds to the
                    // main looper and the delayed re-hide runs there too.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setHideVirtualKey();
                        }
                    }, 1000);
                }
            }
        });
        setHideVirtualKey();
    }
    private void setHideVirtualKey() {
        View decorView = getWindow().getDecorView();

        // Versions above Honeycomb and below KitKat get non-sticky flags, which the system clears
        // on the next user interaction; the listener in hideBottomUIMenu puts them back. At
        // Honeycomb or below nothing is changed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // IMMERSIVE_STICKY lets a swipe show the bars only for a moment, and the LAYOUT_ flags
            // keep the content laid out at full size so it does not jump when they appear.
            decorView.setSystemUiVisibility(uiOptions);
            //设置透明底部导航栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

}
