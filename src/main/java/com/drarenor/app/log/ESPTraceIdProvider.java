package com.drarenor.app.log;

/**
 * dynamic get TraceId from different place
 */
@FunctionalInterface
public interface ESPTraceIdProvider {
  /**
   * Get TraceId for middleware request/response
   * @return Trace id assign from caller
   */
  String get();
}
