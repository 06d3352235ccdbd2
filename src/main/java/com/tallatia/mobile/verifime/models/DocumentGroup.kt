/*
 * Models a labelled list of documents and how many of them must be complete. The one-argument
 * constructor sets that minimum to 1, and a minimum below 1 marks the group optional.
 */
package com.tallatia.mobile.verifime.models

class DocumentGroup(var label: String, var minDocumentsRequired: Int){

    constructor(label: String) : this(label, 1)

    var documentList = ArrayList<Document>()


    fun addDocument(document: Document) {

        documentList.add(document)
    }

    /**
     * Returns the first document with this label and throws NoSuchElementException if none
     * matches.
     */
    fun getDocument(documentLabel: String): Document {

        for (doc in documentList) {

            if (doc.label == documentLabel) {
                return doc
            }
        }

        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }


    fun isComplete(): Boolean {
        var docCount = 0

        for (doc in documentList) {

            if (doc.filenames.size >= doc.minDocPage) {
                docCount++
            }
        }

        // A document counts once its filenames reach its minDocPage. With a minimum of 2, counts
        // of 2 or 3 give true. With a minimum of 0, a count of 0 gives false and any higher count
        // gives true.
        return (docCount > minDocumentsRequired) || docCount == minDocumentsRequired && minDocumentsRequired > 0
    }

    fun isOptional(): Boolean {
        return minDocumentsRequired < 1
    }
}
