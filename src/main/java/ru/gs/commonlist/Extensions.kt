/*
 * Adds inflation of a layout resource into a ViewGroup, not attached by default.
 */
package ru.gs.commonlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
