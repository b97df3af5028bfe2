/*
 * Maps int keys to values through two parallel arrays, mKeys and mValues, where the first mSize
 * slots hold the entries at matching indices. A value equal to the DELETED marker stands for a
 * removed entry. While mGarbage is set, keyAt, valueAt and size first run gc, which packs the live
 * entries to the front, so the positions they take and report count live entries only. copy and
 * clone duplicate both arrays but share the value objects.
 */
package android.support.v4.util;

public class SparseArrayCompat<E> implements Cloneable {

  /*
   * 已删除元素的标记值，压缩时会被跳过
   */
  private static final Object DELETED = new Object();
  /*
   * 是否有等待压缩的已删除元素
   */
  private boolean mGarbage = false;
  private int[] mKeys;
  private Object[] mValues;
  private int mSize; // 元素数量

  /**
   * 初始容量是10。
   */
  public SparseArrayCompat() {
    this(10);
  }

  public SparseArrayCompat(int initialCapacity) {
    // A requested capacity of 0 uses the shared empty arrays instead of allocating new ones.
    if (initialCapacity == 0) {
      mKeys = ContainerHelpers.EMPTY_INTS;
      mValues = ContainerHelpers.EMPTY_OBJECTS;
    } else {
      initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
      mKeys = new int[initialCapacity];
      mValues = new Object[initialCapacity];
    }
    mSize = 0;
  }

  /*
   * 压缩数组，去掉已删除的元素
   */
  private void gc() {
    int n = mSize;
    int o = 0;
    int[] keys = mKeys;
    Object[] values = mValues;
    for (int i = 0; i < n; i++) {
      Object val = values[i];
      if (val != DELETED) {
        // Only entries that have to move are copied, and the vacated value slot is cleared; for
        // example, values a, DELETED, c with mSize 3 become a, c, null, with the keys shifted the
        // same way and mSize 2.
        if (i != o) {
          keys[o] = keys[i];
          values[o] = val;
          values[i] = null;
        }

        o++;
      }
    }

    mGarbage = false;
    mSize = o;
  }

  /**
   * 返回给定索引处的键。
   */
  public int keyAt(int index) {
    if (mGarbage) {
      gc();
    }

    return mKeys[index];
  }

  /**
   * 创建副本，属于浅拷贝（shallow copy）。
   */
  public SparseArrayCompat<E> copy() {
    try {
      SparseArrayCompat clone = (SparseArrayCompat) super.clone();
      clone.mKeys = mKeys.clone();
      clone.mValues = mValues.clone();
      return clone;
    } catch (CloneNotSupportedException cnse) {
      throw new AssertionError(cnse);
    }
  }

  /**
   * 返回键值映射的数量。
   */
  public int size() {
    if (mGarbage) {
      gc();
    }
    return mSize;
  }

  /**
   * 返回给定索引处的值。
   */
  public E valueAt(int index) {
    if (mGarbage) {
      gc();
    }

    return (E) mValues[index];
  }

  /**
   * {@inheritDoc}
   * <p/>
   * <p>此实现返回一个浅拷贝。</p>
   */
  @Override
  public Object clone() {
    return copy();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * <p>此实现返回形如 {1=10, 2=20, 3=30} 的字符串。</p>
   */
  @Override
  public String toString() {
    String result = "{}";
    if (size() > 0) {
      // Presizes for about 28 characters per entry; mSize is already compacted by the size() call
      // above.
      StringBuilder buffer = new StringBuilder(mSize * 28);
      buffer.append('{');
      for (int i = 0; i < mSize; i++) {
        if (i > 0) {
          buffer.append(", ");
        }
        int key = keyAt(i);
        buffer.append(key);
        buffer.append('=');
        Object value = valueAt(i);
        // An array holding itself prints a marker instead of calling its own toString, which would
        // recurse without end.
        if (value != this) {
          buffer.append(value);
        } else {
          buffer.append("(this Map)");
        }
      }
      buffer.append('}');
      result = buffer.toString();
    }
    return result;
  }
}
