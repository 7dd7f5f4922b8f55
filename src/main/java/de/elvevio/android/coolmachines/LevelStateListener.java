/*
 * Callbacks reporting a level's outcome, the time left, and the end of a test run.
 */
package de.elvevio.android.coolmachines;

interface LevelStateListener {
    void onLevelFailed();

    void onLevelSolved(int points);

    void onTime(long secondsLeft);

    void onTestFinished();
}
