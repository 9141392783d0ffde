/*
 * Fills listFragments with an all-files, a video and a picture list, all built with the parent's
 * inSelectModel flag.
 */
package me.vd.lib.file.manager.ui.fragment

class AddPrivateFragment : FileListFragment(true, FileListFragment.ADD_PRIVATE) {
    override fun hookInitFragments(): Boolean {
        // Only this list is also handed ADD_PRIVATE as its type.
        listFragments.add(AllFilesFragment(inSelectModel, ADD_PRIVATE))
        listFragments.add(VideoListFragment(inSelectModel))
        listFragments.add(PictureListFragment(inSelectModel))
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
