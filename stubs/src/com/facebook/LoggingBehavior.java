// Stand-in for the Facebook SDK's com.facebook.LoggingBehavior.
package com.facebook;

public enum LoggingBehavior {
    GRAPH_API_DEBUG_INFO,
    DEVELOPER_ERRORS,
    INCLUDE_RAW_RESPONSES,
    INCLUDE_ACCESS_TOKENS
}
