/*
 * A layout widget that shows temperature, description, address and an icon for the current
 * weather. On its first attach it broadcasts a request to a manager. That manager pushes values
 * through `setWeatherData` and then calls `update`. `update` converts the stored Kelvin
 * temperature and writes it into the child views that `onFinishInflate` looked up.
 */
package com.peldatia.locker.widget.weather;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.WidgetRelativeLayout;

import roboguice.util.Ln;

public class WeatherStatus extends WidgetRelativeLayout {
    /**
     * `Package.toString()` gives the word "package" followed by the package name, so receivers
     * must match that exact text.
     */
    public static final String ACTION_SERVICE_WEATHER = WeatherStatus.class.getPackage() + ".ACTION_SERVICE_WEATHER";
    public static final String ACTION_SERVICE_WEATHER_STATUS_MANAGER = WeatherStatus.class.getPackage() + ".ACTION_SERVICE_WEATHER_STATUS_MANAGER";
    private Typeface typeface;
    private boolean attached;
    TextView weatherTemp;
    TextView weatherDesc;
    TextView weatherAddress;
    ImageView weatherIcon;
    Drawable drawableWeatherIcon;
    String[] weatherCodes;
    float temp;
    int weatherId;
    String address;

    public WeatherStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onAttachedToWindow() {
        Ln.d("onAttachedToWindow");
        super.onAttachedToWindow();
        // The flag limits the broadcast to one per attach. `onDetachedFromWindow` clears it, so
        // re-attaching asks for data again.
        if (!attached) {
            attached = true;
            getContext().sendBroadcast(new Intent(ACTION_SERVICE_WEATHER_STATUS_MANAGER));
        }
    }

    /**
     * Only stores the values; nothing is shown until `update` runs.
     */
    public void setWeatherData(float temp, int weatherId, String address){
        this.temp = temp;
        this.weatherId = weatherId;
        this.address = address;
    }

    public void update() {
        boolean isCelsius = true;
        String unit = getItemValue(R.id.widget_weather_type, "c");
        // The offset is 273, not 273.15. For example, 300 K gives 27 °C, and in Fahrenheit 1.8 ×
        // 27 + 32 = 80.6, which rounds to 81.
        float convertedTemp = temp - 273.f; // Kelvin to Celsius

        if ("f".equals(unit)) { // Celsius to Fahrenheit
            isCelsius = false;
            convertedTemp = (1.8f * (convertedTemp)) + 32;
        }

        int tempInt = Math.round(convertedTemp);
        if (weatherTemp != null) {
            weatherTemp.setVisibility(View.VISIBLE);
            weatherTemp.setText(String.valueOf(tempInt));
            // The icon's enabled state carries the unit: enabled for Celsius, disabled for
            // Fahrenheit. This only happens when the temperature view exists.
            if (weatherIcon != null) weatherIcon.setEnabled(isCelsius);
        }
        if (weatherDesc != null) weatherDesc.setText(getWeatherStringByCode(weatherId));
        if (weatherAddress != null) weatherAddress.setText(address);
        if (weatherIcon != null){
            weatherIcon.setImageDrawable(drawableWeatherIcon);
            // The drawable's level is the raw weather id, so any per-level image choice in the
            // drawable keys on that id.
            weatherIcon.setImageLevel(weatherId);
        }
        invalidate();
    }

    /**
     * The temperature stays hidden until the next `update`, which makes it visible again.
     */
    public void setGoneWeatherUnit() {
        if (weatherTemp != null) weatherTemp.setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views missing from the layout stay null, and every use in `update` checks for that.
        weatherTemp = ((TextView) findViewById(ResourcesUtil.getResId(getContext(), R.id.weather_temp)));
        if (weatherTemp != null) weatherTemp.setTypeface(typeface);
        weatherDesc = ((TextView) findViewById(ResourcesUtil.getResId(getContext(), R.id.weather_desc)));
        weatherAddress = ((TextView) findViewById(ResourcesUtil.getResId(getContext(), R.id.weather_address)));
        weatherIcon = ((ImageView) findViewById(ResourcesUtil.getResId(getContext(), R.id.weather_icon)));
        drawableWeatherIcon = getDrawable(ResourcesUtil.getDrawableResId(getContext(), R.drawable.weather_icons));
    }

    private String getWeatherStringByCode(int code) {
        // The code array is loaded once from the locker context and cached. The string array is
        // read from this view's own resources on each call, and its index must line up with the
        // code array.
        if (weatherCodes == null) {
            weatherCodes = ContextUtils.getLockerContext(getContext()).getResources().getStringArray(R.array.weather_code);
        }

        // An id that is not found falls back to index 0. For example, with codes {"800","500"},
        // code 500 picks string 1 and code 999 picks string 0.
        int index = 0;
        for (int i = 0; i < weatherCodes.length; i++) {
            if (Integer.valueOf(weatherCodes[i]).intValue() == code) {
                index = i;
                break;
            }
        }
        return getContext().getResources().getStringArray(R.array.weather_string)[index];
    }

    /**
     * A missing resource is logged and yields null instead of throwing.
     */
    protected Drawable getDrawable(int resId) {
        Drawable d = null;
        try {
            d = getResources().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            Ln.w(e);
        }
        return d;
    }
}
