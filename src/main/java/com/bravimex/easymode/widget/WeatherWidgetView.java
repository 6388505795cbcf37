/*
 * Shows current weather as a tappable card: city, temperature, a low-high range, a description and
 * either a tinted weather icon or a text placeholder. init inflates the layout into this view and
 * sets initial icon visibility by screen size. setWeatherInfo then fills every field from a
 * WeatherInfo and swaps the icon and the placeholder. Taps go to the listener set through
 * setOnClick.
 */
package com.bravimex.easymode.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravimex.easymode.model.WeatherInfo;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.WeatherUtils;
import com.bravimex.easymode1.R;

public class WeatherWidgetView extends LinearLayout {
    private LinearLayout container;
    private ImageView weatherIcon;
    private TextView noWeatherIcon;
    private TextView temperatureText;
    private TextView rangeText;
    private TextView cityText;
    private TextView weatherText;
    private Context context;
    private ClickListener clickListener;

    public interface ClickListener {
        void onWeatherClick();
    }

    public WeatherWidgetView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.weather_widget_view, this);
        weatherIcon =(ImageView) container.findViewById(R.id.weather_icon);
        noWeatherIcon =(TextView) container.findViewById(R.id.no_weather_icon);
        cityText =(TextView) container.findViewById(R.id.city);
        temperatureText =(TextView) container.findViewById(R.id.current_temperature);
        weatherText =(TextView) container.findViewById(R.id.weather_text);
        rangeText =(TextView) container.findViewById(R.id.temperature_range);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onWeatherClick();
            }
        });
        // On small screens the temperature and icon are shown. The placeholder always takes the
        // opposite visibility of the icon, so exactly one of them is visible.
        if (this.context instanceof Activity) {
            final boolean isSmallScreen = AppUtils.isSmallScreen((Activity) this.context);
            temperatureText.setVisibility(isSmallScreen ? View.VISIBLE : View.GONE);
            weatherIcon.setVisibility(isSmallScreen ? View.VISIBLE : View.GONE);
            noWeatherIcon.setVisibility((weatherIcon.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * @param acc weather code
     * @return icon drawable
     */
    private Drawable loadWeatherIcon(int acc) {
        LogUtils.logDebug("ClockWeatherView", "acc = " + acc);
        Resources res = context.getResources();
        // WeatherUtils maps the weather code to a drawable resource id.
        Drawable icon = res.getDrawable(WeatherUtils.getWeatherIcon(acc), null);
        // Tint if this is a vector drawable
        if (icon instanceof VectorDrawable) {
            int color = WeatherUtils.getWeatherIconColor(acc);
            // A colour id of 0 means no tint, and the vector keeps its own colours. Other drawable
            // types are never tinted.
            if (color != 0) {
                icon.setColorFilter(res.getColor(color), PorterDuff.Mode.SRC_IN);
            }
        }
        return icon;
    }

    public void setOnClick(ClickListener l) {
        clickListener = l;
    }
    public void setWeatherInfo(WeatherInfo info) {
        temperatureText.setText(info.getTemperature());
        cityText.setText(info.getName());
        weatherIcon.setImageDrawable(loadWeatherIcon(info.getAccCode()));
        // A missing bound becomes the "_ _°" placeholder. For example, low "12°" with an empty
        // high renders as "12°C~_ _°C".
        String low = info.getLow();
        String high = info.getHigh();
        if (TextUtils.isEmpty(low)) {
            low = "_ _°";
        }
        if (TextUtils.isEmpty(high)) {
            high = "_ _°";
        }
        rangeText.setText(low + "C~" + high + "C");
        // The no-data state is detected by the city name equalling the localized no_weather_text
        // string. This overrides the icon visibility chosen in init.
        if (info.getName().equals(context.getString(R.string.no_weather_text))) {
            weatherText.setText("");
            noWeatherIcon.setVisibility(View.VISIBLE);
            weatherIcon.setVisibility(View.GONE);
        } else {
            String phrase = info.getPhrase();
            // An empty phrase falls back to the description string resource that WeatherUtils
            // picks for the weather code.
            if (phrase.equals("")) {
                phrase = context.getString(WeatherUtils.getWeatherDescription(info.getAccCode()));            }
            weatherText.setText(phrase);
            noWeatherIcon.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.VISIBLE);
        }
    }

}
