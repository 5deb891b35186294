/* Stand-in for the maker's converter: turns a source into a result. */
package jetbrains.buildServer.util;

public interface Converter<R, S> {
	R createFrom(S source);
}
