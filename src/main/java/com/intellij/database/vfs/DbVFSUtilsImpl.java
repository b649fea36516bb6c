/*
 * Finds or creates the files behind data sources: a console under the consoles scratch root, and
 * query files in the project's queries directory. It also answers questions about files through
 * the per-file mappings. Each file is created on disk first, along with any missing directories,
 * and only then looked up in the local file system. An I/O failure gives null instead of an
 * exception.
 */
package com.intellij.database.vfs;

import com.intellij.database.console.DataSourcePerFileMappings;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.settings.QueryFileSettings;
import com.intellij.ide.scratch.RootType;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The application service behind {@link DbVFSUtils#getInstance()}, registered in plugin.xml. */
public class DbVFSUtilsImpl extends DbVFSUtils {
  private static final String CONSOLE_FILE_NAME = "console.sql";

  @Override
  public @Nullable VirtualFile getConsoleVirtualFile(@NotNull DasDataSource dataSource) {
    // Each data source gets its own directory, named by its unique id, which holds a single
    // console.sql.
    String root = ScratchFileService.getInstance().getRootPath(RootType.findByClass(DbConsoleRootTypeCore.class));
    return findOrCreate(Path.of(root, dataSource.getUniqueId(), CONSOLE_FILE_NAME));
  }

  @Override
  public @Nullable VirtualFile getQueryVirtualFile(@NotNull Project project, @NotNull LocalDataSource dataSource) {
    Path directory = QueryFileSettings.getInstance(project).getQueriesDirectory();
    if (directory == null) return null;
    DataSourcePerFileMappings mappings = DataSourcePerFileMappings.getInstance(project);
    String name = QueryFileSettings.getDefaultNameForQueryFile(project, dataSource.getName()), id = dataSource.getUniqueId();
    VirtualFile file = findOrCreate(directory.resolve(name + ".sql"));
    // a file attached to another data source is left to it: the first <name>_<i>.sql that is free or ours is taken
    for (int i = 1; file != null && !Objects.requireNonNullElse(mappings.getDataSourceId(file), id).equals(id); i++) {
      // With name db, where db.sql and db_1.sql are attached elsewhere and db_2.sql is unattached,
      // the loop takes db_2.sql. Every candidate it tries is created on disk, and an I/O failure
      // ends the loop with null.
      file = findOrCreate(directory.resolve(name + "_" + i + ".sql"));
    }
    // Attaching publishes on the mappings topic even when the file was already attached to this
    // source.
    if (file != null) mappings.attachDataSource(file, dataSource);
    return file;
  }

  @Override
  public boolean isJSAttachedToMongo(@NotNull Project project, @NotNull VirtualFile file) {
    String dataSourceId = DataSourcePerFileMappings.getInstance(project).getDataSourceId(file);
    // An id that no stored data source has gives false.
    DbDataSource dataSource = dataSourceId == null ? null : DbPsiFacade.getInstance(project).findDataSource(dataSourceId);
    return dataSource != null && dataSource.getDbms().isMongo();
  }

  @Override
  public boolean isStoredInQueryFolder(@NotNull VirtualFile file, @NotNull Project project) {
    Path directory = QueryFileSettings.getInstance(project).getQueriesDirectory();
    // Path.startsWith compares whole path components, so a sibling directory whose name merely
    // begins with the queries directory's name does not count as inside it.
    return directory != null && Path.of(file.getPath()).startsWith(directory);
  }

  private static @Nullable VirtualFile findOrCreate(@NotNull Path path) {
    try {
      // The parent directories are created first, because createFile fails when they are missing.
      Files.createDirectories(path.getParent());
      if (!Files.exists(path)) Files.createFile(path);
    }
    catch (IOException e) {
      return null;
    }
    // The lookup runs only after the file exists; it gives null if the local file system does not
    // find the file.
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }
}
