/*
 * Checks one behaviour of each utility class in com.torneno.util and nearby packages: type
 * guessing, typed properties, cached and object-store-backed file access, CSV and DOM handling,
 * date and time conversions, session time zones, lazy references, bean property descriptors, and
 * locale and time-zone lookups. Tests that touch files work in a JUnit temporary directory, and
 * the one that sets the process-wide AeHome restores the previous value in finally.
 */
package com.torneno.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.appian.objects.ObjectStoreClient;
import com.appian.objects.UploadObject;
import com.torneno.i18n.LocaleRepository;
import com.torneno.kougar.driver.AeHome;
import com.torneno.kougar.mapper.Transient;
import com.torneno.objectstorage.ObjectStorageClientManager;
import com.torneno.objectstorage.ObjectStoragePrometheusMetrics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Time;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.xml.xpath.XPathConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** One test per utilities job (U1..U12 of jobs.md). */
class UtilJobsTest {

  @Test
  void u1BestFitType() {
    assertEquals(Boolean.TRUE, AppianBeanUtils.convertToBestFitType("TRUE"));
    // An integer string becomes a Long when converted, even though bestFitType with true below
    // reports a smaller type.
    assertEquals(42L, AppianBeanUtils.convertToBestFitType("42"));
    // With true, the smallest integer type that holds the value is picked: 42 fits a Byte.
    assertEquals(Byte.class, AppianBeanUtils.bestFitType("42", true));
    assertEquals(Double.class, AppianBeanUtils.bestFitType("4.5"));
    // A second decimal point makes the text no number at all, so it stays a String.
    assertEquals(String.class, AppianBeanUtils.bestFitType("4.5.6"));
  }

  @Test
  void u2TypedPropertiesFromClasspath() {
    // Loaded from the classpath by base name; defaults are returned for keys that give no usable
    // value.
    AppianProperties p = AppianProperties.getProperties("com.torneno.util.utiljobs");
    assertEquals(7, p.getInteger("count"));
    assertTrue(p.getBoolean("on"));
    assertEquals(3, p.getInteger("bad", 3));
    assertEquals("d", p.getString("none", "d"));
  }

  @Test
  void u3CachedFileSeesChangeInObjectStore(@TempDir Path tmp) throws Exception {
    // toRealPath resolves symbolic links in the temporary path, so the prefix built below matches
    // the paths the facade writes.
    Path home = tmp.toRealPath();
    File oldHome = AeHome.getAeHome();
    AeHome.setAeHome(home.toFile());
    try {
      ObjectStoreClient store = new ObjectStoreClient(home.resolve("store"));
      ObjectStorageClientManager manager = new ObjectStorageClientManager(store, true);
      // The prefix drops the leading slash, e.g. "/tmp/x" gives "tmp/x/_admin"; the same prefix is
      // used for writing and reading.
      String prefix = home.toString().substring(1) + "/_admin";
      CachingTextFileFacade facade = new CachingTextFileFacade(() -> manager, 10, 100000L, 60L, prefix, prefix);
      // The reads counter is shared by the whole process, so the test records its value first and
      // later checks the change, not the total.
      double reads = ObjectStoragePrometheusMetrics.READS_COUNTER.labels("MINI_WEBSITES").get();

      // One store writes both a disk copy under _admin and an object under store.
      facade.storeFile("/mini/T/index.html", "v1");
      Path disk = home.resolve("_admin/mini/T/index.html");
      Path object = home.resolve("store/mini/T/index.html");
      assertEquals("v1", Files.readString(disk));
      assertEquals("v1", Files.readString(object));
      assertEquals("v1", facade.fetchFile("/mini/T/index.html"));

      // another writer changes the object a few seconds later
      store.putObject("mini/T/index.html", new UploadObject(new ByteArrayInputStream("v2".getBytes(UTF_8))));
      // The object's time is moved 5 seconds ahead so it counts as newer than the cached and disk
      // copies.
      Files.setLastModifiedTime(object, FileTime.fromMillis(System.currentTimeMillis() + 5000));
      assertEquals("v2", facade.fetchFile("/mini/T/index.html"));
      // Fetching the changed object counts exactly one object-store read under MINI_WEBSITES.
      assertEquals(reads + 1, ObjectStoragePrometheusMetrics.READS_COUNTER.labels("MINI_WEBSITES").get());

      facade.removeFile("/mini/T/index.html");
      assertFalse(Files.exists(disk));
    } finally {
      AeHome.setAeHome(oldHome);
    }
  }

  @Test
  void u4FileSystemAccessorOnDisk(@TempDir Path tmp) throws Exception {
    FileSystemAccessor fs = new FileSystemAccessor();
    String name = tmp.resolve("a/b.txt").toString();
    // A non-ASCII character checks that content round-trips through the file's encoding.
    assertEquals("h\u00e9", fs.writeFile(name, "h\u00e9").getContents());
    FileSystemAccessor.FileContents read = fs.readFile(name);
    assertEquals("h\u00e9", read.getContents());
    assertEquals(read.getLastModified(), fs.getFileLastModified(name).getTime());
    assertTrue(read.getLastModified() > 0);
    fs.deleteFileFromFilesystem(name);
    assertFalse(new File(name).exists());

    // No client manager; writes use prefix "w", reads and deletes use "r".
    FileSystemAccessor prefixed = new FileSystemAccessor(null, "w", "r");
    assertEquals("/w/x", prefixed.createWritePath("/x"));
    assertEquals("/r/x", prefixed.createReadPath("/x"));
    assertEquals("/r/x", prefixed.createDeletePath("/x"));
    // A path carrying the write prefix is mapped to the read prefix, while any other prefix, such
    // as "/q/x", is left unchanged.
    assertEquals("/r/x", prefixed.createKeyFromFixedPath("/w/x"));
    assertEquals("/q/x", prefixed.createKeyFromFixedPath("/q/x"));
  }

  @Test
  void u5CsvParse() {
    // Spaces outside quotes are trimmed, and a quoted field keeps its comma.
    assertArrayEquals(new String[] {"a", "b,c", "d"}, CsvParser.parse("a,  \"b,c\" , d  "));
    // Inside quotes, a backslash escapes a quote character.
    assertArrayEquals(new String[] {"say \"hi\""}, CsvParser.parse("\"say \\\"hi\\\"\""));
    // An unterminated quote is an error, not a field that runs to the end of the line.
    assertThrows(IllegalArgumentException.class, () -> CsvParser.parse("a,\"b"));
    // A trailing comma gives an empty last field.
    assertArrayEquals(new String[] {"a", ""}, CsvParser.parse("a,"));
  }

  @Test
  void u6DomParseFindSerialiseXpath() throws Exception {
    Node root = DOMUtils.parse("<r a=\"5\"><p>one<![CDATA[two]]>three</p><q>x</q></r>");
    assertEquals(5L, DOMUtils.findAttributeLong(root, "a"));
    Node p = DOMUtils.findFirstChildNamed(root, "p");
    // p starts with three children (text, CDATA, text); replacing leaves a single text child.
    DOMUtils.replaceValue(p, Node.TEXT_NODE, "NEW");
    assertEquals(1, p.getChildNodes().getLength());
    assertEquals("NEW", DOMUtils.getValue(p));
    Node q = DOMUtils.parse("<q/>");
    // q has no children, so replaceValue has to add a text node instead of replacing one.
    DOMUtils.replaceValue(q, Node.TEXT_NODE, "NEW");
    assertEquals("NEW", DOMUtils.getValue(q));
    assertEquals("x", DOMUtils.evaluateXpathQuery(root.getOwnerDocument(), "/r/q", XPathConstants.STRING));
    assertTrue(DOMUtils.toString(root).contains("<p>NEW</p><q>x</q>"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtils.serialize((Element) root, out);
    // The serialized bytes are parsed again as UTF-8 to show the output is well-formed XML.
    assertEquals("x", DOMUtils.getFirstChildStringValue(DOMUtils.parse(out.toString("UTF-8")), "q"));
    assertEquals("r", DOMUtils.parseDOM3Document("<r/>").getDocumentElement().getNodeName());
  }

  @Test
  void u7DateTimeRoundTrips() {
    // The 120 ms part checks that millisecond precision survives the round trip.
    long ms = 1_700_000_000_120L;
    assertEquals(ms, DateTimeUtils.toJavaTimestamp(DateTimeUtils.toKTimestamp(ms)));
    // K_EPOCH_DATE is in days since the Java epoch, so it maps to K date 0, and one millisecond
    // earlier already falls on day -1.
    assertEquals(0, DateTimeUtils.toKDate(new java.sql.Date(DateTimeUtils.K_EPOCH_DATE * DateTimeUtils.MILLIS_PER_DAY)));
    assertEquals(-1, DateTimeUtils.toKDate(new java.sql.Date(DateTimeUtils.K_EPOCH_DATE * DateTimeUtils.MILLIS_PER_DAY - 1)));
    // Only the time of day is kept: 5 days plus one hour gives 3,600,000 ms.
    assertEquals(3_600_000, DateTimeUtils.toKTime(new Time(5 * DateTimeUtils.MILLIS_PER_DAY + 3_600_000)));
    java.sql.Date day = new java.sql.Date(19_000L * DateTimeUtils.MILLIS_PER_DAY);
    TimeZone ny = TimeZone.getTimeZone("America/New_York");
    assertEquals(day, DateTimeUtils.toDate(DateTimeUtils.toDateTime(day, ny), ny));
    // The integer timestamp counts seconds from the K epoch: an instant 299,999,998 seconds before
    // it gives -299,999,998.
    assertEquals(-299_999_998, DateTimeUtils.toKIntegerTimestamp(DateTimeUtils.toKTimestamp(
        (DateTimeUtils.K_EPOCH_DATE * 86_400L - 299_999_998) * 1000)));
  }

  @Test
  void u8SessionTimeZone() {
    TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
    // The session answers every call the same way and returns Paris only when the first argument
    // is JSTL's time-zone key with the ".session" suffix.
    HttpSession session = proxy(HttpSession.class,
        args -> (Config.FMT_TIME_ZONE + ".session").equals(args[0]) ? paris : null);
    assertEquals(paris, HttpTimeZoneUtils.getCurrentTimeZone(proxy(HttpServletRequest.class, args -> session)));
    // A request that yields no session gives no time zone rather than a default.
    assertNull(HttpTimeZoneUtils.getCurrentTimeZone(proxy(HttpServletRequest.class, args -> null)));
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, java.util.function.Function<Object[], Object> answer) {
    // Every method of the proxy returns answer applied to its arguments; Java passes a null array
    // for methods without arguments.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(a));
  }

  @Test
  void u9LazyReferences() {
    AtomicInteger calls = new AtomicInteger();
    LazyReference<String> lazy = new LazyReference<>(() -> "v" + calls.incrementAndGet());
    // The supplier runs once, so the second get still gives "v1".
    assertEquals("v1", lazy.get());
    assertEquals("v1", lazy.get());
    LazyFinalReference<String> once = new LazyFinalReference<>();
    assertFalse(once.get().isPresent());
    once.initialize("a");
    assertEquals("a", once.get().get());
    // A LazyFinalReference can be set once; a second initialize fails even with a different value.
    assertThrows(IllegalStateException.class, () -> once.initialize("b"));
  }

  public static class Bean {
    public static final boolean c$TRANSIENT = true;
    public int getA() { return 0; }
    public void setA(int a) { }
    @Transient public int getB() { return 0; }
    public int getC() { return 0; }
  }

  @Test
  void u10PropertyDescriptorsWithoutTransient() throws Exception {
    AppianPropertyDescriptor[] pds = PropertyDescriptorStore.getPropertyDescriptors(Bean.class);
    // Only a survives: b and c are transient, and no other getters exist.
    assertEquals(Arrays.asList("a"), Arrays.stream(pds).map(AppianPropertyDescriptor::getName).toList());
    AppianPropertyDescriptor a = PropertyDescriptorStore.getPropertyDescriptor(Bean.class, "a");
    assertEquals("setA", a.getCachedWriteMethod().getName());
    assertEquals(int.class, a.getCachedPropertyType());
  }

  @Test
  void u11IcuTimeZoneById() {
    assertEquals("America/New_York", TimeZoneUtilsICU.getTimeZoneOrGMT("America/New_York").getID());
    assertEquals("GMT", TimeZoneUtilsICU.GMT.getID());
    // A null id falls back to GMT, with a raw offset of 0.
    com.ibm.icu.util.TimeZone none = TimeZoneUtilsICU.getTimeZoneOrGMT(null);
    assertEquals(0, none.getRawOffset());
    // An empty id gives the very same GMT instance as null.
    assertSame(none, TimeZoneUtilsICU.getTimeZoneOrGMT(""));
  }

  @Test
  void u12LocaleAndTimeZoneIds() {
    assertEquals("en_US", LocaleRepository.getLocaleId(Locale.US));
    assertEquals(Locale.US, LocaleRepository.getLocale("en_US"));
    assertNull(LocaleRepository.getLocaleId(null));
    // An empty locale id gives null rather than the root locale.
    assertNull(LocaleRepository.getLocale(""));
    assertEquals("Europe/Paris", ImmutableTimeZone.getTimeZoneId(ImmutableTimeZone.getTimeZone("Europe/Paris")));
    // An unknown id falls back to GMT.
    assertEquals("GMT", ImmutableTimeZone.getTimeZone("No/Such").getID());
    // Each lookup returns a new object, even for the same id.
    assertNotSame(ImmutableTimeZone.getTimeZone("UTC"), ImmutableTimeZone.getTimeZone("UTC"));
  }
}
