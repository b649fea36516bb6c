/*
 * Links virtual files to database data sources, mainly files under the database console scratch
 * root. Abstract lookups are implemented by the application service that getInstance returns. The
 * static helpers chain together: getDataSourceRoot climbs from a file to the entry just below the
 * console root, getDataSourceId cuts that entry's name to at most 36 characters, and getDataSource
 * resolves that id through DbPsiFacade. The console checks answer false whenever the console
 * migration flag is on.
 */
package com.intellij.database.vfs;

import com.intellij.database.console.ConsolesMigrationManagerKt;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.srcStorage.DbSrcUtilsCore;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DbVFSUtils {
  /**
   * @deprecated since 2025.3
   */
  @Deprecated(since = "2025.3", forRemoval = true)
  public abstract @Nullable VirtualFile getConsoleVirtualFile(@NotNull DasDataSource dataSource);

  public abstract @Nullable VirtualFile getQueryVirtualFile(@NotNull Project project, @NotNull LocalDataSource dataSource);

  public abstract boolean isJSAttachedToMongo(@NotNull Project project, @NotNull VirtualFile file);

  public abstract boolean isStoredInQueryFolder(@NotNull VirtualFile file, @NotNull Project project);

  /**
   * Looks up the application-level service registered for DbVFSUtils, so callers reach the
   * abstract members through it.
   */
  public static DbVFSUtils getInstance() {
    return ApplicationManager.getApplication().getService(DbVFSUtils.class);
  }

  public static boolean isConsoleFile(@Nullable VirtualFile file) {
    if (file == null) return false;
    // Console files are recognised by their scratch root type only while the migration flag is
    // off.
    if (!ConsolesMigrationManagerKt.isConsoleMigrationFlagEnabled()) {
      return ScratchFileService.findRootType(file) instanceof DbConsoleRootTypeCore;
    }
    else {
      return false;
    }
  }

  // Walks up while inside the console root; returns the directory just below the root, or null if the file isn't under it
  public static @Nullable VirtualFile getDataSourceRoot(@NotNull VirtualFile virtualFile) {
    ScratchFileService service = ScratchFileService.getInstance();
    // top trails parent by one step, so when the loop ends it holds the entry two levels below the
    // first ancestor outside the console root type.
    VirtualFile file = virtualFile, parent = null, top = null;
    while (file != null && service.getRootType(file) instanceof DbConsoleRootTypeCore) {
      top = parent;
      parent = file;
      file = file.getParent();
    }
    // A null file means the walk ran past the filesystem top without leaving the console root
    // type, so no data source root exists.
    return file == null ? null : top;
  }

  public static @Nullable DbDataSource getDataSource(@NotNull Project project, @NotNull VirtualFile original) {
    String uuid = getDataSourceId(original);
    // A file with no data source id skips the facade lookup and yields null.
    return uuid == null ? null : DbPsiFacade.getInstance(project).findDataSource(uuid);
  }

  public static @Nullable String getDataSourceId(@NotNull VirtualFile original) {
    VirtualFile rootDir = getDataSourceRoot(original);
    if (rootDir == null) return null;
    // Files drop their extension, so "abc.sql" gives "abc", while directories keep their full
    // name.
    String name = rootDir.isDirectory() ? rootDir.getName() : rootDir.getNameWithoutExtension();
    // A 38-character name keeps its first 36 characters, and a 10-character name is returned
    // whole.
    return name.substring(0, Math.min(36, name.length())); // return only uuid, not uuid_1287319781
  }


  /** @deprecated */
  @Deprecated(forRemoval = true)
  public static boolean isMongo(@NotNull Project project, @NotNull VirtualFile file) {
    DbDataSource dataSource = getDataSource(project, file);
    return dataSource != null && dataSource.getDbms().isMongo();
  }

  /** @deprecated */
  @Deprecated(forRemoval = true)
  public static boolean isAssociatedWithDataSource(@NotNull VirtualFile file) {
    return isConsoleFile(file) || isAssociatedWithDataSourceAndSchema(file);
  }

  public static boolean isAssociatedWithDataSource(@NotNull VirtualFile file, @NotNull Project project) {
    if (!ConsolesMigrationManagerKt.isConsoleMigrationFlagEnabled()) {
      return isConsoleFile(file) || isAssociatedWithDataSourceAndSchema(file);
    }
    else {
      return false;
    }
  }

  public static boolean isAssociatedWithDataSourceAndSchema(@NotNull VirtualFile file) {
    // True for database source files or for virtual files of type DatabaseElementVirtualFileImpl.
    return DbSrcUtilsCore.isDbSrcFile(file) || file instanceof DatabaseElementVirtualFileImpl;
  }
}
