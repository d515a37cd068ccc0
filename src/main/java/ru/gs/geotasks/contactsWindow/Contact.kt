/*
 * Holds one contact entry for the list: an optional name and label, a data string, and whether
 * that data is a phone number or an email.
 */
package ru.gs.geotasks.contactsWindow

import java.util.NoSuchElementException

import ru.gs.commonlist.adapter.DisplayableItem

class Contact : DisplayableItem {
    var name:String? = null
    var label:String? = ""
    var data:String = ""

    var dataType:DataType

    constructor(name:String? = null, label:String? = null, data:String, dataType:DataType){
        this.name = name
        this.data = data
        this.dataType = dataType
        this.label = label
    }

    enum class DataType(private val type:Int){
        PHONE(0),EMAIL(1);
        fun getType() = type
        companion object {
            /**
             * Maps a stored code back to its type; an unknown code throws NoSuchElementException
             * from first.
             */
            fun from(findValue: Int): DataType = DataType.values().first { it.getType() == findValue }
        }
    }
}
