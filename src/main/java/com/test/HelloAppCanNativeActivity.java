/*
 * Takes one link from a share intent or, failing that, from the clipboard, and submits it as a
 * favourite for the stored user, then closes itself on a timer. onCreate decrypts the saved
 * credentials, picks the link, and then takes one of four paths: no link, a repeat of the last
 * saved link, a logged-out user sent to EBrowserActivity, or an AddFavAsyncTask upload. The task's
 * onPostExecute reports the server reply and records a saved link under lastSavedUrl, which the
 * next launch compares against.
 */
package com.test;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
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

public class HelloAppCanNativeActivity extends Activity {

    private WebView mWebView;

    private String pageUrl;
    private TextView tv_info;
    private TextView btn_cancel;
    private String userId;//用户登录的id、
    private String userLoginCode;//用户登录码；

    /**
     * taskClose is a single TimerTask, and a TimerTask can be scheduled only once; each path
     * through onCreate and onPostExecute schedules it at most once. It calls finish() on the
     * Timer's own thread after the delay given at the call site.
     */
    Timer timerClose = new Timer();
    TimerTask taskClose = new TimerTask() {
        public void run() {
            finish();
        }
    };


    private SharedPreferencesHelper sharedPreferencesHelper;//本地持久存储帮助器对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(EUExUtil.getResLayoutID("plugin_uex_demo_main"));

        tv_info = findViewById(EUExUtil.getResIdID("tv_info"));
        btn_cancel = findViewById(EUExUtil.getResIdID("plugin_uexdemo_button_cancel"));

        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this, "wang1314Ld");
        }

        // Credentials are stored encrypted under keys d1 and d2. A missing key yields the empty
        // default, so userId stays null and the login branch is chosen below.
        String _userId = sharedPreferencesHelper.getSharedPreference("d1", "").toString().trim();
        String _userLoginCode = sharedPreferencesHelper.getSharedPreference("d2", "").toString().trim();
        String _lastSavedUrl = sharedPreferencesHelper.getSharedPreference("lastSavedUrl", "").toString().trim();//用来存储刚刚存储的链接，以防多次存储

        if (_userId != null && !"".equals(_userId)) {
            //说明用户已经登录，需要解密参数信息
            try {
                // If decryption throws, the empty catch keeps whatever was assigned before the
                // throw; a null userId later selects the login branch.
                userId = AesUtil.decrypt("AES_KEY_PLACEHOLDER", _userId);
                userLoginCode = AesUtil.decrypt("AES_KEY_PLACEHOLDER", _userLoginCode);
            } catch (Exception e) {
                //解密失败，不做处理
            }
        }


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only ACTION_SEND with a text/plain or message/rfc822 type is read. When the body
        // contains "http" anywhere, the first entry of findUrl's list is used, and the subject is
        // not tried even if that list is empty; otherwise a subject that begins with "http" is
        // taken whole.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type) || "message/rfc822".equals(type)) {
                String intro = intent.getStringExtra(Intent.EXTRA_TEXT);
                String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (intro != null && intro.indexOf("http") > -1) {
                    List<String> urls = StringUtils.findUrl(intro);
                    if (urls != null && urls.size() > 0) {
                        pageUrl = urls.get(0);
                    }
                } else if (title != null && title.indexOf("http") == 0) {
                    pageUrl = title;
                }
            }
        }

        // Fallback for any launch without a usable shared link, including a tap on MyService's
        // notification, whose intent has no action. The first clip item is scanned the same way.
        if (pageUrl == null) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
            //检查是否有数据
            if (clipboardManager.hasPrimaryClip()) {
                if (clipboardManager.getPrimaryClip().getItemCount() > 0) {
                    CharSequence addedText = clipboardManager.getPrimaryClip().getItemAt(0).getText();
                    if (addedText != null) {
                        System.out.println("clipboardManager:" + addedText);
                        List<String> urls = StringUtils.findUrl(addedText.toString());
                        if (urls != null && urls.size() > 0) {
                            pageUrl = urls.get(0);
                        }
                    }
                }
            }
        }


        // Exactly one outcome per launch. With no link the screen closes after 2 s; a link equal
        // to lastSavedUrl closes it after 1 s; a logged-in user starts the upload, and the screen
        // stays open until onPostExecute; otherwise the login screen opens while a 1 s close runs.
        // Example: sharing the same article twice in a row hits the second branch, because the
        // first success stored it.
        if (pageUrl == null) {
            //没有获取到有效连接
            Toast.makeText(HelloAppCanNativeActivity.this, "未能获取到有效链接！", Toast.LENGTH_LONG).show();
            timerClose.schedule(taskClose, 2000);
        } else if (pageUrl.equals(_lastSavedUrl)) {
            Toast.makeText(HelloAppCanNativeActivity.this, "该链接上一次已提交！", Toast.LENGTH_LONG).show();
            timerClose.schedule(taskClose, 1000);
        } else {
            //如果用户未登录，提示用户需要登录;
            if (userId != null && !"".equals(userId)) {
                //执行收藏动作
                AddFavAsyncTask addFavAsyncTask = new AddFavAsyncTask();
                addFavAsyncTask.execute(pageUrl);
            } else {
                tv_info.setText("");
                //提示用户登录后再收藏;
                Toast.makeText(HelloAppCanNativeActivity.this, "请先登录", Toast.LENGTH_LONG).show();
                timerClose.schedule(taskClose, 1000);
                //直接打开登录界面;
                Intent gointent = new Intent();
                gointent.setClass(HelloAppCanNativeActivity.this, EBrowserActivity.class);
                Bundle bd = new Bundle();
                bd.putString("data", "");
                bd.putString("userId", "");
                bd.putString("action", "");
                bd.putString("token", "");
                gointent.putExtras(bd);
                startActivity(gointent);
            }
        }
        if (btn_cancel != null) {
            // finish() is followed by System.exit(0), which ends the whole app process and not
            // just this screen.
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    System.exit(0);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming BACK on key-down suppresses the default back handling, so onKeyUp below is the
        // only back path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent in = new Intent(this.getIntent().getAction());
            setResult(RESULT_CANCELED, in);
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    //后台提交收藏链接的任务
    class AddFavAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            // Runs off the UI thread. The URL passed to execute is sent with the credentials
            // decrypted in onCreate; saveCatch, saveArticle and client are fixed. The raw response
            // body goes to onPostExecute.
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
            // Runs on the UI thread. An empty reply, an unparsable body or a missing key shows
            // nothing and schedules no close. org.json's getInt and getString throw JSONException
            // for absent keys, and the empty catch swallows it.
            if (StringUtils.isNotEmpty(result)) {
                //写成功后，自动关闭本界面;
                JSONObject jsonObject = JsonHelper.getJsonObject(result);
                if (jsonObject != null) {
                    try {
                        // rtn equal to 1 means success. pageUrl is written to lastSavedUrl before
                        // it is cleared, because the write reads the field.
                        if (jsonObject.getInt("rtn") == 1) {
                            //已成功保存该文章!
                            tv_info.setText("");
                            Toast.makeText(HelloAppCanNativeActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
                            timerClose.schedule(taskClose, 1000);

                            if (sharedPreferencesHelper == null) {
                                sharedPreferencesHelper = new SharedPreferencesHelper(HelloAppCanNativeActivity.this, "wang1314Ld");
                            }
                            try {
                                sharedPreferencesHelper.put("lastSavedUrl", pageUrl);
                            } catch (Exception e) {
                            }
                            pageUrl = null;//清空
                        } else {
                            //执行失败，显示提示信息;
                            if (jsonObject.getString("msg") != null && jsonObject.getString("msg").indexOf("请先登录") > -1) {
                                tv_info.setText("");
                                Toast.makeText(HelloAppCanNativeActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                //直接打开登录界面;
                                timerClose.schedule(taskClose, 2000);
                                Intent gointent = new Intent();
                                gointent.setClass(HelloAppCanNativeActivity.this, EBrowserActivity.class);
                                startActivity(gointent);
                            } else if (jsonObject.getString("msg") != null) {
                                tv_info.setText(jsonObject.getString("msg"));
                            } else {
                                //请求没有任何响应
                                tv_info.setText("请求没有响应！");
                            }
                            pageUrl = null;//清空
                        }
                    } catch (JSONException ex) {

                    }
                }
            }

            super.onPostExecute(result);
        }


    }

}
