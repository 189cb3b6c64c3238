// Stand-in for the app's own minified copy of the car app library, whose name d1_2 no published library has: a list template, its title
// and rows, each row a title with an optional icon.
package androidx.car.app.model;

import java.util.Collections;
import java.util.List;

public final class d1_2 {
    public static final class Row {
        public final String title;
        public final CarIcon icon;

        public Row(String title, CarIcon icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    public final String title;
    public final List<Row> rows;
    public final boolean loading;

    public d1_2(String title, List<Row> rows, boolean loading) {
        this.title = title;
        this.rows = Collections.unmodifiableList(rows);
        this.loading = loading;
    }
}
