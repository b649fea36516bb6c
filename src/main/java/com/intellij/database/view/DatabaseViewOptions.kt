/*
 * Holds the per-project display options of the database view and saves them as XML in the
 * workspace file. Each Boolean property reads and writes one public field and bumps the inherited
 * modification count, so readers can spot changes by comparing counts. fireChanged publishes on
 * TOPIC, and the subscription made at construction turns every publication in the project into
 * another bump. getState writes the fields plus a version attribute. loadState reads them back,
 * then runs each version conversion between the stored version and CODE_VERSION in order.
 */
package com.intellij.database.view

import com.intellij.database.util.common.BooleanVar
import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.messages.Topic
import com.intellij.util.xmlb.SkipDefaultsSerializationFilter
import com.intellij.util.xmlb.XmlSerializer

import java.util.HashSet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.jdom.Element

@State(name = "DatabaseViewOptions", storages = [Storage(value = "\$PRODUCT_WORKSPACE_FILE\$")])
@Service(Service.Level.PROJECT)
class DatabaseViewOptions(private val myProject: Project) : SimpleModificationTracker(), DvMutableViewOptions, PersistentStateComponent<Element?> {
  /**
   * Version found by loadState; a missing or non-numeric attribute counts as version 1, so every
   * conversion runs.
   */
  private var readVersion = 0

  private val logger: Logger = Logger.getInstance(DatabaseViewOptions::class.java)

  // Serialized option fields; the property overrides below map onto them
  @JvmField
  var GROUP_DATA_SOURCES = true

  @JvmField
  var GROUP_NAMESPACES = false

  @JvmField
  var GROUP_AUX_OBJECTS = true

  @JvmField
  var GROUP_SCHEMA = true

  @JvmField
  var GROUP_CONTENTS = true

  @JvmField
  var SHOW_ALL_NAMESPACES = false

  @JvmField
  var SHOW_EMPTY_GROUPS = false

  @JvmField
  var SHOW_INTERMEDIATE = true

  @JvmField
  var SHOW_GENERATED_OBJECTS = true

  @JvmField
  var SHOW_VIRTUAL_OBJECTS = true

  @JvmField
  var SEPARATE_ROUTINES = false

  @JvmField
  var UNNEST_TABLE_SUBOBJECTS = false

  /**
   * The misspelled name is kept as it stands; the serializer writes fields by name, so renaming it
   * would change the stored key and lose saved values.
   */
  @JvmField
  var USE_NASTURAL_ORDER = true

  @JvmField
  var SORT_FOREST = false

  /**
   * Has no property of its own; it is only read by convertDataToVersion2 to seed
   * USE_NASTURAL_ORDER.
   */
  @JvmField
  var SORT_POSITIONED = false

  @JvmField
  var WITH_COMMENTS_NOT_DETAILS = false

  @JvmField
  var WITH_INTROSPECTION_TIME = false

  @JvmField
  var WITH_INTROSPECTION_LEVELS = false

  @JvmField
  var WITH_DETAIL_LEVELS = false

  @JvmField
  var AUTO_SCROLL_FROM_SOURCE = false

  /**
   * Exposed through filterStickyState rather than a Boolean property.
   */
  @JvmField
  var FILTER_STICKY_STATE = false

  @JvmField
  var DECORATE_FOREST_BOLD = false

  /**
   * Like every setter below, this one bumps the count even when the value does not change, unlike
   * FilterStickyStateHolder.setValue.
   */
  override var groupDataSources: Boolean
    get() = GROUP_DATA_SOURCES
    set(value) {
      GROUP_DATA_SOURCES = value
      incModificationCount()
    }

  override var groupNamespaces: Boolean
    get() = GROUP_NAMESPACES
    set(value) {
      GROUP_NAMESPACES = value
      incModificationCount()
    }

  override var groupAuxObjects: Boolean
    get() = GROUP_AUX_OBJECTS
    set(value) {
      GROUP_AUX_OBJECTS = value
      incModificationCount()
    }

  override var groupSchemaObjects: Boolean
    get() = GROUP_SCHEMA
    set(value) {
      GROUP_SCHEMA = value
      incModificationCount()
    }

  override var groupObjectElements: Boolean
    get() = GROUP_CONTENTS
    set(value) {
      GROUP_CONTENTS = value
      incModificationCount()
    }

  override var showAllNamespaces: Boolean
    get() = SHOW_ALL_NAMESPACES
    set(value) {
      SHOW_ALL_NAMESPACES = value
      incModificationCount()
    }

  override var showEmptyGroups: Boolean
    get() = SHOW_EMPTY_GROUPS
    set(value) {
      SHOW_EMPTY_GROUPS = value
      incModificationCount()
    }

  override var showIntermediate: Boolean
    get() = SHOW_INTERMEDIATE
    set(value) {
      SHOW_INTERMEDIATE = value
      incModificationCount()
    }

  override var showGeneratedObjects: Boolean
    get() = SHOW_GENERATED_OBJECTS
    set(value) {
      SHOW_GENERATED_OBJECTS = value
      incModificationCount()
    }

  override var showVirtualObjects: Boolean
    get() = SHOW_VIRTUAL_OBJECTS
    set(value) {
      SHOW_VIRTUAL_OBJECTS = value
      incModificationCount()
    }

  override var separateRoutines: Boolean
    get() = SEPARATE_ROUTINES
    set(value) {
      SEPARATE_ROUTINES = value
      incModificationCount()
    }

  override var unnestTableSubObjects: Boolean
    get() = UNNEST_TABLE_SUBOBJECTS
    set(value) {
      UNNEST_TABLE_SUBOBJECTS = value
      incModificationCount()
    }

  override var useNaturalOrder: Boolean
    get() = USE_NASTURAL_ORDER
    set(value) {
      USE_NASTURAL_ORDER = value
      incModificationCount()
    }

  override var sortForest: Boolean
    get() = SORT_FOREST
    set(value) {
      SORT_FOREST = value
      incModificationCount()
    }

  override var withCommentsNotDetails: Boolean
    get() = WITH_COMMENTS_NOT_DETAILS
    set(value) {
      WITH_COMMENTS_NOT_DETAILS = value
      incModificationCount()
    }

  override var withIntrospectionTime: Boolean
    get() = WITH_INTROSPECTION_TIME
    set(value) {
      WITH_INTROSPECTION_TIME = value
      incModificationCount()
    }

  override var withIntrospectionLevels: Boolean
    get() = WITH_INTROSPECTION_LEVELS
    set(value) {
      WITH_INTROSPECTION_LEVELS = value
      incModificationCount()
    }

  override var withDetailLevels: Boolean
    get() = WITH_DETAIL_LEVELS
    set(value) {
      WITH_DETAIL_LEVELS = value
      incModificationCount()
    }

  override var autoScrollingFromSources: Boolean
    get() = AUTO_SCROLL_FROM_SOURCE
    set(value) {
      AUTO_SCROLL_FROM_SOURCE = value
      incModificationCount()
    }

  override var decorateForestBold: Boolean
    get() = DECORATE_FOREST_BOLD
    set(value) {
      DECORATE_FOREST_BOLD = value
      incModificationCount()
    }

  /**
   * Unlike the Boolean options, reassigning this set does not bump the modification count.
   */
  override var hiddenKinds: Set<String> = HashSet<String>()

  init {
    // Any publisher on TOPIC in this project, including fireChanged, causes a count bump here.
    myProject.messageBus.connect().subscribe(TOPIC, Runnable { incModificationCount() })
  }

  override fun fireChanged() {
    // The publisher runs subscribers synchronously, so the count is already bumped when this
    // returns.
    myProject.messageBus.syncPublisher(TOPIC).run()
  }

  override fun getState(): Element? {
    val xmlElement = XmlSerializer.serialize(this, null as SkipDefaultsSerializationFilter?)
    // Stored so that loadState can tell which conversions a later load still needs.
    xmlElement.setAttribute("version", CODE_VERSION.toString())
    return xmlElement
  }

  override fun loadState(state: Element) {
    // Example: a stored "2" sets readVersion to 2, so the loop below runs once with i = 3 and
    // applies only convertDataToVersion3.
    readVersion = state.getAttributeValue("version")?.trim()?.toIntOrNull() ?: 1
    // Fields are filled before converting, so the converters see the stored values, such as
    // SORT_POSITIONED.
    XmlSerializer.deserializeInto(this, state)
    if (readVersion < CODE_VERSION) {
      var i = readVersion
      while (i < CODE_VERSION) {
        // The increment comes first, so i names the target version of the current step.
        i++
        try {
          logger.info("Converting DatabaseViewOptions to version $i")
          convertDataToVersion(i)
        } catch (e: Exception) {
          // A failed step is only logged; later versions are still attempted.
          logger.error("Failed to convert DatabaseViewOptions to version $i", e)
        }
      }
      logger.info("DatabaseViewOptions was converted to version $i")
    }
  }

  private fun convertDataToVersion(toVersion: Int) {
    // Target versions without a branch do nothing.
    when (toVersion) {
      2 -> convertDataToVersion2()
      3 -> convertDataToVersion3()
    }
  }

  private fun convertDataToVersion2() {
    // Natural order is turned on unless the saved state used positioned sorting.
    USE_NASTURAL_ORDER = !SORT_POSITIONED
  }

  private fun convertDataToVersion3() {
    // Takes the initial bold setting from the registry key instead of from stored data.
    DECORATE_FOREST_BOLD = Registry.`is`("database.view.ds.bold")
  }

  /**
   * Kept only in memory and private, so it is not serialized and lasts only for the life of this
   * instance.
   */
  private var weHaveAlreadyEnabledBluePills = false

  /**
   * Turns on introspection levels at most once per instance. If they are already on, it returns
   * without setting the flag. A later call after the user turns them off will then switch them on
   * again.
   */
  fun enableBluePillsIfWasNot() {
    if (weHaveAlreadyEnabledBluePills) return
    if (withIntrospectionLevels) return
    withIntrospectionLevels = true
    weHaveAlreadyEnabledBluePills = true
    fireChanged()
  }

  /**
   * Returns the counter kept by SimpleModificationTracker, which every setter and the TOPIC
   * subscription increment.
   */
  override fun getModificationCount(): Long {
    return super<SimpleModificationTracker>.getModificationCount()
  }

  override val filterStickyState: BooleanVar = FilterStickyStateHolder()

  private inner class FilterStickyStateHolder : BooleanVar {
    override fun getValue(): Boolean = FILTER_STICKY_STATE

    override fun setValue(value: Boolean) {
      // Skips the write when the value is unchanged, so the count only moves on a real change.
      if (FILTER_STICKY_STATE == value) return
      FILTER_STICKY_STATE = value
      incModificationCount()
    }

    override fun toString(): String = "DatabaseViewOptions.FilterStickyStateHolder value ${getValue()}"
  }

  companion object {
    /**
     * The project message-bus topic used by fireChanged and by the subscription in init.
     */
    @JvmField
    val TOPIC: Topic<Runnable> = Topic.create<Runnable>("DatabaseViewOptionsTopic", Runnable::class.java)

    /**
     * Resolves the one project-level service instance declared by the Service annotation.
     */
    @JvmStatic
    fun getInstance(project: Project): DatabaseViewOptions = project.getService(DatabaseViewOptions::class.java)

    // if you change this number, look at #loadState in order to convert states of previous versions
    private const val CODE_VERSION = 3
  }
}
