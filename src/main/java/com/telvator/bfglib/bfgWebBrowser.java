/*
 * Shows a web page in a full-screen WebView under a back button, with a logo image and a blinking
 * "loading" label covering the page until it has loaded. The page address comes from the static
 * start page, which initWithStartPage must set before the activity is created. The activity is
 * also a Runnable that its Handler polls every 500 ms. Once WebView progress reaches 100 it waits
 * one more kAnimTime, then fades out the image and the label. onAnimationEnd keeps reversing the
 * label's fade to make it blink, until mbFinalTextAnim makes the next end hide the label for good.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgUtils;

@SuppressLint("SetJavaScriptEnabled")
public class bfgWebBrowser extends bfgActivity implements OnClickListener, AnimationListener, Runnable {

    /**
     * Sends every link navigation back to the host activity. setHostActivity must be called before
     * any navigation reaches this client, because shouldOverrideUrlLoading calls hostActivity
     * without a check.
     */
    private class bfgWebViewClient extends WebViewClient {
        private bfgWebBrowser hostActivity;

        public void setHostActivity(bfgWebBrowser parentActivity) {
            hostActivity = parentActivity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that the app handled the URL itself.
            return hostActivity.handleWebClientUrl(url);
        }
    }

    /**
     * Loads the clicked URL in this same WebView and returns true, so links open inside this
     * activity rather than being handed to another app.
     */
    public boolean handleWebClientUrl(String url) {
        mWebView.loadUrl(url);
        return true;
    }

    private static final int kTextDPISize = 26;

    private static final int kAnimTime = 1000;
    /**
     * Extra left padding for the back button, indexed by screen resolution type; the table has
     * four entries, so the type must be 0 to 3.
     */
    private static final int kBackButtonLeftPadding[] = {12, 26, 26, 22};
    /**
     * Fixed view ids, so RelativeLayout BELOW rules can anchor the web view, image and text under
     * the back button.
     */
    private static final int BACK_BTN = 5000;
    private static final int WEB_VIEW = 5001;

    private RelativeLayout mRootLayout;
    private GradientRelativeLayout mLoadingBG;
    private TextView mLoadingText;
    private ImageView mLoadingImage;
    private AlphaAnimation mAnimImage;
    private AlphaAnimation mAnimText;
    private WebView mWebView;
    private Button mBackBtn;
    private bfgWebViewClient mWebViewClient;
    private String mUrl;
    /**
     * Set once the page has loaded, so the next end of a text animation hides the label instead of
     * starting another blink.
     */
    private boolean mbFinalTextAnim;
    /**
     * Direction of the running text pass: true means it fades from opaque to transparent.
     */
    private boolean mbTextFadeOut;
    /**
     * Turns true on the first poll that sees full progress; the poll after that starts the
     * fade-outs.
     */
    private boolean mDismissLoading;
    private Handler mHandler;

    /**
     * Shared by all instances and read once in onCreate.
     */
    private static String z_startPage;

    public static void destroyStartPage() {
        z_startPage = null;
    }

    public static void initWithStartPage(String startPage) {
        z_startPage = startPage;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The image fade has ended: hide whichever loading view was animated, making the same
        // choice run makes.
        if (animation == mAnimImage) {
            mAnimImage.reset();
            if (mLoadingImage != null) {
                mLoadingImage.setAnimation(null);
                mLoadingImage.setVisibility(View.INVISIBLE);
            } else {
                mLoadingBG.setAnimation(null);
                mLoadingBG.setVisibility(View.INVISIBLE);
            }
            mAnimImage = null;
        } else if (animation == mAnimText) {
            if (mbFinalTextAnim) {
                //Done
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                mLoadingText.setVisibility(View.INVISIBLE);
                mAnimText = null;
            } else {
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                // Reverse the direction for each pass. After a 1→0 pass the next runs 0→1, so one
                // blink takes 2 × kAnimTime = 2000 ms.
                mbTextFadeOut = !mbTextFadeOut;
                final float fAlphaFrom = mbTextFadeOut ? 1.0f : 0.0f;
                final float fAlphaTo = mbTextFadeOut ? 0.0f : 1.0f;
                // The next pass starts from a posted task, so it begins only after this end
                // callback has returned.
                mHandler.post(new Runnable() {
                    public void run() {
                        mAnimText = new AlphaAnimation(fAlphaFrom, fAlphaTo);
                        mAnimText.setDuration(kAnimTime);
                        mAnimText.setRepeatCount(0);
                        mAnimText.setAnimationListener(bfgWebBrowser.this);
                        mLoadingText.startAnimation(mAnimText);
                    }
                });
            }

        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
    }

    @Override
    public void onClick(View view) {
        // Besides finishing and removing the browser, this path also reports the activity to
        // bfgManager.activityFinished, which onBackPressed does not call.
        if (view == mBackBtn) {
            this.finish();
            ((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
            bfgManager.activityFinished(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a page set through initWithStartPage is loaded; otherwise mUrl stays null.
        if (z_startPage != null) {
            mUrl = z_startPage;
        }

        // Picks the kBackButtonLeftPadding entry used below.
        int resolutionType = bfgUtils.sharedInstance().getScreenResolutionType();

        mWebViewClient = new bfgWebViewClient();
        mWebViewClient.setHostActivity(this);
        mWebView = new WebView(this);
        mWebView.setId(WEB_VIEW);
        mWebView.setWebViewClient(mWebViewClient);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRootLayout = new RelativeLayout(this);
        mRootLayout.setLayoutParams(params);

        Drawable backButtonDown = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
        // The focused and default states use the same drawable.
        Drawable backButtonFocussed = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
        Drawable backButton = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
        StateListDrawable stateButton = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, in the order added. Pressed and
        // focused must therefore come before enabled, which matches almost every button.
        stateButton.addState(new int[]{android.R.attr.state_pressed}, backButtonDown);
        stateButton.addState(new int[]{android.R.attr.state_focused}, backButtonFocussed);
        stateButton.addState(new int[]{android.R.attr.state_enabled}, backButton);

        RelativeLayout.LayoutParams backBtnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mBackBtn = new Button(this);
        mBackBtn.setId(BACK_BTN);
        mBackBtn.setText(bfgUtils.getStringFromRes("back"));
        mBackBtn.setTextColor(Color.WHITE);
        mBackBtn.setBackgroundDrawable(stateButton);
        // Keeps the button's default padding and adds the table value to the left side only.
        mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[resolutionType], mBackBtn.getPaddingTop(), mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
        mBackBtn.setOnClickListener(this);
        mBackBtn.setLayoutParams(backBtnLayoutParams);
        mRootLayout.addView(mBackBtn);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The web view fills the space between the back button and the bottom of the screen.
        layoutParams.addRule(RelativeLayout.BELOW, BACK_BTN);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mWebView.setLayoutParams(layoutParams);
        mRootLayout.addView(mWebView);

        setContentView(mRootLayout);

        // Loading starts before the overlay views are added. Views added later are drawn on top,
        // so the image and text cover the page while it loads.
        mWebView.loadUrl(mUrl);

        mHandler = new Handler();
        // First progress check after 500 ms; run schedules every check after that.
        mHandler.postDelayed(this, 500);

        LayoutParams imageLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageLayout.addRule(RelativeLayout.BELOW, BACK_BTN);
        mLoadingImage = new ImageView(this);
        mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo"));
        mLoadingImage.setPadding(50, 90, 50, 10);
        // The padding pushes the centred logo down, and the colour fills the whole overlay behind
        // it.
        mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
        mLoadingImage.setScaleType(ScaleType.CENTER_INSIDE);
        mLoadingImage.setLayoutParams(imageLayout);
        mRootLayout.addView(mLoadingImage);

        LayoutParams textLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayout.addRule(RelativeLayout.BELOW, BACK_BTN);
        textLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mLoadingText = new TextView(this);
        mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
        mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kTextDPISize);
        mLoadingText.setTextColor(Color.WHITE);
        mLoadingText.setPadding(0, 0, 0, 0);
        mLoadingText.setLayoutParams(textLayout);
        mRootLayout.addView(mLoadingText);
        // The first blink pass fades out, so mbTextFadeOut starts as true to match.
        mAnimText = new AlphaAnimation(1.0f, 0.0f);
        mAnimText.setDuration(kAnimTime);
        mAnimText.setRepeatCount(0);
        mAnimText.setAnimationListener(this);
        mLoadingText.startAnimation(mAnimText);
        mbTextFadeOut = true;

        mDismissLoading = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending poll, so run cannot fire after the WebView is destroyed.
        mHandler.removeCallbacks(this);
        mWebView.destroy();
    }


    @Override
    public void run() {
        // Below 100 progress, run checks again every 500 ms. At 100 it waits one kAnimTime before
        // fading. For example, if the 1.5 s check sees 100, the fades start at about 2.5 s.
        if (mWebView != null) {
            if (mDismissLoading == false) {
                if (mWebView.getProgress() == 100) {
                    mDismissLoading = true;
                    mHandler.postDelayed(this, kAnimTime);
                } else {
                    mHandler.postDelayed(this, 500);
                }
            } else {
                // Fades the loading background that exists, with the image taking precedence, as
                // in onAnimationEnd.
                if (mLoadingImage != null || mLoadingBG != null) {
                    mAnimImage = new AlphaAnimation(1.0f, 0.0f);
                    mAnimImage.setDuration(kAnimTime);
                    mAnimImage.setRepeatCount(0);
                    mAnimImage.setAnimationListener(this);
                    if (mLoadingImage != null) {
                        mLoadingImage.startAnimation(mAnimImage);
                    } else {
                        mLoadingBG.startAnimation(mAnimImage);
                    }
                }

                if (mLoadingText != null) {
                    if (mAnimText != null) {
                        // Detached first: a cancel mid-blink ends the pass, and its end must not
                        // post another blink over the final fade.
                        mAnimText.setAnimationListener(null);
                        mAnimText.cancel();
                    }
                    // Set before the final pass starts, so that its end hides the label.
                    mbFinalTextAnim = true;
                    mAnimText = new AlphaAnimation(1.0f, 0.0f);
                    mAnimText.setDuration(kAnimTime);
                    mAnimText.setRepeatCount(0);
                    mAnimText.setAnimationListener(this);
                    mLoadingText.startAnimation(mAnimText);
                }
            }
        }
    }
}
