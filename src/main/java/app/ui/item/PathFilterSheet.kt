/*
 * Shows a bottom sheet listing the parent folders of all found items, each with its item count,
 * plus a leading row for every item. On creation it inflates the list, attaches the adapter and
 * counts the items once. Each row carries its path in the view tag. Tapping a row stores that path
 * as the application's current path, asks the hosting activity to refresh, and closes the sheet;
 * an empty path stands for no filter.
 */
package app.ui.item

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvivio.diskdiggerpro.R.plurals as PluralsRes
import com.dorvivio.diskdiggerpro.R.string as StringRes
import com.dorvivio.diskdiggerpro.DigDeeperActivity
import com.dorvivio.diskdiggerpro.DiskDiggerApplication
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ui.viewbinding.NestedListBinding

class PathFilterSheet : BottomSheetDialogFragment(), View.OnClickListener {
    private var binding: NestedListBinding? = null

    /**
     * Item count per parent path; mutableMapOf keeps first-seen order, and the stable descending
     * sort keeps that order for ties.
     */
    private val pathCounts: MutableMap<String, Int> = mutableMapOf()
    private var totalCount: Int = 0
    private var sortedPaths = listOf<String>()

    private val application: DiskDiggerApplication
        get() = DiskDiggerApplication.instance

    private val requiredBinding: NestedListBinding
        get() = binding!!

    private fun rebuildList() {
        pathCounts.clear()

        // Locks the found-items collection so that reading its size and iterating it do not
        // interleave with other code that locks the same collection.
        synchronized(application.getFoundItems()) {
            totalCount = application.getFoundItems().size

            for (item in application.getFoundItems()) {
                val parent = DigDeeperActivity.toParentPath(item)

                if (pathCounts.containsKey(parent)) {
                    pathCounts[parent] = pathCounts[parent]!! + 1
                } else {
                    pathCounts[parent] = 1
                }
            }
        }

        // Example: items under /a, /a and /b give counts {/a=2, /b=1} and sortedPaths [/a, /b], so
        // the list shows three rows.
        sortedPaths = pathCounts.keys.sortedByDescending { k -> pathCounts[k]!! }
        requiredBinding.list.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = NestedListBinding.inflate(inflater, container, false)

        requiredBinding.list.layoutManager = LinearLayoutManager(requireContext())
        requiredBinding.list.adapter = FilterAdapter()

        // Runs after the adapter is set so that the notify call in rebuildList reaches it.
        rebuildList()

        return requiredBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onClick(v: View) {
        // The tag is the empty string for the all-items row and the folder path otherwise, as set
        // in bind.
        application.currentPath = v.tag as String
        (requireActivity() as DigDeeperActivity).refreshList()
        dismiss()
    }

    inner class FilterViewHolder(itemView: ListItemView) : RecyclerView.ViewHolder(itemView) {
        fun bind(pos: Int) {
            val itemView = itemView as ListItemView

            // Row 0 is the all-items entry, so folder rows are shifted by one against sortedPaths.
            if (pos == 0) {
                itemView.setText(getString(StringRes.all_files))
                itemView.setSubText(
                    itemView.resources.getQuantityString(PluralsRes.files, totalCount, totalCount))
                // Checked when no folder filter is active.
                itemView.setChecked(application.currentPath.isEmpty())
                itemView.tag = ""
            } else {
                val p = sortedPaths[pos - 1]
                itemView.setText(p)
                itemView.setSubText(itemView.resources.getQuantityString(
                    PluralsRes.files,
                    pathCounts[p] ?: 0,
                    pathCounts[p] ?: 0
                ))
                itemView.setChecked(application.currentPath == p)
                itemView.tag = p
            }

            itemView.setOnClickListener(this@PathFilterSheet)
        }
    }

    private inner class FilterAdapter : RecyclerView.Adapter<FilterViewHolder>() {
        override fun getItemCount(): Int {
            return sortedPaths.size + 1
        }

        override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
            return FilterViewHolder(ListItemView(requireContext()))
        }
    }
}
