// Replacement for the Kotlin Android Extensions synthetic views of layout_home_4 (that compiler
// plugin is gone from current Kotlin): each property looks its view up in the fragment's view.
package kotlinx.android.synthetic.main.layout_home_4

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.lutube.R

val Fragment.rvMine: RecyclerView get() = requireView().findViewById(R.id.rvMine)
val Fragment.edition: TextView get() = requireView().findViewById(R.id.edition)
val Fragment.tvPublish: TextView get() = requireView().findViewById(R.id.tvPublish)
val Fragment.publishLayout: LinearLayout get() = requireView().findViewById(R.id.publishLayout)
val Fragment.auditLayout: LinearLayout get() = requireView().findViewById(R.id.auditLayout)
val Fragment.deleteLayout: LinearLayout get() = requireView().findViewById(R.id.deleteLayout)
val Fragment.head_view: ImageView get() = requireView().findViewById(R.id.head_view)
val Fragment.tvID: TextView get() = requireView().findViewById(R.id.tvID)
val Fragment.tvName: TextView get() = requireView().findViewById(R.id.tvName)
val Fragment.tvTime: TextView get() = requireView().findViewById(R.id.tvTime)
