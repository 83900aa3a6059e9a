/*
 * Full-screen plugin activity that plays one video ad. onCreate builds the layout (video view, a
 * top-right badge where the countdown overlays the logo, and a loading spinner), reads the ad
 * content and ids from the intent extras, builds the template URL from the "t_url" setting, and
 * starts playback only on WiFi. Player callbacks and template bridge events are turned into
 * Messages by sendEvent and sendError, with arg1 set to videoId, and the loader's AdMessageHandler
 * receives them. onPrepared starts CountdownHandler, and CompletionHandler swaps the video for the
 * WebView built by createWebView.
 */
package cn.alletia.nga.plugin.tit.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.library.log.core.Logger;
import cn.brivovia.library.task.TaskExecutor;
import cn.alletia.nga.activity.PluginActivity;
import cn.alletia.nga.manager.AdExtraData;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.message.MessageManager;
import cn.alletia.nga.plugin.PluginHelper;
import cn.alletia.nga.plugin.event.AdEvent;
import cn.alletia.nga.plugin.event.AdEventListener;
import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.setting.SdkSettings;
import cn.alletia.nga.stat.report.StatReporter;

import com.UCMobile.Apollo.Apollo;
import com.UCMobile.Apollo.AutoVideoView;
import com.UCMobile.Apollo.SmartMediaPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频广告承载 Activity.
 *
 */
public class VideoAdActivity extends PluginActivity implements AdEventListener,
        SmartMediaPlayer.OnPreparedListener, SmartMediaPlayer.OnErrorListener {

    /**
     * Shared with CountdownHandler, which logs through it.
     */
    static final Logger LOG = Logger.getLogger(VideoAdActivity.class.getName());

    /**
     * 视频播放
     */
    SmartMediaPlayer player;
    private AutoVideoView videoView;

    // 倒计时文本
    TextView countdownText;
    // 视频容器
    RelativeLayout container;

    /**
     * 视频播放布局属性参数
     */
    RelativeLayout.LayoutParams containerParams;

    /**
     * 加载视频的进度框
     */
    private ProgressBar progressBar;

    /**
     * 使用webView来展示广告模板，
     * 使用Bridge来进行双向消息传递
     */
    BridgeWebView webView;
    /**
     * Builds the template WebView and sends template events back to onEvent, because this activity
     * is set as its listener.
     */
    private BridgeHost host;

    /**
     * 调用方用于表明记录这条视频广告的id，用于区分不同的视频广告
     */
    private int videoId;

    /**
     * 视频地址
     */
    private String videoUrl;

    /**
     * 模板地址
     */
    private String templateUrl;

    /**
     * appId
     */
    private String appId;
    /**
     * 广告位id
     */
    private String positionId;
    /**
     * 每次广告获取唯一id
     */
    private String impId;

    /**
     * Appended to the template URL as the pid parameter.
     */
    private String platformId;

    /**
     * Timestamp reused across stages: it is reset after each report so the next report measures
     * only the next stage.
     */
    private long startTime;

    /**
     * 是否已经播放完成
     */
    boolean completed = false;

    /**
     * 是否已在 WiFi 下开始播放
     */
    private boolean started = false;

    /**
     * Created when the activity is constructed. CountdownHandler reaches back through this field
     * to schedule its next tick.
     */
    final Handler handler = new CountdownHandler(this);

    public VideoAdActivity() {
        String[] jsInterfaceNames = new String[1];
        jsInterfaceNames[0] = "searchBoxJavaBridge_";
    }

    /**
     * 获取跳转Activity传过来的参数，加载数据以及初始化布局.
     * 此处涉及到Ad广告数据的本地初始化，播放视频、倒计时读秒、监听控制交互、集成webview等
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate, so the "video_pre_play" time also covers the base class
        // setup.
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Activity activity = getActivity();

        // Apollo初始化
        Apollo.setLoadLibraryFromAppLibPath(true);
        // The library path is configured before the AutoVideoView below is constructed.
        Apollo.updateAppLibPath(activity);

        // 视频控件未创建时新建
        if (videoView == null) {
            videoView = new AutoVideoView(activity);
        }
        // Full-size centered parameters, also reused by CompletionHandler to add the WebView so it
        // fills the container.
        containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        containerParams.setMargins(0, 0, 0, 0);
        container = new RelativeLayout(activity);
        container.addView(videoView, containerParams);
        container.setBackgroundColor(getResources().getColor(android.R.color.black));

        //插入logo
        ImageView logoImage = new ImageView(activity);
        // The embedded image bytes are decoded into the logo bitmap. Base64 flag 0 is DEFAULT.
        byte imgByte[] = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAHgAAAAwCAYAAADab77TAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoV2luZG93cykiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RkVEOTFCMTI1REY1MTFFNkIyMjFCQzIyNkNFMzk4NTQiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RkVEOTFCMTM1REY1MTFFNkIyMjFCQzIyNkNFMzk4NTQiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpGRUQ5MUIxMDVERjUxMUU2QjIyMUJDMjI2Q0UzOTg1NCIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDpGRUQ5MUIxMTVERjUxMUU2QjIyMUJDMjI2Q0UzOTg1NCIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PnGgnhgAAAMHSURBVHja7JxbS1RRGIaXZg2dwaazRdZFBpbTWaIygi5Kuqisf1B/yr/Q4Sq6zQoNStIKyiuFLKFMyFJRS3vfZu0YZpyZPUf3/ngfeJDIUfhe195r78X3Ne0/lHJVYBM8APfB7XAr3ADXwTVOFOI3XISz8Af8Bj/BUThT6Q9vquCzDLADHoW7YYOyKjsDuh5ugwfhWbgMJ+A7OATn6hXwZngBHodrlU/N4ILZ470M38Dn8GetAualthN2+UuvqB9cSGcg76d9cAAuVTNg3ldvwV2q9arChXUFtsP78HuxDzSG+KFH4F2FGym457kH2yoN+CS8rUtyJEnAO/BEuZfo07BbdYw0XKDX/dfXpazgw/Cq6heb3fY1n1mogIMNVaNqF6uVfBMmiwXMR6Ee3XNje0/OWZjZAfM5d6dqFevddWe+gPmGqks1ij2XXPpsICfgi7o0m4AZnssOmAcHKdXGDKdc+vDif8DHnA4OrK3i9uyAhS06goA3+t2XsMVe3noZcKvTYb1FmGkrA25RLczSwoCTqoNZkgy4WXUwS3OwyRI2+bfJSqgOZknoSNA4DHheZTDLPAOeUR3MMsuAp1QHs0wx4EnVwSyTDHhcdTDLOAMec+lGJ2ELZjrKgH+5dBebsMXnYJNF3qoe5hgOnoODgBdVEzMswPeZAbO7fEh1MQPbWOYyAybPfPIi/qu3P/hHZsDsHO9TfWLPU79xzgmYvNSOOtZ88Rm6fAH/cenOcR1AxA9m9sBljXZY6biQYwEeupAzIEQkWPKZ5Yx0yHcePAKfqG6xYNlnNbLSfxbq8H/l/zK6nXqFo7xyH8PBfN9QbMrOoH9GvuHUmBbFe+4j+LHQN4UZo/TBX9vZQa5JO9FgwoUcoxR2TtZX2AvPe9WotjrwdTJfSPX7Jx5XrYCDRyi+COFIPY4yTCnougbLur+A06V8sKGCabPBMFJ2Jqp5rTa742AY6bDfC5VMJdNm+QsHvBwZwCY29jntgFucxgmXcmVc8PWc9rdDjhMecxmvHMvlrwADABrbfr9zY1hcAAAAAElFTkSuQmCC", 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
        logoImage.setImageBitmap(bitmap);

        // Converts the badge size from dp to px. At a density of 2.0, 60x24 dp becomes 120x48 px.
        int adtag_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        int adtag_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(logoImage, logoParams);

        // 广告倒计时控件
        countdownText = new TextView(activity);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setText("准备广告");
        countdownText.setTextColor(getResources().getColor(android.R.color.white));
        countdownText.setTextSize(12);
        countdownText.setAlpha((float) 0.6);
        // The countdown text uses the same MATCH_PARENT, centered parameters as the logo, so it is
        // drawn over the logo inside the badge.
        relativeLayout.addView(countdownText, logoParams);

        RelativeLayout.LayoutParams adtagParams = new RelativeLayout.LayoutParams(adtag_width, adtag_height);
        adtagParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        adtagParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // These margins are raw pixels, not dp.
        adtagParams.setMargins(20, 20, 20, 20);
        container.addView(relativeLayout, adtagParams);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(progressBar, params);

        setContentView(container, logoParams);

        // 视频播放完成监听
        videoView.setOnCompletionListener(new CompletionHandler(this));

        // 设置准备完成与错误监听
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);

        //从Activity的intent中获取数据
        Bundle extras = getIntent().getExtras();
        // 这里传递的videoContent是广告返回的实体内容
        String videoContent = extras.getString("content");
        appId = extras.getString("appId");
        positionId = extras.getString("positionId");
        impId = extras.getString("impId");
        platformId = extras.getString("platformId");
        // The key names must match the bundle built in VideoAdController.showAd. A missing videoId
        // reads as 0.
        videoId = extras.getInt("videoId");

        // The show message goes out before the content is parsed, so the show callback and show
        // URLs fire even when parsing fails or there is no WiFi.
        sendEvent(0);
        try {
            // 传递进来的广告数据是一个大的Json转为String类型，所以需要再解析一下
            JSONObject data = new JSONObject(videoContent);
            // Reads data.seatbids[0].videos[0].url, the same path that VideoAdLoader.cacheAdData
            // validated before caching.
            JSONArray seatbids = data.getJSONObject("data").getJSONArray("seatbids");
            JSONObject list = (JSONObject) seatbids.get(0);
            JSONArray videos = list.getJSONArray("videos");
            // 取第一个视频广告数据
            data = (JSONObject) videos.get(0);
            String finalVideoUrl = data.optString("url");

            SdkSettings configSettings = SdkManager.getInstance().getSettings();
            StringBuilder url = new StringBuilder(configSettings.get("t_url"));

            // A base URL whose '?' appears after the first character gets "&appkey=…" appended; a
            // base without '?' gets "?appkey=…".
            char ch = url.indexOf("?") > 0 ? '&' : '?';
            url.append(ch).append("appkey=").append(appId);

            url.append("&placementId=").append(positionId);
            url.append("&type=").append(AdExtraData.AdType.VIDEO.getValue());
            url.append("&hasClose=1");
            url.append("&pid=").append(platformId);

            templateUrl = url.toString();
            LOG.debug("mTemplateUrl", templateUrl);

            videoUrl = finalVideoUrl;
            videoView.setVideoPath(videoUrl);

            // Reports the milliseconds from the start of onCreate until the video path is set.
            StatReporter.getInstance().reportTechStat("video_pre_play", impId,
                    videoUrl, "" + (System.currentTimeMillis() - startTime));

            // Reset so that onPrepared measures the time from starting playback to the player
            // being ready.
            startTime = System.currentTimeMillis();
            ConnectivityManager cm = (ConnectivityManager
                    ) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // When there is no active network, networkInfo is null and this counts as not WiFi.
            boolean isWifi = (networkInfo != null) && (networkInfo.getType() ==
                    ConnectivityManager.TYPE_WIFI);
            if (isWifi) {
                started = true;
                videoView.start();
                // 加载广告模板
                TaskExecutor.post(new TemplateLoadTask(this, videoContent));
            } else {
                LOG.error("No Wifi, No Video.");
                // Code 13002 reaches AdMessageHandler as arg2. Because started stays false,
                // onResume never starts playback later.
                sendError(13002,
                        "No WIFI, Video Ad Error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Uses the same 13001 / "No Video Ad Data" pair that the loader and controller report.
            sendError(13001, "No Video Ad Data");
        }
    }

    @Override
    public final void onPause() {
        // Clears the label and stops playback. onResume can only restart it when started is true
        // and completed is false.
        countdownText.setText("");
        videoView.suspend();
        videoView.stopPlayback();
    }

    // 继续播放
    @Override
    public final void onResume() {
        if (started && !completed) {
            videoView.start();
        }
    }

    /**
     * Needs templateUrl, which onCreate sets before it posts TemplateLoadTask. The result is
     * stored in webView, where CompletionHandler looks for it.
     */
    protected final WebView createWebView(String url) {
        host = new BridgeHost(getActivity());
        host.setListener(this);
        host.setAppInfo(SdkManager.getInstance().getAppInfo());
        host.setDeviceInfo(SdkManager.getInstance().getDeviceInfo());
        webView = host.build();
        webView.loadUrl(templateUrl);
        webView.setCurrentUrl(url);
        return webView;
    }


    @Override
    public void onPrepared(SmartMediaPlayer smartMediaPlayer) {
        // Reports prepare success with the network type, the library-installed flag, and the
        // milliseconds since playback was started.
        StatReporter.getInstance().reportTechStat("video_play_success", impId,
                videoUrl, SdkManager.getInstance().getDeviceInfo().getNetworkType().toString(),
                "" + ApolloLoader.getInstance().checkLibraryInstalled(getContext()),
                "" + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        progressBar.setVisibility(View.GONE);
        // Kept for CountdownHandler's position and duration reads, and released in onDestroy.
        player = smartMediaPlayer;
        // 发送开始读秒消息
        Message message = handler.obtainMessage(1);
        handler.sendMessage(message);
    }

    // 销毁
    @Override
    public final void onDestroy() {
        webView = null;
        // Stops playback and detaches the view before the player itself is released below.
        if (videoView != null) {
            videoView.stopPlayback();
            container.removeView(videoView);
            videoView = null;
        }

        if (player != null) {
            player.release();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed while the video plays. Otherwise the close message and the
        // "video_cancel" stat are sent, and false is returned so the key is not consumed here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 正在播放时不响应返回键
            if (videoView.isPlaying()) {
                return true;
            } else {
                sendEvent(4);
                StatReporter.getInstance().reportTechStat("video_cancel", impId, videoUrl,
                        "" + ApolloLoader.getInstance().checkLibraryInstalled(getContext()));
                return false;
            }
        }
        return false;
    }


    @Override
    public final void onEvent(AdEvent event) {
        LOG.debug("onEvent:" + event.getType());
        switch (event.getType()) {
            // 关闭
            case AdClose: {
                // The close message is sent before finish, so AdMessageHandler reports the close
                // and unregisters.
                sendEvent(4);
                finish();
                break;
            }
            // 点击回调
            case AdClick: {
                // Built by hand because it must carry the event JSON as a string in obj, which
                // AdMessageHandler parses back.
                Message msg = new Message();
                msg.arg1 = videoId;
                msg.what = 10;
                if (event.getJson() != null) {
                    msg.obj = event.getJson().toString();
                }
                MessageManager.getInstance().sendMessage(msg);
                break;
            }
            // 下载回调
            case AdDownload: {
                sendEvent(11);
                break;
            }
            // 错误回调
            case AdLoadFail: {
                String info = PluginHelper.joinErrorImages(event);
                // The listener receives 5 as the error code, together with the event message and
                // the joined image info.
                sendError(5, event.getMsg() + "_" + info);
                break;
            }
            default:
                break;
        }
    }


    @Override
    public boolean onError(SmartMediaPlayer smartMediaPlayer, int what, int extra) {
        LOG.debug("VideoAdActivity", "onError " + what + "," + extra);
        StatReporter.getInstance().reportTechStat("video_play_fail", impId,
                videoUrl, "onError what = " + what + ",extra = " + extra);
        sendError(what, "Play Video Ad Error " + extra);
        return false;
    }

    /**
     * 发送错误事件
     *
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    private void sendError(int errorCode, String errorMsg) {
        // what 5 is routed to AdMessageHandler's error branch. arg1 = videoId makes sure only the
        // loader that launched this activity handles it.
        Message msg = new Message();
        msg.what = 5;
        msg.arg1 = videoId;
        msg.arg2 = errorCode;
        msg.obj = errorMsg;
        MessageManager.getInstance().sendMessage(msg);
    }

    /**
     * 分发Ad广告的相关事件，如展示、完成、点击
     *
     * @param type 广告事件类型
     */
    void sendEvent(int type) {
        // The type values match AdMessageHandler's cases: 0 show, 2 complete, 4 close, 11
        // download.
        Message msg = new Message();
        msg.arg1 = videoId;
        msg.what = type;
        MessageManager.getInstance().sendMessage(msg);
    }
}
