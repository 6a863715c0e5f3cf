/*
 * Declares Proto, an empty interface with no members at all.
 */
package com.cyrevik.android.nano;

public interface Proto {}
