/*
 * Resolves a color resource id through MainActivity.instance, so that activity must exist before
 * this is called.
 */
package ui;

import androidx.core.content.ContextCompat;

import br.com.renlavex.core.MainActivity;

public final class ColorUtils {

    private ColorUtils() {
    }

    public static int resolveColor(int colorRes) {
        return ContextCompat.getColor(MainActivity.instance, colorRes);
    }
}
