/*
 * Models one requested document: its id, label, type, page bounds and the distinct filenames
 * collected for it. It counts as complete once the number of filenames reaches minDocPage. The
 * secondary constructors default the type to DOCUMENT_TYPE_DOCUMENT, maxDocPage to 10 and
 * minDocPage to 1.
 */
package com.tallatia.mobile.verifime.models

class Document(var _id: String, var label: String, var type: Int, maxDocPage: Int, minDocPage: Int, var isRequired: Boolean) {

    constructor(_id: String, label: String) : this(_id, label, Constants.DOCUMENT_TYPE_DOCUMENT, 10, 1, false)
    constructor(_id: String, label: String, type: Int) : this(_id, label, type, 10, 1, false)
    constructor(_id: String, label: String, type: Int, isRequired: Boolean) : this(_id, label, type, 10, 1, isRequired)
    constructor(_id: String, label: String, isRequired: Boolean) : this(_id, label, Constants.DOCUMENT_TYPE_DOCUMENT, 10, 1, isRequired)

    var maxDocPage: Int = 10
    var minDocPage: Int = 1
    var filenames: ArrayList<String> = ArrayList()


    /**
     * Copies the constructor's bounds over the property initialisers, which would otherwise leave
     * 10 and 1.
     */
    init {
        this.maxDocPage = maxDocPage
        this.minDocPage = minDocPage
    }


    /**
     * Duplicate filenames are ignored and do not count as pages; adding "a", "a", "b" returns 1,
     * 1, 2.
     */
    fun addDocument(filename: String): Int {

        if (! filenames.contains(filename)) {
            filenames.add(filename)
        }

        return filenames.size
    }


    fun isComplete(): Boolean {

        return ((filenames.size >= minDocPage))
    }
}
