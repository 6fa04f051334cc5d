/*
 * Receives the state numbers that StateNotifier.notifyState passes on.
 */
package kpn.soft.dev.kpntunnel.cores;

interface ServiceCallback {

    void onStateChanged(int stateId);
}
