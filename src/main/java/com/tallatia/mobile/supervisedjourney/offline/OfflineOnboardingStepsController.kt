/*
 * Tracks progress through an ordered list of onboarding steps. The only instance comes from the
 * companion SingletonHolder, built with a Context. Callers fill steps, then getCurrentStep finds
 * the first incomplete step and remembers its index, which completeCurrentStep and hasNextStep
 * rely on. markStepAsComplete matches a step by name instead, and stepsString serialises the list
 * with Gson.
 */
package com.tallatia.mobile.supervisedjourney.offline

import android.content.Context
import com.google.gson.Gson
import com.tallatia.mobile.core.SingletonHolder
import com.tallatia.mobile.onboardingsdk.models.OnboardingSession.Step

class OfflineOnboardingStepsController private constructor(private val context : Context) {
    
    var steps = ArrayList<Step>()
    private var currentStepIndex = 0

    companion object : SingletonHolder<OfflineOnboardingStepsController, Context>(::OfflineOnboardingStepsController) {
        private val TAG = OfflineOnboardingStepsController::class.java.simpleName
    }

    val stepsString : String
        get() = Gson().toJson(steps)

    fun isAllStepCompleted() : Boolean {
        // A null completed flag counts as incomplete, and an empty list counts as all completed.
        return (steps.indices).none { steps[it].completed != true }
    }

    fun getCurrentStep() : Step? {     
        for (index in steps.indices) {
            if (steps[index].completed != true) {
                currentStepIndex = index
                return steps[index]
            }
        }
        return null
    }

    /**
     * Only the first step with a matching name is marked. It returns false when no step matches,
     * and in every case currentStepIndex is left unchanged.
     */
    fun markStepAsComplete(stepName : String) : Boolean {
        for (index in steps.indices) {
            if (steps[index].name == stepName) {
                steps[index].completed = true
                return true
            }
        }
        return false
    }

    fun completeCurrentStep() {
        // Uses the index from the last getCurrentStep call, or 0 before any call, so it throws
        // IndexOutOfBoundsException on an empty list.
        steps[currentStepIndex].completed = true
    }
    
    /**
     * With 3 steps and current index 1, 3 > 2 gives true; at index 2 it gives false.
     */
    fun hasNextStep() = steps.size > currentStepIndex + 1 
}
