/*
 * Builds a directory browser view with a path label, a button that pops up the device's storage
 * volumes, and a list. The list's first row goes up one level and its other rows are the
 * subfolders of the current directory. Picking a volume goes through resolveStartPath, which may
 * fall back to the root or jump to rootDir. Every navigation ends in loadDirectory, which refills
 * entries and the parallel names list, refreshes the adapter and updates currentPath and its
 * label, where callers read the chosen folder.
 */
package picker

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import com.dorvivio.diskdiggerpro.R.drawable as DrawableRes
import com.dorvivio.diskdiggerpro.R.id as IdRes
import com.dorvivio.diskdiggerpro.R.layout as LayoutIds
import com.dorvivio.diskdiggerpro.R.string as StringRes
import app.util.AppUtil
import java.io.File

/**
 * A view that allows one to select a directory
 */
class DirectoryPicker(
    /** The parent activity  */
    private val activity: Activity,
    /** The root directory  */
    private val rootDir: File?
) {
    /** The root view  */
    val view: View

    /** List of folders in the current folder  */
    private val entries: MutableList<File>

    /** List of names in the current folder  */
    private var names: MutableList<String>

    /** The label showing the current path  */
    private val pathText: TextView

    /** Button that opens the list of storage volumes  */
    private val pathButton: View

    /** Current path  */
    var currentPath: String? = null
        /**
         * Only navigation inside this class changes it; it stays null when no storage volume is
         * found.
         */
        private set

    /** List of paths to storage volumes in this device  */
    private val volumes: List<String>

    /** Adapter of the folder list  */
    private val adapter: DirArrayAdapter

    /**
     * Constructor
     */
    init {
        entries = ArrayList()
        names = ArrayList()
        val inflater = activity.layoutInflater
        view = inflater.inflate(LayoutIds.directory_picker, null)
        volumes = AppUtil.getStorageVolumes(activity)
        pathButton = view.findViewById<View>(IdRes.volume_button)
        // The popup is rebuilt on each press from the volume list read once at construction.
        pathButton.setOnClickListener { v ->
            val menu = PopupMenu(activity, pathButton)
            for (vol in volumes) {
                menu.menu.add(vol)
            }
            menu.setOnMenuItemClickListener { item ->
                resolveStartPath(item.title.toString())
                true
            }
            menu.show()
        }
        pathText = view.findViewById<View>(IdRes.current_path) as TextView
        val listView = view.findViewById<View>(IdRes.directory_list) as ListView
        adapter = DirArrayAdapter()
        listView.adapter = adapter
        listView.onItemClickListener =
            OnItemClickListener { parent: AdapterView<*>?, v: View?, i: Int, l: Long ->

                var newPath: String
                // names has the parent row prepended, so list position i maps to entries[i - 1]
                // for i above zero.
                if (i == 0) {
                    // "Up" item pressed

                    // Split the path into its parts
                    val cleaned = currentPath!!.split("/")

                    // Nothing to go up from
                    if (cleaned.isEmpty()) {
                        showToast(activity.getString(StringRes.cannot_go_up))
                    }

                    // Count the non-empty parts and leave out the last one
                    var skip = cleaned.count { k -> k.isNotEmpty() }
                    // At the root there are no non-empty parts, so skip stays 0.
                    if (skip > 0) {
                        skip -= 1
                    }

                    // Build path string
                    var newPath2: String? = ""
                    // Keeps the first skip non-empty parts in order and ignores the empty parts
                    // from leading or doubled slashes. Example: /storage/emulated/0 splits into
                    // "", storage, emulated, 0; three non-empty parts give skip 2, producing
                    // /storage/emulated.
                    for (s in cleaned) {
                        if (skip == 0) {
                            break
                        }
                        if (s.isNotEmpty()) {
                            newPath2 += "/$s"
                            --skip
                        }
                    }
                    newPath = newPath2!!
                    // An empty result means the path had one non-empty part or none, as with
                    // /storage or /, so navigation lands on /.
                    if (newPath.isEmpty()) {
                        newPath = "/"
                    }
                } else {
                    // isDirectory is checked again at tap time, so an entry removed since the
                    // listing is ignored.
                    if (!entries[i - 1].isDirectory) {
                        // Don't navigate into files
                        return@OnItemClickListener
                    } else {
                        newPath = entries[i - 1].absolutePath
                    }
                }
                loadDirectory(newPath)
            }
        // Opens the first volume at once; with no volumes nothing is loaded and the list shows no
        // rows.
        if (volumes.isNotEmpty()) {
            resolveStartPath(volumes[0])
        }
    }

    /**
     * Filters the given array of File objects
     */
    private fun filterFiles(files: Array<File>, dirsOnly: Boolean, showHidden: Boolean) {
        // Rebuilds entries from scratch: dirsOnly drops non-directories, showHidden keeps hidden
        // ones, and the result is sorted by File's natural path ordering.
        entries.clear()
        for (f in files) {
            if (dirsOnly && !f.isDirectory) continue
            if (showHidden || !f.isHidden) {
                entries.add(f)
            }
        }
        entries.sort()
    }

    /**
     * Populate the names List with directory names
     */
    private fun buildNameList(files: List<File>) {
        // names[0] is the parent label and names[k] is the name of entries[k - 1]; the click
        // handler relies on this alignment.
        names.clear()
        names.add(activity.getString(StringRes.parent_directory))
        for (f in files) {
            names.add(f.name)
        }
    }

    /**
     * Resolve the start path and load directory
     */
    private fun resolveStartPath(item: String?) {
        currentPath = item

        // Sanity check
        try {
            // An unreadable volume falls back to the root directory /.
            if (!File(currentPath!!).canRead()) {
                currentPath = "/"
            }
            if (rootDir != null) {
                val root = rootDir.absolutePath
                // When rootDir lies under the chosen path, the picker opens rootDir instead, and
                // the length check keeps the / fallback from matching every rootDir. Example:
                // volume /storage/emulated/0 with rootDir /storage/emulated/0/DCIM starts in DCIM.
                if (currentPath!!.length > 2 && root.startsWith(currentPath!!) && rootDir.canRead()) {
                    currentPath = root
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Try to open location
        loadDirectory(currentPath)
    }

    /**
     * Load directory into view
     */
    private fun loadDirectory(dir: String?) {
        try {
            //Directory has changed, attempt to load
            val directory = File(dir!!)
            // On an unreadable target only the toast appears; entries, names, currentPath and the
            // label keep their previous values.
            if (!directory.canRead()) {
                showToast(activity.getString(StringRes.cannot_read_directory))
                return
            }
            // listFiles returns null on an I/O error; the !! then throws into the catch below,
            // which leaves the view unchanged.
            var files = directory.listFiles()!!
            // entries must be filled before buildNameList reads it and before the adapter is
            // notified.
            filterFiles(files, true, true)
            buildNameList(entries)
            adapter.notifyDataSetChanged()
            // currentPath changes only after a successful listing, so going up always starts from
            // a directory that was shown.
            currentPath = directory.absolutePath
            pathText.text = currentPath
        } catch (e: Exception) {
            Log.e("DirectoryPicker", "Failed to refresh directory:")
            e.printStackTrace()
        }
    }

    /**
     * Displays the given text in a toast
     */
    private fun showToast(text: String) {
        Toast.makeText(activity.applicationContext, text, Toast.LENGTH_SHORT).show()
    }

    private inner class DirArrayAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return names.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Rows are inflated once and recycled, with their ViewHolder kept in the tag to avoid
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.directory_item, parent, false)
                val holder = ViewHolder(
                    convertView.findViewById<View>(IdRes.item_name) as TextView,
                    convertView.findViewById<View>(IdRes.item_icon) as ImageView
                )
                convertView.tag = holder
            }
            val holder = convertView!!.tag as ViewHolder
            holder.textView.text = names[position]
            // Row 0 gets the parent icon and every other row the folder icon.
            holder.imageView.setImageResource(
                if (position == 0) DrawableRes.ic_parent_directory else DrawableRes.ic_folder
            )
            return convertView
        }

        private inner class ViewHolder(
            val textView: TextView,
            val imageView: ImageView
        )
    }
}
