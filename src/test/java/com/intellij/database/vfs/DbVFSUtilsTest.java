/*
 * Tests how `DbVFSUtils` ties files to data sources in a project holding one Mongo data source and
 * one of unknown DBMS. Consoles live under scratches/consoles/<data source id> and query files
 * under project/queries. Before each test, the scratch root is pointed into the temporary
 * directory and a fresh project is opened. The two system properties it touches are saved first
 * and restored afterwards, so a flag set in one test doesn't leak into the next.
 */
package com.intellij.database.vfs;

import static com.intellij.database.vfs.DbVFSUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.database.Dbms;
import com.intellij.database.console.DataSourcePerFileMappings;
import com.intellij.database.dataSource.*;
import com.intellij.database.model.DasObject;
import com.intellij.openapi.project.*;
import com.intellij.openapi.vfs.*;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class DbVFSUtilsTest {
  /**
   * `CONSOLES` is relative to the test directory and matches the scratch root set before each
   * test.
   */
  static final String SCRATCH_ROOT = "scratch.root.path", EVICTION_FLAG = "database.consoles.eviction", CONSOLES = "scratches/consoles/";
  @TempDir Path dir;
  String oldScratchRoot, oldEvictionFlag, mongoId;
  Project project;
  LocalDataSource mongo = new LocalDataSource("mongo", Dbms.MONGO), other = new LocalDataSource("other", Dbms.UNKNOWN);

  @BeforeEach
  void openProject() {
    oldScratchRoot = System.getProperty(SCRATCH_ROOT);
    oldEvictionFlag = System.getProperty(EVICTION_FLAG);
    System.setProperty(SCRATCH_ROOT, dir.resolve("scratches").toString());
    project = ProjectManager.INSTANCE.openProject(dir.resolve("project"));
    DataSourceStorage.getInstance(project).addDataSource(mongo);
    DataSourceStorage.getInstance(project).addDataSource(other);
    mongoId = mongo.getUniqueId();
  }

  @AfterEach
  void closeProject() {
    ProjectManager.INSTANCE.closeProject(project);
    restoreProperty(SCRATCH_ROOT, oldScratchRoot);
    restoreProperty(EVICTION_FLAG, oldEvictionFlag);
  }

  /**
   * A null saved value means the property was absent, so it is cleared rather than set.
   */
  static void restoreProperty(String key, String value) {
    if (value == null) System.clearProperty(key); else System.setProperty(key, value);
  }

  /** The file (or, for a path ending in '/', the directory) under the test directory, created if missing. */
  VirtualFile file(String relativePath) throws Exception {
    Path path = dir.resolve(relativePath);
    // For a path ending in "/", the directory now exists, so the next line creates no file.
    Files.createDirectories(relativePath.endsWith("/") ? path : path.getParent());
    if (!Files.exists(path)) Files.createFile(path);
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }

  @Test
  void consoleAndQueryFileOfDataSource() throws Exception {
    VirtualFile console = file(CONSOLES + mongoId + "/q.sql");
    assertSame(mongo, getDataSource(project, console).getDelegate());
    assertTrue(isMongo(project, console));
    assertTrue(isConsoleFile(console));
    assertTrue(isAssociatedWithDataSource(console, project));
    DbVFSUtils utils = getInstance();
    VirtualFile queryFile = utils.getQueryVirtualFile(project, mongo);
    // The first query file for a data source is "Query.sql" in the project's queries folder;
    // asking again returns the same instance.
    assertEquals(dir.resolve("project/queries/Query.sql").toString(), queryFile.getPath());
    assertSame(queryFile, utils.getQueryVirtualFile(project, mongo));
    assertTrue(utils.isJSAttachedToMongo(project, queryFile));
    assertTrue(utils.isStoredInQueryFolder(queryFile, project));
    VirtualFile newConsole = utils.getConsoleVirtualFile(mongo);
    // A new console goes into the same per-data-source directory as the existing one, and its id
    // is read back from that path.
    assertSame(console.getParent(), newConsole.getParent());
    assertEquals(mongoId, getDataSourceId(newConsole));
  }

  @Test
  void queryFileOfEachDataSourceIsItsOwn() {
    DbVFSUtils utils = getInstance();
    DataSourcePerFileMappings mappings = DataSourcePerFileMappings.getInstance(project);
    VirtualFile mongoFile = utils.getQueryVirtualFile(project, mongo), otherFile = utils.getQueryVirtualFile(project, other);
    // Each data source gets its own query file, mapped to its own id.
    assertNotEquals(mongoFile, otherFile);
    assertEquals(mongoId, mappings.getDataSourceId(mongoFile));
    assertEquals(other.getUniqueId(), mappings.getDataSourceId(otherFile));
    assertSame(otherFile, utils.getQueryVirtualFile(project, other));
  }

  @Test
  void dataSourceIdFromConsolePath() throws Exception {
    // An id is read only from paths under the consoles directory; the directory itself yields
    // none.
    VirtualFile outside = file("project/" + mongoId + "/q.sql");
    assertNull(getDataSourceId(outside));
    assertFalse(isConsoleFile(outside));
    assertFalse(isMongo(project, outside));
    assertFalse(isAssociatedWithDataSource(outside, project));
    assertNull(getDataSourceId(file(CONSOLES)));
    // The id comes from the first directory under consoles, or else from the file name without its
    // extension. A trailing "_<number>" is stripped, as in "<id>_1.sql" or "<id>_12873/".
    assertEquals("ab", getDataSourceId(file(CONSOLES + "ab/x/y.sql")));
    assertEquals("a.b", getDataSourceId(file(CONSOLES + "a.b/y.sql")));
    assertEquals("c.d", getDataSourceId(file(CONSOLES + "c.d.sql")));
    assertEquals(mongoId, getDataSourceId(file(CONSOLES + mongoId + "_1.sql")));
    assertTrue(isMongo(project, file(CONSOLES + mongoId + "_12873/q.sql")));
    assertFalse(isMongo(project, file(CONSOLES + other.getUniqueId() + "/q.sql")));
  }

  @Test
  void queryFolderAndMongoAttachment() throws Exception {
    DbVFSUtils utils = getInstance();
    // "queries2" is not the query folder despite sharing the prefix, while nested folders under
    // "queries" are.
    VirtualFile queryFile = utils.getQueryVirtualFile(project, other), outside = file("project/queries2/Query.sql");
    assertFalse(utils.isJSAttachedToMongo(project, queryFile));
    assertFalse(utils.isJSAttachedToMongo(project, outside));
    assertFalse(utils.isStoredInQueryFolder(outside, project));
    assertTrue(utils.isStoredInQueryFolder(file("project/queries/a/b.sql"), project));
  }

  @Test
  void associationWithSourcesAndEvictionFlag() throws Exception {
    VirtualFile console = file(CONSOLES + mongoId + "/q.sql"), source = file("project/_src_/v/t.sql");
    // A proxy `DasObject` whose every method returns null is enough for the element file to count
    // as tied to a data source and schema.
    VirtualFile element = new DatabaseElementVirtualFileImpl((DasObject)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[]{DasObject.class}, (proxy, method, arguments) -> null));
    assertTrue(isAssociatedWithDataSourceAndSchema(source));
    assertTrue(isAssociatedWithDataSourceAndSchema(element));
    assertTrue(isAssociatedWithDataSource(source, project));
    assertFalse(isAssociatedWithDataSourceAndSchema(console));
    assertFalse(isAssociatedWithDataSource(file("project/_src_.sql"), project));
    // With the eviction flag on, console files no longer count as consoles or as associated. A
    // "_src_" file loses its project-scoped association but keeps the one-argument one, and
    // `isMongo` still resolves the console's data source.
    System.setProperty(EVICTION_FLAG, "true");
    assertFalse(isConsoleFile(console));
    assertFalse(isAssociatedWithDataSource(console));
    assertFalse(isAssociatedWithDataSource(console, project));
    assertFalse(isAssociatedWithDataSource(source, project));
    assertTrue(isAssociatedWithDataSource(source));
    assertTrue(isMongo(project, console));
  }
}
