/*
 * Told when the app comes to the foreground and leaves it, and when its activities resume and
 * pause.
 */
package co.garlador.garlador;

interface LifecycleListener {
    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
