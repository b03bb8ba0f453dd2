package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers analytics kit, which no registry serves. It records nothing.
 */
public class Answers {
}
