/*
 * Runs phone-number verification as a swipeable pager of fragments, starting with a single
 * number-entry page. The PhoneBindingInterActor callbacks drive it. A received credential or
 * verification id either adds a code-entry page or refreshes the existing one, then moves to it. A
 * signed-in Firebase user ends the activity with phone, uid and id token as its result. Back steps
 * one page left, and a return from DiagnosticSmsActivity trims the pager to its first page.
 */
package ru.gs.geotasks.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.KeyEvent

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential

import ru.gs.geotasks.R
import ru.gs.geotasks.login.CustomPagerAdapter
import ru.gs.geotasks.login.PhoneBindingInterActor
import ru.gs.geotasks.login.fragments.PhoneConfirmCodeEnteringFragment
import ru.gs.geotasks.login.fragments.PhoneEnteringFragment
import ru.gs.geotasks.reportAboutProblem.DiagnosticSmsActivity

class PhoneConfirmActivity : FragmentActivity(),PhoneBindingInterActor
{
    lateinit var pager: ViewPager
    lateinit var pagerAdapter: CustomPagerAdapter
    override fun onCreate(savedInstanceState: Bundle?)
    {
        setTheme(R.style.DesignThemeFullScreen)
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!resources.getBoolean(R.bool.isTablet))//если это телефон, то - только портретная
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_phone_confirm)
        pager  = findViewById<ViewPager>(R.id.pager)

        // At start only the number-entry page exists, so index 0 is that page, which onKeyDown and
        // setFirstFragemnt rely on.
        pagerAdapter = CustomPagerAdapter(supportFragmentManager)
        pagerAdapter.addFrag(PhoneEnteringFragment())
        pager.adapter = pagerAdapter
    }

    override fun onCredentialWasReceived(c: PhoneAuthCredential, phone: String)
    {
        // The code treats -1 as "no code-entry page yet" and appends and shows one. Otherwise it
        // hands the existing page the new credential, so repeated callbacks do not stack duplicate
        // code-entry pages.
        val fragmentOrd = pagerAdapter.getFragOrdinalNumber(PhoneConfirmCodeEnteringFragment::class.java)
        if (fragmentOrd == -1)
        {
            pagerAdapter.addFrag(PhoneConfirmCodeEnteringFragment.getInstance(c, phone))
            // notifyDataSetChanged runs before setCurrentItem so the pager sees the new count;
            // with one page the count becomes 2 and index 1 is selected.
            pagerAdapter.notifyDataSetChanged()
            pager.setCurrentItem(pagerAdapter.count - 1, true)
        }
        else
        {
            val item = pagerAdapter.getItem(fragmentOrd) as PhoneConfirmCodeEnteringFragment
            item.updateData(c, phone)//обновим его данные
            pager.setCurrentItem(fragmentOrd)
        }
    }

    override fun onJustVerificationIdWasReceived(verificationId: String, phone: String)
    {
        // Same add-or-update flow as onCredentialWasReceived, passing a verification id instead of
        // a credential.
        val fragmentOrd = pagerAdapter.getFragOrdinalNumber(PhoneConfirmCodeEnteringFragment::class.java)
        if (fragmentOrd == -1)
        {
            pagerAdapter.addFrag(PhoneConfirmCodeEnteringFragment.getInstance(verificationId, phone))
            pagerAdapter.notifyDataSetChanged()
            pager.setCurrentItem(pagerAdapter.count - 1, true)
        }
        else
        {
            val item = pagerAdapter.getItem(fragmentOrd) as PhoneConfirmCodeEnteringFragment
            item.updateData(verificationId, phone)//обновим его данные
            pager.setCurrentItem(fragmentOrd)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        when (keyCode)
        {
            KeyEvent.KEYCODE_BACK ->
            {
                // Back is always consumed by returning true. On page 0 it closes the activity, and
                // on page 2 it moves to page 1. Other keys fall through to the default handling.
                if (pager.currentItem == 0)//если это первый фрагмент,то закроем активити
                    finish()
                else    //иначе (а если это не первый фрагмент),то перелистнем на 1 фрагмент назад)
                    pager.setCurrentItem(pager.currentItem - 1)
                return true
            }

        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onFirebaseUserWasReceived(user: FirebaseUser, idToken: String)
    {
        // The result carries phone, uid and id token under the companion keys;
        // FirebaseUser.phoneNumber can be null.
        setResult(Activity.RESULT_OK,
                Intent().putExtra(KEY_FIREBASE_USER_PHONE, user.phoneNumber)
                        .putExtra(KEY_FIREBASE_USER_UID, user.uid)
                        .putExtra(KEY_FIREBASE_USER_ID_TOKEN,idToken))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from DiagnosticSmsActivity resets the pager, as only the request code is
        // checked.
        if (requestCode == DiagnosticSmsActivity.DIAGNOSTIC_SMS_ACTIVITY_CLOSE)
            setFirstFragemnt()
    }

    fun setFirstFragemnt()
    {
        if (pagerAdapter.count > 1)
        {
            // Pages are removed from the last index down to 1 so lower indices stay valid during
            // removal; with 3 pages it removes index 2, then 1, leaving page 0.
            for (i in pagerAdapter.count - 1 downTo 1)
                pagerAdapter.removeFrag(i)
            pagerAdapter.notifyDataSetChanged()
        }
    }

    companion object
    {
        // KEY_PHONE goes into the launch intent; the other three keys go into the result intent.
        val KEY_PHONE = "KEY_PHONE"
        val KEY_FIREBASE_USER_PHONE = "KEY_FIREBASE_USER_PHONE"
        val KEY_FIREBASE_USER_UID = "KEY_FIREBASE_USER_UID"
        val KEY_FIREBASE_USER_ID_TOKEN="KEY_FIREBASE_USER_ID_TOKEN"

        // This launcher puts the phone number under KEY_PHONE; the overload below starts the
        // activity with no extras.
        fun getIntent(phone: String, context: Context): Intent
        {
            return Intent(context, PhoneConfirmActivity::class.java).apply { putExtra(KEY_PHONE, phone) }

        }

        fun getIntent(context: Context): Intent
        {
            return Intent(context, PhoneConfirmActivity::class.java)
        }
    }
}
