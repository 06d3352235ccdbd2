package com.tallatia.mobile.supervisedjourney.core

import android.content.Context
import com.google.gson.Gson
import com.tallatia.mobile.core.TallatiaCoreInfo
import com.tallatia.mobile.supervisedjourney.models.Applications

class SupervisedJourneySessionManager {

    /**
     * resetSession and loadStoredSession replace this object, so a reference taken earlier goes
     * stale.
     */
    var session: SupervisedJourneySession
    private val KEY_IS_LOGGED_IN = "SJ_KEY_IS_LOGGED_IN"

    init {
        this.session = SupervisedJourneySession()
    }

    fun resetSession() {
        session = SupervisedJourneySession()
    }

    /**
     * The login flag is stored apart from the session, so resetSession leaves it unchanged.
     */
    fun login() {
        TallatiaCoreInfo.setCoreInfoBoolean(KEY_IS_LOGGED_IN, true)
    }

    fun logout() {
        TallatiaCoreInfo.setCoreInfoBoolean(KEY_IS_LOGGED_IN, false)
    }

    fun isLoggedIn(): Boolean {
        return TallatiaCoreInfo.getCoreInfoBoolean(KEY_IS_LOGGED_IN)
    }

    /**
     * Replaces the in-memory session with the JSON stored under "session". When none is stored,
     * the in-memory session stays.
     */
    fun loadStoredSession(context: Context): SupervisedJourneySession {
        val sessionString = SJCoreInfo.getCoreInfo(context, "session")
        this.session = Gson().fromJson(sessionString, SupervisedJourneySession::class.java) ?: session
        return session
    }

    /**
     * Stores the session passed in, which need not be this.session.
     */
    fun saveCurrentSession(context: Context, session: SupervisedJourneySession) {
        SJCoreInfo.setCoreInfo(context, "session", Gson().toJson(session))
    }

    /**
     * Only the current application is reset; the rest of the session stays.
     */
    fun clearSessionCurrentApplication() {
        session.currentApplication = Applications()
    }

    companion object {
        private val TAG = SupervisedJourneySessionManager::class.java.simpleName

        @Volatile
        private var INSTANCE: SupervisedJourneySessionManager? = null

        @JvmStatic fun getInstance(): SupervisedJourneySessionManager {
                // Created on first access; @Volatile makes the stored instance visible to other
                // threads, and the second check under the lock keeps it to one instance.
                var manager = INSTANCE
                if (manager == null) {
                    manager = synchronized(this) {
                        val created = INSTANCE ?: SupervisedJourneySessionManager()
                        INSTANCE = created
                        created
                    }
                }

                return manager
            }
    }
}
