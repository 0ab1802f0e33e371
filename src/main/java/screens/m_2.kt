package screens

import android.view.View

/** The click of a toolbar subtitle that leads nowhere. */
class m_2(@Suppress("UNUSED_PARAMETER") kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
