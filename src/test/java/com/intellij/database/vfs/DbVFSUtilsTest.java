package com.intellij.database.vfs;

import static com.intellij.database.vfs.DbVFSUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.*;
import com.intellij.database.model.DasObject;
import com.intellij.openapi.project.*;
import com.intellij.openapi.vfs.*;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class DbVFSUtilsTest {
  static final String SR = "scratch.root.path", FL = "database.consoles.eviction", R = "s/consoles/";
  @TempDir Path d;
  String oldR, oldF, u;
  Project p;
  LocalDataSource ds = new LocalDataSource("m", Dbms.MONGO), o = new LocalDataSource("o", Dbms.UNKNOWN);

  @BeforeEach
  void open() {
    oldR = System.getProperty(SR);
    oldF = System.getProperty(FL);
    System.setProperty(SR, d.resolve("s").toString());
    p = ProjectManager.INSTANCE.openProject(d.resolve("p"));
    DataSourceStorage.getInstance(p).addDataSource(ds);
    DataSourceStorage.getInstance(p).addDataSource(o);
    u = ds.getUniqueId();
  }

  @AfterEach
  void close() {
    ProjectManager.INSTANCE.closeProject(p);
    prop(SR, oldR);
    prop(FL, oldF);
  }

  static void prop(String k, String v) {
    if (v == null) System.clearProperty(k); else System.setProperty(k, v);
  }

  VirtualFile f(String rel) throws Exception {
    Path x = d.resolve(rel);
    Files.createDirectories(rel.endsWith("/") ? x : x.getParent());
    if (!Files.exists(x)) Files.createFile(x);
    return LocalFileSystem.getInstance().findFileByNioFile(x);
  }

  @Test
  void consoleAndQueryFile() throws Exception {
    VirtualFile c = f(R + u + "/q.sql");
    assertSame(ds, getDataSource(p, c).getDelegate());
    assertTrue(isMongo(p, c) && isConsoleFile(c) && isAssociatedWithDataSource(c, p));
    DbVFSUtils s = getInstance();
    VirtualFile q = s.getQueryVirtualFile(p, ds);
    assertEquals(d.resolve("p/queries/Query.sql").toString(), q.getPath());
    assertSame(q, s.getQueryVirtualFile(p, ds));
    assertTrue(s.isJSAttachedToMongo(p, q) && s.isStoredInQueryFolder(q, p));
    VirtualFile k = s.getConsoleVirtualFile(ds);
    assertSame(c.getParent(), k.getParent());
    assertEquals(u, getDataSourceId(k));
  }

  @Test
  void dataSourceId() throws Exception {
    VirtualFile x = f("p/" + u + "/q.sql");
    assertNull(getDataSourceId(x));
    assertFalse(isConsoleFile(x) || isMongo(p, x) || isAssociatedWithDataSource(x, p));
    assertNull(getDataSourceId(f(R)));
    assertEquals("ab", getDataSourceId(f(R + "ab/x/y.sql")));
    assertEquals("a.b", getDataSourceId(f(R + "a.b/y.sql")));
    assertEquals("c.d", getDataSourceId(f(R + "c.d.sql")));
    assertEquals(u, getDataSourceId(f(R + u + "_1.sql")));
    assertTrue(isMongo(p, f(R + u + "_12873/q.sql")));
    assertFalse(isMongo(p, f(R + o.getUniqueId() + "/q.sql")));
  }

  @Test
  void queryRules() throws Exception {
    DbVFSUtils s = getInstance();
    VirtualFile q = s.getQueryVirtualFile(p, o), x = f("p/queries2/Query.sql");
    assertFalse(s.isJSAttachedToMongo(p, q) || s.isJSAttachedToMongo(p, x) || s.isStoredInQueryFolder(x, p));
    assertTrue(s.isStoredInQueryFolder(f("p/queries/a/b.sql"), p));
  }

  @Test
  void associationAndFlag() throws Exception {
    VirtualFile c = f(R + u + "/q.sql"), s = f("p/_src_/v/t.sql"), e = new DatabaseElementVirtualFileImpl((DasObject)
      Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DasObject.class}, (a, m, b) -> null));
    assertTrue(isAssociatedWithDataSourceAndSchema(s) && isAssociatedWithDataSourceAndSchema(e) && isAssociatedWithDataSource(s, p));
    assertFalse(isAssociatedWithDataSourceAndSchema(c) || isAssociatedWithDataSource(f("p/_src_.sql"), p));
    System.setProperty(FL, "true");
    assertFalse(isConsoleFile(c) || isAssociatedWithDataSource(c) || isAssociatedWithDataSource(c, p) || isAssociatedWithDataSource(s, p));
    assertTrue(isAssociatedWithDataSource(s) && isMongo(p, c));
  }
}
