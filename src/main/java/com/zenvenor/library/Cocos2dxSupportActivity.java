/*
 * Runs a single Activity in one of three modes, chosen by an int extra: a splash logo, a
 * full-screen web page with a back button, or an update prompt. The static factory methods build
 * the launching Intent. onCreate stores the mode in the static activityState and dispatches on it.
 * The splash fades a screen-filling logo in and then out, then posts WHAT_INITSDK to the static
 * main-thread handler, whose doHandleMessage either calls AFSDK.AF_Init or reports an init result
 * through Cocos2dxSupportClass. The handler, mode, web view and splash bitmap are static fields
 * shared by every instance, and onDestroy resets the mode to 0 so finishActivityDelay stops
 * posting.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import com.zenvenor.sdk.MainActivity;

import org.cocos2dx.lua.AppActivity;

public class Cocos2dxSupportActivity extends Activity{
    
    /**
     * Mode codes carried under the ACTIVITY_TYPE extra; onCreate compares the extra against them,
     * and a missing extra reads as 0, which matches none.
     */
    public final static int ACTIVITY_TYPE_FLASHSCREEN = 1000;
    private final static int ACTIVITY_TYPE_WEBVIEW = 1001;
    public final static int ACTIVITY_TYPE_UPDATE = 1002;
    
    private final static String ACTIVITY_TYPE = "activity_type";
    
    
    /**
     * Extra keys that the update flow reads from the launching intent; createUpdateActivity here
     * does not put them itself but forwards its arguments to AppActivity.createUpdateActivity.
     */
    private static String UPDATEURL = "update_url";
    private static String UPDATEINFOURL = "update_info_url";
    private static String VERSION = "version";
    
    /**
     * Message codes for mHandler; the two without private are package-visible, so other classes in
     * this package can post them.
     */
    final static int WHAT_INITSDK = 2001;
    private final static int WHAT_FINISH_DELAY = 2002;
    final static int WHAT_SHOWAGREEMENT = 2003;
    
    public static final String URL = "url";
    
    /**
     * Static so the splash animation listener can clear the view and recycle the bitmap after
     * runFlashScreen has returned.
     */
    public static Bitmap bitmap;
    public static ImageView view;
    
    /**
     * Replaced by every onCreate, so a posted message is handled by the most recently created
     * instance.
     */
    public static Handler mHandler;
    
    /**
     * Zero means no instance is between onCreate and onDestroy, or the intent carried no mode;
     * finishActivityDelay posts only when it is nonzero.
     */
    private static int activityState;
    
    /**
     * Web title bar sizes in pixels, filled by initWebViewMetrics before the title bar and button
     * are built.
     */
    private int titleHeight;
    private int buttonHeight;
    private float textsize;
    
    /**
     * This is static and shared by every web view instance of this activity; the back button
     * clears it on close, and the activity that made it destroys it when it is destroyed.
     */
    private static WebView mWebView;
    
    public final static void createFlashScreenActivity(Context context){
        Intent intent = new Intent(context,Cocos2dxSupportActivity.class);
        intent.putExtra(Cocos2dxSupportActivity.ACTIVITY_TYPE, Cocos2dxSupportActivity.ACTIVITY_TYPE_FLASHSCREEN);
        context.startActivity(intent);
    }
    
    public final static void createWebViewActivity(Context context, String url) {
        Intent intent = new Intent(context,Cocos2dxSupportActivity.class);
        intent.putExtra(Cocos2dxSupportActivity.ACTIVITY_TYPE, Cocos2dxSupportActivity.ACTIVITY_TYPE_WEBVIEW);
        intent.putExtra(Cocos2dxSupportActivity.URL, url);
        context.startActivity(intent);
    }
    
    public final static void createUpdateActivity(Context context,String updateUrl,String updateInfoUrl,String version){
        AppActivity.createUpdateActivity(updateUrl, updateInfoUrl,version);
    }
    
    /**
     * Posts a delayed WHAT_FINISH_DELAY, which makes the instance that last created mHandler call
     * finish; the request is dropped when no handler exists yet or activityState is 0.
     */
    public final static void finishActivityDelay(long delayMillis){
        if(null != mHandler&&0!=activityState){
            mHandler.sendEmptyMessageDelayed(Cocos2dxSupportActivity.WHAT_FINISH_DELAY, delayMillis);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any setContentView in the run methods below, because a window feature
        // cannot be requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Cocos2dxSupportClass.supportSetImmersive(this);
        // Created before the dispatch so the splash animation can post WHAT_INITSDK when it ends.
        createHandler();
        Intent intent = getIntent();
        activityState = intent.getIntExtra(Cocos2dxSupportActivity.ACTIVITY_TYPE, 0);        
        switch (activityState) {
            case Cocos2dxSupportActivity.ACTIVITY_TYPE_FLASHSCREEN:              
                // Message 2000 goes to AFSDK before the splash animation starts.
                AFSDK.getInstance().sendEmptyMessage(2000);
                runFlashScreen();
                break;
            case Cocos2dxSupportActivity.ACTIVITY_TYPE_WEBVIEW:
                runWebView();
                break;
            case Cocos2dxSupportActivity.ACTIVITY_TYPE_UPDATE:
                runUpdate();
                break;
            // An unknown or missing mode sets no content view, leaving an empty window until
            // something finishes the activity.
            default:
                break;
                
        }  
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again every time the window regains focus, not only once in
        // onCreate.
        if (hasFocus) {
            Cocos2dxSupportClass.supportSetImmersive(this);
        }
    }
    
    @Override
    protected void onDestroy() {
        activityState = 0;
        // Only the instance that created the shared web view destroys it; a newer web view
        // instance may already have replaced the field with its own.
        if (mWebView != null && mWebView.getContext() == this) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
    
//-------------------------------------------------------------------FlashScreen Start----------------------------------------------------------//
    private final void runFlashScreen() {
        // The image view and bitmap are stored in the static fields so the listener below can
        // reach them after the animations run.
        view = new ImageView(this);
        bitmap = getFlashScreenImage();
        view.setImageBitmap(bitmap);     
        setContentView(view);
        
        AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
        alphaOut.setStartTime(500);
        alphaOut.setDuration(1500);
        alphaOut
                .setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        Log.i("runFlashScreen", "!!!out end");
                        // The drawable is detached before the bitmap is recycled, so the view
                        // never draws a recycled bitmap; only then does initialisation get posted.
                        view.setImageDrawable(null);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        System.gc();
                        mHandler.sendEmptyMessage(Cocos2dxSupportActivity.WHAT_INITSDK);
                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationStart(Animation animation) {
                        Log.i("runFlashScreen", "!!!out start");
                    }
                });

        // The fade-in starts first and its end starts the fade-out, so the logo fades in over 1500
        // ms and then fades out over 1500 ms.
        AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
        alphaIn.setStartTime(500);
        alphaIn.setDuration(1500);
        alphaIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                Log.i("runFlashScreen", "!!!in end");
                view.startAnimation(alphaOut);
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {
                Log.i("runFlashScreen", "!!!in start");
            }
        });
        view.startAnimation(alphaIn);
    }

    private final Bitmap getFlashScreenImage() {
        // The logo is looked up by the resource name flash_logo at run time; if no such drawable
        // exists, the id is 0 and openRawResource throws Resources.NotFoundException.
        int imageID = getResources().getIdentifier(
                "flash_logo", "drawable", getPackageName());
        InputStream image = getResources().openRawResource(imageID);
        Bitmap src = BitmapFactory.decodeStream(image);
        try {
            image.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both sides use the larger of the two ratios so the logo keeps its aspect ratio while it
        // covers the whole screen. For example, a 720x1280 image on a 1080x1920 screen scales by
        // 1.5 to 1080x1920.
        float ratio = Math.max(((float) getWindowHeight()) / src.getHeight(),
                ((float) getWindowWidth()) / src.getWidth());
        Bitmap scale = Bitmap.createScaledBitmap(src,
                Math.round(src.getWidth() * ratio), Math.round(src.getHeight() * ratio), true);
        if (!src.isRecycled()) {
            src.recycle();
        }
        // The crop starts at half the width and height differences, so the centre of the scaled
        // image is kept. For example, a 1000x1000 logo on a 1080x1920 screen scales to 1920x1920,
        // and the crop starts at x = (1920 - 1080) / 2 = 420; on a 1920x1080 screen at y = 420.
        Bitmap result = Bitmap.createBitmap(scale, (scale.getWidth() - getWindowWidth()) / 2, (scale.getHeight() - getWindowHeight()) / 2, getWindowWidth(), getWindowHeight());
        if (!scale.isRecycled()) {
            scale.recycle();
        }

        return result;
    }
    
//-------------------------------------------------------------------FlashScreen Finish---------------------------------------------------------//  
    
    
    
//-------------------------------------------------------------------WebView Start----------------------------------------------------------//
    private final void runWebView() {
        
        View layout = getWebViewDisplay();
        setContentView(layout);
        // The layout grows from 30% to full size about its centre over 300 ms.
        ScaleAnimation animation = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f,Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);        
        animation.setDuration(300);
        layout.startAnimation(animation);
    }
 
    private void initWebViewMetrics() {
        // The title height is a tenth of the screen height, clamped to 50..150. For a 1920 px
        // screen: 192 becomes 150, the button is 144, and the text is 144 / 10 = 14, using integer
        // division before the float store. For 800 px: 80, button 74, text 7, raised to 12.
        titleHeight = getWindowHeight() / 10;
        titleHeight = titleHeight > 50 ? titleHeight : 50;
        titleHeight = titleHeight < 150 ? titleHeight : 150;
        buttonHeight = titleHeight - 6;
        textsize = buttonHeight / 10;
        textsize = textsize > 12 ? textsize : 12;
    }
    
    private void initWebView(){
        // Overwrites the static field, so a web view from an earlier instance is no longer
        // reachable through it.
        mWebView = getWebView();
    }
    
    private View getWebViewDisplay(){
        initWebViewMetrics();
        initWebView();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(getWebViewTitle());
        linearLayout.addView(mWebView);
        return linearLayout;
    }
    
    private WebView getWebView(){
        WebView webView = new WebView(this);// 创建webview
        // Screen width by the remaining height under the title bar in the vertical layout.
        LayoutParams params = new LayoutParams( 
                getWindowWidth(), LayoutParams.FILL_PARENT);
        webView.setLayoutParams(params);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        String url = getIntent().getStringExtra(URL);
        if ( (url != null) && (url.startsWith("assets/")) ) {
            url = url.replaceFirst("assets/", "file:///android_asset/");
        }
        webView.loadUrl(url);
        return webView;
    }
    
    private RelativeLayout getWebViewTitle(){
        RelativeLayout layout = new RelativeLayout(this);
        LayoutParams layoutParams = new LayoutParams( 
                getWindowWidth(), titleHeight);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.WHITE);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(getWebViewTitleButton());
        return layout;
    }
    
    private Button getWebViewTitleButton(){
        Button button = new Button(this);
        LayoutParams layoutParams = new LayoutParams(
                getWindowWidth()/5, buttonHeight);
        button.setLayoutParams(layoutParams);
        button.setTextColor(Color.BLACK);
        button.setTextSize(textsize);
        button.setText("返回");
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first steps through web history; on the first page it clears the shared
                // field and finishes the activity.
                if (mWebView.canGoBack()) {  
                    mWebView.goBack();
                } else {
                    mWebView = null;
                    finish();
                }
            }
        });
        return button;
        
    }
    
//-------------------------------------------------------------------WebView Finish---------------------------------------------------------//  

    
    
    
    
//-------------------------------------------------------------------Update Start----------------------------------------------------------//
    private static boolean UPDATEHADRUN;
    private final void runUpdate(){
        // When attached, AFSDK gets the forced dialog, which has only an upgrade button; otherwise
        // a debug dialog lets the tester choose between running the update and continuing
        // normally.
        if(AFSDK.isAttachSDK){
            forcedUpdateDialog();
        }else{
            testUpdateDialog();
        }
    }
    
    private final void testUpdateDialog(){
        // Not cancelable, so the dialog can only be closed by one of its two buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,getDialogTheme());
        builder.setTitle("DEBUG");
        builder.setMessage("update test");
        builder.setCancelable(false);
        builder.setPositiveButton("Run update", new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Leads to the full update dialog with release notes, just as a real update would.
                showUpdateDialog();
            }
        });
        builder.setNegativeButton("Run normally", new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }
    
    private final void showUpdateDialog(){
        final WebView dialogInfo = new WebView(this);
        // The width is two thirds of the screen height, computed with integer division first; for
        // a 1920 px screen, 1920 / 3 * 2 = 1280.
        int width = (getWindowHeight())/3*2;
        LayoutParams params = new LayoutParams(width,LayoutParams.FILL_PARENT);
        dialogInfo.setLayoutParams(params);
        dialogInfo.getSettings().setBuiltInZoomControls(false);
        // Release notes are loaded from the update_info_url extra into the dialog body.
        dialogInfo.loadUrl(getIntent().getStringExtra(UPDATEINFOURL));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,getDialogTheme());
        builder.setView(dialogInfo);
        builder.setTitle("版本升级: "+getIntent().getStringExtra(VERSION));
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownLoadService();
            }
        });
        builder.setNegativeButton("取消", new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining the update closes the whole application instead of returning to the
                // game.
                closeApplication();
            }
        });
        builder.show();
    }
    
    private final void forcedUpdateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,getDialogTheme());
        builder.setTitle("版本升级: "+getIntent().getStringExtra(VERSION));
        // No negative button is set, and the dialog is not cancelable, so upgrading is the only
        // way out.
        builder.setMessage("       发现新版本，请立即升级！");
        builder.setCancelable(false);
        builder.setPositiveButton("立即升级", new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownLoadService();
            }
        });
        builder.show();
    }
    
    private final void startDownLoadService(){
        // Download starts from the update_url extra, and then the app shuts down.
        Cocos2dxSupportService.createDownloadService(this,getIntent().getStringExtra(UPDATEURL));
        closeApplication();
    }
    
    private final void closeApplication(){
        ((Activity)(AFSDK.getInstance().getContext())).finish();
        System.exit(0);
    }
    
//-------------------------------------------------------------------Update Finish---------------------------------------------------------//
    


    
    private void createHandler(){
        // Bound to the main looper, so messages are handled on the UI thread whichever thread
        // posts them.
        mHandler = new Handler(this.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                doHandleMessage(msg);
            }
        };
    }
    
    private void doHandleMessage(Message msg){
        Log.i("doHandleMessage", "doHandleMessage msg: "+msg);
        switch (msg.what) {
            case Cocos2dxSupportActivity.WHAT_INITSDK:
                // When not attached, AFSDK is not initialised; the success string INITRESULT/true
                // is returned straight away under AFSDK.functionID.
                if(AFSDK.isAttachSDK){
                    AFSDK.AF_Init();
                }else{
                    Cocos2dxSupportClass.supportReturnResult(AFSDK.functionID, "INITRESULT/true");
                }
                break;
            case Cocos2dxSupportActivity.WHAT_FINISH_DELAY:
                finish();
                break;
            // Initialisation waits for the agreement: the callback records isAgreePolicy as true,
            // sends message 1012 to AFSDK with that key in a bundle, and only then posts
            // WHAT_INITSDK.
            case Cocos2dxSupportActivity.WHAT_SHOWAGREEMENT:
                MainActivity.showAgreementPolicy(this, new Runnable() {
                    public void run() {
                        AFSDK.getInstance().setValue("isAgreePolicy", "true");
                        Bundle bundle = new Bundle();
                        bundle.putString("key", "isAgreePolicy");
                        AFSDK.getInstance().sendMessage(1012, bundle);
                        mHandler.sendEmptyMessage(Cocos2dxSupportActivity.WHAT_INITSDK);
                    }
                });
                break;
        }
    }
    
    /**
     * getRealMetrics reports the full physical display, including system bar areas, which matches
     * the immersive full-screen layout.
     */
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }
    
    private int getWindowWidth() {
        DisplayMetrics dm = getDisplayMetrics();
        return dm.widthPixels;
    }
    
    private int getWindowHeight() {
        DisplayMetrics dm = getDisplayMetrics();
        return dm.heightPixels;
    }
    
    private int getDialogTheme(){
        int verSDK = android.os.Build.VERSION.SDK_INT;
        // Above API 11, dialogs use the Holo light theme; otherwise the device default light
        // theme.
        if( verSDK > android.os.Build.VERSION_CODES.HONEYCOMB){
            return AlertDialog.THEME_HOLO_LIGHT;
        }else{
            return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        }
    }
    
}
