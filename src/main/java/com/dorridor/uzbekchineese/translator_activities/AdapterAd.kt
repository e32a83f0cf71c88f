/*
 * Shows a list of promoted apps, each with an image and a title; tapping the image asks for
 * confirmation and then opens that app's link. onBindViewHolder loads a remote image through Glide
 * when the item has an imageURL, otherwise it sets the item's appIcon resource. showAlert builds
 * the dialog from the Activity, while openLink starts the view intent from the Activity's base
 * context.
 */
package com.dorridor.uzbekchineese.translator_activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorridor.uzbekchineese.R
import com.dorridor.uzbekchineese.translator_model.AdMenu

class AdapterAd(private val activity: Activity, private val fullArrayList: List<AdMenu>) :
    RecyclerView.Adapter<AdapterAd.ListViewHolder>() {
    /**
     * Glide and startActivity use this base context, but AlertDialog.Builder is given the Activity
     * itself, because a dialog needs an Activity window.
     */
    private val _context: Context = activity.baseContext

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ListViewHolder {
        val layoutInflater =
            viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return ListViewHolder(
            layoutInflater.inflate(
                R.layout.adapter_ad,
                viewGroup,
                false
            )
        )
    }

    override fun onBindViewHolder(listViewHolder: ListViewHolder, position: Int) {
        val adModel = fullArrayList[position]
        // TextUtils.isEmpty is true for both null and "", so an item without an image URL falls
        // back to its local icon.
        if (!TextUtils.isEmpty(adModel.imageURL)) {
            Glide.with(_context).load(adModel.imageURL).centerCrop().into(
                listViewHolder.appImage
            )
        } else {
            listViewHolder.appImage.setImageResource(adModel.appIcon)
        }
        listViewHolder.appTitle.text = adModel.title
        // The position is read when the tap happens, not captured at bind time, so the link matches
        // the item the holder shows at that moment.
        listViewHolder.appImage.setOnClickListener {
            showAlert(
                fullArrayList[listViewHolder.adapterPosition].appLink
            )
        }
    }

    private fun showAlert(link: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Do you want to get this app in Google play?")
        builder.setCancelable(true)
        // The dialog is dismissed before the link is opened, so it does not stay over the screen
        // when the user returns.
        builder.setPositiveButton("Yes") { dialog, _ ->
            dialog.cancel()
            openLink(link)
        }
        builder.setNegativeButton("No") { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    private fun openLink(link: String) {
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The intent is started from a non-Activity context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            _context.startActivity(browse)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return fullArrayList.size
    }

    /**
     * The title and image views are looked up once per holder and reused on every rebind.
     */
    inner class ListViewHolder(listItem: View) : RecyclerView.ViewHolder(listItem) {
        var appTitle: TextView = listItem.findViewById(R.id.app_title)
        var appImage: ImageView = listItem.findViewById(R.id.app_image)
    }
}
