// Stand-in for androidx.core (served only by Google's repository): an icon made from a bitmap.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;

public final class IconCompat {
    public final Bitmap bitmap;

    private IconCompat(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap must not be null.");
        }
        return new IconCompat(bitmap);
    }
}
