package video.downloaderbrowser.app.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import video.downloaderbrowser.app.R

/**
 * A row of five stars; tapping the n-th star sets the score to n and lights stars 1..n.
 */
class ScoreStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnScoreChangeListener {
        fun onScoreChanged()
    }

    private var listener: OnScoreChangeListener? = null

    var score: Int = 0
        set(value) {
            field = value
            for (i in 0 until childCount) getChildAt(i).isSelected = i < value
            listener?.onScoreChanged()
        }

    init {
        orientation = HORIZONTAL
        for (i in 1..5) {
            val star = ImageView(context)
            star.setImageResource(R.drawable.bg_score_star)
            star.setOnClickListener { score = i }
            addView(star, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun setOnScoreChangeListener(listener: OnScoreChangeListener) {
        this.listener = listener
    }
}
