package com.tallatia.mobile.onboardingsdk.models;

import java.util.ArrayList;

/**
 * The actions of a liveness test, in order, e.g. "blink", "look_left" or "read 12345".
 */
public class LivenessTestInstructions {
    public ArrayList<String> instructions;
}
