package android.support.v4.c;

public class f<E> implements Cloneable {

  /*
   * 已删除元素的标记值，压缩时会被跳过
   */
  private static final Object a = new Object();
  /*
   * 是否有等待压缩的已删除元素
   */
  private boolean b_3 = false;
  private int[] c;
  private Object[] d;
  private int e; // 元素数量

  /**
   * 初始容量是10。
   */
  public f() {
    this(10);
  }

  public f(int initialCapacity) {
    if (initialCapacity == 0) {
      c = b.a;
      d = b.c;
    } else {
      initialCapacity = b.a(initialCapacity);
      c = new int[initialCapacity];
      d = new Object[initialCapacity];
    }
    e = 0;
  }

  /*
   * 压缩数组，去掉已删除的元素
   */
  private void c() {
    int n = e;
    int o = 0;
    int[] keys = c;
    Object[] values = d;
    for (int i = 0; i < n; i++) {
      Object val = values[i];
      if (val != a) {
        if (i != o) {
          keys[o] = keys[i];
          values[o] = val;
          values[i] = null;
        }

        o++;
      }
    }

    b_3 = false;
    e = o;
  }

  /**
   * 返回给定索引处的键。
   */
  public int a(int index) {
    if (b_3) {
      c();
    }

    return c[index];
  }

  /**
   * 创建副本，属于浅拷贝（shallow copy）。
   */
  public f<E> a() {
    try {
      f clone = (f) super.clone();
      clone.c = (int[]) c.clone();
      clone.d = (Object[]) d.clone();
      return clone;
    } catch (CloneNotSupportedException cnse) {
      throw new AssertionError(cnse);
    }
  }

  /**
   * 返回键值映射的数量。
   */
  public int b() {
    if (b_3) {
      c();
    }
    return e;
  }

  /**
   * 返回给定索引处的值。
   */
  public E b(int index) {
    if (b_3) {
      c();
    }

    return (E) d[index];
  }

  /**
   * {@inheritDoc}
   * <p/>
   * <p>此实现返回一个浅拷贝。</p>
   */
  @Override
  public Object clone() {
    return a();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * <p>此实现返回形如 {1=10, 2=20, 3=30} 的字符串。</p>
   */
  @Override
  public String toString() {
    String result = "{}";
    if (b() > 0) {
      StringBuilder buffer = new StringBuilder(e * 28);
      buffer.append('{');
      for (int i = 0; i < e; i++) {
        if (i > 0) {
          buffer.append(", ");
        }
        int key = a(i);
        buffer.append(key);
        buffer.append('=');
        Object value = b(i);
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
