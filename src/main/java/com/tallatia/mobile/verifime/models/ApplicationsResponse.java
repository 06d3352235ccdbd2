package com.tallatia.mobile.verifime.models;

import com.tallatia.mobile.onboardingsdk.models.Applications;

/**
 * One entry of GET /applications/{code}: partner_script_id, partner_name, contact_us, the privacy
 * and terms URLs and enableDataCollection, as described by Applications.
 */
public class ApplicationsResponse extends Applications {
}
