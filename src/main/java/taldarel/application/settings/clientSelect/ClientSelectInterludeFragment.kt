/*
 * Hides the activity's action bar and shows the client stored in prefs.trainerViewingAsClient,
 * with the name as text and the profile image loaded through Glide. The image is center-cropped
 * and shows a user icon tinted with colorPrimary while it loads. If no client is stored, the name
 * and image views keep whatever the layout sets. newInstance returns the fragment with an empty
 * arguments bundle.
 */
package taldarel.application.settings.clientSelect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.taldarel.ptd.R

import taldarel.store.UserPreferences

class ClientSelectInterludeFragment : Fragment() {

    private lateinit var prefs: UserPreferences

    companion object {
        @JvmStatic
        fun newInstance(): ClientSelectInterludeFragment {
            return ClientSelectInterludeFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_select_interlude, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.setShowHideAnimationEnabled(false)
        (activity as AppCompatActivity).supportActionBar?.hide()

        prefs = UserPreferences()

        // getDrawable can return null. In that case no tint is applied and Glide is given a null
        // placeholder.
        val placeholderImage = ContextCompat.getDrawable(requireContext(), R.drawable.icon_user)
        if (placeholderImage != null) {
            val color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
            placeholderImage.setTint(color)
        }

        // Clips the image to the view's outline, for example the shape of a rounded background.
        view?.findViewById<ImageView>(R.id.user_profile_image)!!.clipToOutline = true

        // get current client
        val client = prefs.trainerViewingAsClient

        // Binding is skipped entirely when no client is stored.
        client?.let { client ->

            view?.findViewById<TextView>(R.id.fullname)!!.text = client.fullname
            val glide = Glide.with(view?.findViewById<ImageView>(R.id.user_profile_image)!!)
                .load(client.profile_image)
                .transform(CenterCrop())
                .placeholder(placeholderImage)
            glide.into(view?.findViewById<ImageView>(R.id.user_profile_image)!!)
        }

    }
}
