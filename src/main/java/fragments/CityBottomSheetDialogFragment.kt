/*
 * Builds a bottom sheet that lists cities from a layout. Each city gets its own inflated row,
 * shown as selected when its id matches, and a tap on a row passes that city to the callback.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.BaseBottomSheetFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapListItem

/** The region's cities to choose from, [selectedCityId] marked; the choice goes to [onCitySelected]. */
class CityBottomSheetDialogFragment(
    private val cities: ArrayList<MapListItem> = ArrayList(),
    private val selectedCityId: Int = 0,
    viewportHeight: Int = 0,
) : BaseBottomSheetFragment(viewportHeight) {
    var onCitySelected: ((MapListItem) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.city_bottom_sheet, container, false)
        // root and close belong to the base sheet and must be set before it uses them; the close
        // button dismisses the sheet.
        root = view
        close = view.findViewById(R.id.close)
        close.setOnClickListener { dismiss() }
        val list = view.findViewById<LinearLayout>(R.id.cityList)
        for (city in cities) {
            val row = inflater.inflate(R.layout.city_item, list, false) as TextView
            row.text = city.name
            row.isSelected = city.id == selectedCityId
            // A tap only calls the callback, if one is set; the sheet stays open unless the
            // callback closes it.
            row.setOnClickListener { onCitySelected?.invoke(city) }
            list.addView(row)
        }
        return view
    }
}
