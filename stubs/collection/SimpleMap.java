// Stand-in for the RecyclerView library (served only by Google's repository): a simple array map.
package collection;

import java.util.HashMap;

public final class SimpleMap extends HashMap<Object, Object> {
}
