/*
 * Declares an empty type that has no fields, methods or state.
 */
package com.zenmero.bluebubble.models;

public class History {

}
