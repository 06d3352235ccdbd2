/*
 * Pairs a source path with a destination path.
 */
package com.tallatia.mobile.supervisedjourney.models

data class BackupItem(var fromPath: String = "", var toPath: String = "")
