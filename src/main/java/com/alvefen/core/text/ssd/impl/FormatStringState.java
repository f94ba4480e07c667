/*
 * Holds the state for printing one format string: the property source that values are read from,
 * the MIME type that isType tests against (plain text unless one is given), and the annotation
 * tokens gathered by handle.
 */
package com.alvefen.core.text.ssd.impl;

import com.alvefen.core.io.BaseMimeType;
import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.io.MimeType;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.token.SsdAnnotationToken;
import com.alvefen.core.text.writer.TextPrinter;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class FormatStringState {

  public final @NonNull PropertySource dataSource;
  /**
   * Annotations are appended in the order handle is called, and nothing here removes them.
   */
  private final @NonNull List<SsdAnnotationToken> annotations = new ArrayList<>();
  private final @NonNull MimeType mimeType;

  /**
   * With no MIME type given, CommonMimeType.plain is used.
   */
  public FormatStringState(@NonNull PropertySource dataSource) {
    this.dataSource = dataSource;
    this.mimeType = CommonMimeType.plain;
  }
  public FormatStringState(@NonNull PropertySource dataSource,@NonNull MimeType mimeType) {
    this.dataSource = dataSource;
    this.mimeType = mimeType;
  }

  public  boolean isType(@NonNull BaseMimeType baseMimeType) {
    return mimeType.isMimeType(baseMimeType);
  }

  public void handle(@NonNull ActorContext ctx,@NonNull TextPrinter writer, @NonNull SsdAnnotationToken annotation) {
    annotations.add(annotation);
  }
}
