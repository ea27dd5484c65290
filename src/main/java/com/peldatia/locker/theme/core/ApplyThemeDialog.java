/*
 * Shows this app's icon and label and asks whether to apply the theme. Both buttons call back
 * onClick. The positive button broadcasts ACTION_APPLY_THEME to the locker package, with this
 * app's package name as the extra. The other button dismisses the dialog. In both cases the host
 * activity then finishes.
 */
package com.peldatia.locker.theme.core;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 테마를 보안잠금에 설정할 지 확인받는 다이얼로그
 */
public class ApplyThemeDialog extends DialogFragment implements View.OnClickListener {
    public static final String ACTION_APPLY_THEME = "com.peldatia.locker.action.APPLY_THEME";
    public static final String EXTRA_THEME_PACKAGE = "theme_package";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_dialog, container, false);

        PackageManager pm = getActivity().getPackageManager();
        ApplicationInfo appInfo = getActivity().getApplicationInfo();
        ((ImageView) view.findViewById(R.id.theme_icon_launcher)).setImageDrawable(appInfo.loadIcon(pm));
        ((TextView) view.findViewById(R.id.theme_title)).setText(appInfo.loadLabel(pm));

        // Both buttons share this fragment as their listener, and onClick tells them apart by id.
        view.findViewById(R.id.dialog_positive_button).setOnClickListener(this);
        view.findViewById(R.id.dialog_negative_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_positive_button) {
            // 보안잠금에 이 테마를 설정하도록 요청
            Intent intent = new Intent(ACTION_APPLY_THEME);
            // setPackage limits delivery to receivers in the locker package.
            intent.setPackage(ThemeActivity.PACKAGE_LOCKER);
            // The theme's own package name tells the locker which package holds the theme.
            intent.putExtra(EXTRA_THEME_PACKAGE, getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        } else {
            dismiss();
        }
        // Runs for both buttons, so the host activity closes whichever choice is made.
        getActivity().finish();
    }
}
