// Stand-in for the support library's unserved array helper android.support.v4.c.b: only what android.support.v4.c.f calls.
package android.support.v4.c;

class b {
  static final int[] a = new int[0];
  static final Object[] c = new Object[0];

  /** The capacity to allocate for a requested size. */
  static int a(int need) {
    return need;
  }
}
