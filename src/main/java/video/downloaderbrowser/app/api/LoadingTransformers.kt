/*
 * Builds RxJava transformers that tie UI state to the lifetime of an Observable: one swaps two
 * views, the other shows and hides a loading dialog. Callers apply them with compose, so the side
 * effects fire when the wrapped stream is subscribed to, fails or completes, while the items pass
 * through unchanged.
 */
package video.downloaderbrowser.app.api

import android.view.View

import io.reactivex.ObservableTransformer

import me.vd.lib.log.glog.GLog

import video.downloaderbrowser.app.widget.dialog.LoadingDialog

class LoadingTransformers {
    companion object TransformerFactory {
        /**
         * Hides viewA and shows viewB on subscribe; only an error restores them, so after a
         * successful completion viewB stays visible.
         */
        fun <T> viewToggleTransformer(viewA: View, viewB: View): ObservableTransformer<T, T> {
            return ObservableTransformer { upstream ->
                upstream
                    .doOnSubscribe {
                        viewA.visibility = View.GONE
                        viewB.visibility = View.VISIBLE
                    }
                    .doOnError {
                        GLog.d("error")
                        viewA.visibility = View.VISIBLE
                        viewB.visibility = View.GONE
                    }
                    .doOnComplete {
                    }
            }
        }

        fun <T> loadingTransformer(dialog: LoadingDialog): ObservableTransformer<T, T> {
            // Set before any subscription, so the user can back out of the dialog while loading;
            // the isShowing checks below avoid dismissing a dialog that is already closed.
            dialog.setCancelable(true)
            return ObservableTransformer { upstream ->
                upstream.doOnSubscribe {
                    dialog.show()
                }.doOnError {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }.doOnComplete {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        }

    }
}
