/*
 * Runs a full-screen paged onboarding dialog for trainers, with a dots indicator, a Next button
 * and a Skip button. onActivityCreated builds the pager from OnboardingTrainerAdapter and attaches
 * the indicator. It also wires a page callback that relabels Next on the last page. The flag
 * isAboutDisplay is restored in onCreate before onActivityCreated reads it for the adapter and the
 * labels.
 */
package taldarel.application.onboarding.trainer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2

import com.taldarel.ptd.R
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

/**
 * Paged onboarding dialog. isAboutDisplay only changes the button labels, and is kept in the saved
 * state for when the fragment is recreated. Both buttons call onDismiss; when it is null, as after
 * a recreation, they dismiss the dialog themselves.
 */
class OnboardingTrainerFragment(var isAboutDisplay: Boolean = false) : DialogFragment() {

    private lateinit var adapter: OnboardingTrainerAdapter
    private lateinit var viewPager: ViewPager2
    var onDismiss: (() -> Unit)? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ModalDialog);
        // With no saved state, the constructor value is kept. After a recreation, the saved value
        // replaces whatever the rebuilt instance got from its constructor.
        isAboutDisplay = savedInstanceState?.getBoolean("isAboutDisplay") ?: isAboutDisplay
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // newInstance passes the flag only through the constructor, and its arguments bundle is
        // empty, so this saved state is the only copy that outlives recreation.
        outState.putBoolean("isAboutDisplay", isAboutDisplay)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_onboarding_trainer, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        adapter = OnboardingTrainerAdapter(isAboutDisplay);
        viewPager = requireView().findViewById(R.id.pager);
        viewPager.adapter = adapter;

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The last page is size - 1. For example, with 4 steps the final label appears at
                // position 3, and "Next" appears at positions 0 to 2.
                if(position >= adapter.steps.size - 1){
                    requireView().findViewById<Button>(R.id.onboaring_next).text = if(isAboutDisplay) "Done" else "Let's go";
                } else {
                    requireView().findViewById<Button>(R.id.onboaring_next).text = "Next";
                }
            }
        });
        val dotsIndicator = requireView().findViewById<DotsIndicator>(R.id.dots_indicator)

        dotsIndicator.setViewPager2(viewPager);


        requireView().findViewById<Button>(R.id.onboaring_next).setOnClickListener(){
            if(viewPager.currentItem == adapter.steps.size - 1){
                // invoke() returns a non-null Unit, so dismiss() runs only when onDismiss is null.
                // A set callback has to close the dialog itself.
                onDismiss?.invoke() ?: dismiss()
            } else {
                // The second argument is true, so the pager scrolls smoothly to the next page, and
                // the page callback then updates the button label.
                viewPager.setCurrentItem(viewPager.currentItem + 1, true);
            }
        }
        if(isAboutDisplay){
            requireView().findViewById<Button>(R.id.skip).text = "Close";
        }
        requireView().findViewById<Button>(R.id.skip).setOnClickListener(){
            onDismiss?.invoke() ?: dismiss()
        }


    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart because the dialog window only exists by then. This makes the dialog
        // fill the screen instead of using the wrapped size of the ModalDialog style.
        dialog?.getWindow()?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }



    companion object {
        @JvmStatic
        fun newInstance(isAboutDisplay: Boolean) : OnboardingTrainerFragment{
            return OnboardingTrainerFragment(isAboutDisplay).apply {
                arguments = Bundle().apply {
                }
            }
        }
    }
}
