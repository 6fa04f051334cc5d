/*
 * Keeps one static callback, set by the latest constructor call; until a callback is set,
 * notifyState drops the state.
 */
package kpn.soft.dev.kpntunnel.cores;

class StateNotifier {

    private static ServiceCallback callback;

    StateNotifier(ServiceCallback callback) {
        StateNotifier.callback = callback;
    }

    static void notifyState(int stateId) {
        if (callback != null) callback.onStateChanged(stateId);
    }
}
