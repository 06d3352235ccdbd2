/*
 * Status strings that the DAO queries match literally in status_id.
 */
package com.tallatia.mobile.supervisedjourney.models

object ApplicationStatus {

    val IN_PROGRESS = "in_progress"
    val FINISHED = "finished"
    val ABANDONED = "abandoned"
    val COMPLETE = "complete"
    val INCOMPLETE = "incomplete"

}
