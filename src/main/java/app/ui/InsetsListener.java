package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Makes the system bars' insets the view's padding, so the page is laid out between them.
 * The kind is the caller's (8: the activity root); this class has that kind only.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
