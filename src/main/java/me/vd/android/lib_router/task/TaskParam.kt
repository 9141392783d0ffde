/*
 * Input and output bundles that a task reads and may fill.
 */
package me.vd.android.lib_router.task

import android.os.Bundle

class TaskParam {
    var inParams: Bundle = Bundle()
    var outParams: Bundle = Bundle()
}
