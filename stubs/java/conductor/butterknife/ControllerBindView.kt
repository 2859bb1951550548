// Stand-in for the view-binding delegate `conductor.butterknife.bindView`, which no registry
// serves: a Conductor Controller property for the view with that id in the controller's current
// view, looked up each time since the controller may get a new view.
package conductor.butterknife

import android.view.View
import com.bluelinelabs.conductor.Controller
import kotlin.properties.ReadOnlyProperty

fun <V : View> Controller.bindView(id: Int): ReadOnlyProperty<Controller, V> =
        ReadOnlyProperty { controller, _ -> controller.view!!.findViewById<V>(id)!! }
