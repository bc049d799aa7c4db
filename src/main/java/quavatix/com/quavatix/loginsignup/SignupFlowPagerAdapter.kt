/*
 * SignupFlowPagerAdapter serves prebuilt SignupFlowFragment instances by position, and titles must
 * have at least as many entries as myFragments.
 */
package quavatix.com.quavatix.loginsignup

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

class SignupFlowPagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager,
    private val myFragments: ArrayList<SignupFlowFragment>,
    private val titles: Array<String>
) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        return myFragments[position]
    }

    override fun getCount(): Int {
        return myFragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Each title request overwrites the companion field, which all adapter instances share.
        pos = position
        return titles[position]
    }

    companion object {
        // Position of the page whose title was requested last
        var pos = 0
    }
}
