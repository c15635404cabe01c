// Stand-in for the colour picker view: a row of `density` hues; a tap picks one, keeping the initial colour's alpha.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    private int mSelectedColor;

    public ColorPickerView(Context context, int density, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        mSelectedColor = initialColor;
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < density; i++) {
            final int color = (initialColor & 0xff000000) | (Color.HSVToColor(new float[]{360f * i / density, 1f, 1f}) & 0xffffff);
            View swatch = new View(context);
            swatch.setBackgroundColor(color | 0xff000000);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedColor = color;
                    for (int j = 0; j < getChildCount(); j++) {
                        getChildAt(j).setAlpha(getChildAt(j) == v ? 1f : 0.3f);
                    }
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                }
            });
            addView(swatch, new LayoutParams(0, height, 1));
        }
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public enum WHEEL_TYPE {
        FLOWER
    }
}
