/*
 * Read-only view of a drift report, whether built or still being filled: an optional detection
 * timestamp, a repeated list of drift items and a corrected flag.
 */
package com.galrono.kastra.grpc.v1;

/**
 * Extending MessageOrBuilder lets callers read fields the same way from a finished message or a
 * builder.
 */
public interface DriftReportOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return Whether the detectedAt field is set.
   */
  boolean hasDetectedAt();
  /**
   * @return The detectedAt.
   */
  com.google.protobuf.Timestamp getDetectedAt();

  /**
   * Check hasDetectedAt first, since an unset timestamp reads as a default value here.
   */
  com.google.protobuf.TimestampOrBuilder getDetectedAtOrBuilder();

  /**
   * <pre>
   * Items de drift détectés
   * </pre>
   */
  java.util.List<com.galrono.kastra.grpc.v1.DriftItem> 
      getItemsList();
  /**
   * <pre>
   * Items de drift détectés
   * </pre>
   */
  com.galrono.kastra.grpc.v1.DriftItem getItems(int index);
  /**
   * <pre>
   * Items de drift détectés
   * </pre>
   */
  int getItemsCount();
  /**
   * <pre>
   * Items de drift détectés
   * </pre>
   */
  java.util.List<? extends com.galrono.kastra.grpc.v1.DriftItemOrBuilder> 
      getItemsOrBuilderList();
  /**
   * <pre>
   * Items de drift détectés
   * </pre>
   */
  com.galrono.kastra.grpc.v1.DriftItemOrBuilder getItemsOrBuilder(
      int index);

  /**
   * <pre>
   * Est-ce que Kastra a corrigé le drift ?
   * </pre>
   *
   * @return The corrected.
   */
  boolean getCorrected();
}
