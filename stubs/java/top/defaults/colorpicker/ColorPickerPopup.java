// Stand-in for top.defaults.colorpicker.ColorPickerPopup of the colorpicker library (not served by
// the registry): a dialog with a grid of eight colour swatches; tapping one picks it. The value,
// brightness, indicator and OK settings are accepted and not used by this palette.
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;

public final class ColorPickerPopup {
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW, 0xFF4CAF50, Color.BLUE, 0xFF9C27B0
    };

    private final Context context;
    private final String cancelTitle;

    private ColorPickerPopup(Builder builder) {
        context = builder.context;
        cancelTitle = builder.cancelTitle;
    }

    public void show(ColorPickerObserver observer) {
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        int margin = size / 6;
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(grid)
                .setNegativeButton(cancelTitle, null)
                .create();
        for (int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(v -> {
                observer.onColorPicked(color);
                dialog.dismiss();
            });
            grid.addView(swatch);
        }
        dialog.show();
    }

    public abstract static class ColorPickerObserver {
        public abstract void onColorPicked(int color);
    }

    public static final class Builder {
        private final Context context;
        private String cancelTitle = "Cancel";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder showValue(boolean show) {
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            return this;
        }

        public Builder okTitle(String title) {
            return this;
        }

        public Builder cancelTitle(String title) {
            this.cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
