package com.drarenor.app.log.dto;

/**
 * Part of a DapLogDto, written into its JSON as it stands.
 */
public class LogItem {
}
