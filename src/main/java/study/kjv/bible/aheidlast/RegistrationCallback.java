/*
 * Receives the registration server's response body, or null on failure.
 */
package study.kjv.bible.aheidlast;

interface RegistrationCallback {
    void onRegistered(String response);
}
