// Stand-in for the car app library (served only by Google's repository): an icon shown on a car screen.
package androidx.car.app.model;

import androidx.core.graphics.drawable.IconCompat;

public final class CarIcon {
    public final IconCompat icon;

    private CarIcon(IconCompat icon) {
        this.icon = icon;
    }

    public static final class Builder {
        private final IconCompat icon;

        public Builder(IconCompat icon) {
            this.icon = icon;
        }

        public CarIcon build() {
            return new CarIcon(icon);
        }
    }
}
