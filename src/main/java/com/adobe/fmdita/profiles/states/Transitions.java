package com.adobe.fmdita.profiles.states;

/**
 * One allowed move between two states of a profile, stored as a JSON string in the profile's
 * transitions property. A user may take it when groups is empty or names the user or one of the
 * user's groups.
 */
public class Transitions {

    public String from;
    public String to;
    public String[] groups;
}
