/*
 * Runs a foreground service that watches the clipboard and offers a one-tap save of any copied
 * link through an overlay panel. A clip that contains a URL is stored in pageUrl and triggers
 * runnableUi, which shows or hides the panel depending on floatShowFlag. Showing re-reads the
 * stored credentials and starts a 5-second auto-hide, and hiding resets the panel's label. The
 * overlay windows are created 500 ms after onCreate, once overlay permission is confirmed: a small
 * tab that reopens the panel, and the panel itself, whose tap sends pageUrl through
 * AddFavForBarAsyncTask. The task's reply hides the panel and writes lastSavedUrl into the
 * preferences the activity reads.
 */
package com.test;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 保存链接的前台服务;
 */
public class MyService extends Service implements View.OnClickListener {

    private static final int PermissionRequestCode = 10;
    private static final String DIVIDE_RESULT = "com.intel.unit.Clipy";
    private boolean flag = true;
    /**
     * runnableUi shows the panel when this is false and hides it when it is true, so callers set
     * it before posting to choose the direction.
     */
    private boolean floatShowFlag = false;//是否正在显示浮窗;
    /**
     * Built in onCreate on the main thread, so runnableUi runs there. It is nulled in onDestroy,
     * which is why the upload result checks it before posting.
     */
    private Handler handler = null;
    private Handler checkFloatHandler = null;
    private String pageUrl;//存储剪切板上当前的地址
    private String clipStr;
    private String userId;//用户登录的id、
    private String userLoginCode;//用户登录码；
    private String channelId = "notice1314";
    private String channelName = "noticeSaveUrl";
    private SharedPreferencesHelper sharedPreferencesHelper;//本地持久存储帮助器对象


    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager.LayoutParams mHiddenLayoutParams;//隐藏窗口布局属性
    private FloatLayout floatLayout;

    private FloatHiddenLayout floatHiddenLayout;

    private int screenWidth;
    private int screenHeight;
    /**
     * One Timer is reused for every show. Each show cancels the previous timerHiddenTask, so only
     * the latest 5-second countdown fires.
     */
    private Timer timerHidden;//定时器
    private TimerTask timerHiddenTask;
    private int count = 0;
    private boolean stop_state = false;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;//剪切板监听，销毁时移除

    /**
     * Puts the service in the foreground with a persistent notification whose tap opens
     * HelloAppCanNativeActivity, and that activity then reads the link from the clipboard. On
     * Android 8.0 and later a low-importance channel is created and named in the builder.
     * Exceptions are only printed, which leaves the service without foreground status.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void sendnotify() {
        try {
            NotificationManager notificationManager = (NotificationManager) EUExUtil.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, HelloAppCanNativeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Android 8.0起通知需要指定通知渠道
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri mUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("description");
                mChannel.setSound(mUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
                notification = new Notification.Builder(this, channelId).setChannelId(channelId).setContentText("复制链接后，点击悬浮窗或这里即可完成收藏！").setSmallIcon(EUExUtil.getResMipmapID("ic_launcher")).setContentIntent(pi).build();
            } else {
                notification = new Notification.Builder(this).setContentText("复制链接后，点击悬浮窗或这里即可完成收藏！").setSmallIcon(EUExUtil.getResMipmapID("ic_launcher")).setContentIntent(pi).build();
            }
            // The plain assignment replaces any flags build() set, and the next two lines OR in
            // their flags; 1314 is the notification id passed to startForeground.
            notification.flags = Notification.FLAG_ONGOING_EVENT;  //将此通知放到通知栏的"Ongoing"即"正在运行"组中
            notification.flags |= Notification.FLAG_NO_CLEAR;      //通知不能被清除
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            startForeground(1314, notification);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * The setup order is: clipboard listener, screen size, a delayed overlay check, then the
     * notification. During the first 500 ms floatLayout is still null, so a clip change there only
     * refreshes the credentials in showFloatWin.
     */
    @Override
    public void onCreate() {
        System.out.println("onCreate()");
        super.onCreate();
        handler = new Handler();

        //创建剪切板监控，监听通知;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                System.out.println("onPrimaryClipChanged()");
                //检查是否有数据
                if (clipboardManager.hasPrimaryClip()) {
                    if (clipboardManager.getPrimaryClip().getItemCount() > 0) {
                        CharSequence addedText = clipboardManager.getPrimaryClip().getItemAt(0).getText();
                        if (addedText != null) {
                            System.out.println("clipboardManager:" + addedText);
                            List<String> urls = StringUtils.findUrl(addedText.toString());
                            if (urls != null && urls.size() > 0) {
                                // Every copied URL replaces pageUrl and forces a show, even when
                                // the panel is already visible, which restarts its countdown.
                                // Clips without a URL change nothing.
                                pageUrl = urls.get(0);
                                floatShowFlag = false;
                                handler.post(runnableUi);//显示悬浮窗;
                            }
                        }
                    }
                }
            }
        };
        clipboardManager.addPrimaryClipChangedListener(clipListener);

        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The size is read once and is not updated on rotation. Both windows start at x =
        // screenWidth and y = 60% of the height, for example y = 1152 on a 1920-pixel-high screen.
        screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        if (checkFloatHandler == null) {
            checkFloatHandler = new Handler(Looper.getMainLooper());
        }
        checkFloatHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // On Android 6.0 and later, floatBarIsOpen records "0" without overlay
                    // permission, and then no windows are created, or "1" with it. Older versions
                    // always build the windows. The outer catch swallows any failure, including
                    // one from addView.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //检测是否允许显示悬浮窗
                        if (!Settings.canDrawOverlays(getApplicationContext())) {
                            if (sharedPreferencesHelper == null) {
                                sharedPreferencesHelper = new SharedPreferencesHelper(MyService.this, "wang1314Ld");
                            }
                            sharedPreferencesHelper.put("floatBarIsOpen", "0");
                        } else {
                            if (sharedPreferencesHelper == null) {
                                sharedPreferencesHelper = new SharedPreferencesHelper(MyService.this, "wang1314Ld");
                            }
                            try {
                                sharedPreferencesHelper.put("floatBarIsOpen", "1");
                            } catch (Exception ex) {
                            }
                            creatFloatWin();
                        }
                    } else {
                        creatFloatWin();
                    }
                } catch (Exception ex) {
                }
            }
        }, 500);

        sendnotify();
    }

    /**
     * Each window is built only while its field is null, so a repeated call adds no second copy.
     * Both windows are not focusable and not touch-modal, so keys and outside touches reach the
     * app underneath.
     */
    private void creatFloatWin() {
        if (floatHiddenLayout == null) {
            floatHiddenLayout = new FloatHiddenLayout(this);
            if (mHiddenLayoutParams == null) {
                mHiddenLayoutParams = new WindowManager.LayoutParams();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mHiddenLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mHiddenLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            mHiddenLayoutParams.format = PixelFormat.RGBA_8888;
            mHiddenLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mHiddenLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            mHiddenLayoutParams.width = FloatHiddenLayout.viewWidth;
            mHiddenLayoutParams.height = FloatHiddenLayout.viewHeight;
            mHiddenLayoutParams.x = screenWidth;
            mHiddenLayoutParams.y = (int) (screenHeight * 0.6);
            mHiddenLayoutParams.alpha = 0.80f;
            mWindowManager.addView(floatHiddenLayout, mHiddenLayoutParams);

            floatHiddenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //单击显示掩藏的悬浮窗
                    if (!floatShowFlag) {
                        handler.post(runnableUi);
                    }
                }
            });
        }

        if (floatLayout == null) {
            floatLayout = new FloatLayout(this);
            if (mLayoutParams == null) {
                mLayoutParams = new WindowManager.LayoutParams();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            mLayoutParams.format = PixelFormat.RGBA_8888;
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            mLayoutParams.width = FloatLayout.viewWidth;//设置悬浮窗宽度
            mLayoutParams.height = FloatLayout.viewHeight;//设置悬浮窗高度

            mLayoutParams.x = screenWidth;
            mLayoutParams.y = (int) (screenHeight * 0.6);
            mLayoutParams.alpha = 0.80f;

            mLayoutParams.windowAnimations = EUExUtil.getResStyleID("take_pop_anim");//窗口显示和移除时使用的动画
            //浮窗开始是隐藏的
            floatLayout.setVisibility(View.GONE);

            mWindowManager.addView(floatLayout, mLayoutParams);
            floatShowFlag = false;
            //单击按钮处理函数;
            floatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps count only while the panel is shown, so showFloatWin has just loaded
                    // userId. Starting an activity from a Service needs FLAG_ACTIVITY_NEW_TASK.
                    // hiddenFloatWin later restores the label that this tap changes.
                    if (floatShowFlag) {
                        System.out.println("OnClick");
                        if (userId != null && !"".equals(userId)) {
                            if (pageUrl != null && pageUrl.length() > 0) {
                                //执行同步存储
                                floatLayout.textView.setText("数据提交中...");
                                AddFavForBarAsyncTask addFavAsyncTask = new AddFavForBarAsyncTask();
                                addFavAsyncTask.execute(pageUrl);
                            } else {
                                //提示pageUrl没获取到
                                Toast.makeText(MyService.this, "未能读取到有效链接", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            //提示用户登录
                            Toast.makeText(MyService.this, "请先登录!", Toast.LENGTH_LONG).show();
                            //打开登录界面
                            Intent gointent = new Intent();
                            gointent.setClass(MyService.this, EBrowserActivity.class);
                            gointent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle bd = new Bundle();
                            bd.putString("data", "");
                            bd.putString("userId", "");
                            bd.putString("action", "");
                            bd.putString("token", "");
                            gointent.putExtras(bd);
                            startActivity(gointent);
                        }
                    }
                }
            });
        }

    }

    /**
     * 显示悬浮窗;
     */
    private void showFloatWin() {
        // Credentials are reloaded on every show, so a login made after the service started is
        // used by the next tap. If decryption throws, the fields assigned before the throw keep
        // their new values.
        System.out.println("showFloatWin()");
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this, "wang1314Ld");
        }
        String _userId = sharedPreferencesHelper.getSharedPreference("d1", "").toString().trim();
        String _userLoginCode = sharedPreferencesHelper.getSharedPreference("d2", "").toString().trim();
        try {
            userId = AesUtil.decrypt("AES_KEY_PLACEHOLDER", _userId);
            userLoginCode = AesUtil.decrypt("AES_KEY_PLACEHOLDER", _userLoginCode);
        } catch (Exception ex) {
        }

        if (floatLayout != null) {
            floatLayout.setVisibility(View.VISIBLE);
            floatShowFlag = true;

            // The task runs on the Timer thread and therefore posts runnableUi to handler; because
            // floatShowFlag is still true, it hides the panel. Example: links copied at 0 s and 3
            // s hide the panel at 8 s.
            if (timerHidden == null) {
                timerHidden = new Timer();
            }
            if (timerHiddenTask != null) {
                timerHiddenTask.cancel();
            }
            timerHiddenTask = new TimerTask() {
                public void run() {
                    //处理定时后的业务逻辑;
                    handler.post(runnableUi);
                }
            };
            timerHidden.schedule(timerHiddenTask, 5000);//5秒后自动隐藏
        }
    }

    /**
     * 隐藏悬浮窗;
     */
    private void hiddenFloatWin() {
        // Cancelling here matters, because a stale countdown would find floatShowFlag false and
        // show the panel again. floatLayout is used unchecked: every path that sets the flag true
        // runs after floatLayout exists.
        if (timerHiddenTask != null) {
            timerHiddenTask.cancel();
        }
        System.out.println("hiddenFloatWin()");
        floatLayout.textView.setText("保存到好网角");
        floatLayout.setVisibility(View.GONE);
        floatShowFlag = false;//隐藏
    }

    //悬浮窗按钮单击函数处理
    public void onClick(View view) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        count++;
        if (flag) {
            flag = false;
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // Teardown order: the timer is cancelled and handler cleared first, so a late upload
        // result skips its post; pending delayed checks are dropped; the same listener instance is
        // unregistered; the existing windows are removed; stopForeground(true) removes the
        // notification; and a broadcast with a fixed action announces the shutdown.
        if (timerHidden != null) {
            timerHidden.cancel();
        }
        timerHidden = null;
        timerHiddenTask = null;
        handler = null;
        checkFloatHandler.removeCallbacksAndMessages(null);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        if (floatHiddenLayout != null) {
            mWindowManager.removeView(floatHiddenLayout);
        }
        if (floatLayout != null) {
            mWindowManager.removeView(floatLayout);
        }
        stopForeground(true);//清除消息通知
        Intent intent = new Intent("com.wang1314.destroy");
        sendBroadcast(intent);
        super.onDestroy();
    }

    /**
     * 切换悬浮窗的显示与隐藏
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            // Hiding waits 500 ms on the main thread before calling hiddenFloatWin; showing
            // happens at once.
            if (floatShowFlag) {
                //隐藏按钮;
                try {
                    Thread.sleep(500);//按钮回缩过程时间;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hiddenFloatWin();

            } else {
                showFloatWin();
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("onBind()");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the tab follows orientation: hidden in landscape, shown in portrait, unchanged for
        // other values. The panel keeps its state.
        int ori = newConfig.orientation;//获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏;
            if (floatHiddenLayout != null) {
                floatHiddenLayout.setVisibility(View.GONE);
            }
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            if (floatHiddenLayout != null) {
                floatHiddenLayout.setVisibility(View.VISIBLE);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    //后台提交收藏链接的任务
    class AddFavForBarAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Uses the same fields and endpoint as the activity's upload, with the credentials
            // loaded by the last showFloatWin.
            Map<String, String> _params = new HashMap<String, String>();
            _params.put("url", params[0]);
            _params.put("userId", userId);
            _params.put("loginCode", userLoginCode);
            _params.put("saveCatch", "1");
            _params.put("saveArticle", "1");
            _params.put("client", "app");

            return HttpUtil.post("https://fav.example/addFavTask.do", _params);
        }

        //从doInBackground返回后自动调用
        @Override
        protected void onPostExecute(String result) {
            // An empty or unparsable reply changes nothing here; the panel keeps its submitting
            // label until the running countdown hides it and restores the label.
            if (StringUtils.isNotEmpty(result)) {
                JSONObject jsonObject = JsonHelper.getJsonObject(result);
                if (jsonObject != null) {
                    try {
                        // Both outcomes set floatShowFlag to true before posting, so runnableUi
                        // always hides, even if the countdown already hid the panel. On success
                        // pageUrl is saved as lastSavedUrl before it is cleared, and the activity
                        // uses that value to reject a repeat share.
                        if (jsonObject.getInt("rtn") == 1) {
                            //已成功保存该文章!
                            Toast.makeText(MyService.this, "已保存成功！", Toast.LENGTH_LONG).show();
                            floatShowFlag = true;
                            if (handler != null) {
                                handler.post(runnableUi);//隐藏悬浮窗;
                            }
                            if (sharedPreferencesHelper == null) {
                                sharedPreferencesHelper = new SharedPreferencesHelper(MyService.this, "wang1314Ld");
                            }
                            try {
                                sharedPreferencesHelper.put("lastSavedUrl", pageUrl);
                            } catch (Exception e) {

                            }
                            pageUrl = null;//清空
                        } else {
                            //执行失败，弹出提示框;
                            pageUrl = null;//清空
                            floatShowFlag = true;
                            if (handler != null) {
                                handler.post(runnableUi);//隐藏悬浮窗;
                            }
                            if (jsonObject.getString("msg") != null && jsonObject.getString("msg").indexOf("请先登录") > -1) {
                                Toast.makeText(MyService.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                //直接打开登录界面;
                                Intent gointent = new Intent();
                                gointent.setClass(MyService.this, EBrowserActivity.class);
                                gointent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Bundle bd = new Bundle();
                                bd.putString("data", "");
                                bd.putString("userId", "");
                                bd.putString("action", "");
                                bd.putString("token", "");
                                gointent.putExtras(bd);
                                startActivity(gointent);
                            } else {
                                Toast.makeText(MyService.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException ex) {

                    }
                }
            }

            super.onPostExecute(result);
        }
    }

}
