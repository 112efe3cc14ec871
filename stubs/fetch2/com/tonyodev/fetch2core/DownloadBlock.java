/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2core): one downloaded part of a file.
 */
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
