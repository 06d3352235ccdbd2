package com.tallatia.mobile.supervisedjourney.models

/**
 * A file for DownloadTask: fetched from module_url and saved as <module_name>.<file_ext>; a zip is
 * then extracted into a folder named module_name. module_type is 1 for a web module, 0 otherwise.
 */
data class ReactModuleLinks(val module_url: String, val module_name: String, val file_ext: String, val module_type: Int)
