/*
 * Connects a Cocos2d-x game to an external SDK (RastarSDKPoxy) inside one Android activity. Game
 * code calls the static jni* methods. They parse a JSON argument with fastjson and hand the
 * request to the SDK on the UI thread, or they post a message to a Handler for sharing and photo
 * saving. The SDK reports back through the single RastarCallback built in onCreate, which turns
 * chosen result codes into small JSON strings whose code field is 1 or 0 and queues them on the GL
 * thread to native callbacks. The static mActivity and handler are assigned in onCreate, so the
 * jni* entry points need onCreate to have run first, while lifecycle, permission, activity-result
 * and new-intent events are forwarded to the SDK.
 */
package com.veltalio.ygtw;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.api.RastarSDKPoxy;
import com.solrotra.sdk.oversea.na.framework.permission.RSPermissionWrapper;
import com.solrotra.sdk.oversea.na.module.collect.entity.RoleInfo;
import com.solrotra.sdk.oversea.na.module.pay.entity.PayInfo;
import com.solrotra.sdk.oversea.na.share.model.RSShareContent;
import com.solrotra.sdk.oversea.na.share.model.RSSharePhotoContent;
import com.solrotra.sdk.oversea.na.share.model.RSShareVideoContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Tag for every Log.d call made through logUtils.
     */
    public static final String TAG = "Cocos2dxActivity";
    /**
     * Passed to the SDK in initSDK as the application key.
     */
    private String appkey = "YOUR_APP_KEY";

    /*分享使用*/
    private static final int IMAGE_CODE = 0;
    /**
     * Request codes that onActivityResult switches on: IMAGE_CODE (0) builds photo share content
     * and VIDEO_CODE builds video share content from the returned URI.
     */
    private static final int VIDEO_CODE = 300;
    /**
     * One callback instance serves SDK init, Naver events and share results. It is built in
     * onCreate before initSDK because init receives it.
     */
    private RastarCallback rastarCallback;
    /**
     * Becomes true only when the SDK reports init success (1001).
     */
    private boolean isInit = false;
    /**
     * Set from autoShowFlowBall on login and cleared on login failure; nothing in this class reads
     * it.
     */
    private boolean has_show = false;
    /**
     * True after login success (2001) or account switch success (2004). False after login failure
     * (2002), logout (2010) or exit (1003).
     */
    private boolean isLogin = false;
    private boolean naver_state = false;
    /**
     * Static handle to the running activity, assigned first in onCreate. The static jni* methods,
     * showExitDialog and the callback's asset read reach the UI thread and resources through it,
     * so it is null until onCreate runs.
     */
    public  static Activity mActivity = null;

    /**
     * ============share==============
     */
    private static final int HANDLER_SHARE = 0x001;
    /**
     * Message.what values dispatched by the Handler in initShareHandler: HANDLER_SHARE (1) starts
     * the image picker flow and HANDLER_SAVEPHOTO (2) starts the permission-then-save flow.
     */
    private static final int HANDLER_SAVEPHOTO = 0x002;
    /**
     * Created in initShareHandler from onCreate. The no-argument Handler binds to the main looper
     * there, so jniShare and jniSavePhoto move their work onto the main thread whatever thread
     * calls them.
     */
    private static Handler handler ;
    /**
     * ============share==============
     */

    /**
     * ===============code===============
     * 回调数据首字段是code, [0]是失败, [1]是成功
     */
    public static String CODE_FAIL = "0";
    /**
     * The JSON payloads built in rastarCallback put the integers 1 and 0 in their code field
     * rather than these strings.
     */
    public static String CODE_SUCCESS = "1";
    /**
     * Order matters: mActivity is set before anything can read it, and the callback exists before
     * initSDK hands it to the SDK. The share handler is created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         mActivity = this;
        //1.  获取SDK回调
        rastarCallback = new RastarCallback() {
            @Override
            public void onResult(RastarResult result) {
                // Routes SDK results by code: 1xxx init and exit, 2xxx account, 3xxx share, 5xxx
                // pay, 6xxx Naver. Only 2001, 2002 and 2004 (login_callback), 2005 and 2010
                // (logout_callback), 2007 (bind_callback), 5001 and 5002 (pay_callback) and 3001
                // (share_callback) reach the game. Other codes are only logged, because
                // showToastUtils is empty, and unknown codes fall to default.
                switch (result.code) {
                    case 1001:
                        isInit = true;
                        showToastUtils("Do sdk init success. ==> " + result.toString());
                        logUtils("Do sdk init success. ==> " + result.toString());
                        // The notification icon style is set only once init has succeeded.
                        RastarSDKPoxy.getInstance().setLiveOpsNotificationIconStyle(AppActivity.this, "rastar_sdk_notification_icon", "", -1);

                        break;
                    case 1002:
                        showToastUtils("Do sdk init fail. ==> " + result.toString());
                        logUtils("Do sdk init fail. ==> " + result.toString());
                        break;
                    case 1003:
                        isLogin = false;
                        logUtils("Do sdk exit game success. ==> " + result.toString());
                        showToastUtils("Do sdk exit game success. ==> " + result.toString());

                        // Closes the activity once the SDK reports that the game exited.
                        finish();
                        break;
                    case 2001:
                        showToastUtils("Do sdk login success. ==> " + result.toString());
                        logUtils("Do sdk login success. ==> " + result.toString());
                        isLogin = true;
                        // Reads assets/rsdk/rastar_na_config.ini as a Properties file. A missing
                        // or unreadable file lands in the catch, which skips showFloatBall, but
                        // the login payload below is still sent.
                        Properties p = new Properties();
                        try {
                            InputStream config = mActivity.getResources().getAssets().open("rsdk/rastar_na_config.ini");
                            p.load(config);
                            config.close();
                            // Defaults to false when the key is absent. parseBoolean yields true
                            // only for the text "true", ignoring case.
                            boolean autoShowFlowBall = Boolean.parseBoolean(p.getProperty("autoShowFlowBall", "false"));
                            has_show = autoShowFlowBall;
                            // The ball is shown whenever the config loads; autoShowFlowBall only
                            // decides has_show.
                            RastarSDKPoxy.getInstance().showFloatBall();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        JSONObject data_login = new JSONObject();
                        // Null result.data gives a null map and the break skips login_callback, so
                        // the game gets no login reply in that case.
                        Map data_map = stringToMap(result.data);
                        if(data_map == null){
                            break;
                        }
                        // The payload's accessToken comes from the SDK data. For example, data
                        // {"accessToken":"t1"} produces
                        // {"code":1,"accessToken":"t1","deviceId":"11111111",...}. The remaining
                        // fields are fixed strings in this branch.
                        try {
                            data_login.put("code",1);
                            data_login.put("accessToken",data_map.get("accessToken"));
                            data_login.put("deviceId","11111111");
                            data_login.put("phoneNumber","123456");
                            data_login.put("phoneName","qqqqqq");
                            data_login.put("serverZone","all");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        login_callback(data_login.toString());

                        break;
                    case 2002:
                        showToastUtils("Do sdk login fail. ==> " + result.toString());
                        logUtils("Do sdk login fail. ==> " + result.toString());
                        // Undoes the login-success state: the float ball shown on success is
                        // hidden. The game gets {"code":0,"msg":<result text>}.
                        has_show = false;
                        isLogin = false;
                        RastarSDKPoxy.getInstance().hideFloatBall();
                        JSONObject data_fail = new JSONObject();
                        try {
                            data_fail.put("code",0);
                            data_fail.put("msg",result.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        login_callback(data_fail.toString());
                        break;
                    case 2003:
                        showToastUtils("Do sdk login cancel. ==> " + result.toString());
                        logUtils("Do sdk login cancel. ==> " + result.toString());
                        break;
                    case 2004:
                        showToastUtils("Do sdk switch account success. ==> " + result.toString());
                        logUtils("Do sdk switch account success. ==> " + result.toString());
                        // Same payload shape as login success and the same login_callback channel,
                        // so the game treats a switched account as a fresh login.
                        isLogin = true;
                        JSONObject data_sloginsuc = new JSONObject();
                        Map data_sloginsucmap = stringToMap(result.data);
                        if(data_sloginsucmap == null){
                            break;
                        }
                        try {
                            data_sloginsuc.put("code",1);
                            data_sloginsuc.put("accessToken",data_sloginsucmap.get("accessToken"));
                            // Unlike the 2001 branch, deviceId here comes from the SDK.
                            data_sloginsuc.put("deviceId", RastarSDKPoxy.getInstance().getSDKDeviceId());
                            data_sloginsuc.put("phoneNumber","123456");
                            data_sloginsuc.put("phoneName","qqqqqq");
                            data_sloginsuc.put("serverZone","all");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        login_callback(data_sloginsuc.toString());
                        break;
                    case 2005:
                        showToastUtils("Do sdk switch account fail. ==> " + result.toString());
                        logUtils("Do sdk switch account fail. ==> " + result.toString());
                        JSONObject data_sfail = new JSONObject();
                        try {
                            data_sfail.put("code",0);
                            data_sfail.put("msg",result.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // A failed switch goes out on the logout channel with code 0, while a real
                        // logout (2010) uses code 1. The game tells them apart by that field.
                        logout_callback(data_sfail.toString());
                        break;
                    case 2006:
                        showToastUtils("Do sdk switch account cancel. ==> " + result.toString());
                        logUtils("Do sdk switch account cancel. ==> " + result.toString());
                        break;
                    case 2007:
                        logUtils("Do sdk bind account success. ==> " + result.toString());
                        showToastUtils("Do sdk bind account success. ==> " + result.toString());
                        JSONObject data_bind = new JSONObject();
                        try {
                            data_bind.put("code",1);
                            data_bind.put("msg",result.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // Only bind success is forwarded to the game.
                        bind_callback(data_bind.toString());
                        break;
                    case 2010:
                        showToastUtils("Do sdk logout. ==> " + result.toString());
                        logUtils("Do sdk pay logout. ==> " + result.toString());
                        isLogin = false;
                        JSONObject data_logoutsuc = new JSONObject();
                        try {
                            data_logoutsuc.put("code",1);
                            data_logoutsuc.put("msg",result.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // Logout clears isLogin and reports code 1 through the same native call
                        // that a failed switch uses.
                        logout_callback(data_logoutsuc.toString());
                        break;
                    case 5001:
                        showToastUtils("Do sdk pay success. ==> " + result.toString());
                        logUtils("Do sdk pay success. ==> " + result.toString());
                        JSONObject data_paysuc = new JSONObject();
                        try {
                            data_paysuc.put("code",1);
                            data_paysuc.put("msg",result.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // Pay success reports code 1 and 5002 reports code 0. Cancel, busy and
                        // 5005 to 5007 are only logged, so the game receives no pay reply for
                        // them.
                        pay_callback(data_paysuc.toString());
                        break;
                    case 5002:
                        showToastUtils("Do sdk pay fail. ==> " + result.toString());
                        logUtils("Do sdk pay fail. ==> " + result.toString());
                        JSONObject data_payfail = new JSONObject();
                        try {
                            data_payfail.put("code",0);
                            data_payfail.put("msg",result.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        pay_callback(data_payfail.toString());
                        break;
                    case 5003:
                        showToastUtils("Do sdk pay cancel. ==> " + result.toString());
                        logUtils("Do sdk pay cancel. ==> " + result.toString());
                        break;
                    case 5004:
                        showToastUtils("Do sdk pay busy. ==> " + result.toString());
                        logUtils("Do sdk pay busy. ==> " + result.toString());
                        break;
                    case 5005:
                        showToastUtils("Do sdk pay failed. ==> " + result.toString());
                        logUtils("Do sdk pay failed. ==> " + result.toString());
                        break;
                    case 5006:
                        showToastUtils("Do sdk pay failed. ==> " + result.toString());
                        logUtils("Do sdk pay failed. ==> " + result.toString());
                        break;
                    case 5007:
                        showToastUtils("Do sdk pay failed. ==> " + result.toString());
                        logUtils("Do sdk pay failed. ==> " + result.toString());
                        break;
                    case 3001:
                        logUtils("share success. ==> " + result.toString());
                        // The one visible toast in this switch, because showToast is real while
                        // showToastUtils is empty.
                        showToast("分享成功");
                        JSONObject data_share_success = new JSONObject();
                        try {
                            data_share_success.put("code",1);
                            data_share_success.put("msg",result.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        share_callback(data_share_success.toString());
                        break;
                    case 3003:
                        logUtils("share canceled. ==> " + result.toString());
                        showToastUtils("share canceled. ==> " + result.toString());
                        break;
                    // Share failure, cancel and missing-app results (3002 to 3005) are logged only
                    // and not passed to the game.
                    case 3002:
                        logUtils("share failed. ==> " + result.toString());
                        showToastUtils("share failed. ==> " + result.toString());
                        break;
                    case 3004:
                        logUtils("Need to install facebook app to share this content. ==> " + result.toString());
                        showToastUtils("Need to install facebook app to share this content. ==> " + result.toString());
                        break;
                    case 3005:
                        logUtils("Need to install line app to share this content. ==> " + result.toString());
                        showToastUtils("Need to install line app to share this content. ==> " + result.toString());
                        break;
                    // The Naver codes 6001 to 6007 arrive because initSDK also registers this
                    // callback with setNaverCallback. They are only logged.
                    case 6002:
                        logUtils("Naver发帖上传成功. ==> " + result.toString());
                        showToastUtils("Naver发帖上传成功. ==> " + result.toString());
                        break;
                    case 6003:
                        logUtils("Naver回帖上传成功. ==> " + result.toString());
                        showToastUtils("Naver回帖上传成功. ==> " + result.toString());
                        break;
                    case 6004:
                        logUtils("Naver回调开始. ==> " + result.toString());
                        showToastUtils("Naver回调开始. ==> " + result.toString());
                        break;
                    case 6005:
                        logUtils("Naver回调结束.. ==> " + result.toString());
                        showToastUtils("Naver回调结束. ==> " + result.toString());
                        break;
                    case 6006:
                        logUtils("Naver截屏完成. ==> " + result.toString());
                        showToastUtils("Naver截屏完成. ==> " + result.toString());
                        break;
                    case 6007:
                        logUtils("录制视频完成. ==> " + result.toString());
                        showToastUtils("录制视频完成. ==> " + result.toString());
                        break;
                    case 6001:
                        logUtils("Naver注册成功. ==> " + result.toString());
                        showToastUtils("Naver注册成功. ==> " + result.toString());
                        break;
                    default:
                        break;
                }
            }
        };
        // The handler is created after SDK init, so a jniShare or jniSavePhoto call before this
        // line would find handler null.
        initSDK();
        initShareHandler();

    }

    /**
     * 初始化SDK
     */
    private void initSDK() {
        //4. 初始化SDK
        RastarSDKPoxy.getInstance().init(this,appkey,rastarCallback);
        // Registers the same callback for Naver events, so their codes reach the switch in
        // onCreate.
        RastarSDKPoxy.getInstance().setNaverCallback(rastarCallback);

    }
    /**
     * Handler messages are processed on the main thread. HANDLER_SAVEPHOTO carries the caller's
     * JSON string in msg.obj.
     */
    void initShareHandler(){
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_SHARE:
                        share();
                        break;
                    case HANDLER_SAVEPHOTO:
                        authorizePhoto(msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
    }
    /**
     * Starts an image pick whose result returns to onActivityResult under IMAGE_CODE. Below API 16
     * the picker opens at once. From API 16 on, the SDK first checks READ_EXTERNAL_STORAGE and
     * opens the picker only on result 1005.
     */
    void share() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            this.startActivityForResult(intent, IMAGE_CODE);
        } else {
            RSPermissionWrapper permissionWrapper = new RSPermissionWrapper(
                    Manifest.permission.READ_EXTERNAL_STORAGE,"允許妖怪正傳訪問您設備上的照片、媒體內容和文件","用於分享功能讀取本地圖片",true);
            RastarSDKPoxy.getInstance().checkSelfPermissions(this, new RastarCallback() {
                @Override
                public void onResult(@NonNull RastarResult result) {
                    // 1005: permission granted
                    if (result.code == 1005) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        AppActivity.this.startActivityForResult(intent, IMAGE_CODE);
                        return;
                    }

                    // Any other permission result goes to showToastUtils, which is empty, so the
                    // picker simply does not open.
                    showToastUtils(
                        String.format("Share to facebook need permission '%s'", Manifest.permission.READ_EXTERNAL_STORAGE));
                }
            }, permissionWrapper);
        }
    }
    /**
     * Same permission gate as share, but for WRITE_EXTERNAL_STORAGE before savePhoto. obj is the
     * JSON string that jniSavePhoto put in the message.
     */
    void authorizePhoto(final Object obj){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            savePhoto(obj);
        }else{
            RSPermissionWrapper permissionWrapper = new RSPermissionWrapper(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,"允許妖怪正傳訪問您設備上的照片、媒體內容和文件","用於存儲圖片",true);
            RastarSDKPoxy.getInstance().checkSelfPermissions(this, new RastarCallback() {
                @Override
                public void onResult(@NonNull RastarResult result) {
                    // 1005: permission granted
                    if (result.code == 1005) {

                        savePhoto(obj);
                        return;
                    }

                    showToastUtils(
                            String.format("Share to facebook need permission '%s'", Manifest.permission.READ_EXTERNAL_STORAGE));
                }
            }, permissionWrapper);
        }
    }
    /**
     * Expects obj to be JSON with "path" and "filename". The two values are joined with no
     * separator, so path needs a trailing slash: "/sdcard/g/" plus "a.png" gives
     * "/sdcard/g/a.png". The work runs on the UI thread.
     */
    void savePhoto(final Object obj){
        final String imgPath = obj.toString();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map imgMap = JSON.parseObject(imgPath);
                // String.valueOf turns a missing key into "null", which yields a path that
                // normally does not exist and is caught by the exists check below.
                String localFilePath = String.valueOf(imgMap.get("path"));
                String saveFileName = String.valueOf(imgMap.get("filename"));
                File appDir = new File(localFilePath + saveFileName);
                // A missing file ends the save after printing the path.
                if (appDir.exists()) {
                    System.out.println("文件存在:" + localFilePath + saveFileName);
                } else {
                    System.out.println("文件不存在:" + localFilePath + saveFileName);
                    return;
                }
                // decodeFile returns null for data it cannot decode as an image, which ends the
                // save.
                Bitmap bitmap = BitmapFactory.decodeFile(localFilePath + saveFileName);
                if (bitmap == null) {
                    System.out.println("文件转码失败:" + localFilePath + saveFileName);
                    return;
                }
                String appPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                System.out.println("可读写路径:" + appPath);
                FileOutputStream fos = null;
                try {
                    // Writes back over the same file that was just decoded. The Bitmap is already
                    // in memory, so the image is re-encoded in place as JPEG at quality 90.
                    fos = new FileOutputStream(appDir);//new 一个文件流写入数据
                    //通过io流的方式来压缩保存图片
                    boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    // Gallery insertion, titled with saveFileName, happens only when compress
                    // reports success.
                    if(isSuccess){
                        fos.flush();
                        fos.close();
                        //file.getAbsolutePath()：文件保存的路径, title：文件名称
                        MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), appDir.getAbsolutePath(),saveFileName, null);
                    }
                } catch (FileNotFoundException e) {
                    // 当文件未找到或者无法创建的时候，就会进行执行异常方法。如果没有给权限，就会走这个异常方法。
                    e.printStackTrace();
                    // On either exception the method returns before the media scan broadcast and
                    // the toast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                //通知系统相册刷新，系统一打开相册展示出制作好的图片
                mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + appDir.getAbsolutePath())));
                Toast.makeText(mActivity, "已保存到系統相冊", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Each lifecycle override calls super first and then forwards the same event to the SDK.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //2. 生命周期初始化
        RastarSDKPoxy.getInstance().onStart();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        RastarSDKPoxy.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume -------------" );
        RastarSDKPoxy.getInstance().onResume();
        // Besides forwarding to the SDK, resume restarts the game's background music.
        Cocos2dxHelper.resumeBackgroundMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause -------------" );
        RastarSDKPoxy.getInstance().onPause();
        // gameResume runs Cocos2dxHelper.onResume and the GL view's onResume here, before
        // background music is paused.
        gameResume();
        Cocos2dxHelper.pauseBackgroundMusic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RastarSDKPoxy.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RastarSDKPoxy.getInstance().onDestroy();
    }

    /**
     * The SDK gets the result first and returning true means it consumed it. Otherwise a picked
     * image (IMAGE_CODE) or video (VIDEO_CODE) URI becomes share content. For example, an image
     * pick gives RSSharePhotoContent, then an SDK share, then 3001 to 3005 back in rastarCallback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logUtils(
                "onActivityResult ==> "
                        + "requestCode -> "
                        + requestCode
                        + "\nresultCode -> "
                        + resultCode
                        + "\ndata -> "
                        + data);
        //sdk内部需要集成到AppActivity中
        if (RastarSDKPoxy.getInstance().onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // A cancelled picker typically returns no Intent or no URI, and both end here without
        // sharing.
        if (data == null) {
            return;
        }

        Uri uri = data.getData();
        if (uri == null) {
            return;
        }

        // Request codes other than the two share codes are ignored.
        switch (requestCode) {
            case IMAGE_CODE:
                RSSharePhotoContent content =
                    new RSSharePhotoContent.Builder().setPhotoUri(uri).build();
                showShareSelectDialog(content, rastarCallback);
                break;
            case VIDEO_CODE:
                RSShareVideoContent videoContent = new RSShareVideoContent.Builder().setPhotoUri(uri).build();
                showShareSelectDialog(videoContent, rastarCallback);
                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //sdk内部需要集成到AppActivity中
        RastarSDKPoxy.getInstance().onNewIntent(intent);
    }

    /**
     * 动态权限传参到sdk内
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are passed to the SDK after super so that its own permission requests
        // can be resolved.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 处理 RSDK 动态权限
        RastarSDKPoxy.getInstance()
            .handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Real toast, used only for share success.
     */
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // 调试用提示，已关闭
    private void showToastUtils(String msg) {
    }

    private void logUtils(String msg) {
        // Debug-level log under TAG.
        Log.d(TAG, msg);
    }



    /**
     * callback
     */
    private static native void onLoginCallBack(String resp);
    /**
     * Native entry points into the game. Each is called only from a Runnable queued on the GL
     * surface thread, either by the matching *_callback method or by onKeyDown.
     */
    private static native void onLoginOutCallBack(String resp);
    private static native void onPayCallBack(String resp);
    private static native void onBindCallBack(String resp);
    private static native void onShareCallBack(String resp);
    /**
     * Receives the fixed value 100 from onKeyDown when Back is pressed.
     */
    private static native void onKeyBackDownCallBack(int resp);
    /**
     * Opens the SDK exit dialog on the UI thread. jniExitGame calls it from game code, which may
     * run on another thread.
     */
    private static void showExitDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RastarSDKPoxy.getInstance().showExitDialog( );
            }
        });
    }
    /**
     * Returns null for null input. Otherwise it returns fastjson's JSONObject, which implements
     * Map, so the callback can read accessToken by key.
     */
    public static Map stringToMap(String str){
        if(str == null){
            return null;
        }
        return JSON.parseObject(str);
    }
    /**
     * Resumes the Cocos helper and the GL view. It casts Cocos2dxActivity.getContext(), so it
     * relies on that context being a Cocos2dxActivity.
     */
    public static void gameResume() {
        Cocos2dxHelper.onResume();
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).getGLSurfaceView().onResume();
    }
    /**
     * Hands the content straight to the SDK share call with the "FACEBOOK" target. The outcome
     * arrives through callback as codes 3001 to 3005.
     */
    private void showShareSelectDialog(RSShareContent content, RastarCallback callback) {
        RastarSDKPoxy.getInstance().share(this, content,"FACEBOOK", callback);
    }
    /**
     * Returns the installed app's label, or null if the package info cannot be read.
     */
    private String getAppName() {
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo packageinfo = null;
            packageinfo = pm.getPackageInfo(this.getPackageName(), 0);
            if (packageinfo == null) {
                return null;
            }
            return packageinfo.applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Back is consumed by returning true, so the default back handling of the activity does not
     * run. The game is told instead on the GL thread with value 100. Other keys go to super.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable( ) {
                    @Override
                    public void run() {
                        System.out.println("onKeyDown  :" + 100);
                        onKeyBackDownCallBack(100);
                    }
                });
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * ==============jni====================
     * 此处在AppActivity中类名不能随意变化，否则java调不到cocos
     */
    // cocos 调用登录
    public static void jniLogin(String data) {
        // data is only printed. Login runs on the UI thread and its outcome returns to
        // rastarCallback as 2001, 2002 or 2003.
        System.out.println("jniLogin:" + data);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RastarSDKPoxy.getInstance().userLogin();
            }
        });
    }
    // cocos 调用账号切换接口
    public static void jniLogout(String data) {
        // Despite the game-side name, this starts an account switch. Its results are 2004 (sent
        // via login_callback), 2005 (via logout_callback) and 2006 (log only).
        System.out.println("jniLogout:" + data);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RastarSDKPoxy.getInstance().userSwitchAccount();
            }
        });
    }
    // cocos 调用支付接口
    public static void jniPay(String data) {
        System.out.println("jniPay:" + data);
        // Maps game keys onto PayInfo. For example,
        // {"subject":"Gem","amount":"30","callbackInfo":"o1",...} sets goods name, description and
        // order name to "Gem", money to "30", and both order id and order extra to "o1". A missing
        // key becomes the text "null". Currency is fixed to TWD.
        Map dic = JSON.parseObject(data);
        final PayInfo payInfo = new PayInfo();
        payInfo.setGoodsName(String.valueOf(dic.get("subject")));
        payInfo.setGoodsDesc(String.valueOf(dic.get("subject")));
        payInfo.setMoney(String.valueOf(dic.get("amount")));
        payInfo.setOrderId(String.valueOf(dic.get("callbackInfo"))); // orderid
        payInfo.setOrderName(String.valueOf(dic.get("subject")));
        payInfo.setOrderExt(String.valueOf(dic.get("callbackInfo"))); // extrainfo
        payInfo.setRoleId(String.valueOf(dic.get("uid")));
        payInfo.setRoleName(String.valueOf(dic.get("rolename")));
        payInfo.setRoleLevel(String.valueOf(dic.get("level")));
        payInfo.setServerId(String.valueOf(dic.get("serverid")));
        payInfo.setServerName(String.valueOf(dic.get("servername")));
        payInfo.setCurrency("TWD");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RastarSDKPoxy.getInstance().userPay(payInfo);
            }
        });
    }
    // cocos 传角色信息
    public static void jniSetUserExtData(String data) {
        //actionid  200@levelup、 210@createrole、 220@entergame
        System.out.println("jniSetUserExtData:" + data);
        // Fields are read by the keys shown, including "severid" for the server id. A missing key
        // becomes the text "null".
        Map dic = JSON.parseObject(data);
        final RoleInfo roleInfo = new RoleInfo();
        final String actionid = String.valueOf(dic.get("actionid"));
        roleInfo.setRoleName(String.valueOf(dic.get("username"))); // 用户名
        roleInfo.setRoleId(String.valueOf(dic.get("roleid"))); // 角色id
        roleInfo.setRoleLevel(String.valueOf(dic.get("level"))); // 角色等级
        roleInfo.setServerName(String.valueOf(dic.get("servername"))); // 角色所在服务器名称
        roleInfo.setServerId(String.valueOf(dic.get("severid"))); // 角色所在服务器id
        roleInfo.setBalance(String.valueOf(dic.get("balance"))); // 角色拥有货币数量
        roleInfo.setVip(String.valueOf(dic.get("vip"))); // vip级别
        roleInfo.setPartyName(String.valueOf(dic.get("partyname"))); // 角色所在帮派/工会
        roleInfo.setExtra(String.valueOf(dic.get("extra")));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // actionid picks the SDK call. "200" marks a level-up stamped now, "210" a role
                // creation stamped now with level-up time 1, and "220" entering the game with both
                // times -1. Any other value, including a missing one ("null"), sends nothing.
                if(actionid.equals("200")) {
                    roleInfo.setTimeCreate(-1);
                    roleInfo.setTimeLevelUp(System.currentTimeMillis());
                    RastarSDKPoxy.getInstance().roleUpgrade(roleInfo);
                }else if(actionid.equals("210")) {
                    roleInfo.setTimeCreate(System.currentTimeMillis());
                    roleInfo.setTimeLevelUp(1);
                    RastarSDKPoxy.getInstance().roleCreate(roleInfo);
                }else if(actionid.equals("220")) {
                    roleInfo.setTimeCreate(-1);
                    roleInfo.setTimeLevelUp(-1);
                    RastarSDKPoxy.getInstance().roleEnterGame(roleInfo);
                }
            }
        });

    }
    // cocos 传送埋点
    public static void jniSendBIData(String data) {
        System.out.println("jniSendBIData:" + data);
        // Of the parsed fields, only family goes to eventTracking, which receives null as its
        // second argument.
        Map dic = JSON.parseObject(data);
        final String family = String.valueOf(dic.get("family"));
        final String genus = String.valueOf(dic.get("genus"));
        final HashMap mapBIData = new  HashMap();
        mapBIData.put(genus, family);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RastarSDKPoxy.getInstance().eventTracking( family, null);
            }
        });

    }
    // cocos 调用分享
    public static void jniShare(String data) {
        // data is not used. The message moves the share flow onto the main thread, where handler
        // was created.
        Message msg = new Message();
        msg.what = HANDLER_SHARE;
        handler.sendMessage(msg);

    }
    // cocos 调用推送
    public static void jniLocalPush(String data) {
        // data is not used. Each call issues the same fixed client push event through the SDK.
        RastarSDKPoxy.getInstance().setLiveOpsNormalClientPushEvent(mActivity, 1, "本地推送test收到", 1, true);
    }
    // cocos 调用多点触屏设置
    public static void jniSetMultipleTouch(String param) {
        // Null is ignored. Integer.parseInt throws NumberFormatException for non-numeric text. "1"
        // enables multi-touch and any other number disables it. The GL view is changed on the
        // caller's thread.
        if(param == null)
            return;
        int value = Integer.parseInt(param);
        System.out.println("jniSetMultipleTouch---1111---:" + value);
        boolean bEnable = true;
        if(value == 1)
            bEnable = true;
        else
            bEnable = false;
        System.out.println("jniSetMultipleTouch----22222--:" + bEnable);

        ( (Cocos2dxActivity) org.cocos2dx.lib.Cocos2dxActivity.getContext()).getGLSurfaceView().setMultipleTouchEnabled(bEnable);
    }
    // cocos 调用保存图片
    public static void jniSavePhoto(String data){
        // Null is ignored. Otherwise the JSON string travels as msg.obj through handler to
        // authorizePhoto and then savePhoto.
        if(data == null)
            return;
        Message msg = new Message();
        msg.obj = data;
        msg.what = HANDLER_SAVEPHOTO;
        handler.sendMessage(msg);

    }
    // cocos 调用退出
    public static void jniExitGame(String data) {
        System.out.println("jniExitGame0  :" + data);
        // Null skips the dialog. Any other value opens it, and its content is only printed.
        if(data == null)
            return;

        showExitDialog();

        System.out.println("jniExitGame1  :" + data);
    }
    // sdk call back js
    public static void login_callback(final String resp) {
        // SDK callbacks are re-posted onto the GL surface thread with queueEvent before the native
        // method is called. The *_callback methods below do the same.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable( ) {
            @Override
            public void run() {
                // resp may carry the access token, so it is not printed
                System.out.println("login_callback");
                onLoginCallBack(resp);

            }
        });
    }
    // sdk call back js
    public static void logout_callback(final String resp) {
        // Carries both logout (code 1) and failed account switch (code 0) payloads.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable( ) {
            @Override
            public void run() {
                System.out.println("logout_callback  :" + resp);
                onLoginOutCallBack(resp);

            }
        });
    }
    // sdk call back js
    public static void pay_callback(final String resp) {
        // Carries pay success (code 1) and pay failure (code 0) payloads.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable( ) {
            @Override
            public void run() {
                System.out.println("pay_callback  :" + resp);
                onPayCallBack(resp);

            }
        });
    }
    public static void bind_callback(final String resp) {
        // Carries only the bind-success payload.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable( ) {
            @Override
            public void run() {
                System.out.println("bind_callback  :" + resp);
                onBindCallBack(resp);

            }
        });
    }
    public static void share_callback(final String resp) {
        // resp is only printed. The native side receives the string "1" on each share success.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable( ) {
            @Override
            public void run() {
                System.out.println("share_callback  :" + resp);
                onShareCallBack("1");

            }
        });
    }


}
