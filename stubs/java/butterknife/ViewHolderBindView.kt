// Stand-in for the view-binding delegate `butterknife.bindView`, which no registry serves:
// a RecyclerView.ViewHolder property bound to the view with that id in its itemView.
package butterknife

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    var found: V? = null
    return ReadOnlyProperty { holder, _ -> found ?: holder.itemView.findViewById<V>(id)!!.also { found = it } }
}
