/*
 * Keeps shared, process-wide completion flags and titles for two steps; isStepsCompleted is true
 * only when both flags are set.
 */
package com.tallatia.mobile.verifime.models

class VerifiMeStepsConfiguration {
    companion object{
        var step1_isCompleted = false
        var step2_isCompleted = false
        var step1_title : String = ""
        var step2_title : String = ""

        fun isStepsCompleted(): Boolean{
            return step1_isCompleted && step2_isCompleted
        }
    }
}
