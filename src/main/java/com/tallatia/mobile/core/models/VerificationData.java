package com.tallatia.mobile.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The person's details sent as "verification_data" in the onboarding session body.
 */
public class VerificationData {
    public Name name = new Name();
    public String date_of_birth;
    public Phone phone = new Phone();
    public String email;
    public String work_email;
    public String university;
    public String employer;
    public List<GovernmentId> government_ids = new ArrayList<>();
    public Address address = new Address();
    public Address work_address = new Address();

    public static class Name {
        public String first;
        public String middle;
        public String last;
    }

    public static class Phone {
        public String home;
        public String mobile;
    }

    public static class Address {
        public String line_1;
        public String line_2;
        public String city;
        public String administrative_division;
        public String country_code;
        public String postal_code;
    }
}
