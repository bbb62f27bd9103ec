/*
 * Feeds a ListView with one text row per PopUpMenuModel, showing its name. Each row view keeps a
 * ViewHolder in its tag, so a recycled row skips findViewById. The adapter keeps the list
 * reference it was given, so changes to that list show up once the ListView reloads.
 */
package agate.topaz.hub.topazhubsdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class PopUpMenuAdapter(context: Context, popUpMenuModel: ArrayList<PopUpMenuModel> ): BaseAdapter() {
    var context: Context? = context
    var popUpMenuArrayList: ArrayList<PopUpMenuModel> = popUpMenuModel


    /**
     * Every row has the one view type, whatever the list holds: getView sets the name on each row
     * that ListView hands back.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getCount(): Int {
        return popUpMenuArrayList.size
    }

    override fun getItem(position: Int): PopUpMenuModel {
        return popUpMenuArrayList[position]
    }

    override fun getItemId(position: Int): Long {
        // Every item reports id 0, so ids can't tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var rowView : View
        val holder: ViewHolder

        // A fresh row is inflated with no parent, and its TextView is cached in a holder stored as
        // the tag.
        if(convertView == null) {

            holder = ViewHolder()

            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            rowView = inflater.inflate(R.layout.lv_popup_menu, null, true)

            holder.tvmenu_name = rowView.findViewById<TextView>(R.id.menu_name)

            rowView.tag = holder

        } else {

            rowView = convertView
            // Assumes every convertView came from this adapter, so its tag is a ViewHolder.
            holder = rowView.tag as ViewHolder

        }

        holder.tvmenu_name!!.text = popUpMenuArrayList[position].name


        return rowView
     }
    /**
     * Always 0, matching the single type counted in getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    private inner class ViewHolder {
        var tvmenu_name: TextView? = null
    }
}
