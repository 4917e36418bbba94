package viewholder

import android.view.View
import com.dorderio.app.activity.main.ProjectScheduleComparisonActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import model.ScheduledPost

/** The heading row of the comparison list: it spans the list and shows no post. */
class ScheduledPostHeaderViewHolder(val activity: ProjectScheduleComparisonActivity, itemView: View, val header: View) :
    RecyclerViewHolder<ScheduledPost>(activity, itemView, true)
