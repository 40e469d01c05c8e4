// Stand-in for Play services' Tasks API (the served play-services-tasks AAR comes with Firebase's
// tree, which is replaced here): the listener of a finished Task.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
