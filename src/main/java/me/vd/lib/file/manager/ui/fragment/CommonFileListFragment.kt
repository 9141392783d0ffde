/*
 * Builds the tabs of the common file list: all files, video and pictures, with audio added only
 * outside select mode.
 */
package me.vd.lib.file.manager.ui.fragment

class CommonFileListFragment : FileListFragment(false, FileListFragment.COMMON_FILELIST) {
    override fun hookInitFragments() :Boolean{
        listFragments.add(AllFilesFragment(inSelectModel))
        listFragments.add(VideoListFragment(inSelectModel))
        listFragments.add(PictureListFragment(inSelectModel))
        if (!inSelectModel) {
            listFragments.add(AudioListFragment(inSelectModel))
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
