/*
 * Marker interface that gives camera callbacks the ProgressListener contract and adds no members.
 */
package com.welrarex.middleware.callback;

import search.core.ProgressListener;

public interface CameraCallback extends ProgressListener {

}
