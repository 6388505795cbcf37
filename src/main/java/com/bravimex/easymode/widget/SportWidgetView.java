/*
 * Shows a step count as a tappable card that inflates its layout into itself and forwards taps to
 * the listener set through setOnClick. On small screens hosted by an Activity, a sport icon is
 * shown. setSportInfo writes the holder's text, or "0" when the text is empty.
 */
package com.bravimex.easymode.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravimex.easymode.model.LabelHolder;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode1.R;

public class SportWidgetView extends LinearLayout {
    private LinearLayout container;
    private TextView stepsText;
    private ClickListener clickListener;

    public interface ClickListener {
        void onSportClick();
    }
    public SportWidgetView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The inflate call attaches to this view and returns it, so container is this view and a
        // tap anywhere on it triggers the listener.
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.sport_widget_view, this);
        stepsText = (TextView) container.findViewById(R.id.steps);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called directly, so setOnClick has to run before the first tap.
                clickListener.onSportClick();
            }
        });
        if (getContext() instanceof Activity) {
            final boolean isSmallScreen = AppUtils.isSmallScreen((Activity)getContext());
            final View sportIcon = container.findViewById(R.id.sports_icon);
            sportIcon.setVisibility(isSmallScreen ? View.VISIBLE : View.GONE );
        }
    }
    public void setOnClick (ClickListener l) {
        clickListener = l;
    }
    public void setSportInfo(LabelHolder info) {
        // TextUtils.isEmpty treats both null and "" as empty, so either shows "0" instead of a
        // blank.
        if (TextUtils.isEmpty(info.getText())) {
            stepsText.setText("0");
        } else {
            stepsText.setText(info.getText());
        }
    }
}
