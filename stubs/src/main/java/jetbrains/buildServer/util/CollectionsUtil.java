/* Stand-in for the maker's collection utility: the one member that the plug-in calls. */
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionsUtil {
	public static <R, S> List<R> convertCollection(Collection<? extends S> source, Converter<R, S> converter) {
		List<R> result = new ArrayList<R>(source.size());
		for (S item : source) {
			result.add(converter.createFrom(item));
		}
		return result;
	}
}
