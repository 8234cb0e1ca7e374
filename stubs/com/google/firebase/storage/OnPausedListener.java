// Stand-in for Firebase Storage OnPausedListener: told when an upload pauses.
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
