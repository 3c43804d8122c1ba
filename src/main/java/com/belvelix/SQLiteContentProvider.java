/*
 * Abstract ContentProvider base that holds a per-thread Boolean, inBatch.
 */
package com.belvelix;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();
}
