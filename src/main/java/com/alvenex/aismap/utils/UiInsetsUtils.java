package com.alvenex.aismap.utils;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Edge-to-edge helpers shared by the secondary screens (same insets as MainActivity uses).
 */
public final class UiInsetsUtils {

    private UiInsetsUtils() {}

    /**
     * Pads the view by the system bar and display cutout insets plus basePaddingPx on each side.
     * The padding is always computed from the base, so repeated dispatches do not accumulate.
     */
    public static void applySystemBarPadding(View view, int basePaddingPx) {
        if (view == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets sys = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(basePaddingPx + sys.left, basePaddingPx + sys.top,
                    basePaddingPx + sys.right, basePaddingPx + sys.bottom);
            // Returned unconsumed, so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
