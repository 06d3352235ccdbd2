package com.tallatia.mobile.verifime;

import android.app.Application;

import com.tallatia.mobile.onboardingsdk.models.OnboardingSession.PartnerScript;
import com.tallatia.mobile.verifime.models.ApplicationsThemesResponse;

/**
 * The application; holds the partner's name, theme and partner script fetched for the code.
 */
public class VerifiMeApplication extends Application {
    public static String partnerName;
    public static ApplicationsThemesResponse themes;
    public static PartnerScript partnerScript;
}
