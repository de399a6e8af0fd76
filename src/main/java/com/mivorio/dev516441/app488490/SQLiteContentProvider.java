/*
 * Abstract ContentProvider base that holds a per-thread Boolean flag.
 */
package com.mivorio.dev516441.app488490;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();
}
