/*
 * Keeps per-project settings for SQL query files in the workspace file: the directory for new
 * query files, the file name template, whether data source names show in tabs, and whether the
 * user was asked to attach the project directory. Getters fall back to computed defaults when
 * stored values are null, and setters validate their input and store a default when it is invalid.
 * The template may contain a data source placeholder, which helper functions replace with a
 * cleaned-up data source name. A path macro filter stops path macros from being applied to the
 * stored template option.
 */
package com.intellij.database.settings

import com.intellij.database.settings.QueryFileSettings.Companion.STORAGE_NAME
import com.intellij.openapi.application.PathMacroFilter
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.project.Project
import com.intellij.project.ProjectStoreOwner
import com.intellij.project.stateStore
import com.intellij.util.PathUtilRt
import com.intellij.util.PlatformUtils
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import org.jdom.Attribute
import org.jdom.Element
import org.jetbrains.annotations.ApiStatus

@State(name = STORAGE_NAME, storages = [Storage(StoragePathMacros.PRODUCT_WORKSPACE_FILE)])
@Service(Service.Level.PROJECT)
class QueryFileSettings(val project: Project, val scope: CoroutineScope) : PersistentStateComponent<QueryFileSettings.Companion.QueryFileSettingsState> {

  companion object {
    /**
     * Name of the data source will be used instead of this value during creating new query files
     */
    @ApiStatus.Internal
    const val DATASOURCE_VARIABLE = "\$DATA_SOURCE$"

    private const val STORAGE_NAME = "QueryFileSettings"

    private const val DEFAULT_TEMPLATE_NAME = "Query"
    private const val DEFAULT_DIRECTORY_NAME = "queries"

    @JvmStatic
    fun getInstance(project: Project) : QueryFileSettings = project.getService(QueryFileSettings::class.java)

    @JvmStatic
    @ApiStatus.Internal
    fun getValidPathOrNull(path: Path?) : Path? = path?.let {
      // Any exception thrown while normalizing or making the path absolute becomes null instead of
      // propagating.
      runCatching {
        path.normalize().toAbsolutePath()
      }.getOrNull()
    }

    @JvmStatic
    @ApiStatus.Internal
    fun getValidFileNameOrNull(fileName: String?) : String? {
      val result = fileName?.trim()
      return result?.takeIf {
        // The placeholder is replaced with a sample name and ".sql" is appended, so the name is
        // checked as it would look after substitution; for example "Query" is checked as
        // "Query.sql".
        result.isNotEmpty() && PathUtilRt.isValidFileName(result.replace(DATASOURCE_VARIABLE, "data_source_name") + ".sql", true)
      }
    }

    @JvmStatic
    @ApiStatus.Internal
    fun getDefaultNameForQueryFile(project: Project, dataSourceName: String): String {
      // Falls back to the "Query" template when none is stored.
      return getInstance(project).fileNameTemplate.getNameForQueryFile(dataSourceName)
    }

    @JvmStatic
    @ApiStatus.Internal
    fun String.getNameForQueryFile(dataSourceName: String) : String {
      val preparedName = prepareForUseInFileName(dataSourceName)
      return replace(DATASOURCE_VARIABLE, preparedName)
    }

    @JvmStatic
    @ApiStatus.Internal
    fun getDefaultQueriesPath(project: Project?): Path? {
      project ?: return null
      // DataGrip, or a project without a directory store, uses the base path plus "queries";
      // otherwise the directory store path plus "queries" is used. A null base path yields null.
      return ((
        if (PlatformUtils.isDataGrip() || !isDotIdeaExists(project))
          project.basePath?.let { Paths.get(it) }
        else
          project.stateStore.directoryStorePath
        )?.resolve(DEFAULT_DIRECTORY_NAME))
    }

    private fun isDotIdeaExists(project: Project) = project is ProjectStoreOwner && project.stateStore.directoryStorePath != null

    /**
     * Returns default name template for new query file.
     *
     * @return - always returns non-empty string
     */
    @JvmStatic
    @ApiStatus.Internal
    fun getDefaultQueriesNameTemplate() : String = DEFAULT_TEMPLATE_NAME

    /**
     * Leave only letters and digits
     * Replace space symbol with underscore
     * Leave -_()[]. symbols
     * Trim space and dot symbols from both end
     */
    private fun prepareForUseInFileName(s: String) : String {
      // Example: " My DB: prod. " is trimmed to "My DB: prod"; spaces become underscores and the
      // colon is dropped, giving "My_DB_prod".
      return s.trim(' ', '.').mapNotNull {
        when {
          it.isLetterOrDigit() -> it
          it == ' '            -> '_'
          it in "-_()[]."      -> it
          else                 -> null
        }
      }.joinToString("")
    }

    // By default located in .idea/queries, otherwise in the project base directory's queries folder.
    // User can specify another location in options
    data class QueryFileSettingsState(
      var projectQueriesDirectory: String? = null,
      var askedToAttachProjectDirectory: Boolean = false,
      var fileNameTemplate: String? = null,
      var dsNameInTabs: Boolean = true
    )
  }

  private val _state = QueryFileSettingsState()
  /**
   * Lazy, so the default location is computed once, on first use, and then reused.
   */
  private val defaultScriptPath by lazy {
    getDefaultQueriesPath(project)
  }

  var queriesDirectory: Path?
    get() = _state.projectQueriesDirectory
        ?.let { Paths.get(it) }
      ?: getDefaultScriptPath()
    set(value) {
      // A null or unusable path stores the default path string instead.
      _state.projectQueriesDirectory = getValidPathOrNull(value)?.toString() ?: getDefaultScriptPath()?.toString()
      // Changing the directory resets the flag, so the user can be asked again about the new
      // location.
      _state.askedToAttachProjectDirectory = false
    }

  var fileNameTemplate: String
    get() = _state.fileNameTemplate ?: getDefaultQueriesNameTemplate()
    set(value) {
      // Blank or invalid templates revert to "Query", so the stored template is never empty after
      // this setter.
      _state.fileNameTemplate = getValidFileNameOrNull(value) ?: getDefaultQueriesNameTemplate()
    }

  var showDataSourceInTabs: Boolean
    get() = _state.dsNameInTabs
    set(value) {
      _state.dsNameInTabs = value
    }

  val isAskedToAttachDirectory : Boolean
    get() = _state.askedToAttachProjectDirectory

  fun setAskedToAttachProjectDirectory(){
    _state.askedToAttachProjectDirectory = true
  }

  @JvmName("defaultScriptPathOrNull")
  private fun getDefaultScriptPath() : Path? = defaultScriptPath


  class QueryFilesPathMacroFilter : PathMacroFilter() {
    override fun skipPathMacros(attribute: Attribute): Boolean {
      // The attribute's parent must be an element named "option" whose own parent is the component
      // element.
      val option = attribute.parent ?: return false
      if (option.name != "option") return false
      val component = option.parent as? Element ?: return false
      // Returns true only for the fileNameTemplate option of this component, so path macros are
      // skipped for the template text.
      return component.getAttributeValue("name") == STORAGE_NAME && option.getAttributeValue("name") == "fileNameTemplate"
    }
  }

  /**
   * Returns the live state object, so changes made through the setters are what gets saved.
   */
  override fun getState() : QueryFileSettingsState = _state

  /**
   * Copies each field into the existing instance, because _state is a val and getState always
   * hands out that same object.
   */
  override fun loadState(state: QueryFileSettingsState) {
    _state.fileNameTemplate = state.fileNameTemplate
    _state.projectQueriesDirectory = state.projectQueriesDirectory
    _state.askedToAttachProjectDirectory = state.askedToAttachProjectDirectory
    _state.dsNameInTabs = state.dsNameInTabs
  }


  init {
    // Assigning through the setter stores the normalized default directory when none is set and
    // also clears the asked flag.
    queriesDirectory = queriesDirectory ?: getDefaultScriptPath()
  }
}
