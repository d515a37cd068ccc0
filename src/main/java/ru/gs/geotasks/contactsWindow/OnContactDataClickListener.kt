/*
 * ContactChoiceFragment implements this and hands itself to its list adapter.
 */
package ru.gs.geotasks.contactsWindow

/**
 * Told which contact row was tapped.
 */
interface OnContactDataClickListener {
    fun onItemClick(item: Contact)
}
