package com.tallatia.mobile.core.uiwidgets;

/**
 * The rules a Timed widget's value must meet; validate() checks them and shows any error message.
 */
public interface ValidationRuleSet {
    boolean validate();
}
