package com.google.gson.b.a;

import com.google.gson.p;
import com.google.gson.r;
import com.google.gson.s;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 通过反射处理类的字段的类型适配器工厂。
 */
public final class i implements s {
  private final com.google.gson.b.c a_4;
  private final com.google.gson.d b_3;
  private final com.google.gson.b.d c;

  public i(com.google.gson.b.c constructorFactory, com.google.gson.d namingStrategy, com.google.gson.b.d exclusion) {
    this.a_4 = constructorFactory;
    this.b_3 = namingStrategy;
    this.c = exclusion;
  }

  /**
   * 为一个字段创建绑定，负责读写该字段的值
   */
  private b a(final com.google.gson.e gson, final Field field, String name,
              final com.google.gson.c.a<?> fieldType, boolean serialize, boolean deserialize) {
    /*判断是否是原始类型*/
    final boolean isPrimitive = com.google.gson.b.i.a((Type) fieldType.a());
    return new b(name, serialize, deserialize) {
      final r<?> a = i.this.a(gson, field, fieldType);

      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      void a(JsonReader reader, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = (Object) a.b(reader);
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }

      @Override
      void a(JsonWriter writer, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        l t =
            new l(gson, a, fieldType.b());
        t.a(writer, fieldValue);
      }
    };
  }

  /**
   * 获取字段的类型适配器，字段上有适配器注解时优先使用注解指定的适配器
   */
  private r<?> a(com.google.gson.e gson, Field field, com.google.gson.c.a<?> fieldType) {
    com.google.gson.a.b annotation = field.getAnnotation(com.google.gson.a.b.class);
    r<?> adapter = (annotation != null)
        ? d.a(a_4, gson, fieldType, annotation)
        : null;
    return (adapter != null) ? adapter : gson.a(fieldType);
  }

  /**
   * 获取字段的JSON名字：有名字注解时用注解的值，否则由命名策略决定
   */
  private String a(Field field) {
    com.google.gson.a.c serializedName = field.getAnnotation(com.google.gson.a.c.class);
    return serializedName == null ? b_3.a(field) : serializedName.a();
  }

  private Map<String, b> a(com.google.gson.e context, com.google.gson.c.a<?> type, Class<?> raw) {
    Map<String, b> result = new LinkedHashMap<>();
    // 接口类型没有字段
    if (raw.isInterface()) {
      return result;
    }
    // 要解析的类型
    Type declaredType = type.b();
    // 遍历每个类，包括父类 直到Object
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if (!serialize && !deserialize) {
          continue;
        }
        field.setAccessible(true);
        /*获得成员变量的实际类型*/
        Type fieldType = com.google.gson.b.b.a(type.b(), raw, field.getGenericType());
        b boundField = a(context, field, a(field), com.google.gson.c.a.a(fieldType), serialize, deserialize);
        b previous = result.put(boundField.g, boundField);
        if (previous != null) {
          throw new IllegalArgumentException(declaredType
              + " declares multiple JSON fields named " + previous.g);
        }
      }
      /*可能会有多层的继承，所以继续处理父类，直到最顶层的父类*/
      type = com.google.gson.c.a.a(com.google.gson.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
      raw = type.a();
    }
    return result;
  }

  @Override
  public <T> r<T> a(com.google.gson.e gson, com.google.gson.c.a<T> type) {
    Class<? super T> raw = type.a();
    if (!Object.class.isAssignableFrom(raw)) {
      // 原始类型不由此工厂处理
      return null;
    }
    /**构造方法对象**/
    com.google.gson.b.h<T> constructor = a_4.a(type);
    return new a<T>(constructor, a(gson, type, raw));
  }


  public boolean a(Field field, boolean serialize) {
    return !c.a(field.getType(), serialize) && !c.a(field, serialize);
  }

/**
 * 字段绑定
 */
  abstract static class b {
    final String g;   //字段的名字
    final boolean h;  /*字段是否被序列化*/
    final boolean i_2;  /*字段是否被反序列化*/

    protected b(String name, boolean serialized, boolean deserialized) {
      this.g = name;
      this.h = serialized;
      this.i_2 = deserialized;

    }

    abstract void a(JsonWriter writer, Object value)
        throws IOException, IllegalAccessException;

    abstract void a(JsonReader reader, Object builder)
        throws IOException, IllegalAccessException;
  }

  public static final class a<T> extends r<T> {
    private final com.google.gson.b.h<T> a;
    private final Map<String, b> b;

    private a(com.google.gson.b.h<T> constructor,
              Map<String, b> boundFields) {
      this.a = constructor;
      this.b = boundFields;
    }

    @Override
    public T b(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      T instance = a.a();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          b field = b.get(name);
          if (field == null || !field.i_2) {
            in.skipValue();
          } else {
            field.a(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        throw new p(e);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      in.endObject();
      return instance;
    }

    /**
     * 写出为JSON
     **/
    @Override
    public void a(JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        for (b boundField : b.values()) {
          if (boundField.h) {
            out.name(boundField.g);
            boundField.a(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError();
      }
      out.endObject();
    }
  }
}
