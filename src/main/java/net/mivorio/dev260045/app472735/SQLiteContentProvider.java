/*
 * Abstract ContentProvider base that keeps a per-thread Boolean transaction flag in a ThreadLocal.
 */
package net.mivorio.dev260045.app472735;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
