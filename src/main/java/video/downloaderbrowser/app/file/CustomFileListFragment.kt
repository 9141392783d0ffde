/*
 * Fills the file-list screen with its tab fragments: all files, video and pictures, plus audio
 * outside select mode. Each tab gets the same select-mode flag.
 */
package video.downloaderbrowser.app.file

import me.vd.lib.file.manager.ui.fragment.FileListFragment
import video.downloaderbrowser.app.file.fragment.CustomAllFilesFragment
import video.downloaderbrowser.app.file.fragment.CustomAudioListFragment
import video.downloaderbrowser.app.file.fragment.CustomPictureListFragment
import video.downloaderbrowser.app.file.fragment.CustomVideoListFragment

class CustomFileListFragment : FileListFragment() {

    override fun hookInitFragments(): Boolean {
        listFragments.add(CustomAllFilesFragment(inSelectModel))
        listFragments.add(CustomVideoListFragment(inSelectModel))
        listFragments.add(CustomPictureListFragment(inSelectModel))
        // In select mode the audio tab is left out, so the list holds three fragments instead of
        // four. The other tabs keep their positions because audio is added last.
        if (!inSelectModel) {
            listFragments.add(CustomAudioListFragment(inSelectModel))
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
