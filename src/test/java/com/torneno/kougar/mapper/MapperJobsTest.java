/*
 * Converts Java values to engine values with ParameterPreparer and engine values back with
 * ReturnPreparer. The tests cover scalars, dates as day counts, arrays, collections, maps, classes
 * with getters and setters, interfaces and synthesized Bean classes, as well as listeners for
 * tracked changes, null sentinels and conversion errors. Engine dictionaries are lists of {name,
 * value, attributes} entries built with e and dict. prop reads a getter reflectively on classes
 * only known at runtime. The listeners m5 registers are removed in a finally block.
 */
package com.torneno.kougar.mapper;

import static org.junit.jupiter.api.Assertions.*;

import com.torneno.kougar.mapper.exceptions.ConversionException;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.parameters.ParameterPreparer;
import com.torneno.kougar.mapper.returns.Bean;
import com.torneno.kougar.mapper.returns.KTrackedChangesListener;
import com.torneno.kougar.mapper.returns.KTxnMetadata;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.kougar.mapper.returns.ReturnPreparer;
import com.torneno.kougar.mapper.returns.RoleMapUpdatesListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs M1-M5 of the mapper (Java values to engine values and back) and the rules they rest on. */
public class MapperJobsTest {

  public static class Person {
    private String name;
    private int age;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Transient public String getSecret() { return "hidden"; }
  }

  public static class Tag {
    private String name;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * A getter without a setter, used to show that a column for it is skipped.
     */
    public int getSize() { return 3; }
  }

  public interface Base { int getA(); void setA(int a); }
  public interface Left extends Base { String getB(); void setB(String b); }
  /**
   * Redeclares getA from Base, so Both reaches the property a through Left and through Right.
   */
  public interface Right extends Base { int getA(); }
  public interface Both extends Left, Right { }

  public interface Point {
    long getId();
    void setId(long id);
    double getX();
    void setX(double x);
    /**
     * char property; m4 fills it from a byte value.
     */
    char getTag();
    void setTag(char tag);
  }

  /** An engine entry {name, value, attributes}. */
  static Object[] e(String name, Object value) {
    return new Object[] {name, value, null};
  }

  static List<Object[]> dict(Object[]... entries) {
    return new ArrayList<>(Arrays.asList(entries));
  }

  /** The engine counts days in UTC. */
  static java.sql.Date utcDay(String day) {
    // Epoch day times 86,400,000 ms gives midnight UTC of that day, as a java.sql.Date.
    return new java.sql.Date(java.time.LocalDate.parse(day).toEpochDay() * 86400000L);
  }

  static Object prop(Object bean, String getter) throws Exception {
    Method m = bean.getClass().getMethod(getter);
    m.setAccessible(true);
    return m.invoke(bean);
  }

  @Test
  public void m1ParametersBecomeEngineValues() {
    Person p = new Person();
    p.setName("Ann");
    p.setAge(41);
    Object[] v = ParameterPreparer.prepareParameters(
        new Class[] {Person.class, java.sql.Date.class, Integer[].class, int[].class, int.class},
        new Object[] {p, utcDay("2035-01-03"), new Integer[] {7, null}, new int[] {1}, 5});
    Map<Object, Object> bean = new HashMap<>();
    // Collects each entry's name and value, since the entries' order is not fixed.
    for (Object o : (List<?>) v[0]) bean.put(((Object[]) o)[0], ((Object[]) o)[1]);
    assertEquals(Map.of("name", "Ann", "age", 41), bean);
    // The date becomes the engine's day count 2.
    assertEquals(2, v[1]);
    // A null Integer element becomes Integer.MIN_VALUE in the int[] sent to the engine.
    assertArrayEquals(new int[] {7, Integer.MIN_VALUE}, (int[]) v[2]);
    assertArrayEquals(new int[] {1}, (int[]) v[3]);
    assertEquals(5, v[4]);
  }

  @Test
  public void m2EngineValuesBecomeScalars() {
    assertEquals(12, ReturnPreparer.prepareReturn(int.class, 12));
    assertEquals(12L, ReturnPreparer.prepareReturn(Long.class, 12));
    assertEquals(2.5, ReturnPreparer.prepareReturn(double.class, 2.5));
    assertEquals("abc", ReturnPreparer.prepareReturn(String.class, "abc"));
    // Bytes are decoded to a String as well as a String passing through.
    assertEquals("abc", ReturnPreparer.prepareReturn(String.class, "abc".getBytes()));
    assertEquals(utcDay("2035-01-03"), ReturnPreparer.prepareReturn(java.sql.Date.class, 2));
    // The engine's "fr_FR" text becomes Locale.FRANCE; an enum is looked up by its name.
    assertEquals(Locale.FRANCE, ReturnPreparer.prepareReturn(Locale.class, "fr_FR"));
    assertEquals(Thread.State.NEW, ReturnPreparer.prepareReturn(Thread.State.class, "NEW"));
  }

  @Test
  public void dayCountNearTheIntMaximumDoesNotWrap() {
    int days = Integer.MAX_VALUE - 1;
    // 2,147,483,646 + 23,741 = 2,147,507,387 exceeds the int maximum, so the expected day is
    // computed in long, and the converted date must match it.
    assertEquals(new java.sql.Date((days + 23741L) * 86400000L), ReturnPreparer.prepareReturn(java.sql.Date.class, days));
  }

  @Test
  public void m3EngineValuesBecomeArraysCollectionsAndMaps() {
    // Integer.MIN_VALUE comes back as null in the Integer[].
    assertArrayEquals(new Integer[] {3, null}, (Integer[]) ReturnPreparer.prepareReturn(Integer[].class, new int[] {3, Integer.MIN_VALUE}));
    assertArrayEquals(new String[] {"a", "b"}, (String[]) ReturnPreparer.prepareReturn(String[].class, new String[] {"a", "b"}));
    assertEquals(List.of(1, 2), ReturnPreparer.prepareReturn(List.class, new Object[] {1, 2}));

    Map<String, Object> in = new HashMap<>();
    in.put("n", 4);
    in.put("s", "x");
    in.put("l", 9L);
    in.put("inner", new HashMap<>(Map.of("d", 1.5)));
    // The map, including its nested map and a Long, is turned into an engine value and must
    // convert back to an equal map.
    Object engine = ParameterPreparer.prepareParameters(new Class[] {Map.class}, new Object[] {in})[0];
    assertEquals(in, ReturnPreparer.prepareReturn(Map.class, engine));
  }

  @Test
  public void m4DictionariesBecomeBeansInterfaceBeansAndSyntheticBeans() throws Exception {
    // The entry "other" has no property in Person and is ignored.
    Person p = (Person) ReturnPreparer.prepareReturn(Person.class, dict(e("name", "Bo"), e("age", 7), e("other", 1)));
    assertEquals("Bo", p.getName());
    assertEquals(7, p.getAge());

    // An Integer fills a long, a Double a double, and a byte a char.
    Point pt = (Point) ReturnPreparer.prepareReturn(Point.class, dict(e("id", 9), e("x", 1.25), e("tag", (byte) 'z')));
    assertEquals(9L, pt.getId());
    assertEquals(1.25, pt.getX());
    assertEquals('z', pt.getTag());

    // Bean has no getP or getQ of its own; prop finds them on the class synthesized for this
    // dictionary.
    Bean one = (Bean) ReturnPreparer.prepareReturn(Bean.class, dict(e("p", 1), e("q", "s")));
    assertEquals(1, prop(one, "getP"));
    assertEquals("s", prop(one, "getQ"));

    // Twice in a row: every synthesized class has the same name.
    for (int round = 0; round < 2; round++) {
      // Array columns become rows: two elements per column give two Beans, and row 1 takes the
      // second element of each.
      Bean[] rows = (Bean[]) ReturnPreparer.prepareReturn(Bean[].class,
          dict(e("a", new int[] {1, 2}), e("b", new double[] {0.5, 1.5})));
      assertEquals(2, rows.length);
      assertEquals(2, prop(rows[1], "getA"));
      assertEquals(1.5, prop(rows[1], "getB"));
    }
  }

  @Test
  public void m5TrackedChangesReachTheListeners() {
    List<String> seen = new ArrayList<>();
    KTrackedChangesListener changes = (txn, result) -> seen.add(Arrays.toString(txn) + " " + result);
    RoleMapUpdatesListener roles = (raw, map) -> seen.add("roles " + Arrays.toString((Object[]) raw));
    ReturnConversionMap.getTrackedChangesListeners().add(changes);
    ReturnConversionMap.getRoleMapUpdatesListener().add(roles);
    try {
      Object ops = dict(e("op", new String[] {"UPSERT"}),
          e("refs", new Object[] {dict(e("type", new int[] {3}), e("id", new int[] {44}))}));
      // result_ carries the value, changes_ the tracked changes, and roleMapUpdate_ the role
      // updates.
      List<Object[]> value = dict(e("result_", 5), e("changes_", dict(e("ops", new Object[] {ops}))),
          e("roleMapUpdate_", new Object[] {"r"}));

      assertEquals(5, ReturnPreparer.prepareReturn(Integer.class, value));
      // A void return yields null but still fires both listeners.
      assertNull(ReturnPreparer.getReturnConversionMap().tryHandleResultWithTrackedChanges(void.class, value));
      String txn = "[KTxnMetadata [ops=[KTxnOp [op=UPSERT, refs=[KTypedRef [type=3, id=44]]]]]]";
      // Per call, the changes listener runs before the roles listener; the second call passes null
      // as its result.
      assertEquals(List.of(txn + " 5", "roles [r]", txn + " null", "roles [r]"), seen);
    } finally {
      ReturnConversionMap.getTrackedChangesListeners().remove(changes);
      ReturnConversionMap.getRoleMapUpdatesListener().remove(roles);
    }
  }

  @Test
  public void nullSentinelsBothWays() {
    Object[] v = ParameterPreparer.prepareParameters(
        new Class[] {Integer.class, Long.class, Double.class, String.class, Boolean.class, java.sql.Timestamp.class},
        new Object[] {null, 1L << 40, null, null, null, null});
    // Null Integer, Boolean, Long, Double, Timestamp and String become MIN_VALUE, MIN_VALUE,
    // MIN_VALUE, NaN, NaN and "". A Long of 2^40 does not fit an int and becomes Integer.MIN_VALUE
    // too.
    assertEquals(Arrays.asList(Integer.MIN_VALUE, Integer.MIN_VALUE, Double.NaN, "", Integer.MIN_VALUE, Double.NaN), Arrays.asList(v));

    // Going back, a null primitive gives the MIN_VALUE of its type, and a sentinel for a wrapper
    // or date gives null.
    assertEquals(Integer.MIN_VALUE, ReturnPreparer.prepareReturn(int.class, null));
    assertEquals(Long.MIN_VALUE, ReturnPreparer.prepareReturn(long.class, null));
    assertNull(ReturnPreparer.prepareReturn(Integer.class, Integer.MIN_VALUE));
    assertNull(ReturnPreparer.prepareReturn(Double.class, Double.NaN));
    assertNull(ReturnPreparer.prepareReturn(java.sql.Date.class, Integer.MIN_VALUE));
    // As a String, Integer.MIN_VALUE reads "0N".
    assertEquals("0N", ReturnPreparer.prepareReturn(String.class, Integer.MIN_VALUE));
  }

  @Test
  public void unconvertibleValuesNameBothTypes() {
    ConversionException pe = assertThrows(ParameterException.class,
        () -> ParameterPreparer.prepareParameters(new Class[] {int[].class}, new Object[] {"x"}));
    assertTrue(pe.getMessage().contains("unable to convert <x> of type <java.lang.String> to type <[I>"), pe.getMessage());

    ConversionException re = assertThrows(ReturnException.class, () -> ReturnPreparer.prepareReturn(long.class, "1.5"));
    assertTrue(re.getMessage().contains("unable to convert <1.5> of type <java.lang.String> to type <long>"), re.getMessage());

    // A primitive return whose value converts to null is refused too.
    assertThrows(ReturnException.class, () -> ReturnPreparer.prepareReturn(int.class, dict()));
  }

  @Test
  public void beanArrayTakesScalarAndNullColumns() throws Exception {
    Bean[] rows = (Bean[]) ReturnPreparer.prepareReturn(Bean[].class,
        dict(e("a", 6), e("b", new int[] {7, 8}), e("c", null)));
    assertEquals(2, rows.length);
    for (int i = 0; i < 2; i++) {
      assertEquals(6, prop(rows[i], "getA"));
      assertEquals(7 + i, prop(rows[i], "getB"));
      assertNull(prop(rows[i], "getC"));
    }
    // Columns of lengths 2 and 3 cannot form rows and are refused.
    assertThrows(ReturnException.class, () -> ReturnPreparer.prepareReturn(Bean[].class,
        dict(e("a", new int[] {1, 2}), e("b", new int[] {7, 8, 9}))));
  }

  @Test
  public void beanArraySkipsAColumnWithoutSetter() {
    Tag[] tags = (Tag[]) ReturnPreparer.prepareReturn(Tag[].class,
        dict(e("size", new int[] {7, 8}), e("name", new String[] {"x", "y"})));
    assertEquals("y", tags[1].getName());
  }

  @Test
  public void interfaceWithASharedOrRedeclaredParentPropertyBecomesABean() {
    // Both becomes a working object even though a is declared in Base and again in Right.
    Both b = (Both) ReturnPreparer.prepareReturn(Both.class, dict(e("a", 4), e("b", "s")));
    assertEquals(4, b.getA());
    assertEquals("s", b.getB());
  }

  @Test
  public void beanWhosePropertyFailsIsRefused() {
    // One property that cannot convert, "x" for the int age, makes the whole conversion fail.
    assertThrows(ReturnException.class,
        () -> ReturnPreparer.prepareReturn(Person.class, dict(e("name", "Bo"), e("age", "x"))));
  }
}
