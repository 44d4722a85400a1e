// Stand-in for the Android Support Library's ArraySet: a plain java.util.HashSet.
package android.support.v4.util;

import java.util.HashSet;

/** A set of values (the framework's android.util.ArraySet is final). */
public class ArraySet<E> extends HashSet<E> {
}
