/*
 * Keeps a project-wide database view tree structure in step with the IDE. The init block
 * subscribes to the project message bus for view option and settings changes, data source
 * add/change/remove and model replacement, storage events, per-file data source mappings and VFS
 * changes, and then picks its tree layers from the nice-folders setting. Each listener forwards
 * its event to a hook inherited from DvTreeStructure and then calls structureJustChanged, which
 * runs the onStructureChanged callback if one is set.
 */
package com.intellij.database.view.structure

import com.intellij.database.console.DataSourcePerFileMappings
import com.intellij.database.dataSource.AbstractDataSource
import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.psi.DataSourceManager
import com.intellij.database.settings.DatabaseSettings
import com.intellij.database.view.DatabaseViewOptions
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import org.jetbrains.annotations.ApiStatus
import java.util.EnumSet

/**
 * The constructor is private, so callers get the service through the public constructor that takes
 * a Project.
 */
@Service(Service.Level.PROJECT)
class DvTreeStructureService private constructor(context: DvTreeContext) :
    DvTreeStructure(context, EnumSet.allOf(DvTreeLayerDef::class.java)),
    Disposable {

    /**
     * The layer subset chosen in init; the superclass constructor gets every DvTreeLayerDef, and
     * this subset is then passed to setupLayers.
     */
    private val selectedLayers: EnumSet<DvTreeLayerDef>

    /**
     * Called after every structure change; it has to be set from outside after construction,
     * because it is still null when init first calls setupLayers.
     */
    @ApiStatus.Internal
    var onStructureChanged: Runnable? = null

    constructor(project: Project) : this(
        DvTreeContext(
            project,
            DvViewOptionsFun.getDatabaseViewOptions(project),
            Logger.getInstance(DvTreeStructureService::class.java)
        )
    )

    init {
        // Passing this as the parent disposable ties every subscription below to the service's
        // lifetime.
        val messageBusConnection = context.project.messageBus.connect(this)

        val optionsChangedListener = OptionsChangedListener()
        messageBusConnection.subscribe(DatabaseViewOptions.TOPIC, optionsChangedListener)
        messageBusConnection.subscribe(DatabaseSettings.TOPIC, optionsChangedListener)

        val dsEventsListener = DataSourceEventsListener()
        messageBusConnection.subscribe(DataSourceManager.TOPIC, dsEventsListener)
        messageBusConnection.subscribe(AbstractDataSource.TOPIC, dsEventsListener)

        val dsStorageCoreListener = StorageCoreListener()
        messageBusConnection.subscribe(DataSourceStorage.TOPIC, dsStorageCoreListener)

        // Mapping changes are forwarded with the raw file collection to the top-level
        // queryFileListener function, which receives this service.
        val queryFileListener = QueryFileListener(
            onFilesChanged = { files: Collection<VirtualFile?> ->
                queryFileListener(
                    this@DvTreeStructureService, files
                )
            },
            structureJustChanged = { this.structureJustChanged() })
        messageBusConnection.subscribe(DataSourcePerFileMappings.TOPIC, queryFileListener)

        val vfsListener = VfsChangesListener(
            onFilesChanged = {
                vfsChangesListener(
                    this@DvTreeStructureService,
                    it
                )
            },
            { structureJustChanged() })
        messageBusConnection.subscribe(VirtualFileManager.VFS_CHANGES, vfsListener)

        val useNiceFolders: Boolean = context.useNiceFolders
        context.log.debug("UseNiceFolder: $useNiceFolders")

        // With nice folders on, DVL_FOREST and DVL_FILES are used; with it off, DVL_FOLDERS is
        // used instead and there is no files layer. Both sets share the model, layout, implants,
        // transform, optimize and cache layers.
        selectedLayers = when (useNiceFolders) {
            true -> {
                EnumSet.of(
                    DvTreeLayerDef.DVL_FOREST, DvTreeLayerDef.DVL_MODEL, DvTreeLayerDef.DVL_FILES,
                    DvTreeLayerDef.DVL_LAYOUT,
                    DvTreeLayerDef.DVL_IMPLANTS, DvTreeLayerDef.DVL_TRANSFORM,
                    DvTreeLayerDef.DVL_OPTIMIZE, DvTreeLayerDef.DVL_CACHE
                )
            }

            false -> {
                EnumSet.of(
                    DvTreeLayerDef.DVL_FOLDERS, DvTreeLayerDef.DVL_MODEL, DvTreeLayerDef.DVL_LAYOUT,
                    DvTreeLayerDef.DVL_IMPLANTS, DvTreeLayerDef.DVL_TRANSFORM,
                    DvTreeLayerDef.DVL_OPTIMIZE, DvTreeLayerDef.DVL_CACHE
                )
            }
        }

        // Must run last, after selectedLayers is assigned; its change notification goes nowhere
        // here because onStructureChanged is still null.
        setupLayers(selectedLayers)
    }

    /**
     * Each time the layers are rebuilt, the listener is notified.
     */
    override fun setupLayers(selectedLayerDefs: Set<DvTreeLayerDef?>) {
        super.setupLayers(selectedLayerDefs)
        structureJustChanged()
    }

    /**
     * The callback is cleared before clearAll, so nothing registered from outside is called after
     * disposal.
     */
    override fun dispose() {
        onStructureChanged = null
        clearAll()
    }

    // Helper Function to publish tree structure changed
    private fun structureJustChanged() {
        onStructureChanged?.run()
    }

    /**
     * Registered for both DatabaseViewOptions.TOPIC and DatabaseSettings.TOPIC; either one
     * refreshes the options and then notifies.
     */
    private inner class OptionsChangedListener : Runnable {
        override fun run() {
            onViewOptionsChanged()
            structureJustChanged()
        }
    }

    private inner class DataSourceEventsListener : DataSourceManager.Listener, AbstractDataSource.Listener {
        override fun <T : RawDataSource> dataSourceAdded(manager: DataSourceManager<T>, dataSource: T) {
            dataSourceAdded(dataSource)
            structureJustChanged()
        }

        override fun onModelReplaced(
            dataSource: RawDataSource,
            oldModel: BasicModel?, newModel: BasicModel?,
        ) {
            dataSourceModelReplaced(dataSource, oldModel, newModel)
            structureJustChanged()
        }

        /**
         * A group change only moves the data source's path.
         */
        override fun <T : RawDataSource> dataSourceGroupChanged(
            dataSource: T,
            oldGroupName: String?,
            newGroupName: String?,
        ) {
            notifyDataSourcePathChanged(dataSource)
            structureJustChanged()
        }

        /**
         * When dataSource is null, the structure is left as it is, but the change notification
         * still fires.
         */
        override fun <T : RawDataSource> dataSourceChanged(manager: DataSourceManager<T>?, dataSource: T?) {
            if (dataSource != null) {
                dataSourceChanged(dataSource)
            }
            structureJustChanged()
        }

        override fun <T : RawDataSource> dataSourceRemoved(manager: DataSourceManager<T>, dataSource: T) {
            dataSourceRemoved(dataSource)
            structureJustChanged()
        }
    }

    /**
     * Static nested class with no access to the service; it works only through the two lambdas
     * passed in init.
     */
    private class VfsChangesListener(
        private val onFilesChanged: (Collection<VirtualFile>) -> Unit,
        private val structureJustChanged: () -> Unit,
    ) : BulkFileListener {
        /**
         * Events are handled one at a time: a batch of three deletions gives three single-file
         * callbacks and three notifications, not one.
         */
        override fun after(events: List<VFileEvent>) {
            for (event in events) {
                when (event) {
                    is VFileDeleteEvent -> {
                        onFilesChanged(listOf(event.file))
                        structureJustChanged()
                    }

                    is VFilePropertyChangeEvent -> {
                        // Only an actual rename counts: a name change from "a.sql" to "b.sql" is
                        // handled, while other property changes or unchanged names are ignored.
                        if (event.propertyName == VirtualFile.PROP_NAME) {
                            val oldName = event.oldValue
                            val newName = event.newValue
                            if (oldName != null && newName != null && oldName != newName) {
                                onFilesChanged(listOf(event.file))
                                structureJustChanged()
                            }
                        }
                    }

                    is VFileMoveEvent -> {
                        onFilesChanged(listOf(event.file))
                        structureJustChanged()
                    }

                    else -> {
                    }
                }
            }
        }
    }

    private inner class StorageCoreListener : DataSourceStorage.Listener {
        override fun dataSourceRemoved(dataSource: LocalDataSource) {
            this@DvTreeStructureService.dataSourceRemoved(dataSource)
            structureJustChanged()
        }

        /**
         * A null data source counts as a change that cannot be pinned down, so the whole structure
         * is cleared.
         */
        override fun dataSourceChanged(dataSource: LocalDataSource?) {
            if (dataSource != null)
                this@DvTreeStructureService.dataSourceChanged(dataSource)
            else
                clearAll()
            structureJustChanged()
        }
    }

    /**
     * Forwards the changed files as one collection and sends a single notification per mapping
     * change.
     */
    private class QueryFileListener(
        private val onFilesChanged: (Collection<VirtualFile>) -> Unit,
        private val structureJustChanged: () -> Unit,
    ) : DataSourcePerFileMappings.OnMappingsChangedListener {
        override fun onMappingsChangedForFiles(changedFiles: Collection<VirtualFile>) {
            onFilesChanged(changedFiles)
            structureJustChanged()
        }
    }
}
