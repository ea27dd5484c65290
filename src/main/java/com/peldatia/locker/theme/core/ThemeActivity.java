/*
 * Reads the locker app's version from its manifest metadata, and reads this package's own minimum
 * locker version, screenshot resource and label, on every resume. From these it picks one of three
 * paths: the install guide when the locker version is 0, the update guide when that version is
 * below the minimum, and otherwise it adds the confirmation dialog fragment. Both guides bold the
 * theme label inside their message. The market button opens the locker's store page and closes
 * this activity.
 */
package com.peldatia.locker.theme.core;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 테마 선택하기 Activity로서 테마 APK에 포함되어 있어야 한다.
 * <p/>
 * 테마에 대한 안내 문구는 다음 두 자원 ID를 이용한다.
 * - R.string.guide_install
 * - R.string.guide_update
 */
public class ThemeActivity extends FragmentActivity {
    public static final String PACKAGE_LOCKER = "com.peldatia.locker"; // 보안잠금 패키지

    private ApplyThemeDialog applyThemeDialog;  // 테마 설정할 지 확인받는 다이얼로그
    /**
     * 0 stands for "not installed" and routes doSetupTheme to the install guide.
     */
    private int lockerVer = 0;                   // 보안잠금 버전 정보
    /**
     * Resource ID taken from this package's "theme_screenshot" metadata and shown as the
     * background on each resume.
     */
    private int bgResId = 0;                     // 스크린 샷용

    private String themeLabel;                   // 테마의 이름

    private ImageView background;
    private View installGuide;
    private View updateGuide;
    /**
     * Minimum locker version this theme needs, read from its own metadata; compared in
     * validateVersion.
     */
    private int lockerMinVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        this.background = (ImageView) findViewById(R.id.bg_screenshot);
        this.installGuide = findViewById(R.id.install_guide_layout);
        this.updateGuide = findViewById(R.id.update_guide_layout);

        this.applyThemeDialog = new ApplyThemeDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Metadata is reread on each resume, so a locker installed or updated while this activity
        // was paused is picked up.
        prepareMetadata();

        this.background.setImageResource(bgResId);
        doSetupTheme();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 다이얼로그가 켜져있으면 끄기
        if (applyThemeDialog.isAdded()) {
            // onResume can add the same dialog instance again, and adding a fragment that is
            // already added fails, so it is removed here.
            applyThemeDialog.dismissAllowingStateLoss();
        }
    }

    private void prepareMetadata() {
        PackageManager pm = getPackageManager();

        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(PACKAGE_LOCKER, PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for a missing key, so a locker without this key is treated
            // like one that is not installed.
            lockerVer = applicationInfo.metaData.getInt("com.peldatia.locker.ver");
        } catch (PackageManager.NameNotFoundException e) {
            lockerVer = 0;
        }

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            lockerMinVer = appInfo.metaData.getInt("com.peldatia.locker.minVer");
            bgResId = appInfo.metaData.getInt("theme_screenshot");
            this.themeLabel = appInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // This app's own package should always be found, so the checked exception is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private void showInstallationGuide() {
        installGuide.setVisibility(View.VISIBLE);
        updateGuide.setVisibility(View.GONE);

        TextView guideMessage = (TextView) findViewById(R.id.install_guide_text);

        AssetManager am = this.getAssets();
        Typeface type = Typeface.createFromAsset(am, "Roboto-Light.ttf");
        guideMessage.setTypeface(type);

        String text = getString(R.string.guide_install, themeLabel);
        guideMessage.setText(getHighlightText(text));
    }

    private void showUpdateGuide() {
        updateGuide.setVisibility(View.VISIBLE);
        installGuide.setVisibility(View.GONE);

        TextView guideMessage = (TextView) findViewById(R.id.update_guide_text);

        AssetManager am = this.getAssets();
        Typeface type = Typeface.createFromAsset(am, "Roboto-Light.ttf");
        guideMessage.setTypeface(type);

        String text = getString(R.string.guide_update, themeLabel);
        guideMessage.setText(getHighlightText(text));
    }

    private CharSequence getHighlightText(String msg) {
        // Only the first occurrence is bolded: for "Install Winter", with label "Winter", idx is 8
        // and the span covers 8 to 14. If the label is not in the text, the plain string is
        // returned.
        int idx = msg.indexOf(themeLabel);
        if (idx >= 0) {
            Spannable span = new SpannableString(msg);
            span.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + themeLabel.length(), 0);
            return span;
        }
        return msg;
    }

    public void moveToMarket(View v) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        // The store page opens in a new task, and finish() then closes the guide behind it.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setData(Uri.parse("market://details?id=com.peldatia.locker"));
        startActivity(it);
        finish();
    }

    private void doSetupTheme() {
        if (lockerVer == 0) {
            showInstallationGuide();
        } else if (!validateVersion()) {
            showUpdateGuide();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(applyThemeDialog, "dialog");
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            ft.commitAllowingStateLoss();
        }
    }

    public boolean validateVersion() {
        return this.lockerVer >= this.lockerMinVer;
    }
}
