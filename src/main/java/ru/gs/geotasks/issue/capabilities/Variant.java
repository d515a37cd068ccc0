/*
 * One alternative set of state names, kept as an ordered list.
 */
package ru.gs.geotasks.issue.capabilities;

import java.util.LinkedList;

class Variant extends LinkedList<String> {
}
