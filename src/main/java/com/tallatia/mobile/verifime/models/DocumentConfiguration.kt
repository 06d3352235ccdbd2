/*
 * Holds the ordered document groups and optional application form data, and answers lookups by
 * group and document label. Every lookup is a linear scan that compares labels and returns the
 * first match. Lookups for a missing label throw NoSuchElementException. The class serialises
 * itself to JSON with Gson. It can also flatten every stored filename into one metadata record per
 * file, with identifiers taken from the manager singleton.
 */
package com.tallatia.mobile.verifime.models

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.verifime.VerifiMe2Manager
import com.tallatia.mobile.verifime.utils.GsonUtils

class DocumentConfiguration{


    var documentGroup = ArrayList<DocumentGroup>()
    var userApplicationFormData: ApplicationFormData? = null

    /**
     * Computed on every access from the current state, using the shared GsonUtils instance.
     */
    val asJsonString: String
        get() = GsonUtils.gson.toJson(this)

    val asJsonElement: JsonElement
        get() = GsonUtils.gson.toJsonTree(this)

    /**
     * DocumentGroup does not override equals, so contains matches only the same instance; the
     * label check then catches a different group object with an existing label. A duplicate is
     * only logged and never added, and the caller gets no signal.
     */
    fun addDocumentGroup(group: DocumentGroup) {

        if (documentGroup.contains(group)) {
            Log.e("VERIFIME", "Document Group already exists! ${group.label}")
        } else if (isDocumentGroupAlreadyExists(group.label)) {
            Log.e("VERIFIME", "Document Group already exists! ${group.label}")
        } else {
            documentGroup.add(group)
        }
    }

    fun getListOfDocumentGroupLabels(): ArrayList<String> {

        val docGroupLabelList = ArrayList<String>()

        for (docGroup in documentGroup) {
            docGroupLabelList.add(docGroup.label)
        }

        return docGroupLabelList
    }

    /**
     * Throws through getDocumentGroupWithLabel when no group has this label; a group with no
     * documents gives an empty list.
     */
    fun getListOfDocumentLabelsForDocumentGroup(groupLabel: String): ArrayList<String> {

        val docGroup = getDocumentGroupWithLabel(groupLabel)
        val docLabelList = ArrayList<String>()

        for (doc in docGroup.documentList) {
            docLabelList.add(doc.label)
        }

        return docLabelList
    }

    /**
     * Labels come out group by group in insertion order, so a label used in two groups appears
     * twice.
     */
    fun getListOfAllRequiredDocuments(): ArrayList<String> {
        val documentList = ArrayList<String>()

        for (docGroup in documentGroup) {
            for (doc in docGroup.documentList) {
                if (doc.isRequired == true) {
                    val documentName = doc.label
                    documentList.add(documentName)
                }
            }
        }
        return documentList
    }

    fun getListOfAllDocuments(): ArrayList<String> {

        val documentList = ArrayList<String>()

        for (docGroup in documentGroup) {
            for (doc in docGroup.documentList) {
                val documentName = doc.label
                documentList.add(documentName)
            }
        }

        return documentList
    }

    /**
     * Returns the group's own list rather than a copy, so adding to it changes this configuration.
     */
    fun getDocumentListFromDocumentGroup(groupLabel: String): ArrayList<Document> {
        return getDocumentGroupWithLabel(groupLabel).documentList
    }

    /**
     * Throws NoSuchElementException if either the group label or the document label is not found.
     */
    fun getDocument(documentGroupLabel: String, documentLabel: String): Document {

        val docGroup = getDocumentGroupWithLabel(documentGroupLabel)

        return docGroup.getDocument(documentLabel)
    }


    /**
     * documentGroup is a public var, so groups added to it directly skip the label check; if
     * labels repeat, the first one in list order wins.
     */
    fun getDocumentGroupWithLabel(label: String): DocumentGroup {

        for (docGroup in documentGroup) {
            if (docGroup.label == label) {
                return docGroup
            }
        }

        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Builds a new instance from the string and leaves the receiver unchanged, so the result must
     * be assigned by the caller.
     */
    fun fromJson(jsonString: String): DocumentConfiguration {
        return Gson().fromJson(jsonString, DocumentConfiguration::class.java)
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    fun isDocumentGroupAlreadyExists(docGroupLabel: String): Boolean {
        for (group in documentGroup) {
            if (group.label == docGroupLabel) {
                return true
            }
        }

        return false
    }

    /**
     * The HashSet merges a filename shared by several documents into one entry and keeps no order.
     */
    fun getDocumentFilenames(): Set<String> {

        val filenames = HashSet<String>()

        for (docGroup in documentGroup) {
            for (doc in docGroup.documentList) {
                for (filename in doc.filenames) {
                    filenames.add(filename)
                }
            }

        }

        return filenames
    }

    /**
     * Yields one record per stored filename, so documents or groups without filenames add nothing.
     * The manager singleton is fetched with the application context for every file.
     */
    fun getVerifiMeDocumentMetaInformation(context: Context): HashSet<VerifiMeDocumentFile> {
        val verifiMeDocumentFiles = HashSet<VerifiMeDocumentFile>()

        for (docGroup in documentGroup) {
            val documentGroupName = docGroup.label
            for (doc in docGroup.documentList) {
                val docType = doc._id
                val documentName = doc.label
                for (docFilename in doc.filenames) {
                    val verifiMeDocumentFile = VerifiMeDocumentFile()
                    verifiMeDocumentFile.docTypeId = docType
                    verifiMeDocumentFile.applicationCode = VerifiMe2Manager.getInstance(context.applicationContext).applicationCode
                    verifiMeDocumentFile.applicationId = VerifiMe2Manager.getInstance(context.applicationContext).applicationId
                    verifiMeDocumentFile.partnerScriptId = VerifiMe2Manager.getInstance(context.applicationContext).partnerScriptId
                    verifiMeDocumentFile.documentGroup = documentGroupName
                    verifiMeDocumentFile.documentName = documentName
                    verifiMeDocumentFile.filename = docFilename
                    verifiMeDocumentFile.filetype = ""
                    verifiMeDocumentFile.lenddosdkVersion = "2.4.3a"

                    verifiMeDocumentFiles.add(verifiMeDocumentFile)
                }

            }

        }

        return verifiMeDocumentFiles
    }

}
