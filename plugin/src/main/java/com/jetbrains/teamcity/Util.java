package com.jetbrains.teamcity;

import java.util.Collection;
import java.util.TreeSet;

public class Util {
	/**
	 * @return the elements that stand in both collections
	 */
	public static Collection<String> intersect(Collection<String> first, Collection<String> second) {
		TreeSet<String> out = new TreeSet<String>(first);
		out.retainAll(second);
		return out;
	}
}
