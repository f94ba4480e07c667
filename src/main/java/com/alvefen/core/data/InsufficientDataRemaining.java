/*
 * Signals that an operation needed more data than its source had left. It records a description of
 * the source, the position, and the requested and remaining counts, and adds them to the exception
 * details.
 */
package com.alvefen.core.data;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.lang.detail.MutableDetails;

import org.checkerframework.checker.nullness.qual.NonNull;

public class InsufficientDataRemaining extends SaRuntimeException {

  private static final long serialVersionUID = 1L;
  
  private final @NonNull String from;
  private final long position;
  private final int requested;
  private final int remaining;
  
  public InsufficientDataRemaining(@NonNull String from,long position, int requested,int remaining) {
    super(new MultiPartName("InsuffucientDataRemaining"),"Cannot process the requested data from $[from]", null);
    this.from = from;
    this.position = position;
    this.requested = requested;
    this.remaining = remaining;
  }

  @Override
  protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
    // remaining is added at INFO level along with the condition remaining>-1, which is false for
    // any negative count.
    return super.makeDetails()
        .add("from",from)
        .add("position",position)
        .add("requested", requested)
        .add("remaining",Level.INFO, remaining, remaining>-1)
        ;
  }

}
