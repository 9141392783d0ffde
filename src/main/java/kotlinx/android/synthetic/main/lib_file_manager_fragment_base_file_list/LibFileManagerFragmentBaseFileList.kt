// Stands in for the views the kotlin-android-extensions plugin generated for the layout
// lib_file_manager_fragment_base_file_list (no compiler plugin here): each is looked up in the
// fragment's view by its id.
package kotlinx.android.synthetic.main.lib_file_manager_fragment_base_file_list

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.widget.FileBottomLayout
import me.vd.lib.file.manager.widget.MemoryInfoView

/**
 * Each getter looks the view up again in the fragment's root view through requireView(), which
 * throws IllegalStateException when the fragment has no view, that is before onCreateView returns
 * or after onDestroyView.
 */
val Fragment.tabLayout: TabLayout get() = requireView().findViewById(R.id.tabLayout)
val Fragment.viewPager: ViewPager get() = requireView().findViewById(R.id.viewPager)
/**
 * The one nullable getter: it uses view?. instead of requireView(), so it gives null when the
 * fragment has no view instead of throwing, and callers must handle that null.
 */
val Fragment.ll_lib_file_manager_bottom: FileBottomLayout? get() = view?.findViewById(R.id.ll_lib_file_manager_bottom)
val Fragment.iv_edit_file: ImageView get() = requireView().findViewById(R.id.iv_edit_file)
val Fragment.iv_close: ImageView get() = requireView().findViewById(R.id.iv_close)
val Fragment.ll_file_title_bar: ViewGroup get() = requireView().findViewById(R.id.ll_file_title_bar)
val Fragment.ll_file_title_bar_select: ViewGroup get() = requireView().findViewById(R.id.ll_file_title_bar_select)
val Fragment.iv_private_folder: ImageView get() = requireView().findViewById(R.id.iv_private_folder)
val Fragment.ll_select_all_confirm: ViewGroup get() = requireView().findViewById(R.id.ll_select_all_confirm)
/**
 * Typed as the custom widget class; the read fails with ClassCastException if the view with this
 * id has another class.
 */
val Fragment.memoryInfoView: MemoryInfoView get() = requireView().findViewById(R.id.memoryInfoView)
val Fragment.iv_select_all: ImageView get() = requireView().findViewById(R.id.iv_select_all)
val Fragment.iv_confirm_select_all: ImageView get() = requireView().findViewById(R.id.iv_confirm_select_all)
val Fragment.tv_selected: TextView get() = requireView().findViewById(R.id.tv_selected)
