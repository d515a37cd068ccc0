/*
 * Builds the list with an empty adapter, wires the search box to the adapter's filter, then either
 * reads the contacts or asks for permission; a granted permission result reads them too. Reading
 * runs on the IO scheduler: a phone query, then an e-mail query, merged and sorted by lower-cased
 * name, and finally added to the adapter on the main thread. Row taps come back through
 * onItemClick and go to the attached activity. The load is cancelled when the view is destroyed,
 * and a recreated view starts with a new adapter and reads again.
 */
package ru.gs.geotasks.contactsWindow

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.geotasks.R
import ru.gs.geotasks.contactsWindow.adapter.ContactChoiceListAdapter

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The phone's contacts, one row per phone number and per e-mail address, sorted by name and
 * filtered by the search text. The tapped row goes to the host activity, which must implement
 * ContactListInterActor. The contacts are read once the READ_CONTACTS permission is granted.
 */
class ContactChoiceFragment : Fragment(), OnContactDataClickListener {

    interface ContactListInterActor {
        fun onContactSelected(item: Contact)
    }

    /**
     * Identifies this fragment's request in onRequestPermissionsResult; results carrying any other
     * code are ignored.
     */
    private val READ_CONTACTS_REQUEST_CODE = 30

    private var interActor: ContactListInterActor? = null
    private lateinit var listAdapter: ContactChoiceListAdapter
    private var subscription: Subscription? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that lacks the interface throws ClassCastException here, at attach time, not at
        // the first tap.
        interActor = context as ContactListInterActor
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a tap arriving after detach reaches no activity; onItemClick uses a safe
        // call.
        interActor = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_contact_choice, container, false)

        listAdapter = ContactChoiceListAdapter(this)
        // The adapter filters over what addItems gave it, so it starts with an empty list.
        listAdapter.addItems(ArrayList())
        val recycler = view.findViewById<RecyclerView>(R.id.contact_choice_recycler)!!
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = listAdapter

        view.findViewById<EditText>(R.id.contact_choice_search_edit)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                listAdapter.filter(s?.toString())
            }
        })

        // The view is only created while attached, so context is present here.
        if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts()
        } else {
            // Called on the fragment, not the activity, so the answer comes to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), READ_CONTACTS_REQUEST_CODE)
        }
        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted. On denial nothing loads and
        // the list stays empty.
        if (requestCode == READ_CONTACTS_REQUEST_CODE && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts()
        }
    }

    private fun loadContacts() {
        // Read on the main thread before subscribing, so the background read never touches the
        // fragment's context, which may be gone by then.
        val appContext = context!!.applicationContext
        subscription = Observable.fromCallable { readContacts(appContext) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ contacts -> listAdapter.addItems(contacts) }, { it.printStackTrace() })
    }

    private fun readContacts(context: Context): List<DisplayableItem> {
        val contacts = ArrayList<Contact>()
        // Column indices follow this projection: 0 name, 1 value, 2 type, 3 custom label. A null
        // cursor skips the whole section, and use closes the cursor.
        context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL),
                null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a number are skipped.
                val number = cursor.getString(1) ?: continue
                // Gives the custom label when the type is the custom one; otherwise it gives the
                // localized standard label, such as mobile or work.
                val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, cursor.getInt(2), cursor.getString(3)).toString()
                // A missing display name falls back to the number, so every contact has a non-null
                // name, which the sort below relies on.
                contacts.add(Contact(cursor.getString(0) ?: number, label, number, Contact.DataType.PHONE))
            }
        }
        context.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.LABEL),
                null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val address = cursor.getString(1) ?: continue
                val label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.resources, cursor.getInt(2), cursor.getString(3)).toString()
                contacts.add(Contact(cursor.getString(0) ?: address, label, address, Contact.DataType.EMAIL))
            }
        }
        // Lower-casing puts "anna" before "Boris". A person with two numbers and an e-mail gets
        // three rows, and sortedBy is stable, so phones stay ahead of e-mails for the same name.
        return contacts.sortedBy { it.name!!.lowercase() }
    }

    override fun onItemClick(item: Contact) {
        interActor?.onContactSelected(item)
    }

    override fun onDestroyView() {
        subscription?.unsubscribe()
        super.onDestroyView()
    }
}
