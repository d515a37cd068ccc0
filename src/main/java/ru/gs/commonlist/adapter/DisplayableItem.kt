package ru.gs.commonlist.adapter

//Marker interface для определения типа item
interface DisplayableItem
