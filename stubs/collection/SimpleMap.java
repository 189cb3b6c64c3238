// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: a simple array map.
package collection;

import java.util.HashMap;

public final class SimpleMap extends HashMap<Object, Object> {
}
