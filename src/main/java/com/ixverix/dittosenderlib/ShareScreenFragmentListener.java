/*
 * Callbacks from the share-screen fragment for its start-streaming and need-help clicks, and for
 * its start and end.
 */
package com.ixverix.dittosenderlib;

public interface ShareScreenFragmentListener {
    void onStartStreamingClicked(ShareScreenFragment shareScreenFragment);
    void onNeedHelpClicked(ShareScreenFragment shareScreenFragment);
    void onShareScreenBegin(ShareScreenFragment me);
    void onShareScreenEnd(ShareScreenFragment me);
}
