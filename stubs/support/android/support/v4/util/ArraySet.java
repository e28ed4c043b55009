// Stand-in for the Android support library's ArraySet (not served by the reachable registries):
// a plain java.util set does the work.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Unlike the support class, this is a java.util.HashSet, so instanceof HashSet holds.
 */
public final class ArraySet<E> extends HashSet<E>
{
}
